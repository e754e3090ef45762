/*
 * Sends an ad-conversion acknowledgement from a background IntentService, driven entirely by the
 * extras of the Intent it receives. onHandleIntent first drops out on a device check or on empty
 * appkey, cid or pid. It then enforces a per cid/pid send limit stored in the "NorlaRa"
 * SharedPreferences, and can optionally hold the ack back for a cancelable period measured in
 * server time. With afid set it sends a measure=2 ack. Without afid and with cpi equal to pid, it
 * runs a thanks-page check at most once per 24 hours and opens the thanks page; otherwise it sends
 * a guid=ON measure=1 ack. Every HTTP call reuses one CARAckGetHttp in the order setUrl,
 * setHttpConnection, isResponseOk, then reading the Date header or the body, before an optional
 * analytics hit and the counter update.
 */
package jp.co.NorlaRa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import jp.co.CAReward_Common.CARCheck;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Ack送信用をHTTP送信するクラス.
 */
public class CARAck extends IntentService {

	// SDKバージョン
	public static final String version = "5.0.0";

	/** 広告測定URL共通パラメーター */
	public static final String URLVERSION = "&v=500";

	/** LOG TAG */
	private static final String LOGTAG = "CARewardAck->";

	/** 時刻取得用URL */
	private static final String TIMEGETURL = "http://track.adservice.example/spg/time_check.html";

	/** ACBASEURL */
	private static final String ACBASEURL = "https://adservice.example/ac/action.php?";

	/** TKSCHKURL */
	private static final String TKSCHKURL = "http://track.adservice.example/sdk/android/check.php?cid=";

	/** TKS URL */
	private static final String TKSBASEURL = "https://track.adservice.example/spg/sp/track/index.php?";

	/** REGISTEREDMSG */
	private static final String REGISTEREDMSG = "ERROR: action is registered\n";

	/** OKMSG */
	private static final String OKMSG = "OK";

	/** 取消し可能な時間(分) BEGIN */
	private static final int MKCMIN = 15;

	/** 取消し可能な時間(分) END */

	/** サンクスページチェック間隔(時間) */
	private static final int TKSCHKHOUR = 24;

	/** 広告測定URL共通パラメーター省略サーバー利用 */
	private static final String URLPGUID = "&guid=ON";
	/**
	 * Query pieces for the measurement URLs; URLPCID has no leading "&" because it always comes
	 * right after the "?" that ends ACBASEURL and TKSBASEURL.
	 */
	private static final String URLPCID = "cid=";
	private static final String URLPPID = "&pid=";
	private static final String URLPUID = "&uid=";
	private static final String URLPSESID = "&af=";
	/** 広告測定URL共通パラメーター省略サーバー利用 */

	/** 広告測定URL共通パラメーター */
	private static final String URLMEASURE = "&measure=";

	/** 広告測定URL共通パラメーター */
	private static final String URLREDIRECT = "&redirect=";

	/** 広告測定URL共通パラメーター */
	private static final String URLCPI = "&cpi=";

	/** 広告測定URL共通パラメーター */
	private static final String URLAPPVERSION = "&appver=";

	/** 広告測定URL共通パラメーター */
	private static final String URLI4SA = "&";

	/** 広告測定URL共通パラメーター */
	private static final String URLEXTTRACK = "&ext_track=";

	/** MID URL */
	private static final String URLMID = "&mid=";

	/** MID USERIDURL */
	private static final String URLMUSERID = "&muserid=";

	/** ユーザ作成日 URL */
	private static final String URLUSERCREATEDATE = "&user_create_date=";

	/** SharedPreferencesのファイル名 */
	private static final String SPFNAME = "NorlaRa";

	/** SharedPreferencesのキー サンクスページチェック時刻用 */
	private static final String SPFTAG_TSKCHKTIME = "TksCheckTime";

	/** SharedPreferencesのキー 取消し可能な時間用 */
	private static final String SPFTAG_FET = "AckFirstTime";

	/** SharedPreferencesのキー 応答文用 */
	private static final String SPFTAG_ARMPR = "AckResMsg_";

	/** SharedPreferencesのキー 通知許可回数用 */
	private static final String SPFTAG_ANFCNTPR = "AckNFCNT_";

	/** SharedPreferencesのキー ユーザID用 */
	private static final String SPFTAG_UID = "AckUId";

	/**
	 * Created anew in each onHandleIntent and then reused for every request in sequence (time
	 * fetch, ack or thanks check, analytics), each one reconfigured by setUrl.
	 */
	private CARAckGetHttp carAckGetHttp = null;

	/**
	 * コンテクスト、パラメータ取得、広告測定送信.
	 */
	public CARAck() {
		// The public no-argument constructor lets the system instantiate the service, and the name
		// passed here labels the IntentService worker thread.
		super("CARAck");
	}

	/** データ受け渡し用タグ
	 * @param name String */
	public CARAck(final String name) {
		super(name);
	}

	/**
	 * Runs on the IntentService worker thread, one Intent at a time, so the counter read and write
	 * below are not interleaved with another Intent handled by this service.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		Log.d(LOGTAG, "CARAck:Ver " + version);
		Log.d(LOGTAG, "onHandleIntent Start");

		// When CARCheck reports a super-user customized device, handling ends before any
		// preference is read or any request is made.
		CARCheck check = new CARCheck(getApplicationContext());
		if (check.isSuperUserCustomized()) {
			Log.d(LOGTAG, "super user customized");
			return;
		}

		// SharedPreference取得
		SharedPreferences spf = getSharedPreferences(SPFNAME, Context.MODE_PRIVATE);
		// This single Editor is shared by every commit below: first-run time, thanks-check time
		// and notification counter.
		SharedPreferences.Editor spfEditor = spf.edit();

		/* パラメータ受け取り BEGIN */
		String appkey = intent.getStringExtra("appkey"); // appkey

		String cid = intent.getStringExtra("cid"); // CID:CARだと決まり文句のようなもの

		String pid = intent.getStringExtra("pid"); // PID:アプリケーションID

		String appver = intent.getStringExtra("appver"); // アプリのバージョン

		// 広告測定の通知カウント
		int nor = intent.getIntExtra("nor", 1);

		// When true, the ack is held back until MKCMIN minutes of server time have passed since
		// the first recorded run.
		boolean mcwait = intent.getBooleanExtra("mcwait", false); // 通知の取消し

		String cpi = intent.getStringExtra("cpi"); // 広告測定した媒体・広告名が入る

		String redirect = intent.getStringExtra("redirect"); // サンクスページ直接表示用

		String i4sa = intent.getStringExtra("i4sa"); // アクセス解析用

		String ext_track = intent.getStringExtra("ext_track"); // 第三者測定計測タグ

		/* PARAM FROM SERVER BEGIN */
		String afid = intent.getStringExtra("afid"); // セッションＩＤ(サーバーから)

		String uid = intent.getStringExtra("uid"); // ユーザーＩＤ(サーバーから)

		String mid = intent.getStringExtra("mid"); // カスタムURLのmid

		String muserid = intent.getStringExtra("userid"); // カスタムURLのuserid

		String userdate = intent.getStringExtra("userdate"); // ユーザ作成日
		/* PARAM FROM SERVER END */

		// 解析送信
		boolean analytics = intent.getBooleanExtra("analytics", false); // 解析送信true:送信,false:未送信

		String auid = intent.getStringExtra("auid"); // アプリと紐づいたユーザーの固有ID（ゲームの場合、機種変更した場合もユーザーを特定する事が可能、Nullptの場合はGoogleAdIDで紐づける）

		int snumber = intent.getIntExtra("snumber", 0); // ストアのユーザーIDのハッシュ値(androidの場合GooglePlayのユーザーIDを通す)

		String stime = intent.getStringExtra("stime"); // セッション開始時のUnixTime(ミリ秒)
		/* パラメータ受け取り END */

		if (appkey.length() <= 0) {
			Log.d(LOGTAG, "appkey has not been entered.");
			return;
		}

		// cid and pid form both the counter key and the base of every URL, so an empty value ends
		// handling without sending or counting.
		if (cid.length() <= 0) {
			Log.d(LOGTAG, "cid has not been entered.");
			return;
		}

		if (pid.length() <= 0) {
			Log.d(LOGTAG, "pid has not been entered.");
			return;
		}

		// An empty cpi becomes pid, which makes cpi.equals(pid) true later; for example cpi "" and
		// pid "123" without afid take the thanks-page path.
		if (cpi.length() <= 0) {
			cpi = pid;
		}

		// サンクスページフラグ
		boolean tks = false;

		// tks is simply the inverse of afid being set: a server session id means the ack goes out
		// directly and no thanks page is considered.
		if (CARAckCommon.isSet(afid)) {
			tks = false;
			Log.d(LOGTAG, "Thanks Page Off");
		} else {
			tks = true;
			Log.d(LOGTAG, "Thanks Page On");
		}

		Log.d(LOGTAG, "afid=" + afid);
		Log.d(LOGTAG, "uid=" + uid);
		Log.d(LOGTAG, "mid=" + mid);
		Log.d(LOGTAG, "userid=" + muserid);
		Log.d(LOGTAG, "userdate=" + userdate);
		Log.d(LOGTAG, "appver=" + appver);


		// 通知許可カウントSharedPreferences BEGIN
		String spfTagAnfCntName = SPFTAG_ANFCNTPR + "_" + cid + "_" + pid;

		// 通知許可回数カウンター 1をセットしても良いが、スレッド間利用も考えてここの取得待ちで待つ
		int ncCnt = 0;

		// mid,museridを使う場合は通知回数の上限チェックを行わない
		// 通知回数チェック/MCW CHK BEGIN
		String sDateStr = "";
		// fetDate and nowDate are shared by the cancel-wait comparison and the 24-hour
		// thanks-check comparison.
		Date fetDate = null;
		Date nowDate = null;
		int nTmpCnt = 0;

		carAckGetHttp = new CARAckGetHttp();

		// Any exception in the limit check or the cancel-wait, including a rethrown date-parse
		// error, ends handling with nothing sent and the counter unchanged.
		try {
			// 広告主の設定とは関係なく必ず通知をカウント。但し広告主が設定した通知回数を超えていたら送らない。
			ncCnt = spf.getInt(spfTagAnfCntName, 0);

			// With both mid and muserid set, the limit is tested against 0 instead of the stored
			// count, and the real count is restored after the test. For example, stored 3 with nor
			// 1 gives 0 >= 1, which is false, so the ack is sent and 4 is stored.
			if (CARAckCommon.isSet(mid) && CARAckCommon.isSet(muserid)) {
				nTmpCnt = ncCnt;
				ncCnt = 0;
			}

			// With the default nor of 1, the first run sees 0 >= 1 (false) and sends; the next run
			// sees 1 >= 1 and stops.
			if (ncCnt >= nor) {
				Log.d(LOGTAG, "Notification Limit Cnt Over:" + ncCnt);
				return;
			}

			if (CARAckCommon.isSet(mid) && CARAckCommon.isSet(muserid)) {
				ncCnt = nTmpCnt;
			}

			// 通知許可カウントSharedPreferences END----------------------------

			/** 取消設定の場合のみチェックする mcw = BEGIN */
			if (mcwait) {
				// 時刻取得 BEGIN ----------------------------------------------
				carAckGetHttp.setUrl(TIMEGETURL);
				// The clock used for the comparisons is the Date header returned by TIMEGETURL,
				// not the device time.
				carAckGetHttp.setHttpConnection();
				carAckGetHttp.isResponseOk();
				sDateStr = carAckGetHttp.getHttpHeaderDate();
				// 時刻取得 END ------------------------------------------------

				// 時刻チェック BEGIN ------------------------------------------
				String fetStr = spf.getString(SPFTAG_FET, "");
				// The first mcwait run only records the server time under one key shared by all
				// cid/pid and returns without sending or counting; the ack goes out on a later
				// Intent.
				if (fetStr.equals("")) {
					Log.d(LOGTAG, "EXECUTE:FIRST");

					spfEditor.putString(SPFTAG_FET, sDateStr);
					spfEditor.commit();

					return;
				} else {
					Log.d(LOGTAG, "EXECUTE:NOT FIRST");

					// 最初に起動した時刻
					final String[] duf = {"EEE, dd MMM yyyy HH:mm:ss zzz"};

					try {
						// The pattern matches HTTP dates such as "Sun, 06 Nov 1994 08:49:37 GMT";
						// if parsing fails, the stored time is replaced with the current one and
						// the error is rethrown, so the wait restarts from now.
						fetDate = DateUtils.parseDate(fetStr, duf);
						Log.d(LOGTAG, "FIRST EXECUTE TIME:" + fetDate.toString());
					} catch (DateParseException dpe) {
						spfEditor.putString(SPFTAG_FET, sDateStr);
						spfEditor.commit();
						throw dpe;
					}

					// 最初に起動した時刻にMKCMINを足す
					Calendar calFetAdd = Calendar.getInstance();
					calFetAdd.setTime(fetDate);
					// Example: a first run at 10:00 gives a threshold of 10:15; a run at 10:15 is
					// not after it and returns, while one at 10:16 proceeds.
					calFetAdd.add(Calendar.MINUTE, MKCMIN);

					nowDate = DateUtils.parseDate(sDateStr, duf);
					Log.d(LOGTAG, "NOW EXECUTE TIME:" + nowDate.toString());

					// 今の時間を設定
					Calendar calNow = Calendar.getInstance();
					calNow.setTime(nowDate);

					if (!calNow.after(calFetAdd)) {
						// 取消し可能な時間を経過していないのでACKは送信しない
						Log.d(LOGTAG, "MkCancelableTime:Un Passage");
						return;
					}

					Log.d(LOGTAG, "MkCancelableTime:Passage");
				}
				// -------------------------------------------------------------------------
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// 通知回数チェック END
		// -------------------------------------------------------------------------------------
		String baseurl = ACBASEURL + URLPCID + cid + URLPPID + pid + URLCPI + cpi + URLPUID + uid;
		String acurl = "";
		String ackResContent = "";

		// appver is optional, while the cid, pid, cpi and uid parameters above are always present
		// in baseurl.
		if(CARAckCommon.isSet(appver)){
			baseurl += URLAPPVERSION + appver;
		}
		// AFIDがある場合はセッションIDで送信する。トラッキングタグはAFIDを使う。
		// AFIDとはサーバの付与するセッション管理ID--------------------------------------------

		/** AF ON = BEGIN */
		if (CARAckCommon.isSet(afid)) {
			// The session path identifies the user by af=afid with measure=2 and does not add
			// guid=ON.
			acurl = baseurl + URLPSESID + afid + URLMEASURE + "2";
			try {
				if (CARAckCommon.isSet(userdate)) {
					acurl += URLUSERCREATEDATE + userdate;
				}

				if (CARAckCommon.isSet(mid) && CARAckCommon.isSet(muserid)) {
					acurl += URLMID + mid + URLMUSERID + muserid;
				}

				// i4-sa
				if (CARAckCommon.isSet(i4sa)) {
					acurl += URLI4SA + i4sa;
				}

				// 第三者測定計測タグ
				if (CARAckCommon.isSet(ext_track)) {
					// ext_track is URL-encoded because it is a whole tag, whereas i4sa is appended
					// raw after a bare "&" and so must already be query-formatted.
					acurl += URLEXTTRACK + URLEncoder.encode(ext_track);
				}

				// SDKバージョン
				acurl += URLVERSION;

				Log.d(LOGTAG, "acurl:" + acurl);

				carAckGetHttp.setUrl(acurl);
				// ACK送信
				carAckGetHttp.setHttpConnection();

				carAckGetHttp.isResponseOk();
				// The body is kept only for the closing log line; this path does not check its
				// content.
				ackResContent = carAckGetHttp.getContent();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			/** AF ON = END ----------------------------------------------------------------------------------------------------------------------------- */
		} else {
			/** AF OFF = BEGIN */
			if (tks && cpi.equals(pid)) {

				// マルチコンバージョンの際にはサンクスページを表示しない
				try {

					// 時刻取得 BEGIN ----------------------------------------------
					carAckGetHttp.setUrl(TIMEGETURL);
					// The thanks path also fetches server time, because the 24-hour throttle is
					// measured against the server's Date header.
					carAckGetHttp.setHttpConnection();
					carAckGetHttp.isResponseOk();
					sDateStr = carAckGetHttp.getHttpHeaderDate();
					// 時刻取得 END ------------------------------------------------

					final String thschkStr = spf.getString(SPFTAG_TSKCHKTIME, "");
					// An empty stored value means no earlier check, so the check runs at once;
					// otherwise it must be more than TKSCHKHOUR after the last one.
					if (!thschkStr.equals("")) {

						Log.d(LOGTAG, "Thanks Page Check Not First");

						// 前回チェックした時刻
						final String[] duf = {"EEE, dd MMM yyyy HH:mm:ss zzz"};

						try {
							fetDate = DateUtils.parseDate(thschkStr, duf);
							Log.d(LOGTAG, "Thanks Page Check Not First Time:" + fetDate.toString());
						} catch (DateParseException dpe) {
							spfEditor.putString(SPFTAG_TSKCHKTIME, sDateStr);
							spfEditor.commit();
							throw dpe;
						}

						// 前回チェックした時刻にTKSCHKHOURを足す
						Calendar calFetAdd = Calendar.getInstance();
						calFetAdd.setTime(fetDate);
						// Example: a last check on Monday at 09:00 allows the next one only after
						// Tuesday at 09:00; earlier runs return without sending or counting.
						calFetAdd.add(Calendar.HOUR, TKSCHKHOUR);

						nowDate = DateUtils.parseDate(sDateStr, duf);
						Log.d(LOGTAG, "Now Thanks Page Check Time:" + nowDate.toString());

						// 今の時間を設定
						Calendar calNow = Calendar.getInstance();
						calNow.setTime(nowDate);

						if (!calNow.after(calFetAdd)) {
							// 24時間経ってないのでサンクスページの表示はしない
							Log.d(LOGTAG, "Not more than 24 hours");
							return;
						}
						Log.d(LOGTAG, "24 hours late Check Logic Start");
					}

					// Thanksチェックをするときじゃなかったとしても時間は保存
					spfEditor.putString(SPFTAG_TSKCHKTIME, sDateStr);
					// The time is saved before the check request, so even a failed or non-OK check
					// blocks the next attempt for another 24 hours.
					spfEditor.commit();

					// 24時間の経過を確認 END --------------------------------------

					// -------------------- サンクスページ表示有効性チェックHTTP通信 BEGIN--------------------
					if (CARAckCommon.isSet(appver)) {
						// cid and the optional appver are the only parameters sent to the validity
						// check.
						carAckGetHttp.setUrl(TKSCHKURL + cid + URLAPPVERSION + appver);
						Log.d(LOGTAG, "Thanks Page Check URL:" + TKSCHKURL + cid + URLAPPVERSION + appver);
					} else {
						carAckGetHttp.setUrl(TKSCHKURL + cid);
						Log.d(LOGTAG, "Thanks Page Check URL:" + TKSCHKURL + cid);
					}

					carAckGetHttp.setHttpConnection();
					carAckGetHttp.isResponseOk();
					ackResContent = carAckGetHttp.getContent();

					Log.d(LOGTAG, "Thanks Page Check response:" + ackResContent);

					// Only a body that exactly equals "OK" continues; anything else ends handling
					// without counting.
					if (!ackResContent.equals(OKMSG)) { // 帰ってきたメッセージがOKでないときは終了
						Log.d(LOGTAG, "Thanks Page Check Error");
						return;
					}

					// -------------------- サンクスページ表示有効性チェックHTTP通信 END---------------------
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(LOGTAG, "Thanks Page Check Fatal Error");
					return;
				}

				// サンクスページ
				String tksurl = TKSBASEURL + URLPCID + cid + URLPPID + pid + URLPUID + uid;

				// Unlike the ack URLs, the thanks URL has no measure, af or guid parameter, and it
				// is the only URL that carries redirect.
				if (CARAckCommon.isSet(appver)) {
					tksurl += URLAPPVERSION + appver;
				}

				if (CARAckCommon.isSet(userdate)) {
					tksurl += URLUSERCREATEDATE + userdate;
				}

				if (CARAckCommon.isSet(mid) && CARAckCommon.isSet(muserid)) {
					tksurl += URLMID + mid + URLMUSERID + muserid;
				}

				if (CARAckCommon.isSet(redirect)) {
					tksurl += URLREDIRECT + URLEncoder.encode(redirect);
				}

				// i4-sa
				if (CARAckCommon.isSet(i4sa)) {
					tksurl += URLI4SA + i4sa;
				}

				// 第三者測定計測タグ
				if (CARAckCommon.isSet(ext_track)) {
					tksurl += URLEXTTRACK + URLEncoder.encode(ext_track);
				}

				// SDKバージョン
				tksurl += URLVERSION;

				Log.d(LOGTAG, "tksurl:" + tksurl);

				// サンクスページを表示する場合
				final Uri uri = Uri.parse(tksurl);
				final Intent i = new Intent(Intent.ACTION_VIEW, uri);

				// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context;
				// the VIEW Intent hands the URL to whatever app handles it.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);

			} else {
				// Reached without afid when cpi differs from pid, as in a multi-conversion, so no
				// thanks page is shown and the ack uses guid=ON with measure=1.
				acurl = baseurl + URLPGUID + URLMEASURE + "1";

				try {
					if (CARAckCommon.isSet(userdate)) {
						acurl += URLUSERCREATEDATE + userdate;
					}

					if (CARAckCommon.isSet(mid) && CARAckCommon.isSet(muserid)) {
						acurl += URLMID + mid + URLMUSERID + muserid;
					}

					// i4-sa
					if (CARAckCommon.isSet(i4sa)) {
						acurl += URLI4SA + i4sa;
					}

					// 第三者測定計測タグ
					if (CARAckCommon.isSet(ext_track)) {
						acurl += URLEXTTRACK + URLEncoder.encode(ext_track);
					}

					// SDKバージョン
					acurl += URLVERSION;

					Log.d(LOGTAG, "acurl:" + acurl);

					// ACK送信
					carAckGetHttp.setUrl(acurl);
					carAckGetHttp.setHttpConnection();

					// 結果を取得
					carAckGetHttp.isResponseOk();
					ackResContent = carAckGetHttp.getContent();

				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}
		/**
		 * 解析測定アクセス解析送信
		 */
		if (analytics) {
			// Analytics is sent after whichever path ran, and a failure here is only printed, so
			// the counter update below still happens.
			String url = null;
			try {
				// tid is uid followed directly by stime with no separator. auidが無い場合は空で送る。
				// Any other exception while building leaves url null and skips the send.
				url = "https://analytics.adservice.example/analytics.php?cid=" +
						cid +
						"&tid=" +
						uid + stime +
						"&uid=" +
						uid +
						"&auid=" +
						(CARAckCommon.isSet(auid) ? URLEncoder.encode(auid, "utf-8") : "") +
						"&akind=5" +
						"&snumber=" +
						snumber +
						"&terminal_type=" +
						CARAckCommon.ANALYTICS_TERMINAL_TYPE +
						"&pid=" +
						pid;
			} catch (Exception e) {
				url = null;
				e.printStackTrace();
			}

			if (url != null) {// url生成に失敗したら送信しない
				try {
					Log.d(LOGTAG, "analyticsUrl:" + url);
					carAckGetHttp.setUrl(url);
					carAckGetHttp.setHttpConnection();
					// The analytics response body is not read; only the request itself matters.
					carAckGetHttp.isResponseOk();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// SharedPreferencesに通知回数カウント
		ncCnt++;
		// 上記カウントを保存
		spfEditor.putInt(spfTagAnfCntName, ncCnt);
		// The counter is incremented only on runs that reach this point, including the one that
		// opened the thanks page; with mid/muserid it continues from the restored stored value.
		spfEditor.commit();

		// Logs the last body read: the ack response, or "OK" from the thanks check when the thanks
		// page was opened.
		Log.d(LOGTAG, ackResContent);
	}
}
