/*
 * Plays the device for the tests and the start runner: installs the keystore stand-in, starts the
 * wallet service stand-in as its own process and points the app at it, runs the main looper until
 * the controller's requests have answered, and reads and presses what the screen shows.
 */
package com.fenrero.matrix;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrero.matrix.stubs.AndroidKeyStoreProvider;
import com.fenrero.matrix.stubs.WalletService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

final class Device {
  private static String service;

  /** Installs the keystore stand-in and points the app at this JVM's own wallet service. */
  static void start() throws Exception {
    Security.addProvider(new AndroidKeyStoreProvider());
    if (service == null) service = service();
    System.setProperty("matrix.wallet.url", service);
  }

  /** Starts a wallet service process that lives as long as this JVM, and returns its address. */
  static String service(String... switches) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-cp", System.getProperty("java.class.path"), WalletService.class.getName(), System.getProperty("wallet.keystore"), "changeit"));
    command.addAll(Arrays.asList(switches));
    Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    return address(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
  }

  /** The app's setting for a wallet service on this machine's port. */
  static String address(Object port) { return "https://localhost:" + port + "/matrix-api/v1/"; }

  /** Runs the main looper and the controller's worker in turn until neither has work left. */
  static void settle(MainActivity activity) throws Exception {
    ExecutorService worker = worker(activity);
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    do { looper.idle(); worker.submit(() -> { }).get(); } while (!looper.isIdle());
  }

  static ExecutorService worker(MainActivity activity) throws Exception {
    Field field = WalletController.class.getDeclaredField("worker"); field.setAccessible(true);
    return (ExecutorService) field.get(activity.controller);
  }

  /** A view and every view under it, in the order they are laid out. */
  private static List<View> views(View view) {
    List<View> views = new ArrayList<>(Collections.singletonList(view));
    if (view instanceof ViewGroup)
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) views.addAll(views(((ViewGroup) view).getChildAt(index)));
    return views;
  }

  /** The texts that a view shows, a line each; a button in brackets, with "off" when disabled. */
  static String screen(View root) {
    StringBuilder text = new StringBuilder();
    for (View view : views(root))
      if (!view.isShown()) continue;
      else if (view instanceof Button)
        text.append("[").append(((TextView) view).getText()).append(view.isEnabled() ? "]\n" : " (off)]\n");
      else if (view instanceof TextView && ((TextView) view).length() > 0) text.append(((TextView) view).getText()).append("\n");
    return text.toString();
  }

  /** The wallet dialog on top, if one is showing. */
  static AlertDialog dialog() {
    AlertDialog top = null;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) top = (AlertDialog) dialog;
    return top;
  }

  /** Presses the button that shows this text, on the screen or in the open dialog. */
  static void press(MainActivity activity, String label) throws Exception {
    View root = dialog() != null ? dialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
    View button = views(root).stream()
      .filter(view -> view instanceof TextView && ((TextView) view).getText().toString().equals(label)).findFirst().orElse(null);
    assertNotNull(label, button);
    button.performClick();
    settle(activity);
  }

  /** The text field of the open dialog. */
  static EditText field() { return (EditText) shadowOf(dialog()).getView(); }

  /** Types into the open dialog's field and presses its positive button. */
  static void answer(MainActivity activity, String text) throws Exception {
    field().setText(text);
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle(activity);
  }

  /** Answers the grown-up gate that is open with its right answer. */
  static void passGate(MainActivity activity) throws Exception {
    Matcher question = Pattern.compile("(\\d+) × (\\d+)").matcher(shadowOf(dialog()).getMessage());
    question.find();
    answer(activity, Integer.toString(Integer.parseInt(question.group(1)) * Integer.parseInt(question.group(2))));
  }
}
