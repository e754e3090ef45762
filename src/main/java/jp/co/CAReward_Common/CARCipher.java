/*
 * Turns a string into AES ciphertext, carried as URL-encoded Base64, and back again, using one
 * fixed key for both directions. A value made by getStrEncAES can be read by getStrDecAES only
 * because the decoding steps run in exactly the reverse order. Both methods throw on any failure
 * and leave the handling to callers.
 */
package jp.co.CAReward_Common;

import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * UID等のAES暗号化・復号クラス.
 * 暗号文はBase64にしてURLエンコードした形で保存・送信する.
 */
public class CARCipher {

	/** 文字コード */
	private static final String CHARSET = "UTF-8";

	/** 暗号方式 */
	private static final String ALGORITHM = "AES";

	/** 暗号キー(16byte) */
	private static final byte[] KEY = "NorlaRaSelneDor5".getBytes();

	/*----------------------------------------------------------
	 * 暗号化: AES → Base64 → URLエンコード
	 *----------------------------------------------------------*/
	public static String getStrEncAES(String plain) throws Exception {
		// Only the algorithm is named, so mode and padding are the provider defaults; encryption
		// and decryption must run under the same defaults to round-trip.
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
		byte[] enc = cipher.doFinal(plain.getBytes(CHARSET));
		// NO_WRAP keeps the Base64 on one line, and URL encoding then escapes any '+', '/' or '='
		// it contains.
		return URLEncoder.encode(Base64.encodeToString(enc, Base64.NO_WRAP), CHARSET);
	}

	/*----------------------------------------------------------
	 * 復号: URLデコード → Base64 → AES
	 *----------------------------------------------------------*/
	public static String getStrDecAES(String crypt) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
		// Input that is not valid Base64 or not a whole ciphertext makes this throw, which
		// splitUuid turns into null.
		byte[] dec = cipher.doFinal(Base64.decode(URLDecoder.decode(crypt, CHARSET), Base64.DEFAULT));
		return new String(dec, CHARSET);
	}
}
