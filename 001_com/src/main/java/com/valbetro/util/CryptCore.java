/*
 * Turns text into DES ciphertext written as upper-case hex and back, using a key given as a hex
 * string; encryptText and decryptText use continuous hex, the Alt pair groups it with dashes.
 * Decryption returns an empty string for input it cannot read instead of throwing, while
 * encryption lets errors out.
 */
package com.valbetro.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.log4j.Logger;

/**
 * DES、MD5与十六进制转换的实现,由Crypt调用。
 * 文本加解密的参数按调用方的次序:先密钥,后文本(encrypt(getKey(), text))。
 */
public class CryptCore {
  static Logger logger = Logger.getLogger(CryptCore.class.getName());

  private static final String ALGORITHM = "DES";

  // 固定密钥,加密后的代码以后还能用同一密钥校验
  private static final String KEY = "5A3C9E7B1D2F4680";

  public static String generateKey() {
    return KEY;
  }

  public static byte[] generateKeyBytes() {
    return hexToBytes(KEY);
  }

  public static byte[] encodeBytes(byte[] msg, byte[] key) throws Exception {
    return cipher(Cipher.ENCRYPT_MODE, key).doFinal(msg);
  }

  public static byte[] decodeBytes(byte[] msg, byte[] key) throws Exception {
    return cipher(Cipher.DECRYPT_MODE, key).doFinal(msg);
  }

  /**
   * A new Cipher per call, keyed through DESKeySpec, which uses the first 8 key bytes.
   */
  private static Cipher cipher(int mode, byte[] key) throws Exception {
    SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
    Cipher cipher = Cipher.getInstance(ALGORITHM);
    cipher.init(mode, factory.generateSecret(new DESKeySpec(key)));
    return cipher;
  }

  public static byte[] md5Digest(byte[] msg) throws Exception {
    return MessageDigest.getInstance("MD5").digest(msg);
  }

  public static String bytesToHex(byte[] b) {
    StringBuffer hs = new StringBuffer();
    for (int n = 0; n < b.length; n++) {
      // Masking with 0xFF makes negative bytes positive: byte -1 gives "ff", byte 10 gives "a",
      // padded to "0a", and the result is upper-cased to "FF" and "0A".
      String stmp = Integer.toHexString(b[n] & 0xFF);
      if (stmp.length() == 1) hs.append("0");
      hs.append(stmp);
    }
    return hs.toString().toUpperCase();
  }

  // 另一种写法:每三个字节一组,以"-"分隔
  public static String bytesToHexAlt(byte[] b) {
    String hex = bytesToHex(b);
    StringBuffer hs = new StringBuffer();
    // Six hex characters are three bytes: 8 bytes give "AABBCC-DDEEFF-0011", the last group
    // shorter.
    for (int i = 0; i < hex.length(); i += 6) {
      if (i > 0) hs.append("-");
      hs.append(hex.substring(i, Math.min(i + 6, hex.length())));
    }
    return hs.toString();
  }

  public static byte[] hexToBytes(String s) {
    if (s.length() % 2 != 0) throw new IllegalArgumentException("hex length is odd: " + s);
    byte[] b = new byte[s.length() / 2];
    for (int n = 0; n < b.length; n++) {
      // Each pair of characters becomes one byte; "FF" parses to 255 and the cast makes it -1. A
      // non-hex character throws NumberFormatException.
      b[n] = (byte) Integer.parseInt(s.substring(2 * n, 2 * n + 2), 16);
    }
    return b;
  }

  public static byte[] hexToBytesAlt(String s) {
    // All dashes are removed first, so where the groups break does not matter.
    return hexToBytes(s.replaceAll("-", ""));
  }

  public static String encryptText(String key, String txt) throws Exception {
    return bytesToHex(encodeBytes(txt.getBytes("UTF-8"), hexToBytes(key)));
  }

  // 不是本类加密的文本解不出时返回空串,不抛异常
  public static String decryptText(String key, String txt) throws Exception {
    try {
      return new String(decodeBytes(hexToBytes(txt), hexToBytes(key)), "UTF-8");
    } catch (Exception e) {
      logger.debug("decrypt failed " + e);
      return "";
    }
  }

  public static String encryptTextAlt(String key, String txt) throws Exception {
    return bytesToHexAlt(encodeBytes(txt.getBytes("UTF-8"), hexToBytes(key)));
  }

  public static String decryptTextAlt(String key, String txt) throws Exception {
    // Text with no dash gets an empty string at once.
    if (txt.indexOf('-') < 0) return "";
    try {
      return new String(decodeBytes(hexToBytesAlt(txt), hexToBytes(key)), "UTF-8");
    } catch (Exception e) {
      logger.debug("decrypt_2 failed " + e);
      return "";
    }
  }
}
