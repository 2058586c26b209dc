package com.fenrero.matrix;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** One test for each thing the app does, each through MainActivity as the app joins it: its buttons, dialogs and screen. */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
  private static final String PACK = "100 credits — $0.99";
  private ActivityController<MainActivity> app;
  private MainActivity activity;

  /**
   * Points the app back at the shared wallet service before each test. matrix.wallet.url is a
   * JVM-wide property, so a test that changes it would otherwise leave the change for the next
   * test.
   */
  @Before public void start() throws Exception { Device.start(); }

  private void open() throws Exception {
    // settle lets the requests started in onCreate and onResume answer, so the assertions see the
    // wallet's published state.
    app = Robolectric.buildActivity(MainActivity.class).setup(); activity = app.get(); Device.settle(activity);
  }

  private String screen() { return Device.screen(activity.getWindow().getDecorView()); }

  private String dialog() { return Device.screen(Device.dialog().getWindow().getDecorView()); }

  private void shop() throws Exception { Device.press(activity, "Credits shop"); Device.passGate(activity); }

  /** Sets up the trial before the app first opens, as an earlier run of the app would have. */
  private static void trial(int credits, String lastDaily) throws Exception {
    // WalletStoreTest shows that only a wallet's first initializeTrial counts. Calling it before
    // open therefore keeps these values in place of the activity's own 50, 0 and "".
    new WalletStore(RuntimeEnvironment.getApplication()).initializeTrial(credits, 0, lastDaily);
  }

  /** Google Play reports checkout paid or unpaid; only test code switches the billing stand-in so. */
  private static void paid(boolean paid) throws Exception {
    Field field = BillingClient.class.getDeclaredField("paid"); field.setAccessible(true); field.set(null, paid);
  }

  private void buyPaid() throws Exception {
    paid(true);
    try { shop(); Device.press(activity, PACK); Device.press(activity, "I saved the code"); }
    finally { paid(false); }
    assertThat(dialog(), containsString("Your wallet is updated and ads are removed."));
    Device.press(activity, "OK"); Device.press(activity, "Close");
  }

  private static String deadService() throws Exception {
    // Binds a free port and closes it on return, so the address names a port that nothing listens
    // on; this is where the "Connection refused" text comes from.
    try (ServerSocket socket = new ServerSocket(0)) { return Device.address(socket.getLocalPort()); }
  }

  private String recoveryCode() throws Exception {
    // The save dialog shows the code in its field; the test reads it there, then cancels the
    // dialog and closes the shop.
    shop(); Device.press(activity, "Save wallet recovery code");
    String code = Device.field().getText().toString();
    Device.press(activity, "Cancel"); Device.press(activity, "Close");
    return code;
  }

  @Test public void opensRegisteredAndReopensTheSameWallet() throws Exception {
    open();
    assertThat(screen(), containsString("Credits: 50 (50 free + 0 purchased)\nAttempts left: 0\n"
      + "Daily gift: on the next UTC day\nAds: shown\nPurchases: ready\n"));
    String code = recoveryCode();
    // Reopening reads the same wallet file, so the code must match the one read before.
    app.pause().stop().destroy(); open();
    assertEquals(code, recoveryCode());
  }

  @Test public void reportsADamagedWallet() throws Exception {
    // A 64-byte file of zeros replaces the wallet. The test expects the generic message, which
    // MainActivity shows for anything but an IOException.
    Files.write(new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "wallet-v1.bin").toPath(), new byte[64]);
    // No settle here: the constructor failed, so controller is null and Device.worker has no
    // controller to read.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertThat(screen(), containsString("Wallet unavailable: Credits could not be read securely."));
    assertThat(screen(), not(containsString("Play a round")));
  }

  @Test public void dailyGiftOncePerUtcDay() throws Exception {
    // A past gift date makes the gift available at once, and starting from zero free credits shows
    // the 10 plainly; a second press that day is refused.
    trial(0, "2026-01-01");
    open();
    Device.press(activity, "Daily gift");
    assertThat(screen(), containsString("Credits: 10 (10 free + 0 purchased)\nAttempts left: 0\nDaily gift: on the next UTC day\n"));
    assertNull(Device.dialog());
    Device.press(activity, "Daily gift");
    assertThat(dialog(), containsString("The next 10-credit gift is available on the next UTC day."));
    assertThat(screen(), containsString("Credits: 10 "));
  }

  @Test public void roundSpendsAFreeCreditForTenAttempts() throws Exception {
    open();
    // One free credit buys ten attempts and the round uses one, so 50 becomes 49 and the attempts
    // go 0 + 10 − 1 = 9.
    Device.press(activity, "Play a round");
    assertThat(screen(), containsString("Credits: 49 (49 free + 0 purchased)\nAttempts left: 9\n"));
    assertThat(screen(), containsString("Round started."));
  }

  @Test public void paidRoundIsRefusedWithoutCreditsAndAllowedWithThem() throws Exception {
    trial(0, "");
    open();
    // The round is refused while nothing is bought; after 100 are bought, one credit goes, leaving
    // 99 credits and 9 attempts.
    Device.press(activity, "Play a round");
    assertThat(screen(), containsString("No purchased credits left."));
    buyPaid();
    Device.press(activity, "Play a round");
    assertThat(screen(), containsString("Credits: 99 (0 free + 99 purchased)\nAttempts left: 9\n"));
    assertThat(screen(), containsString("Round started."));
  }

  @Test public void shopOpensBehindTheGateWithPricedPacks() throws Exception {
    open();
    Device.press(activity, "Credits shop");
    // A wrong answer keeps the gate open with an error on its field; passGate then gives the right
    // product.
    Device.answer(activity, "0");
    assertEquals("Please ask a parent or grown-up.", Device.field().getError().toString());
    Device.passGate(activity);
    assertThat(dialog(), containsString("[100 credits — $0.99]\n[300 credits — $0.99]\n[700 credits — $0.99]\n"));
    assertThat(dialog(), not(containsString("awaiting publisher activation")));
  }

  @Test public void shopDisablesPacksWhenTheServiceIsDown() throws Exception {
    open();
    // The wallet opens against the live service, and only then does the address move to a dead
    // port.
    System.setProperty("matrix.wallet.url", deadService());
    shop();
    assertThat(dialog(), containsString("Wallet connection unavailable: Connection refused"));
    assertThat(dialog(), containsString("[" + PACK + " (off)]"));
  }

  @Test public void shopDisablesPacksUntilPublisherActivation() throws Exception {
    System.setProperty("matrix.wallet.url", Device.service("--billing-not-activated"));
    open();
    shop();
    assertThat(dialog(), containsString("[" + PACK + " (off)]"));
    assertThat(dialog(), containsString("Purchases are awaiting publisher activation."));
  }

  @Test public void unpaidPackShowsTheCodeFirstThenPaymentPending() throws Exception {
    open();
    shop();
    Device.press(activity, PACK);
    assertThat(dialog(), containsString("Save your private recovery code"));
    Device.press(activity, "I saved the code");
    assertThat(dialog(), containsString("Google Play is awaiting payment."));
    Device.press(activity, "OK"); Device.press(activity, "Close");
    assertThat(screen(), containsString("(50 free + 0 purchased)"));
  }

  @Test public void paidPackGrantsCreditsAndRemovesAds() throws Exception {
    open();
    // 150 is the 50 free credits plus the 100 from the pack.
    buyPaid();
    assertThat(screen(), containsString("Credits: 150 (50 free + 100 purchased)\nAttempts left: 0\n"
      + "Daily gift: on the next UTC day\nAds: removed\n"));
  }

  @Test public void savedCodeLetsCheckoutStartAtOnce() throws Exception {
    open();
    shop();
    Device.press(activity, "Save wallet recovery code");
    // Saving the code first lets the pack go straight to checkout.
    assertTrue(Device.field().getText().toString()
      .matches("mx1:[a-f0-9-]{36}:[A-Za-z0-9_-]{43}"));
    Device.press(activity, "I saved the code");
    Device.press(activity, PACK);
    assertThat(dialog(), containsString("Google Play is awaiting payment."));
  }

  @Test public void restoresAWalletFromItsCode() throws Exception {
    open();
    buyPaid();
    String code = recoveryCode();
    app.pause().stop().destroy();
    assertTrue(new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "wallet-v1.bin").delete());
    open();
    assertThat(screen(), containsString("(50 free + 0 purchased)"));
    shop(); Device.press(activity, "Restore an existing wallet");
    // code.split(":") gives the prefix, the id and the secret. The id alone is incomplete, and a
    // random id with the right secret is refused.
    Device.answer(activity, "mx1:" + code.split(":")[1]);
    assertEquals("Enter the complete recovery code", Device.field().getError().toString());
    Device.answer(activity, "mx1:" + UUID.randomUUID() + ":" + code.split(":")[2]);
    assertThat(Device.field().getError().toString(), containsString("could not be restored"));
    // The real code brings back the 100 purchased credits, and this new wallet's 50 free credits
    // stay.
    Device.answer(activity, code);
    assertThat(dialog(), containsString("Purchased credits and ad removal have been restored."));
    assertThat(screen(), containsString("(50 free + 100 purchased)"));
  }

  @Test public void checkingPendingPurchasesVerifiesAnOwnedPurchaseOnce() throws Exception {
    open();
    paid(true);
    try {
      shop();
      // The paid checkout runs while the service is down, so its verification is left pending;
      // Device.start in the finally restores the live address.
      System.setProperty("matrix.wallet.url", deadService());
      Device.press(activity, PACK); Device.press(activity, "I saved the code");
    } finally { paid(false); Device.start(); }
    assertThat(dialog(), containsString("Verification pending"));
    Device.press(activity, "OK");
    for (int check = 0; check < 2; check++) {
      Device.press(activity, "Check pending purchases");
      assertThat(dialog(), containsString("Wallet updated."));
      Device.press(activity, "OK");
    }
    assertThat(screen(), containsString("(50 free + 100 purchased)"));
  }

  @Test public void deletesTheServerWalletAndStartsANewOne() throws Exception {
    open();
    buyPaid();
    String code = recoveryCode();
    Device.press(activity, "Delete server wallet");
    Device.passGate(activity);
    Device.press(activity, "Delete server wallet");
    assertThat(dialog(), containsString("The old wallet and recovery code no longer provide access."));
    Device.press(activity, "OK");
    // The new wallet starts again from the first-run values, and the old code no longer restores
    // it.
    assertThat(screen(), containsString("(50 free + 0 purchased)\nAttempts left: 0\nDaily gift: on the next UTC day\n"
      + "Ads: shown\nPurchases: not ready\n"));
    assertNotEquals(code, recoveryCode());
    shop(); Device.press(activity, "Restore an existing wallet");
    Device.answer(activity, code);
    assertThat(Device.field().getError().toString(), containsString("could not be restored"));
  }

  @Test public void buttonsAreOffWhileAWalletDialogIsOpen() throws Exception {
    open();
    Device.press(activity, "Credits shop");
    assertThat(screen(), containsString("[Play a round (off)]"));
    Device.press(activity, "Cancel");
    assertThat(screen(), containsString("[Play a round]"));
  }

  @Test public void closingStopsBillingAndTheWorker() throws Exception {
    open();
    app.pause().stop().destroy();
    Field billing = WalletController.class.getDeclaredField("billing"); billing.setAccessible(true);
    assertFalse(((BillingClient) billing.get(activity.controller)).isReady());
    assertTrue(Device.worker(activity).isShutdown());
  }
}
