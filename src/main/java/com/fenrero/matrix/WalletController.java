/*
 * Keeps a credit wallet in WalletStore, mirrors it from a remote HTTPS wallet service, and sells
 * credit packs through the Play Billing library. Checkout results from onPurchasesUpdated, and
 * purchases replayed on resume, go to verify, which posts the purchase token to the service. Every
 * service call that uses the stored credentials goes through api, which saves the returned
 * snapshot and republishes state to the Host. Requests run on one background worker and are posted
 * back with runOnUiThread before they touch controller state. Callers should call resume to
 * connect billing and refresh the wallet, and call destroy to stop both.
 */
package com.fenrero.matrix;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Registered as the billing client's purchase listener, so checkout outcomes arrive in
 * onPurchasesUpdated.
 */
final class WalletController implements PurchasesUpdatedListener {
  /**
   * Callbacks into the UI: state gets the full snapshot built by publish, round answers a round
   * request, and overlay is true while at least one controller dialog is open.
   */
  interface Host {
    void state(JSONObject state);
    void round(String id, boolean allowed, String message);
    void overlay(boolean open);
  }

  /**
   * Receives the parsed response or null, and an error message or null; api always invokes it on
   * the UI thread.
   */
  private interface Result { void done(JSONObject data, String error); }

  /**
   * PRODUCTS and POINTS are parallel arrays, so POINTS[i] is the label for PRODUCTS[i]. Both must
   * keep the same length and order. The credits actually granted come from the service snapshot,
   * not from POINTS.
   */
  static final String[] PRODUCTS = {"matrix_credits_100", "matrix_credits_300", "matrix_credits_700"};
  static final int[] POINTS = {100, 300, 700};

  private final Activity activity;
  private final WalletStore store;
  private final Host host;
  private final BillingClient billing;
  /**
   * A single thread, so wallet requests run one at a time in the order they are submitted.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Filled by queryProducts and cleared on each query, so a failed query leaves it empty and every
   * shop button disabled.
   */
  private final Map<String, ProductDetails> products = new HashMap<>();
  /**
   * Service-side flag taken from each response. It is separate from billing.isReady(), and
   * checkout needs both.
   */
  private boolean billingReady;
  /**
   * Stops a second startConnection while one setup is still pending.
   */
  private boolean connecting;
  /**
   * Allows only one server round request at a time; round calls made while it is set return
   * without any host callback.
   */
  private boolean busy;
  private boolean destroyed;
  private int overlays;
  /**
   * Error from the last shop refresh; an empty string means the refresh succeeded and checkout may
   * be enabled.
   */
  private String shopError = "";

  /**
   * Pending purchases are enabled for one-time products, so PENDING purchases reach verify. Any
   * failure while building WalletStore propagates to the caller.
   */
  WalletController(Activity activity, Host host) throws Exception {
    this.activity = activity; this.host = host; store = new WalletStore(activity);
    billing = BillingClient.newBuilder(activity).setListener(this)
      .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .enableAutoServiceReconnection().build();
  }

  boolean adFree() { return store.adFree(); }

  /**
   * Total credits are trial plus paid; for example, 5 trial and 30 paid publishes 35. JSON errors
   * are swallowed, so publish never throws to its callers.
   */
  void publish() {
    try {
      host.state(new JSONObject().put("trial", store.trial()).put("paid", store.paid())
        .put("credits", store.trial()+store.paid()).put("adFree", store.adFree())
        .put("billingReady", billingReady).put("attemptsLeft", store.attempts())
        .put("initialized", store.initialized()).put("dailyAvailable", store.dailyAvailable())
        .put("prices", priceSnapshot()));
    } catch (Exception ignored) {}
  }

  /**
   * Lists only products that have exactly one one-time offer, so the result is empty until
   * queryProducts has returned.
   */
  private JSONObject priceSnapshot() {
    JSONObject result = new JSONObject();
    for (String id : PRODUCTS) {
      try {
        ProductDetails.OneTimePurchaseOfferDetails item =
          offer(products.get(id));
        if (item != null)
          result.put(id, item.getFormattedPrice());
      } catch (Exception ignored) {}
    }
    return result;
  }

  /**
   * The arguments are passed straight to the store. On failure the host gets no state from this
   * call, only the dialog.
   */
  void initialize(int freeTrial, int limit, String utcDay) {
    try { store.initializeTrial(freeTrial, limit, utcDay); publish(); }
    catch (Exception error) {
      message("Wallet unavailable", "Credits could not be saved securely. Please restart the app.");
    }
  }

  /**
   * publish runs even when nothing was claimed, so the host still sees the current dailyAvailable
   * value.
   */
  void daily() {
    try {
      boolean claimed = store.claimDaily(); publish();
      if (!claimed) message("Daily gift", "The next 10-credit gift is available on the next UTC day.");
    } catch (Exception error) { message("Storage error", "Could not save your daily credits."); }
  }

  /**
   * Starts a connection only when billing is not ready and no setup is pending. A successful setup
   * loads the products and then replays owned purchases. An already-ready client only replays
   * purchases. refresh runs in every case, which registers the wallet the first time.
   */
  void resume() {
    if (destroyed) return;
    if (!billing.isReady() && !connecting) {
      connecting = true;
      billing.startConnection(new BillingClientStateListener() {
        @Override public void onBillingSetupFinished(BillingResult result) {
          connecting = false;
          if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryProducts(); pendingPurchases();
          }
        }
        @Override public void onBillingServiceDisconnected() { }
      });
    } else if (billing.isReady()) {
      pendingPurchases();
    }
    refresh(null);
  }

  /**
   * The response is posted to the UI thread before the map is cleared and refilled, so products is
   * never changed off the UI thread by this method.
   */
  private void queryProducts() {
    List<QueryProductDetailsParams.Product> list = new ArrayList<>();
    for (String product : PRODUCTS)
      list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(product).setProductType(BillingClient.ProductType.INAPP).build());
    billing.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
      .setProductList(list).build(), (result, details) -> activity.runOnUiThread(() -> {
        products.clear();
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
          for (ProductDetails product : details.getProductDetailsList()) products.put(product.getProductId(), product);
        publish();
      }));
  }

  /**
   * Replayed purchases are verified with visible false, so they open no dialogs. Non-OK query
   * results are ignored.
   */
  private void pendingPurchases() {
    billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
      (result, purchases) -> {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
          activity.runOnUiThread(() -> { for (Purchase item : purchases) verify(item, false); });
      });
  }

  /**
   * POSTs the JSON body with the wallet id header and a bearer secret. Redirects are not followed,
   * so the Authorization header goes only to the configured host. A non-200 reply is read from the
   * error stream, and its "error" field becomes the IOException message.
   */
  private JSONObject request(String path, JSONObject body, String walletId, String secret) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(System.getProperty("matrix.wallet.url", "https://wallet.example/matrix-api/v1/") + path).openConnection();
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST"); connection.setConnectTimeout(12000);
      connection.setReadTimeout(20000); connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("X-Wallet-ID", walletId);
      connection.setRequestProperty("Authorization", "Bearer " + secret);
      byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
      // Sends an exact Content-Length, so the body is streamed as it is instead of being buffered.
      connection.setFixedLengthStreamingMode(raw.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(raw); }
      int status = connection.getResponseCode();
      InputStream input = status == HttpsURLConnection.HTTP_OK ? connection.getInputStream()
        : connection.getErrorStream();
      // getErrorStream can return null when the reply has no body.
      if (input == null) throw new IOException("Wallet service is unavailable. Please try again online.");
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (input) {
        byte[] buffer = new byte[4096]; int read;
        // Responses larger than 32 KiB are rejected.
        while ((read = input.read(buffer)) != -1) {
          // The limit is checked before writing. For example, 30000 bytes held plus 4096 read
          // gives 34096, which is over 32768, so the reply is rejected.
          if (output.size() + read > 32768) throw new IOException("Invalid wallet response");
          output.write(buffer, 0, read);
        }
      }
      // The body is parsed before the status check so that an error reply can supply its own
      // message. A non-JSON body throws JSONException instead, which api reports with the generic
      // message.
      JSONObject response = new JSONObject(output.toString("UTF-8"));
      if (status != HttpsURLConnection.HTTP_OK) throw new IOException(response.optString("error", "Wallet service is unavailable. Please try again online."));
      return response;
    } finally { connection.disconnect(); }
  }

  /**
   * The wallet id and secret are read on the calling thread before the request is queued. The
   * request uses the credentials current at call time, and the result is later compared against
   * that id. IOException messages reach the user as they are; any other exception becomes a
   * generic connection message.
   */
  private void api(String path, JSONObject body, Result callback) {
    var walletId = store.id();
    var secret = store.secret();
    worker.execute(() -> {
      JSONObject data = null; String error = null;
      try { data = request(path, body, walletId, secret); }
      catch (Exception exception) {
        error = exception instanceof IOException ? exception.getMessage()
          : "Could not connect to the wallet. Please try again online.";
      }
      JSONObject finalData = data; String finalError = error;
      activity.runOnUiThread(() -> {
        // Drop results for a wallet that was replaced while the request ran.
        if (destroyed || !store.id().equals(walletId)) return;
        String failure = finalError;
        if (finalData != null) {
          // Every successful reply is saved as the snapshot and updates billingReady before the
          // callback runs. If saving fails, the callback still receives the data, but together
          // with a failure message.
          try { store.snapshot(finalData); billingReady = finalData.optBoolean("billingReady"); publish(); }
          catch (Exception exception) { failure = "Could not save the wallet securely. Close the app and try again."; }
        }
        callback.done(finalData, failure);
      });
    });
  }

  /**
   * Calls the register endpoint while the store reports the wallet as unregistered, and the plain
   * wallet endpoint after that.
   */
  private void refresh(Result callback) {
    api(store.registered() ? "wallet" : "wallet/register", new JSONObject(),
      (data, error) -> { if (callback != null) callback.done(data, error); });
  }

  /**
   * The id must be 36 characters of lowercase hex and hyphens, the UUID layout. Attempts still
   * held locally are granted first without any network call; otherwise the service must allow the
   * round. busy is cleared on every exit path, and when the wallet is replaced.
   */
  void round(String id) {
    if (busy || !id.matches("[a-f0-9-]{36}")) return;
    busy = true;
    try { if (store.localAttempt(id)) { publish(); host.round(id, true, ""); busy = false; return; } }
    catch (Exception error) { busy = false; host.round(id, false, "Could not save attempts securely. Please restart the app."); return; }
    try {
      // store.roundRequest can throw before any request is queued; that case is handled by the
      // outer catch.
      api("round", new JSONObject().put("requestId", store.roundRequest()), (data, error) -> {
        busy = false;
        if (error == null && data != null && data.optBoolean("allowed")) {
          // The paid attempt is recorded locally only after the service has allowed it, and only
          // then is the host told to start.
          try { store.paidAttempt(id); publish(); host.round(id, true, ""); }
          catch (Exception exception) { host.round(id, false, "Could not save this round. Please restart the app."); }
        } else host.round(id, false, error == null ? "Unable to start this round." : error);
      });
    } catch (Exception error) { busy = false; host.round(id, false, "Could not save the round request."); }
  }

  private void overlay(boolean open) {
    // Clamped at zero, so an extra dismissal cannot push the count below zero and hide a dialog
    // that is still open.
    overlays = Math.max(0, overlays + (open ? 1 : -1)); host.overlay(overlays > 0);
  }

  private void dialog(AlertDialog dialog) {
    // The dismiss listener is set before show, so every way of closing the dialog decrements the
    // count.
    overlay(true); dialog.setOnDismissListener(ignored -> overlay(false)); dialog.show();
  }

  private void message(String title, String text) {
    if (!destroyed) dialog(new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton("OK", null).create());
  }

  /**
   * Shows a multiplication gate and runs the action only after a correct answer. left is 17 to 36
   * and right is 3 to 8; for example, 23 × 7 expects "161".
   */
  private void gate(Runnable action) {
    EditText answer = new EditText(activity); answer.setInputType(InputType.TYPE_CLASS_NUMBER);
    answer.setContentDescription("Answer for a parent or grown-up");
    int left = 17 + new SecureRandom().nextInt(20), right = 3 + new SecureRandom().nextInt(6);
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Parent or grown-up")
      .setMessage("Purchases and wallet settings are for a parent or grown-up. Answer: " + left + " × " + right + " = ?")
      .setView(answer).setPositiveButton("Continue", null).setNegativeButton("Cancel", null).create();
    dialog(dialog);
    // getButton returns the button only after show, which dialog() has already done. Replacing the
    // click listener keeps the dialog open after a wrong answer.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
      if (!Integer.toString(left * right).equals(answer.getText().toString().trim())) {
        answer.setError("Please ask a parent or grown-up."); return;
      }
      // The gate is dismissed before the action runs, so the overlay count drops by one before the
      // next dialog opens.
      dialog.dismiss(); action.run();
    });
  }

  void shop() {
    // The product query and the wallet refresh start together. The shop opens when the refresh
    // returns, even on error, using whatever products holds at that moment.
    gate(() -> { queryProductsIfReady(); refresh((data, error) -> { shopError = error == null ? "" : error; showShop(); }); });
  }

  private void queryProductsIfReady() { if (billing.isReady()) queryProducts(); }

  /**
   * Returns null when the product is missing or has zero or several one-time offers. Such a
   * product's button stays disabled, and checkout refuses it.
   */
  private ProductDetails.OneTimePurchaseOfferDetails offer(ProductDetails product) {
    var details = product != null ? product.getOneTimePurchaseOfferDetailsList() : null;
    return details != null && details.size() == 1 ? details.get(0) : null;
  }

  private void showShop() {
    LinearLayout view = new LinearLayout(activity); view.setOrientation(LinearLayout.VERTICAL);
    view.setPadding(30, 10, 30, 10);
    TextView description = new TextView(activity);
    description.setText(store.trial() + " free credits + " + store.paid() + " purchased credits.\n"
      + "1 credit unlocks 10 normal attempts. Pausing/resuming is free. Claim 10 free credits per new UTC day. Practice and editor testing are free.\n"
      + "Any verified pack permanently removes ads from this wallet, unless refunded or revoked. Credits have no cash value. Unlocking a new paid block of 10 attempts requires internet; its remaining attempts can be used offline.\n"
      + "Save your wallet recovery code before buying; consumed packs cannot be restored just by reinstalling."
      + (store.debt() > 0 ? "\nRefund adjustment: " + store.debt() + " credits from previously refunded play will be deducted from future pack grants." : ""));
    view.addView(description);
    if (!shopError.isEmpty()) {
      TextView error = new TextView(activity);
      error.setText("Wallet connection unavailable: " + shopError
        + "\nPackages remain visible; checkout is disabled until the wallet refreshes.");
      view.addView(error);
    }
    for (int index = 0; index < PRODUCTS.length; index++) {
      String product = PRODUCTS[index];
      ProductDetails.OneTimePurchaseOfferDetails offer = offer(products.get(product));
      Button button = new Button(activity);
      button.setText(POINTS[index] + " credits — " + (offer == null ? "Unavailable" : offer.getFormattedPrice()));
      // Needs a clean refresh, the service flag, a connected billing client and a usable offer.
      button.setEnabled(shopError.isEmpty() && billingReady && billing.isReady() && offer != null);
      button.setOnClickListener(ignored -> {
        // A purchase made before the recovery code was acknowledged first shows the code. Checkout
        // runs only after the acknowledgment is stored.
        if (!store.backedUp()) recovery(() -> checkout(product));
        else checkout(product);
      });
      view.addView(button);
    }
    if (!billingReady) {
      TextView pending = new TextView(activity);
      pending.setText("Purchases are awaiting publisher activation. No payment can be started.");
      view.addView(pending);
    }
    Button backup = new Button(activity); backup.setText("Save wallet recovery code");
    backup.setOnClickListener(ignored -> recovery(null)); view.addView(backup);
    Button restore = new Button(activity); restore.setText("Restore an existing wallet");
    restore.setOnClickListener(ignored -> restore()); view.addView(restore);
    Button retry = new Button(activity); retry.setText("Check pending purchases");
    // Replays owned purchases and refreshes the wallet, then reports the refresh result in a
    // message.
    retry.setOnClickListener(ignored -> { pendingPurchases(); refresh((data, error) -> message("Wallet status",
      error == null ? "Wallet updated. Pending payments grant credits after Google confirms them. Reopen the shop for the latest balance." : error)); });
    view.addView(retry);
    Button deletion = new Button(activity); deletion.setText("Delete server wallet…");
    deletion.setOnClickListener(ignored -> deleteWallet()); view.addView(deletion);
    ScrollView scroll = new ScrollView(activity); scroll.addView(view);
    dialog(new AlertDialog.Builder(activity).setTitle("Play credits · Google Play")
      .setView(scroll).setPositiveButton("Close", null).create());
  }

  /**
   * next is null when the dialog is opened from the backup button, so acknowledging only records
   * the backup.
   */
  private void recovery(Runnable next) {
    EditText field = new EditText(activity); field.setText(store.recoveryCode());
    field.setTextIsSelectable(true); field.setSingleLine(false);
    dialog(new AlertDialog.Builder(activity).setTitle("Save your private recovery code")
      .setMessage("Copy this code into a safe place before purchasing. Anyone with it can spend your purchased credits. Use Restore wallet after reinstalling or on another device. Do not post it publicly. Losing it can prevent recovery of consumed purchases.")
      .setView(field).setPositiveButton("I saved the code", (ignored, which) -> {
        // If storing the acknowledgment fails, next is never run, so no checkout starts.
        try { store.rememberBackup(); if (next != null) next.run(); }
        catch (Exception error) { message("Storage error", "Could not save your backup preference. Purchase has not started."); }
      }).setNegativeButton("Cancel", null).create());
  }

  private void checkout(String product) {
    ProductDetails details = products.get(product);
    ProductDetails.OneTimePurchaseOfferDetails offer = offer(details);
    if (!billingReady || !billing.isReady() || details == null || offer == null) {
      message("Unavailable", "Reopen the shop online to refresh available products."); return;
    }
    BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
      .setProductDetails(details).setOfferToken(offer.getOfferToken()).build();
    BillingResult result = billing.launchBillingFlow(activity, BillingFlowParams.newBuilder()
      .setProductDetailsParamsList(Collections.singletonList(params)).setObfuscatedAccountId(store.id()).build());
    // Only a failure to open checkout is reported here; the purchase outcome arrives later in
    // onPurchasesUpdated.
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
      message("Purchase not started", "Google Play could not open checkout. No credits have been granted. Please try again later.");
  }

  /**
   * A user cancel closes silently; any other non-OK result, or an OK result without purchases,
   * shows a warning.
   */
  @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    if (destroyed) return;
    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
      for (Purchase purchase : purchases) verify(purchase, true);
    else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED)
      message("Purchase status", "Google Play could not complete checkout. Check pending purchases before trying again. No credits are granted without verified payment.");
  }

  /**
   * Pending purchases only produce a message. Only PURCHASED purchases of exactly one known
   * product are sent to the service, and visible decides whether the result is shown.
   */
  private void verify(Purchase purchase, boolean visible) {
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
      if (visible) message("Payment pending", "Google Play is awaiting payment. Credits and ad removal unlock after payment is confirmed."); return;
    }
    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.getProducts().size() != 1) return;
    String product = purchase.getProducts().get(0);
    if (!Arrays.asList(PRODUCTS).contains(product)) return;
    try {
      api("purchase", new JSONObject().put("productId", product).put("purchaseToken", purchase.getPurchaseToken()),
        (data, error) -> { if (visible) message(error == null ? "Purchase verified" : "Verification pending",
          error == null ? "Your wallet is updated and ads are removed. Reopen the shop to see the current balance."
            : (error + "\nUse Check pending purchases to retry. Contact support@app.example if this continues.")); });
    } catch (Exception ignored) { }
  }

  /**
   * A recovery code has the form mx1:id:secret, with a 36-character id and a 43 to 100 character
   * URL-safe secret. It is sent through request directly rather than api, because the candidate
   * credentials are not stored yet and api would drop a reply for a different wallet id.
   */
  private void restore() {
    EditText field = new EditText(activity); field.setHint("mx1:wallet-id:secret");
    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
      | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Restore a wallet")
      .setMessage("Restore using the private recovery code saved before purchase. This replaces this device’s selected paid wallet. Save the current wallet’s code first. Free credits are not refilled.")
      .setView(field).setPositiveButton("Restore", null).setNegativeButton("Cancel", null).create();
    dialog(dialog);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
      String[] parts = field.getText().toString().trim().split(":");
      if (parts.length != 3 || !parts[0].equals("mx1") || !parts[1].matches("[a-f0-9-]{36}")
          || !parts[2].matches("[A-Za-z0-9_-]{43,100}")) {
        field.setError("Enter the complete recovery code"); return;
      }
      // Disabled while the request runs to prevent duplicate submissions; it is enabled again on
      // failure.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      worker.execute(() -> {
        JSONObject data = null; String error = null;
        try { data = request("wallet", new JSONObject(), parts[1], parts[2]); }
        catch (Exception exception) { error = "Wallet could not be restored. Check the code and internet connection."; }
        JSONObject finalData = data; String finalError = error;
        activity.runOnUiThread(() -> {
          if (destroyed) return;
          if (finalData == null) { field.setError(finalError); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); return; }
          // The code is saved into the store only after the service has accepted the credentials
          // and returned a snapshot.
          // api drops a round reply for the replaced wallet, so busy is cleared here.
          try { store.restore(parts[1], parts[2], finalData); billingReady = finalData.optBoolean("billingReady"); busy = false; publish(); dialog.dismiss();
            message("Wallet restored", "Purchased credits and ad removal have been restored. Reopen the shop to refresh its balance."); }
          catch (Exception exception) { message("Storage error", "Could not securely save the restored wallet."); }
        });
      });
    });
  }

  /**
   * Deletion needs the gate and then a confirmation. The credentials are read when the
   * confirmation is clicked.
   */
  void deleteWallet() {
    gate(() -> dialog(new AlertDialog.Builder(activity).setTitle("Permanently delete server wallet?")
      .setMessage("This deletes the spendable paid balance and round history and invalidates the recovery code. It cannot be undone. It does not issue a refund. Restricted financial and anti-fraud records may be retained as described in the privacy policy. Free credits are not refilled.")
      .setNegativeButton("Keep wallet", null).setPositiveButton("Delete server wallet", (ignored, which) -> {
        var walletId = store.id(); var secret = store.secret();
        worker.execute(() -> {
          boolean deleted = false;
          // Any exception, or a reply without deleted true, counts as not deleted, and local state
          // is left unchanged.
          try { deleted = request("wallet/delete", new JSONObject().put("confirm", "DELETE"), walletId, secret).optBoolean("deleted"); }
          catch (Exception exception) { }
          boolean finalDeleted = deleted;
          activity.runOnUiThread(() -> {
            if (destroyed) return;
            if (!finalDeleted) { message("Deletion not completed", "Check your internet connection and try again, or email support@app.example for deletion assistance."); return; }
            // After a confirmed deletion the store moves to a new wallet, and billingReady stays
            // false until a later reply sets it. api drops a round reply for the old wallet, so
            // busy is cleared here.
            try { store.newWalletAfterDeletion(); billingReady = false; busy = false; publish();
              message("Wallet deleted", "The old wallet and recovery code no longer provide access. Free credits were not refilled."); }
            catch (Exception exception) { message("Wallet deleted", "Server deletion completed. Local storage could not update; clear app storage in Android settings."); }
          });
        });
      }).create()));
  }

  /**
   * Pending UI-thread callbacks check destroyed and return early. shutdownNow also interrupts a
   * request that is running.
   */
  void destroy() { destroyed = true; billing.endConnection(); worker.shutdownNow(); }
}
