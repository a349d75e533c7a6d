package com.velravel.physicaldistancing.api.storage;

/**
 * The Cryptor interface is used to abstract the underlying cryptography implementation out
 * of the SecureSharedPreferences class.
 */
public interface Cryptor {

  /**
   * Every method returns null or the default rather than throwing when crypto work fails.
   */
  public byte[] decryptToByteArray(String envelope);

  public String encryptFromByteArray(byte[] bytes);

  public String encryptString(String value);

  public String decryptString(String encrypted, String defaultValue);

  public String hashPrefKey(String preferenceKey);

  public void reset();

  public void saveEncryptionKey();

}
