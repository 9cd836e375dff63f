/*
 * Every method ends in one of two Crypt pairs, makeSerial for plain hex or makeLongSerial for the
 * dash-grouped form, each decrypting when mode equals "2" and encrypting for any other mode.
 */
package com.valbetro.lcall.server;

import com.valbetro.util.Crypt;

/**
 * 序列号编码:mode "1"(长码为"12",带尾号为"3")由数据生成号码,mode "2"由号码读回数据(校验请求)。
 * 都以Crypt的固定密钥加密;普通号码为连续的十六进制,长号码与校验码为每三字节一组、以"-"分隔的写法
 * (24字节的长号码共55个字符)。读不出的号码返回空串。
 */
public class SerialCodec {

	// SN1
	public static String makeSerial(String mode, String data) throws Exception {
		return mode.equals("2") ? Crypt.decrypt(Crypt.getKey(), data) : Crypt.encrypt(Crypt.getKey(), data);
	}

	// SN1长码
	public static String makeLongSerial(String mode, String data) throws Exception {
		return mode.equals("2") ? Crypt.decrypt_2(Crypt.getKey(), data) : Crypt.encrypt_2(Crypt.getKey(), data);
	}

	// SN2: 卡号
	public static String makeShortSerial(String mode, String card) throws Exception {
		// Same as makeSerial; the other named wrappers below likewise just pick one of the two
		// forms.
		return makeSerial(mode, card);
	}

	// SN3
	public static String makeCheckCode(String mode, String data) throws Exception {
		return makeLongSerial(mode, data);
	}

	// SN3: 数据后接序列号的尾号
	public static String processSuffix(String mode, String data, String serNo) throws Exception {
		// Encrypts data with serNo appended, e.g. "AB" and "07" give the grouped code of "AB07";
		// mode is not used.
		return makeCheckCode("1", data + serNo);
	}

	// SN4: 会员号
	public static String makeCodeSerial(String mode, String idMeb) throws Exception {
		return makeLongSerial(mode, idMeb);
	}

	// sitemap的SN3
	public static String encryptCode3(String mode, String data) throws Exception {
		return makeSerial(mode, data);
	}

	// 短信的SN4
	public static String encryptCode5(String mode, String data) throws Exception {
		return makeSerial(mode, data);
	}
}
