/*
 * Client side of the media-server exchange. It builds GET URLs with URL-encoded query values and
 * fetches them through execute and httpGet, which turn any non-200 status into an exception. It
 * also keeps one encrypted uuid both in SharedPreferences and on the server. getUuid builds a uuid
 * from a random UUID, the app key and a Tokyo-time stamp. splitUuid reverses that, and both
 * getUuidSpf and getUuidHttp rely on it to accept a stored value only when its app key matches.
 * Public methods swallow failures and report them as an empty string, null or false, so callers
 * must check those values.
 */
package jp.co.DalreNo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import jp.co.CAReward_Common.CARCipher;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class CARMCommon {

	private static final String LOGTAG = "CARMCommon->";
	private static final String SPFNAME = "DalreNo";
	private static final String SPFTAG_UUID = "NoSdkUuid";
	private static final String CHARSET = "UTF-8";

	/** メディアサーバのURL */
	private static final String TIMEGETURL = "https://car.media.example/spg/time_check.html";
	private static final String AFIDURL = "https://car.media.example/media/get_afid.php?";
	private static final String UUIDGETURL = "https://car.media.example/media/get_uuid.php?";
	private static final String UUIDSETURL = "https://car.media.example/media/set_uuid.php?";
	private static final String ACTIONURL = "https://car.media.example/media/action.php?";

	/** アクション成功時の応答 */
	private static final String OKMSG = "OK";

	/*----------------------------------------------------------
	 * SHA-1(16進小文字)
	 *----------------------------------------------------------*/
	public String encodeSHA1(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(CHARSET));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking turns the signed byte into 0..255, so %02x always gives exactly two digits;
			// a 20-byte SHA-1 digest gives 40 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/*----------------------------------------------------------
	 * af_id取得 (失敗時は空文字)
	 *----------------------------------------------------------*/
	public String getAfid(String api_key, String user_id, String m_id, String c_id, int timeout) {
		try {
			// crypt is the SHA-1 of user_id followed by api_key, sent unencoded because hex digits
			// need no escaping. The whole response body is returned as the af_id.
			return httpGet(AFIDURL + "m_id=" + enc(m_id) + "&user_id=" + enc(user_id) + "&c_id=" + enc(c_id)
					+ "&crypt=" + encodeSHA1(user_id + api_key), timeout);
		} catch (Exception e) {
			Log.d(LOGTAG, "getAfid:" + e.getMessage());
			return "";
		}
	}

	/*----------------------------------------------------------
	 * uuid作成: UUID(36文字) + アプリキー + 作成日時を暗号化する
	 *----------------------------------------------------------*/
	public String[] getUuid(String app_key, int timeout) {
		// The 14-digit stamp is always written in Asia/Tokyo time, whichever source the Date comes
		// from.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		fmt.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		Date date = new Date();
		try {
			HttpResponse response = execute(TIMEGETURL, timeout);
			// Prefers the server's Date header, which is in GMT and parsed with Locale.US so day
			// and month names parse on any device locale. If the request fails or the header is
			// missing, the exception is caught and the device clock is kept.
			date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
					.parse(response.getFirstHeader(HTTP.DATE_HEADER).getValue());
		} catch (Exception e) {
			// サーバからの時間取得に失敗したら端末の時刻
			Log.d(LOGTAG, "getUuid time:" + e.getMessage());
		}
		String key = UUID.randomUUID().toString();
		String time = fmt.format(date);
		try {
			// The plaintext layout is the 36-character UUID string, then app_key, then the
			// 14-digit time, and splitUuid depends on that order. For app_key "app1" the plaintext
			// is 54 characters. The array has the same shape that splitUuid returns.
			return new String[] {CARCipher.getStrEncAES(key + app_key + time), key, app_key, time};
		} catch (Exception e) {
			Log.d(LOGTAG, "getUuid:" + e.getMessage());
			return null;
		}
	}

	/*----------------------------------------------------------
	 * 端末に保持しているuuid
	 *----------------------------------------------------------*/
	public String[] getUuidSpf(Context context, String app_key) {
		SharedPreferences sp = context.getSharedPreferences(SPFNAME, Context.MODE_PRIVATE);
		// A missing or unreadable preference ends as null from splitUuid, so null means this
		// device has no usable uuid for app_key.
		return splitUuid(sp.getString(SPFTAG_UUID, ""), app_key);
	}

	public void setUuidSpf(Context context, String uuid) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SPFNAME, Context.MODE_PRIVATE).edit();
		editor.putString(SPFTAG_UUID, uuid);
		// commit writes synchronously; its boolean result is ignored.
		editor.commit();
	}

	/*----------------------------------------------------------
	 * サーバに保持しているuuid
	 *----------------------------------------------------------*/
	public String[] getUuidHttp(String m_owner_id, String user_id, String platform_id, String app_key, int timeout) {
		try {
			// An empty body, an undecryptable one or one for another app key all end as null.
			return splitUuid(httpGet(UUIDGETURL + "m_owner_id=" + enc(m_owner_id) + "&user_id=" + enc(user_id)
					+ "&platform_id=" + enc(platform_id), timeout), app_key);
		} catch (Exception e) {
			Log.d(LOGTAG, "getUuidHttp:" + e.getMessage());
			return null;
		}
	}

	public void setUuidHttp(String m_owner_id, String user_id, String platform_id, String uuid, String uuid_date, int timeout) {
		try {
			// Failures are only logged, so the caller cannot tell whether the server stored the
			// uuid.
			httpGet(UUIDSETURL + "m_owner_id=" + enc(m_owner_id) + "&user_id=" + enc(user_id) + "&platform_id=" + enc(platform_id)
					+ "&uuid=" + enc(uuid) + "&uuid_date=" + enc(uuid_date), timeout);
		} catch (Exception e) {
			Log.d(LOGTAG, "setUuidHttp:" + e.getMessage());
		}
	}

	/*----------------------------------------------------------
	 * アクション送信
	 *----------------------------------------------------------*/
	public boolean getAction(String c_id, String af_id, String uuid, int timeout) {
		try {
			// True only when the body is exactly "OK", with no whitespace or newline.
			return OKMSG.equals(httpGet(ACTIONURL + "c_id=" + enc(c_id) + "&af_id=" + enc(af_id) + "&uuid=" + enc(uuid), timeout));
		} catch (Exception e) {
			Log.d(LOGTAG, "getAction:" + e.getMessage());
			return false;
		}
	}

	/*----------------------------------------------------------
	 * 内部処理
	 *----------------------------------------------------------*/
	// 暗号uuidを {暗号uuid, UUID, アプリキー, 作成日時} に分ける。アプリキーが違えばnull
	private String[] splitUuid(String uuid, String app_key) {
		try {
			String work = CARCipher.getStrDecAES(uuid);
			// The length must exceed app_key.length() + 36, so at least one time character follows
			// the key, and characters 36 onward must equal app_key. For "app1", a 54-character
			// plaintext passes when substring(36, 40) is "app1", and the time is substring(40). A
			// null app_key or a failed decryption lands in the catch and gives null.
			if (work.length() > app_key.length() + 36 && work.substring(36, app_key.length() + 36).equals(app_key)) {
				return new String[] {uuid, work.substring(0, 36), app_key, work.substring(app_key.length() + 36)};
			}
		} catch (Exception e) {
		}
		return null;
	}

	private String enc(String s) throws Exception {
		return URLEncoder.encode(s, CHARSET);
	}

	private HttpResponse execute(String url, int timeout) throws Exception {
		// A new client is built per call. The same timeout in milliseconds bounds both connecting
		// and each socket read.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		HttpResponse response = httpClient.execute(new HttpGet(url));
		// Any status but 200 becomes an exception, so callers treat it exactly like a network
		// failure.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new Exception("status code:" + response.getStatusLine().getStatusCode());
		}
		return response;
	}

	private String httpGet(String url, int timeout) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The whole entity is buffered in memory and decoded as UTF-8, whatever charset the
		// response declares.
		execute(url, timeout).getEntity().writeTo(bos);
		return bos.toString(CHARSET);
	}
}
