/*
 * Produces and reconciles two device identifiers: an encrypted per-app UID and a plain random AUID
 * shared across packages. getUid compares a UID passed in by the caller with the one saved in the
 * "NorlaRa" preferences, keeps the valid one with the earlier embedded install time, and creates
 * and saves a new one only when neither exists. A UID decrypts to a 36-character UUID, then the
 * app key, then a yyyyMMddHHmmss install time, and isValidUID and getInstallDate slice it at those
 * offsets. getAUid checks this package's preferences, then every installed package's, before
 * making a new UUID, and writes the result to its own preferences. The mode and akind codes here
 * are shared by the controller and the analytics service.
 */
package jp.co.NorlaRa;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.format.Time;
import android.util.Log;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.co.CAReward_Common.CARCipher;

import org.apache.http.impl.cookie.DateUtils;

public class CARAckCommon {

	private static final String SPFNAME = "NorlaRa";
	/**
	 * Preference key under which getUid stores a newly created UID; _getUID reads the same key.
	 */
	private static final String SPFTAG_UID = "AckUId";
	private static final String TIMEGETURL = "http://time.example/spg/time_check.html";
	/**
	 * This preferences file is opened world-readable, so that getAUidByPackage running in other
	 * packages can read the AUID stored here.
	 */
	private static final String SPF_AUID_NAME = "CAReward_AUid";
	private static final String SPF_AUID_TAG_AUID = "auid";

	/**
	 * Values for the "mode" intent extra: CARAnalytics passes 1 to its superclass and sends 2 to 7
	 * as analytics requests.
	 */
	public static final int MODE_APP_LAUNCH = 1;
	public static final int MODE_ANALYTICS_START = 2;
	public static final int MODE_ANALYTICS_END = 3;
	public static final int MODE_ANALYTICS_EVENT = 4;
	public static final int MODE_ANALYTICS_COMPLETE_PAYMENT	= 5;
	public static final int MODE_ANALYTICS_COMPLETE_CONTBILL	= 6;
	public static final int MODE_ANALYTICS_CANCEL_CONTBILL	= 7;

	public static final String LOGTAG = "CARewardAck->";

	public static final String ANALYTICS_SERVER_URL = "https://analytics.example/analytics.php?";
	/**
	 * Sent as akind in the analytics URL; CARController pairs each one with its mode, for example
	 * START with mode 2.
	 */
	public static final int ANALYTICS_AKIND_ID_START	= 10;
	public static final int ANALYTICS_AKIND_ID_COMPLETE_PAYMENT	= 50;
	public static final int ANALYTICS_AKIND_ID_COMPLETE_CONTBILL	= 60;
	public static final int ANALYTICS_AKIND_ID_CANCEL_CONTBILL	= 70;
	public static final int ANALYTICS_AKIND_ID_END		= 90;
	public static final int ANALYTICS_AKIND_ID_UNINSTALL		= 95;
	public static final String ANALYTICS_TERMINAL_TYPE = "a";		// Android : a

	public CARAckCommon() {
	}

	/*----------------------------------------------------------
	 * ユーザ取得＆作成
	 *----------------------------------------------------------*/
	public String getUid(Context context,String UId,String appkey){
		// Returns null when a UID that is present fails isValidUID, or when encrypting a new one
		// fails; otherwise it returns the chosen or newly created encrypted UID. Only the creation
		// branch writes to preferences, so a UID taken from the caller is not saved here.
		String str = null;
		boolean err = false;
		String persistUId;
		CARAckGetHttp http = new CARAckGetHttp();
        SharedPreferences sp = context.getSharedPreferences(SPFNAME, Context.MODE_PRIVATE);
		persistUId = sp.getString(SPFTAG_UID, "");

		if(isSet(UId) && isSet(persistUId)) {
			Log.d(LOGTAG,"UID,LocalStorageUID has");
			// ２つに値が設定されている場合、インストール日時の若い方を取得する
			// インストール日時が同時刻の場合はURLの値を優先する
			// それぞれデコードして、インストール時刻が取得できるかをチェックする
			if (isValidUID(UId, appkey) == false){
				// URLアドレスのUIDが不正
				Log.d(LOGTAG,"Invalid Error UID");
				err = true;
			}
			else if (isValidUID(persistUId, appkey) == false){
				// 永続データのUIDが不正
				Log.d(LOGTAG,"Invalid Error LocalStorage UID");
				err = true;
			}
			else {
				// ２つにUIDが設定されていて、ともに正当な場合
				String sDate1 = getInstallDate(UId, appkey);
				String sDate2 = getInstallDate(persistUId, appkey);
				// Both dates are 14-digit yyyyMMddHHmmss strings, so string order equals time
				// order: "20140101120000" stored against "20140102090000" passed in makes the
				// stored UID win.
				if (sDate2.compareTo(sDate1) < 0){
					// 永続データの方が日付が若い場合
					UId = persistUId;
				}
			}
		}
		else if(isSet(UId) && (isSet(persistUId)==false)) {
			Log.d(LOGTAG,"UID has");
			// URLアドレスから自分が管理するUIDのみ設定されている場合
			// デコードして、インストール時刻が取得できるかをチェックする
			if (isValidUID(UId, appkey) == false){
				// URLアドレスのUIDが不正
				Log.d(LOGTAG,"Invalid Error UID");
				err = true;
			}
		}
		else if((isSet(UId)==false) && isSet(persistUId)) {
			Log.d(LOGTAG,"LocalStorageUID has");
			// 永続データから設定されている場合
			// デコードして、インストール時刻が取得できるかをチェックする
			if (isValidUID(persistUId, appkey) == false){
				// 永続データのUIDが不正
				Log.d(LOGTAG,"Invalid Error LocalStorage UID");
				err = true;
			}
			else {
				// 永続データから設定データを取得
				UId = persistUId;
			}
		}

		// err is set only when a present UID fails to decrypt or lacks the app key, and the caller
		// then gets null instead of a fresh UID.
		if(err){
			return null;
		}

		// Reached only when neither the caller nor the preferences supplied a UID.
		if((isSet(UId)==false)){
			String time = null;
			try {
				Log.d(LOGTAG,"Create UID");
				// The install time comes from the Date header of a GET; any failure in these
				// steps, including a non-200 status, falls through to the device clock in the
				// catch.
				http.setUrl(TIMEGETURL);
				http.setHttpConnection();
				http.isResponseOk();
				String httpHeaderDate = http.getHttpHeaderDate();
				String[] pattern = {"EEE, dd MMM yyyy HH:mm:ss zzz"};
				Date date = DateUtils.parseDate(httpHeaderDate, pattern);
				Calendar cal = Calendar.getInstance(Locale.JAPAN);
				cal.setTime(date);
				// 9時間の修正
				cal.add(Calendar.HOUR, +9 );
				// DateUtils.formatDate formats in GMT, so the added nine hours make the string
				// read as Tokyo wall time, the same zone the fallback uses.
				time = DateUtils.formatDate(cal.getTime(), "yyyyMMddHHmmss");
			} catch (Exception e) {
				// サーバからの時間取得に失敗
				e.printStackTrace();
				Time now = new Time("Asia/Tokyo");
				now.setToNow();
				// Time.month is zero-based, hence +1; the format gives the same 14-digit layout as
				// the server branch.
				time = String.format("%04d%02d%02d%02d%02d%02d", now.year,(now.month+1),now.monthDay,now.hour,now.minute,now.second);
			}
			Log.d(LOGTAG,"installDate:" + time);
			// A UUID string is always 36 characters, which is the offset isValidUID and
			// getInstallDate skip.
			String key = UUID.randomUUID().toString();
			try {
				// UUID(36文字) + アプリキー + インストール日時を暗号化する
				String plane = key + appkey + time;
				str = CARCipher.getStrEncAES(plane);

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			// Only a newly created UID reaches this write; commit saves synchronously.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(SPFTAG_UID, str);
			editor.commit();
		}
		else {
			str = UId;
		}
		return str;
	}

	//　認証なしのGet　UID
	public String _getUID(Context context) {
		 String str =null;
	        SharedPreferences sp = context.getSharedPreferences(SPFNAME, Context.MODE_PRIVATE);
		try{
			// If decoding throws, str still holds the raw stored value and that is returned; with
			// nothing saved the result is "".
			str = sp.getString(SPFTAG_UID, "");
			str = URLDecoder.decode(str, "UTF-8");

		}catch (Exception e) {
			Log.d(LOGTAG ,"_getUID:" + e.getMessage());
		}
		return str;
	}

    /*----------------------------------------------------------
     * mobadmeUID取得＆作成
     *----------------------------------------------------------*/
	public String getAUid(Context context) {
		// The own package is checked first, so an AUID already saved here is returned without the
		// package scan or a write.
		String auid = "";

		// 自パッケージからAUIDを取得する
        auid = getAUidByPackage(context, context.getPackageName());
        if (!auid.equals("")) {
        	// 自パッケージからAUIDを取得出来れば、それを使う
        	return auid;
        }

        // 現在のアプリに存在しない場合は、他のアプリからAUIDを取得する
        auid = getAUidByApp(context);
        // A new random UUID is made only when no readable package holds one.
        if (auid.equals("")) {
        	// ひとつも無い場合に作成する
        	auid = createAUid();
        }

        // SPFに保存
        setAUidToSpf(context, auid);

		return auid;
	}

	/**
	 * Returns "" when the other package's context can't be created or no AUID is stored; the own
	 * package uses the given context directly.
	 */
	private String getAUidByPackage(Context context, String packageName) {
		SharedPreferences sp;
		Context ctx;
		if (packageName.equals(context.getPackageName())) {
			ctx = context;
		}
		else {
			try {
				ctx = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
			} catch (Exception e1) {
				return "";
			}
		}
        // The world-readable mode matches setAUidToSpf, which writes the file that other packages
        // read through their package context.
        sp = ctx.getSharedPreferences(SPF_AUID_NAME, Context.MODE_WORLD_READABLE);
        return sp.getString(SPF_AUID_TAG_AUID, "");
	}

    /**
     * Scans packages in the order PackageManager lists them and stops at the first non-empty AUID,
     * so the result depends on that order when several packages hold different values.
     */
    private String getAUidByApp(Context context) {
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> primary = pm.getInstalledApplications(0);
		String auid = "";

		for (ApplicationInfo appinfo : primary) {
        	auid = getAUidByPackage(context, appinfo.packageName);
        	if (!auid.equals("")) {
        		break;
         	}
        }

        return auid;
    }

	private String createAUid() {
    	return UUID.randomUUID().toString();
    }

    private void setAUidToSpf(Context context, String auid) {
        SharedPreferences sp = context.getSharedPreferences(SPF_AUID_NAME, Context.MODE_WORLD_READABLE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SPF_AUID_TAG_AUID, auid);
        editor.commit();
    }

    /*----------------------------------------------------------
     * 内部処理
     *----------------------------------------------------------*/
    private boolean isValidUID(String sUID,String key){
    	// 暗号のUIDをデコードして、アプリキーとインストール時刻が取得可能か
    	// 文字列に変換できるかで、正当なUIDを判断する
		boolean valid = false;
		// Valid means decryption succeeds and the characters right after the 36-character UUID
		// equal the key; for key "abc" that is positions 36 to 38. Any exception, such as a
		// plaintext too short, counts as invalid.
		try{
			String work = CARCipher.getStrDecAES(sUID);
			String work2 = work.substring(36, key.length()+36);
			if (work2.equals(key)){
				valid = true;
			}
		}catch(Exception e){
		}
    	return valid;
    }

    private String getInstallDate(String sUID,String key){
    	// 復号したUIDからアプリキー以降のインストール日時を取り出す
		String result ="";
		try{
			String work = CARCipher.getStrDecAES(sUID);
			// Everything after the UUID and the key is the install time; any failure returns "",
			// though getUid calls this only after isValidUID has passed.
			result = work.substring(key.length() + 36 ,work.length());
		}catch(Exception e){
		}
    	return result;
    }

	 /**
	  * True only for a non-null string with at least one character.
	  */
	 public static boolean isSet(String sTag) {

	        try {
	            if (sTag == null) {
	                return false;
	            } else {
	                if (sTag.length() > 0) {
	                    return true;
	                }
	            }
	            return false;
	        } catch (Exception e) {
	            return false;
	        }
	 }

}
