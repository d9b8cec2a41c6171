package app.ocr.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS5 padding between the app and the check server: the key is the given text, the
 * IV the MD5 digest of the api key, the cipher text Base64 without line breaks.
 */
public final class CipherUtil
{
  /**
   * The key text's UTF-8 bytes must number 16, 24 or 32. Sixteen ASCII characters give AES-128.
   */
  public static String encrypt(String apiKey, String key, String text) throws GeneralSecurityException
  {
    return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, apiKey, key).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
  }

  /**
   * Needs the same api key and key text that encrypt used. Decoded bytes that are not a whole
   * number of 16-byte blocks throw.
   */
  public static String decrypt(String apiKey, String key, String text) throws GeneralSecurityException
  {
    return new String(cipher(Cipher.DECRYPT_MODE, apiKey, key).doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  // a key that AES cannot take throws
  public static Cipher cipher(int mode, String apiKey, String key) throws GeneralSecurityException
  {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // An MD5 digest is always 16 bytes, the AES block size that CBC requires of the IV, whatever
    // the api key's length.
    byte[] iv = MessageDigest.getInstance("MD5").digest(apiKey.getBytes(StandardCharsets.UTF_8));
    cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
    return cipher;
  }
}
