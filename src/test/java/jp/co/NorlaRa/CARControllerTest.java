/*
 * Exercises CARController the way an app would. Each notify call records a started service, and
 * runStartedService then runs that Intent through CARAnalytics synchronously, so the stub server
 * has logged every request before the assertions read it. setUp clears CARController's private
 * session state by reflection and resets its public configuration. It also takes a log mark, so
 * received and sends see only this test's requests. Launch counters, the stored uid and timing
 * stamps live in the "NorlaRa" preferences.
 */
package jp.co.NorlaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import jp.co.CAReward_Common.CARCipher;
import jp.co.SelneDor.CARReceiver;
import jp.co.StubProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 測定・解析のジョブ: アプリの呼び出しから、Androidが起動するサービスを通してスタブサーバまで.
 */
@RunWith(RobolectricTestRunner.class)
public class CARControllerTest {

	private Application app;
	private int mark;

	@Before
	public void setUp() throws Exception {
		StubProcess.start();
		app = RuntimeEnvironment.getApplication();
		// Clears uid, session time, products and the session number, so no earlier test's session
		// carries over.
		for (String name : new String[] {"uid", "stime", "products"}) {
			setStatic(name, null);
		}
		setStatic("snumber", 0);
		CARController.appkey = "appkey1";
		CARController.cid = "cid1";
		CARController.pid = "pid1";
		CARController.cpi = "cpi1";
		CARController.nor = 1;
		CARController.mcwait = false;
		CARController.appver = "1.0";
		CARController.redirect = null;
		CARController.i4sa = null;
		CARController.ext_track = null;
		CARController.analytics = false;
		mark = StubProcess.mark();
	}

	private static void setStatic(String name, Object value) throws Exception {
		Field f = CARController.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** アプリの起動通知: startServiceされたIntentをAndroidと同じくサービスで処理する */
	static Intent launch(Application app, String uri) {
		CARController.notifyAppLaunch(app, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		// Robolectric only records startService calls and does not run them, so the service has to
		// be run by hand here.
		return runStartedService(app);
	}

	static Intent runStartedService(Application app) {
		Intent sent = shadowOf(app).getNextStartedService();
		if (sent != null) {
			// handleIntent runs on the test thread, so every request has been sent when this
			// returns; a null result means no service was started.
			Robolectric.buildIntentService(CARAnalytics.class, sent).create().handleIntent();
		}
		return sent;
	}

	static String storedUid(Application app) {
		return app.getSharedPreferences("NorlaRa", 0).getString("AckUId", "");
	}

	static int count(Application app) {
		// The counter key is built from cid1 and pid1, so a different pid counts separately.
		return app.getSharedPreferences("NorlaRa", 0).getInt("AckNFCNT__cid1_pid1", 0);
	}

	private String received(String path) throws Exception {
		for (String line : StubProcess.since(mark)) {
			if (line.contains(path)) {
				return line;
			}
		}
		return null;
	}

	@Test
	public void launchSendsAckWithAfidAndAnalytics() throws Exception {
		CARController.analytics = true;
		launch(app, "carapp://launch?afid=AF1");

		String uid = storedUid(app);
		assertEquals("GET adservice.example /ac/action.php?cid=cid1&pid=pid1&cpi=cpi1&uid=" + uid
				+ "&appver=1.0&af=AF1&measure=2&v=500", received("/ac/action.php"));
		assertTrue(received("/analytics.php").startsWith("GET analytics.adservice.example /analytics.php?cid=cid1&tid=" + uid));
		assertTrue(received("/analytics.php").contains("&akind=5&"));
		assertEquals(1, count(app));
	}

	@Test
	public void launchAnalyticsWithoutAuidIsStillSent() throws Exception {
		CARController.analytics = true;
		CARController.notifyAppLaunch(app, new Intent(Intent.ACTION_VIEW, Uri.parse("carapp://launch?afid=AF1")));
		// Removing auid before the service runs shows the analytics request is still sent, with an
		// empty auid.
		shadowOf(app).peekNextStartedService().removeExtra("auid");
		runStartedService(app);

		String line = received("/analytics.php");
		assertTrue(line, line != null && line.contains("&auid=&akind=5&"));
	}

	@Test
	public void launchWithoutAfidSendsGuid() throws Exception {
		launch(app, "carapp://launch");

		assertTrue(received("/ac/action.php").endsWith("&appver=1.0&guid=ON&measure=1&v=500"));
		assertNull(received("/check.php"));
		assertEquals(1, count(app));
	}

	@Test
	public void launchWithCpiEqualPidOpensThanksPage() throws Exception {
		CARController.cpi = "pid1";
		launch(app, "carapp://launch");

		// When cpi equals pid, the launch calls check.php and opens a thanks page with ACTION_VIEW
		// instead of sending an action.
		assertTrue(received("/sdk/android/check.php?cid=cid1&appver=1.0") != null);
		assertNull(received("/ac/action.php"));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://track.adservice.example/spg/sp/track/index.php?cid=cid1&pid=pid1&uid=" + storedUid(app)
				+ "&appver=1.0&v=500", view.getDataString());
	}

	@Test
	public void uidIsKeptAndEarlierInstallWins() throws Exception {
		CARAckCommon common = new CARAckCommon();
		String made = common.getUid(app, null, "appkey1");
		assertEquals(made, storedUid(app));
		assertEquals(made, common.getUid(app, null, "appkey1"));
		// getUid returns the URL-encoded form, while CARController.getUID returns it decoded.
		assertEquals(URLDecoder.decode(made, "UTF-8"), CARController.getUID(app));

		String older = CARCipher.getStrEncAES(UUID.randomUUID() + "appkey1" + "20000101000000");
		String newer = CARCipher.getStrEncAES(UUID.randomUUID() + "appkey1" + "29991231000000");
		// A supplied uid with a far-past stamp is returned, while one with a far-future stamp
		// yields the stored uid instead.
		assertEquals(older, common.getUid(app, older, "appkey1"));
		assertEquals(made, common.getUid(app, newer, "appkey1"));
		// 別アプリキーのUIDは不正
		assertNull(common.getUid(app, CARCipher.getStrEncAES(UUID.randomUUID() + "other01" + "20000101000000"), "appkey1"));
		// A uid for another app key, or one that does not decrypt, gives null.
		assertNull(common.getUid(app, "broken", "appkey1"));
	}

	@Test
	public void referrerBroadcastGivesUidToNextLaunch() throws Exception {
		Field tag = CARReceiver.class.getDeclaredField("MYREFTAG");
		tag.setAccessible(true);
		String uid = CARCipher.getStrEncAES(UUID.randomUUID() + "appkey1" + "20200101000000");
		// The referrer puts the receiver's own tag in front of the uid and is URL-encoded as a
		// whole, the way INSTALL_REFERRER carries it.
		String referrer = URLEncoder.encode("utm_source=store&" + tag.get(null) + uid, "UTF-8");
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", referrer));
		// Idling the main looper delivers the broadcast, so the receiver has stored the uid before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(uid, storedUid(app));

		launch(app, "carapp://launch");
		assertTrue(received("/ac/action.php").contains("&uid=" + uid + "&"));
	}

	private String analyticsLine() throws Exception {
		String line = received("/analytics.php");
		// Moves the mark past what was just read, so the next call sees only later requests.
		mark = StubProcess.mark();
		return line;
	}

	@Test
	public void sessionAnalytics() throws Exception {
		Intent launched = launch(app, "carapp://launch");
		mark = StubProcess.mark();
		CARController.notifyAnalyticsStart(app);
		runStartedService(app);
		// tid is the launch uid followed by its stime, both taken from the extras of the launch
		// Intent.
		String prefix = "GET analytics.example /analytics.php?cid=cid1&tid=" + launched.getStringExtra("uid")
				+ launched.getStringExtra("stime") + "&uid=" + launched.getStringExtra("uid") + "&auid=";
		String start = analyticsLine();
		assertTrue(start, start.startsWith(prefix));
		// akind values used here: 10 for start, the given code for an event (30), and 90 for end;
		// all share snumber 1.
		assertTrue(start, start.endsWith("&akind=10&snumber=1&terminal_type=a"));

		CARController.notifyAnalyticsEvent(app, 30);
		runStartedService(app);
		assertTrue(analyticsLine().endsWith("&akind=30&snumber=1&terminal_type=a"));
		CARController.notifyAnalyticsEnd(app);
		runStartedService(app);
		assertTrue(analyticsLine().endsWith("&akind=90&snumber=1&terminal_type=a"));
	}

	private void startSession() throws Exception {
		launch(app, "carapp://launch");
		CARController.notifyAnalyticsStart(app);
		runStartedService(app);
		mark = StubProcess.mark();
	}

	@Test
	public void paymentAnalytics() throws Exception {
		startSession();
		CARController.addProducts("prod1", "Gold Pack", "120");
		CARController.notifyCompletePayment(app, "prod1", "st1", 2);
		runStartedService(app);
		String line = analyticsLine();
		assertTrue(line, line.contains("&akind=50&"));
		// The product name and price come from addProducts, looked up by product id; the space in
		// "Gold Pack" is encoded as '+'.
		for (String p : new String[] {"productid=prod1", "productname=Gold+Pack", "price=120", "stid=st1", "quantity=2"}) {
			assertTrue(line, line.contains("&" + p));
		}
	}

	@Test
	public void contBillAnalytics() throws Exception {
		startSession();
		CARController.notifyCompleteContBill(app, "cv1", "monthly", "e1", "e2", "500");
		runStartedService(app);
		String line = analyticsLine();
		assertTrue(line, line.contains("&akind=60&"));
		for (String p : new String[] {"cvid=cv1", "cvn=monthly", "cvext1=e1", "cvext2=e2", "amount=500"}) {
			assertTrue(line, line.contains("&" + p));
		}
		CARController.notifyCancelContBill(app, "cv1", "monthly", "e1", "e2");
		runStartedService(app);
		line = analyticsLine();
		// A cancel uses akind 70 and carries no amount.
		assertTrue(line, line.contains("&akind=70&") && line.contains("&cvid=cv1") && !line.contains("amount"));
	}

	@Test
	public void analyticsBeforeStartSendsNothing() throws Exception {
		launch(app, "carapp://launch");
		mark = StubProcess.mark();
		CARController.notifyAnalyticsEvent(app, 30);
		// A service still starts before notifyAnalyticsStart, but it sends nothing.
		assertNotEquals(null, runStartedService(app));
		assertNull(received("/analytics.php"));
	}

	@Test
	public void rootedDeviceSendsNothing() throws Exception {
		PackageInfo su = new PackageInfo();
		su.packageName = "eu.chainfire.supersu";
		su.applicationInfo = new ApplicationInfo();
		su.applicationInfo.packageName = su.packageName;
		su.applicationInfo.dataDir = app.getDataDir().getPath();
		su.applicationInfo.targetSdkVersion = 16;
		// Installing this package makes CARCheck's package probe report a rooted device.
		shadowOf(app.getPackageManager()).installPackage(su);

		CARController.analytics = true;
		launch(app, "carapp://launch?afid=AF1");
		CARController.notifyAnalyticsStart(app);
		assertNull(shadowOf(app).getNextStartedService());
		List<String> sent = StubProcess.since(mark);
		// Only ".php" requests are counted, so the launch leaves no trace at all on a rooted
		// device.
		assertEquals(sent.toString(), 0, sent.stream().filter(l -> l.contains(".php")).count());
		assertEquals(0, count(app));
	}

	/*----------------------------------------------------------
	 * 起動通知の規則
	 *----------------------------------------------------------*/
	private long sends(String path) throws Exception {
		return StubProcess.since(mark).stream().filter(l -> l.contains(path)).count();
	}

	@Test
	public void countIsKeptPerCidPidUpToNor() throws Exception {
		CARController.nor = 2;
		for (int i = 0; i < 3; i++) {
			launch(app, "carapp://launch");
		}
		// With nor = 2, three launches send only two actions, and the counter stops at 2.
		assertEquals(2, sends("/ac/action.php"));
		assertEquals(2, count(app));

		// mid と userid があれば上限を見ないが、数えはする
		launch(app, "carapp://launch?mid=m1&userid=u1");
		assertEquals(3, sends("/ac/action.php"));
		assertEquals(3, count(app));

		CARController.pid = "pid2";
		// A new pid means a new counter, so this launch sends even though pid1 is over its cap.
		launch(app, "carapp://launch");
		assertEquals(4, sends("/ac/action.php"));
	}

	private static String serverTime(long minutesAgo) {
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Produces an HTTP-date string in GMT for a moment in the past, the same form that is
		// stored for AckFirstTime and TksCheckTime.
		return fmt.format(new Date(System.currentTimeMillis() - minutesAgo * 60 * 1000));
	}

	@Test
	public void mcwaitWaitsFifteenMinutesFromFirstRun() throws Exception {
		CARController.mcwait = true;
		// With mcwait, the first run stores its start time and sends nothing. A launch within 15
		// minutes also sends nothing, and backdating the stamp by 16 minutes lets the next launch
		// send.
		launch(app, "carapp://launch");
		assertTrue(app.getSharedPreferences("NorlaRa", 0).getString("AckFirstTime", "").endsWith("GMT"));
		launch(app, "carapp://launch");
		assertEquals(0, sends("/ac/action.php"));
		assertEquals(0, count(app));

		app.getSharedPreferences("NorlaRa", 0).edit().putString("AckFirstTime", serverTime(16)).commit();
		launch(app, "carapp://launch");
		assertEquals(1, sends("/ac/action.php"));
	}

	@Test
	public void thanksPageIsCheckedOnceIn24Hours() throws Exception {
		CARController.cpi = "pid1";
		// nor = 3 keeps the launch cap out of the way, so only the 24-hour check limits check.php.
		CARController.nor = 3;
		launch(app, "carapp://launch");
		launch(app, "carapp://launch");
		assertEquals(1, sends("/check.php"));
		assertEquals(1, count(app));
		assertTrue(shadowOf(app).getNextStartedActivity() != null);
		// Each getNextStartedActivity call consumes one Intent, so null here means the second
		// launch opened no page.
		assertNull(shadowOf(app).getNextStartedActivity());

		// Backdating the last check by 25 hours makes the next launch check again and open the
		// page again.
		app.getSharedPreferences("NorlaRa", 0).edit().putString("TksCheckTime", serverTime(25 * 60)).commit();
		launch(app, "carapp://launch");
		assertEquals(2, sends("/check.php"));
		assertTrue(shadowOf(app).getNextStartedActivity() != null);
	}

	@Test
	public void emptyAppkeyCidOrPidSendsNothing() throws Exception {
		for (String field : new String[] {"appkey", "cid", "pid"}) {
			// setUp runs again for each field, so only one of appkey, cid or pid is empty at a
			// time.
			setUp();
			CARController.class.getField(field).set(null, "");
			launch(app, "carapp://launch?afid=AF1");
			assertEquals(field, 0, sends(".php"));
		}
	}

	@Test
	public void serverDownCountsNothing() throws Exception {
		StubProcess.stop();
		try {
			launch(app, "carapp://launch?afid=AF1");
		} finally {
			// Restarting the server in finally keeps it available for later tests even when the
			// launch throws.
			StubProcess.start();
		}
		assertEquals(0, count(app));
	}
}
