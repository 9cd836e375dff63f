package com.valbetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Crypt: the two text schemes with the fixed key, MD5 and hex. */
public class CryptTest {

  @Test
  public void textComesBackWithTheSameKeyInEachScheme() throws Exception {
    String plain = Crypt.encrypt(Crypt.getKey(), "会员100");
    // Two DES blocks are 16 bytes, which is 32 hex digits.
    assertTrue(plain, plain.matches("[0-9A-F]{32}")); // 9 bytes of UTF-8 make two DES blocks
    assertEquals("会员100", Crypt.decrypt(Crypt.getKey(), plain));
    String dashed = Crypt.encrypt_2(Crypt.getKey(), "会员100");
    // The same 32 hex digits in dashed groups of six: 5 groups of 6 and a last group of 2.
    assertTrue(dashed, dashed.matches("([0-9A-F]{6}-){5}[0-9A-F]{2}"));
    assertEquals("会员100", Crypt.decrypt_2(Crypt.getKey(), dashed));
    // one scheme does not read the other's text, and foreign text gives "" without throwing
    assertEquals("", Crypt.decrypt(Crypt.getKey(), dashed));
    assertEquals("", Crypt.decrypt_2(Crypt.getKey(), plain));
    assertEquals("", Crypt.decrypt_2(Crypt.getKey(), "EB14C3-BDA178-7661"));
  }

  @Test
  public void md5AndHex() throws Exception {
    // The MD5 of "abc", in upper-case hex.
    assertEquals("900150983CD24FB0D6963F7D28E17F72", Crypt.byte2hex(Crypt.md5("abc".getBytes("UTF-8"))));
    // byte2hex_2 puts a dash after every three bytes; 4 bytes give 0A0B0C-0D.
    assertEquals("0A0B0C-0D", Crypt.byte2hex_2(Crypt.hex2byte_2("0A0B0C-0D")));
    byte[] key = Crypt.getKey2();
    // Text encoded with getKey2 comes back through decode with the same key.
    assertEquals("x", new String(Crypt.decode(Crypt.encode("x".getBytes("UTF-8"), key), key), "UTF-8"));
  }
}
