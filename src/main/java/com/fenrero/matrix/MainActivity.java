/*
 * The app's start: one screen, built in code as WalletController builds its dialogs. It creates the
 * controller, sets up the free trial with the wallet's first-run values, shows each published state
 * and the last round answer, and offers the controller's calls on buttons that are disabled while a
 * wallet dialog is open. A wallet that can't be opened is shown instead of the buttons.
 */
package com.fenrero.matrix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

public final class MainActivity extends Activity implements WalletController.Host {
  WalletController controller;
  private TextView status, answer;
  private LinearLayout buttons;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL);
    view.setPadding(30, 10, 30, 10);
    status = new TextView(this); answer = new TextView(this);
    buttons = new LinearLayout(this); buttons.setOrientation(LinearLayout.VERTICAL);
    view.addView(status); view.addView(answer); view.addView(buttons);
    setContentView(view);
    try { controller = new WalletController(this, this); }
    catch (Exception error) {
      // As in WalletController.api, only an IOException's own message reaches the user.
      status.setText("Wallet unavailable: " + (error instanceof IOException ? error.getMessage() : "Credits could not be read securely."));
      return;
    }
    button("Play a round", () -> controller.round(UUID.randomUUID().toString()));
    button("Daily gift", controller::daily);
    button("Credits shop", controller::shop);
    button("Delete server wallet", controller::deleteWallet);
    // The wallet's own first-run values: 50 free credits, no attempts, and today as the last gift.
    controller.initialize(50, 0, "");
  }

  private void button(String text, Runnable action) {
    Button button = new Button(this); button.setText(text);
    button.setOnClickListener(ignored -> action.run()); buttons.addView(button);
  }

  @Override protected void onResume() { super.onResume(); if (controller != null) controller.resume(); }

  @Override protected void onDestroy() { if (controller != null) controller.destroy(); super.onDestroy(); }

  @Override public void state(JSONObject state) {
    status.setText("Credits: " + state.optInt("credits") + " (" + state.optInt("trial") + " free + "
      + state.optInt("paid") + " purchased)\nAttempts left: " + state.optInt("attemptsLeft")
      + "\nDaily gift: " + (state.optBoolean("dailyAvailable") ? "available" : "on the next UTC day")
      + "\nAds: " + (state.optBoolean("adFree") ? "removed" : "shown")
      + "\nPurchases: " + (state.optBoolean("billingReady") ? "ready" : "not ready"));
  }

  @Override public void round(String id, boolean allowed, String message) { answer.setText(allowed ? "Round started." : message); }

  @Override public void overlay(boolean open) {
    for (int index = 0; index < buttons.getChildCount(); index++) buttons.getChildAt(index).setEnabled(!open);
  }
}
