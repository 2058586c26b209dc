/*
 * Keeps a small credit wallet as a JSON object that is encrypted with an AES-GCM key held in the
 * Android keystore and written atomically to the no-backup files directory. The constructor either
 * decrypts the existing file or creates a new wallet with a random id, a random secret and 50
 * trial credits. Every mutating method changes the in-memory state and then calls save, so the
 * file always mirrors the last completed change. Trial play must be set up through initializeTrial
 * before localAttempt will spend anything.
 */
package com.fenrero.matrix;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class WalletStore {
    private final AtomicFile file;
    private final SecretKey key;
    private JSONObject state;

    WalletStore(Context context) throws Exception {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "wallet-v1.bin"));
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        String alias = "matrix.wallet.v1";
        // The key is generated only on first use under a fixed alias, so every later run decrypts
        // with the same key.
        if (!ks.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes("GCM")
                    .setEncryptionPaddings("NoPadding")
                    .build());
            generator.generateKey();
        }
        key = (SecretKey) ks.getKey(alias, null);
        if (file.getBaseFile().exists()) {
            byte[] data = file.readFully();
            // The file holds a 12-byte IV followed by the GCM ciphertext and its 16-byte tag, so
            // very short files are rejected before decryption.
            if (data.length < 30) throw new IOException("Wallet is damaged");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A file that was altered or written under another key fails the tag check, and
            // doFinal throws instead of returning data.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
            state = new JSONObject(new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8));
        } else {
            // Thirty-two random bytes become a 43-character URL-safe secret with no padding or
            // line breaks.
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            state = new JSONObject()
                    .put("walletId", UUID.randomUUID().toString())
                    .put("secret", Base64.encodeToString(secret, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))
                    .put("trial", 50)
                    .put("paidCredits", 0)
                    .put("adFree", false)
                    .put("registered", false);
            save();
        }
    }

    /**
     * The date is an ISO yyyy-MM-dd string in UTC, so string comparison follows calendar order.
     */
    private String today() { return LocalDate.now(ZoneOffset.UTC).toString(); }

    boolean initialized() { return state.optBoolean("matrixInitialized", false); }

    int attempts() { return state.optInt("attemptsLeft", 0); }

    /**
     * A missing lastDaily defaults to today, which compares equal, so no daily claim is offered
     * until a later UTC day.
     */
    boolean dailyAvailable() { return initialized() && today().compareTo(state.optString("lastDaily", today())) > 0; }

    void initializeTrial(int credits, int attempts, String lastDaily) throws Exception {
        if (initialized()) return;
        // A lastDaily value is kept only if it has the date shape and is not in the future;
        // otherwise today is used. Credits are clamped to 0–1,000,000 and attempts to 0–9, so -5
        // credits become 0 and 12 attempts become 9.
        String date = lastDaily.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") && lastDaily.compareTo(today()) <= 0
                ? lastDaily : today();
        state.put("trial", Math.max(0, Math.min(1_000_000, credits)))
                .put("attemptsLeft", Math.max(0, Math.min(9, attempts)))
                .put("lastDaily", date)
                .put("matrixInitialized", true);
        save();
    }

    boolean localAttempt(String id) throws Exception {
        if (!initialized()) throw new IOException("Credit wallet is still loading. Please retry.");
        // Repeating the last id spends nothing, so a retried attempt is not charged twice.
        if (id.equals(state.optString("lastAttemptId"))) return true;
        // With 0 attempts and 3 trial credits, the trial drops to 2 and attemptsLeft becomes 9.
        // One credit therefore covers this attempt plus nine more.
        if (attempts() > 0) state.put("attemptsLeft", attempts() - 1);
        else if (trial() > 0) state.put("trial", trial() - 1).put("attemptsLeft", 9);
        else return false;
        state.put("lastAttemptId", id);
        save();
        return true;
    }

    void paidAttempt(String id) throws Exception {
        // Clearing pendingRound here means the next roundRequest produces a new id.
        state.put("attemptsLeft", 9).put("lastAttemptId", id).remove("pendingRound");
        save();
    }

    boolean claimDaily() throws Exception {
        if (!dailyAvailable()) return false;
        // Each daily claim adds 10 trial credits and moves lastDaily to today, so a second claim
        // that day returns false.
        state.put("trial", trial() + 10).put("lastDaily", today());
        save();
        return true;
    }

    String id() { return state.optString("walletId"); }

    String secret() { return state.optString("secret"); }

    int trial() { return state.optInt("trial", 0); }

    int debt() { return state.optInt("creditDebt", 0); }

    int paid() { return state.optInt("paidCredits", 0); }

    boolean adFree() { return state.optBoolean("adFree", false); }

    boolean registered() { return state.optBoolean("registered", false); }

    boolean backedUp() { return state.optBoolean("backedUp", false); }

    /**
     * The code joins the wallet id and the secret with a fixed mx1 prefix.
     */
    String recoveryCode() { return "mx1:" + id() + ":" + secret(); }

    void rememberBackup() throws Exception { state.put("backedUp", true); save(); }

    void spendTrial() throws Exception {
        if (trial() < 1) throw new IOException("No trial credits");
        state.put("trial", trial() - 1);
        save();
    }

    String roundRequest() throws Exception {
        // The id is saved before it is returned, so retries after a crash reuse the same round id
        // until finishRoundRequest or paidAttempt clears it.
        if (!state.has("pendingRound")) {
            state.put("pendingRound", UUID.randomUUID().toString());
            save();
        }
        return state.getString("pendingRound");
    }

    void finishRoundRequest() throws Exception {
        state.remove("pendingRound");
        save();
    }

    void snapshot(JSONObject result) throws Exception {
        if (!id().equals(result.optString("walletId"))) throw new IOException("Wallet mismatch");
        // Values from the result are copied in, with negative paidCredits or creditDebt clamped to
        // 0. getInt and getBoolean throw when their fields are absent.
        state.put("registered", true)
                .put("paidCredits", Math.max(0, result.getInt("paidCredits")))
                .put("creditDebt", Math.max(0, result.optInt("creditDebt", 0)))
                .put("adFree", result.getBoolean("adFree"));
        save();
    }

    void restore(String walletId, String secret, JSONObject result) throws Exception {
        if (!walletId.equals(result.optString("walletId"))) throw new IOException("Wallet mismatch");
        // The id and secret are replaced before snapshot runs, so its own id check passes and its
        // save also stores the new identity.
        state.put("walletId", walletId).put("secret", secret).put("backedUp", true).remove("pendingRound");
        snapshot(result);
    }

    void newWalletAfterDeletion() throws Exception {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        // Only the identity and server-side fields are reset; the trial credits, attempts and
        // daily date carry over.
        state.put("walletId", UUID.randomUUID().toString())
                .put("secret", Base64.encodeToString(secret,
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))
                .put("paidCredits", 0).put("creditDebt", 0).put("adFree", false)
                .put("registered", false).put("backedUp", false).remove("pendingRound");
        save();
    }

    private void save() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher picks a fresh random one for each save. That IV is
        // written ahead of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(state.toString().getBytes(StandardCharsets.UTF_8));
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(cipher.getIV());
            stream.write(encrypted);
            file.finishWrite(stream);
        } catch (Exception e) {
            // failWrite drops the partial write, and the previous file stays in place.
            if (stream != null) file.failWrite(stream);
            throw e;
        }
    }
}
