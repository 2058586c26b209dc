/*
 * Stand-in for the device's "AndroidKeyStore", which the JVM under Robolectric lacks: a JCA provider
 * whose AES KeyGenerator takes the KeyGenParameterSpec that WalletStore builds and keeps the new key
 * under the spec's alias, and whose KeyStore finds keys by that alias, for the life of the process.
 * Main code never installs it; what plays the device does, with Security.addProvider.
 */
package com.fenrero.matrix.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Android keystore stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("A KeyGenParameterSpec is required"); }

    @Override protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException("A KeyGenParameterSpec is required"); }

    @Override protected SecretKey engineGenerateKey() {
      // As on a device, an AES key without a size in its spec is 128 bits long.
      byte[] raw = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
      new SecureRandom().nextBytes(raw);
      SecretKey key = new SecretKeySpec(raw, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) { }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }
}
