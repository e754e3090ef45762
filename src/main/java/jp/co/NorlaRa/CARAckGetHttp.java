/*
 * Wraps one HTTP GET made with Apache HttpClient: the caller sets the URL, runs setHttpConnection,
 * then reads the stored response through isResponseOk, getHttpHeaderDate or getContent. The
 * response is kept in mResponse, so the readers depend on setHttpConnection having filled it on
 * the same instance. Connection errors other than SSLPeerUnverifiedException are logged and
 * rethrown for the caller to handle.
 */
package jp.co.NorlaRa;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class CARAckGetHttp {

	private static final String LOGTAG ="CARAckGetHttp->";
	protected String mUrl;
	protected HttpResponse mResponse;
	private static final boolean isDebug=false;

	public void setUrl(String url) {
		mUrl = url;
	}
	/**
	 * HTTP GETを実行する
	 */
	public void setHttpConnection() throws Exception {

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpParams params = httpClient.getParams();
			// Three-second limits apply to both connecting and waiting for data.
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			HttpConnectionParams.setSoTimeout(params, 3000);
			HttpGet httpGet = new HttpGet(mUrl);
			mResponse = httpClient.execute(httpGet);
		} catch (SSLPeerUnverifiedException ex)
		{
			// An unverified peer is only logged; mResponse keeps whatever it held before and no
			// exception reaches the caller.
			Log.d(LOGTAG ,"mResponse:" + mResponse);
		}
		catch (Exception e) {
			Log.d(LOGTAG ,makeLogMsg("CONNECT ERROR"));
			throw e;

		}
	}

	/**
	 * レスポンスが正常かどうか
	 */
	public void isResponseOk() throws Exception {

		// Throws for any status other than 200, for example 302 or 404, with the code in the
		// message.
		int status_code = mResponse.getStatusLine().getStatusCode();

		if (status_code != HttpStatus.SC_OK) {
			Log.d(LOGTAG ,makeLogMsg("RESPONSE IS NOT OK"));
			throw new Exception("status code:" + status_code);
		}
	}


	/**
	 * Date ヘッダーを取得する
	 */
	public String getHttpHeaderDate() throws Exception {
		// Returns the raw text of the first Date header, which CARAckCommon parses with an "EEE,
		// dd MMM yyyy HH:mm:ss zzz" pattern; a missing header throws.
		Header date_header = mResponse.getFirstHeader(HTTP.DATE_HEADER);
		if (date_header == null) {
			Log.d(LOGTAG ,makeLogMsg("NO EXIST HEADER:DATE"));
			throw new Exception("HttpHeader:Date is Null");
		}
		return date_header.getValue();
	}

	/**
	 * コンテンツを取得する
	 */
	public String getContent() throws Exception {

		ByteArrayOutputStream bos = null;

		try {

			bos = new ByteArrayOutputStream();
			// The whole entity is copied into memory and turned into a String with the platform
			// default charset.
			mResponse.getEntity().writeTo(bos);
			return bos.toString();

		} catch (Exception e) {

			Log.d(LOGTAG ,makeLogMsg("HTTP　GET　CONTENT　ERROR"));
			throw e;
		} finally {

			if (bos != null) {

				try {
					bos.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}


	/**
	 * ログ出力用メッセージ生成
	 */
	private String makeLogMsg(String msg) {
		return "msg:" + msg;
	}
}
