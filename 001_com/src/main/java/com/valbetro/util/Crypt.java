package com.valbetro.util;

/**
 * Static front for CryptCore; every method delegates without any logic of its own.
 */
public class Crypt {
  public Crypt() {
  }

  /**
   * 获取密钥
   * @return
   */
  public static String getKey(){
    // Returns the key as a String, for use with encrypt and decrypt.
    return CryptCore.generateKey();
  }
  /**
   * Returns the key as bytes, for use with encode and decode.
   */
  public static byte[] getKey2() throws Exception{
    return CryptCore.generateKeyBytes();
  }
  /**
   * 按密钥加密byte
   * @param msg
   * @param key
   * @return
   * @throws Exception
   */
  public static byte[] encode(byte[] msg,byte[] key) throws Exception{
    // Output must be passed to decode with the same key bytes.
    return CryptCore.encodeBytes(msg,key);
  }
  /**
   * 按密钥解密byte
   * @param msg
   * @param key
   * @return
   * @throws Exception
   */
  public static byte[] decode(byte[] msg,byte[] key)throws Exception{
    return CryptCore.decodeBytes(msg,key);
  }
  /**
   * 进行md5消息考证
   * @param msg
   * @return
   * @throws Exception
   */
  public static byte[] md5(byte[] msg)throws Exception{
    return CryptCore.md5Digest(msg);
  }
  /**
   * byte转hex string
   * @param key
   * @return
   */
  public static String byte2hex(byte[] key){
    // byte2hex/hex2byte and the _2 pair are separate implementations; keep each pair together and
    // do not mix them.
    return CryptCore.bytesToHex(key);
  }
  /**
   * byte转hex String ,另一种实现
   * @param key
   * @return
   */
  public static String byte2hex_2(byte[] key){
    return CryptCore.bytesToHexAlt(key);
  }
  /**
   * hex string转byte
   * @param s
   * @return
   */
  public static byte[] hex2byte(String s){
    return CryptCore.hexToBytes(s);
  }
   /**
   * hex String转byte
   * @param s
   * @return
   */
  public static byte[] hex2byte_2(String s){
    return CryptCore.hexToBytesAlt(s);
  }
  /**
   * 按密钥加密一个string,返回string格式
   * @param key
   * @param txt
   * @return
   * @throws Exception
   */
  public static String encrypt(String key,String txt)throws Exception{
    // encrypt/decrypt and encrypt_2/decrypt_2 are distinct schemes; text from one cannot be read
    // by the other.
    return CryptCore.encryptText(key,txt);
  }
  /**
   * 按密钥解密一个string
   * @param key
   * @param txt
   * @return
   * @throws Exception
   */
  public static String decrypt(String key,String txt)throws Exception{
    return CryptCore.decryptText(key,txt);
  }
  /**
   * 按密钥加密一个string ,另一个实现方法
   * @param key
   * @param txt
   * @return
   * @throws Exception
   */
  public static String encrypt_2(String key,String txt)throws Exception{
    return CryptCore.encryptTextAlt(key,txt);
  }
  /**
   * 按密钥解密一个string ,另一个实现方法
   * @param key
   * @param txt
   * @return
   * @throws Exception
   */
  public static String decrypt_2(String key,String txt)throws Exception{
    return CryptCore.decryptTextAlt(key,txt);
  }
}
