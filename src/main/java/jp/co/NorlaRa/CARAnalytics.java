/*
 * Runs as the service that the controller starts: it reads the mode extra and either hands
 * app-launch intents to the CARAck superclass or turns analytics events into one GET request. An
 * event intent must carry non-empty cid, uid, auid and stime and non-zero akind and snumber, or it
 * is dropped with a log line. The request URL is the analytics endpoint plus fixed fields and any
 * extra params, sent through CARAckGetHttp without reading the response.
 */
package jp.co.NorlaRa;

import android.content.Intent;
import android.util.Log;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

public class CARAnalytics extends CARAck {

	public CARAnalytics() {
		 super("CARAnalytics");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing mode reads as 0 and falls to default, so the intent is ignored.
		switch (intent.getIntExtra("mode", 0)) {
		case CARAckCommon.MODE_APP_LAUNCH:
			super.onHandleIntent(intent);
			break;
		case CARAckCommon.MODE_ANALYTICS_START:
		case CARAckCommon.MODE_ANALYTICS_END:
		case CARAckCommon.MODE_ANALYTICS_EVENT:
		case CARAckCommon.MODE_ANALYTICS_COMPLETE_PAYMENT:
		case CARAckCommon.MODE_ANALYTICS_COMPLETE_CONTBILL:
		case CARAckCommon.MODE_ANALYTICS_CANCEL_CONTBILL:
			onHandleAnalyticsEvent(intent);
			break;
		default:
			break;
		}
	}

	private void onHandleAnalyticsEvent(Intent intent) {
		Log.d(CARAckCommon.LOGTAG, "onHandleAnalyticsEvent Start");
		String cid = intent.getStringExtra("cid");
		String uid = intent.getStringExtra("uid");
		String stime = intent.getStringExtra("stime");
		String auid = intent.getStringExtra("auid");
		int akind = intent.getIntExtra("akind", 0);
		int snumber = intent.getIntExtra("snumber", 0);
		@SuppressWarnings("unchecked")
		HashMap<String, String> params = (HashMap<String, String>)intent.getSerializableExtra("params");
		String str = "";

		if ((cid == null) || (cid.length() <= 0)){
			Log.d(CARAckCommon.LOGTAG, "cid has not been entered.");
			return;
		}
		if ((uid == null) || (uid.length() <= 0)){
			Log.d(CARAckCommon.LOGTAG, "uid has not been entered.");
			return;
		}
		if ((auid == null) || (auid.length() <= 0)){
			Log.d(CARAckCommon.LOGTAG, "auid has not been entered.");
			return;
		}
		if ((stime == null) || (stime.length() <= 0)){
			Log.d(CARAckCommon.LOGTAG, "stime has not been entered.");
			return;
		}
		// akind and snumber default to 0 when absent, so 0 counts as not supplied; the
		// controller's snumber stays 0 until notifyAnalyticsStart has run once.
		if (akind == 0){
			Log.d(CARAckCommon.LOGTAG, "akind has not been entered.");
			return;
		}
		if (snumber == 0){
			Log.d(CARAckCommon.LOGTAG, "snumber has not been entered.");
			return;
		}

		// tid is uid and stime joined with no separator; only auid and the param values are
		// URL-encoded, while cid, uid and the param keys go in as given. Any encoding exception
		// cancels the send.
		try{
			// パラメータを作成
			str = CARAckCommon.ANALYTICS_SERVER_URL + "cid=" + cid + "&tid=" + uid + stime + "&uid=" + uid + "&auid=" + URLEncoder.encode(auid, "utf-8")
					+ "&akind=" + akind + "&snumber=" + snumber + "&terminal_type=" + CARAckCommon.ANALYTICS_TERMINAL_TYPE;
			if (params != null) {
				Iterator<String> i = params.keySet().iterator();
				while (i.hasNext()) {
					String key = i.next();
					// Keys come in HashMap iteration order, so the order of extra parameters in
					// the URL is not fixed.
					str += "&" + key + "=" + URLEncoder.encode(params.get(key), "utf-8");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// HTTP通信
		CARAckGetHttp http = new CARAckGetHttp();
		http.setUrl(str);
		try {
			// Only the request is made; its status and body are never checked.
			http.setHttpConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

}
