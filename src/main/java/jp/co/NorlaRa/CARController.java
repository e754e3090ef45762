/*
 * Static entry point the host app calls: settings it assigns to the public fields travel to the
 * CARAnalytics service as intent extras. notifyAppLaunch resolves the AUID and UID, taking a uid
 * from the launch URL's query if one is present, and starts the launch mode. The notify methods
 * for start, end, events, payments and continuous billing build an akind and mode pair plus an
 * optional parameter map and send them through __notifyAnalyticsEvent. uid, stime and snumber are
 * shared static state, so events sent before notifyAppLaunch carry null uid and stime and the
 * service drops them.
 */
package jp.co.NorlaRa;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jp.co.CAReward_Common.CARCheck;

public class CARController {
	/**
	 * Configuration the host sets before notifyAppLaunch; each launch copies the current values
	 * into the launch intent.
	 */
	public static String appkey = null;
	public static String cid = null;
	public static String pid = null;
	public static int nor = 1;
	public static boolean mcwait = false;
	public static String cpi = null;
	public static String appver = null;
	public static String redirect = null;
	public static String i4sa = null;
	public static String ext_track = null;
	public static String afid = null;
	public static String mid = null;
	public static String userid = null;
	public static String userdate = null;
	public static boolean analytics = false;

	private static String uid = null;

	/**
	 * Session counter, incremented by notifyAnalyticsStart and sent with launches and events; it
	 * starts at 0, which the service treats as missing.
	 */
	private static int snumber = 0;
	/**
	 * Timestamp in yyyyMMddHHmmssSSS form, joined with uid by the service into the tid parameter.
	 */
	private static String stime = null;
	/**
	 * Product details registered by addProducts, keyed by product id and looked up by
	 * notifyCompletePayment.
	 */
	private static HashMap<String, HashMap<String, String>> products = null;

	public static void notifyAppLaunch(Context context, Intent intent) {
		CARAckCommon ackCommon = new CARAckCommon();
		String auid = ackCommon.getAUid(context);

		Intent ackIntent = new Intent(context, CARAnalytics.class);
		__setUrlSchemeParam(intent, ackIntent);
		// stime is set only while uid is still null after the URL query is read, so a launch URL
		// carrying uid leaves stime as it was.
		if (uid == null) {
			stime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		}
		// The current uid (from the URL or an earlier launch) goes in as the candidate; getUid
		// returns null when that candidate fails validation, which clears uid.
		uid = ackCommon.getUid(context, uid, appkey);

		ackIntent.putExtra("mode", CARAckCommon.MODE_APP_LAUNCH);
		// CARewardAck用
		ackIntent.putExtra("appkey", appkey);
		ackIntent.putExtra("cid", cid);
		ackIntent.putExtra("pid", pid);
		ackIntent.putExtra("nor", nor);
		ackIntent.putExtra("mcwait", mcwait);
		ackIntent.putExtra("cpi", cpi);
		ackIntent.putExtra("appver", appver);
		ackIntent.putExtra("redirect", redirect);
		ackIntent.putExtra("i4sa", i4sa);
		ackIntent.putExtra("ext_track", ext_track);
		// CARewardAck & CARewardAnalytics 共用
		ackIntent.putExtra("analytics", analytics);
		ackIntent.putExtra("uid", uid);
		ackIntent.putExtra("auid", auid);
		ackIntent.putExtra("stime", stime);

		ackIntent.putExtra("snumber", snumber);
		context.startService(ackIntent);
	}

	public static String getUID(Context context) {
		CARAckCommon ack = new CARAckCommon();
		return ack._getUID(context);
	}

	public static void notifyAnalyticsStart(Context context) {
		// Incremented before sending, so the first start carries snumber 1.
		snumber++;
		__notifyAnalyticsEvent(context, CARAckCommon.ANALYTICS_AKIND_ID_START, CARAckCommon.MODE_ANALYTICS_START, null);
	}

	public static void notifyAnalyticsEnd(Context context) {
		__notifyAnalyticsEvent(context, CARAckCommon.ANALYTICS_AKIND_ID_END, CARAckCommon.MODE_ANALYTICS_END, null);
	}

	public static void notifyAnalyticsEvent(Context context, int kind_id) {
		__notifyAnalyticsEvent(context, kind_id, CARAckCommon.MODE_ANALYTICS_EVENT, null);
	}

	public static void addProducts(String productid, String productname, String price){
		HashMap<String, String> myProductInfo = new HashMap<String, String>();
		myProductInfo.put("productname", productname);
		myProductInfo.put("price", price);
		if (products == null) {
			products = new HashMap<String, HashMap<String, String>>();
		}
		products.put(productid, myProductInfo);
	}

	public static void notifyCompletePayment(Context context, String productid ,String stid, int quantity){
		// The stored map is changed in place, so productid, stid and quantity stay in products
		// afterwards; an unknown id gets a fresh map with just these three, e.g. quantity 3 sent
		// as "3".
		HashMap<String, String> myProductInfo = (products != null) ? products.get(productid) : null;
		if (myProductInfo == null) {
			myProductInfo = new HashMap<String, String>();
		}
		myProductInfo.put("productid", productid);
		myProductInfo.put("stid", stid);
		myProductInfo.put("quantity", String.valueOf(quantity));
		__notifyAnalyticsEvent(context, CARAckCommon.ANALYTICS_AKIND_ID_COMPLETE_PAYMENT, CARAckCommon.MODE_ANALYTICS_COMPLETE_PAYMENT, myProductInfo);
	}

	public static void notifyCompleteContBill(Context context, String cvid, String cvn, String cvext1, String cvext2, String amount) {
		HashMap<String, String> myProductInfo = new HashMap<String, String>();
		myProductInfo.put("cvid", cvid);
		myProductInfo.put("cvn",  cvn);
		myProductInfo.put("cvext1", cvext1);
		myProductInfo.put("cvext2", cvext2);
		myProductInfo.put("amount", amount);
		__notifyAnalyticsEvent(context, CARAckCommon.ANALYTICS_AKIND_ID_COMPLETE_CONTBILL, CARAckCommon.MODE_ANALYTICS_COMPLETE_CONTBILL, myProductInfo);
	}

	public static void notifyCancelContBill(Context context, String cvid, String cvn, String cvext1, String cvext2) {
		HashMap<String, String> myProductInfo = new HashMap<String, String>();
		myProductInfo.put("cvid", cvid);
		myProductInfo.put("cvn",  cvn);
		myProductInfo.put("cvext1", cvext1);
		myProductInfo.put("cvext2", cvext2);
		__notifyAnalyticsEvent(context, CARAckCommon.ANALYTICS_AKIND_ID_CANCEL_CONTBILL, CARAckCommon.MODE_ANALYTICS_CANCEL_CONTBILL, myProductInfo);
	}

	private static void __notifyAnalyticsEvent(Context context, int kind_id, int mode, HashMap<String, String>params) {
		// 機種、OS確認(SuperUser利用)
		CARCheck check = new CARCheck(context.getApplicationContext());
		// When isSuperUserCustomized reports true, no intent is started for this event.
		if (check.isSuperUserCustomized() == true){
			Log.d(CARAckCommon.LOGTAG, "super user customized");
			return;
		}

		CARAckCommon ackCommon = new CARAckCommon();
		Intent intent = new Intent(context, CARAnalytics.class);

		intent.putExtra("mode", mode);
		intent.putExtra("cid", cid);
		intent.putExtra("uid", uid);
		intent.putExtra("stime", stime);
		// The AUID is resolved on every event, which can mean a scan of installed packages when
		// this package's preferences hold none.
		intent.putExtra("auid", ackCommon.getAUid(context));
		intent.putExtra("akind", kind_id);
		intent.putExtra("snumber", snumber);
		// The map goes in as a Serializable extra, which CARAnalytics reads back with
		// getSerializableExtra.
		if (params != null) {
			intent.putExtra("params", params);
		}
		context.startService(intent);
	}
	private static void __setUrlSchemeParam(Intent intent, Intent ackIntent){
		// A null intent or one without a data URI leaves the fields and the extras untouched.
		if ( intent == null ){return;}
		Uri data = intent.getData();
		if (data == null){return;}
		// afid, mid, userid and userdate are assigned even when absent, so a launch URL without
		// them resets them to null; uid is replaced only when the URL carries one.
		afid = data.getQueryParameter("afid");
		if (afid != null){
			ackIntent.putExtra("afid", afid);
		}
		String urlUid = data.getQueryParameter("uid");
		if (urlUid != null){
			uid = urlUid;
		}
		mid = data.getQueryParameter("mid");
		if (mid != null){
			ackIntent.putExtra("mid", mid);
		}
		userid = data.getQueryParameter("userid");
		if (userid != null){
			ackIntent.putExtra("userid", userid);
		}
		userdate = data.getQueryParameter("userdate");
		if (userdate != null){
			ackIntent.putExtra("userdate", userdate);
		}
	}
}
