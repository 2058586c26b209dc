/*
 * Tests WalletStore directly on the app's no-backup file, with no activity. Building a store
 * writes the wallet file, which the damage test then reads. A new WalletStore on the same context
 * reads that file back, and that is how the tests show what was saved.
 */
package com.fenrero.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WalletStore's rules through the real class, with the keystore stand-in playing the device's. */
@RunWith(RobolectricTestRunner.class)
public final class WalletStoreTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private WalletStore store;

  @Before public void open() throws Exception { Device.start(); store = new WalletStore(context); }

  private File file() { return new File(context.getNoBackupFilesDir(), "wallet-v1.bin"); }

  @Test public void firstRunMakesAWalletThatReopens() throws Exception {
    assertEquals(50, store.trial());
    assertFalse(store.initialized());
    assertTrue(store.recoveryCode().matches("mx1:[a-f0-9-]{36}:[A-Za-z0-9_-]{43}"));
    store.initializeTrial(7, 2, "");
    WalletStore reopened = new WalletStore(context);
    assertEquals(store.recoveryCode(), reopened.recoveryCode());
    assertEquals(7, reopened.trial());
    assertEquals(2, reopened.attempts());
  }

  @Test public void refusesADamagedFile() throws Exception {
    byte[] data = Files.readAllBytes(file().toPath());
    // A file cut to 29 bytes fails with "Wallet is damaged". A full-length file with its last bit
    // flipped fails with a GeneralSecurityException instead.
    Files.write(file().toPath(), Arrays.copyOf(data, 29));
    assertEquals("Wallet is damaged", assertThrows(IOException.class, () -> new WalletStore(context)).getMessage());
    data[data.length - 1] ^= 1;
    Files.write(file().toPath(), data);
    assertThrows(GeneralSecurityException.class, () -> new WalletStore(context));
  }

  @Test public void initializeTrialClampsKeepsOnlyAPastDateAndRunsOnce() throws Exception {
    // -5 clamps to 0 and 12 to 9, and the past date leaves the gift available; the second call
    // changes nothing.
    store.initializeTrial(-5, 12, "2026-01-01");
    assertEquals(0, store.trial());
    assertEquals(9, store.attempts());
    assertTrue(store.dailyAvailable());
    store.initializeTrial(7, 1, "2026-01-01");
    assertEquals(0, store.trial());
    // A future date and a malformed date both withhold the gift. 2,000,000 clamps to 1,000,000 and
    // -1 to 0.
    for (String date : new String[] {"2999-01-01", "2026-1-01"}) {
      assertTrue(file().delete());
      WalletStore other = new WalletStore(context);
      other.initializeTrial(2_000_000, -1, date);
      assertEquals(1_000_000, other.trial());
      assertEquals(0, other.attempts());
      assertFalse(date, other.dailyAvailable());
    }
  }

  @Test public void localAttemptSpendsAttemptsThenCreditsThenRefuses() throws Exception {
    // A local attempt before the trial is set up throws.
    assertThrows(IOException.class, () -> store.localAttempt("a"));
    store.initializeTrial(1, 1, "");
    assertTrue(store.localAttempt("a"));
    assertEquals(0, store.attempts());
    // Repeating id "a" costs nothing, even with no attempts left.
    assertTrue(store.localAttempt("a"));
    assertEquals(0, store.attempts());
    // "b" spends the one credit for ten attempts and uses one of them, leaving 9; nine more use
    // them all, and "d" is refused.
    assertTrue(store.localAttempt("b"));
    assertEquals(0, store.trial());
    assertEquals(9, store.attempts());
    for (int attempt = 0; attempt < 9; attempt++) assertTrue(store.localAttempt("c" + attempt));
    assertFalse(store.localAttempt("d"));
  }

  @Test public void roundRequestKeepsItsIdUntilThePaidAttempt() throws Exception {
    // The round id survives a reopen and changes after a paid attempt.
    String id = store.roundRequest();
    assertEquals(id, new WalletStore(context).roundRequest());
    store.paidAttempt("a");
    assertEquals(9, store.attempts());
    assertNotEquals(id, store.roundRequest());
  }

  @Test public void snapshotAndRestoreRefuseAnotherWalletsReply() throws Exception {
    // A reply for another wallet is refused. Once the id matches, -3 paid credits become 0;
    // restore to "other" changes the recovery code.
    JSONObject reply = new JSONObject().put("walletId", "other").put("paidCredits", -3).put("adFree", true);
    assertThrows(IOException.class, () -> store.snapshot(reply));
    assertThrows(IOException.class, () -> store.restore(store.id(), "secret", reply));
    store.snapshot(reply.put("walletId", store.id()));
    assertEquals(0, store.paid());
    assertTrue(store.registered());
    store.restore("other", "secret", reply.put("walletId", "other"));
    assertEquals("mx1:other:secret", new WalletStore(context).recoveryCode());
  }
}
