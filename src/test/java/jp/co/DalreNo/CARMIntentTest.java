/*
 * Drives the CARMIntent activity through Robolectric, opening it with a wall Intent and calling
 * the JavaScript bridge it registers on its WebView. StubProcess keeps a stub server running
 * across tests and logs each request it receives. Tests take a mark first and read only the lines
 * after it, and the server keeps uuids per owner, user and platform between tests. Tests that
 * touch server uuids therefore use a fresh random userId, so that no earlier test's value can leak
 * in.
 */
package jp.co.DalreNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.UUID;

import jp.co.CAReward_Common.CARCipher;
import jp.co.StubProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * オファーウォールのジョブ: Intentで開き、ページのJavaScriptが呼ぶブリッジまで.
 */
@RunWith(RobolectricTestRunner.class)
public class CARMIntentTest {

	private String userId;
	private int mark;

	@Before
	public void setUp() throws Exception {
		StubProcess.start();
		userId = "u" + UUID.randomUUID();
		mark = StubProcess.mark();
	}

	/**
	 * The six extras checked by missingExtraOpensNoPage are all required; loading_msg becomes the
	 * progress dialog's message.
	 */
	private Intent wallIntent(String user) {
		return new Intent(Intent.ACTION_VIEW).putExtra("url", "https://car.media.example/wall/").putExtra("m_id", "m1")
				.putExtra("m_owner_id", "o1").putExtra("user_id", user).putExtra("api_key", "api1")
				.putExtra("app_key", "app1").putExtra("loading_msg", "Loading");
	}

	private ActivityController<CARMIntent> open(Intent intent) {
		return Robolectric.buildActivity(CARMIntent.class, intent).setup();
	}

	/** CARMIntentがWebViewに登録したブリッジ */
	private CARMIntent.CARMIntentInterface bridge(CARMIntent activity) {
		// Gets the object CARMIntent registered under the name "CARMIntentInterface"; the cast
		// fails if an object of another type was registered there.
		return (CARMIntent.CARMIntentInterface) shadowOf(activity.mCARMWebView).getJavascriptInterface("CARMIntentInterface");
	}

	@Test
	public void openLoadsWallWithBridgeAndClient() throws Exception {
		ActivityController<CARMIntent> controller = open(wallIntent("u1"));
		CARMIntent activity = controller.get();
		ShadowWebView web = shadowOf(activity.mCARMWebView);
		assertEquals("https://car.media.example/wall/?user_id=u1&crypt=87377a7cb26fe17e3bcf37bc4a2f016bb9663ee2&v=500",
				web.getLastLoadedUrl());
		assertTrue(bridge(activity) != null);

		WebViewClient client = web.getWebViewClient();
		// Calls the client hooks directly because Robolectric loads no real page; the dialog shows
		// on start and hides on finish.
		client.onPageStarted(activity.mCARMWebView, "https://car.media.example/wall/", null);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Loading", shadowOf(dialog).getMessage());
		client.onPageFinished(activity.mCARMWebView, "https://car.media.example/wall/");
		assertFalse(dialog.isShowing());

		// A URL on the wall's host is left to the WebView and starts nothing. A URL on another
		// host is consumed and opened with ACTION_VIEW.
		assertFalse(client.shouldOverrideUrlLoading(activity.mCARMWebView, "https://car.media.example/offer/2"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(activity.mCARMWebView, "https://store.example/app/9"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://store.example/app/9", view.getDataString());

		web.setCanGoBack(true);
		// With history available, Back goes back in the WebView and reports the key as handled.
		assertTrue(activity.mCARMWebView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web.getGoBackInvocations());

		// Coming back after stop makes exactly one reload.
		controller.pause().stop().restart();
		assertEquals(1, web.getReloadInvocations());
	}

	@Test
	public void missingExtraOpensNoPage() throws Exception {
		for (String extra : new String[] {"url", "m_id", "m_owner_id", "user_id", "api_key", "app_key"}) {
			Intent intent = wallIntent("u1");
			intent.removeExtra(extra);
			// The assertion message is the removed extra's name, so a failure shows which extra
			// was missing.
			assertNull(extra, open(intent).get().mCARMWebView);
		}
	}

	@Test
	public void checkUrlSchemeTellsInstalledApp() throws Exception {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.game";
		info.activityInfo.name = "Main";
		CARMIntent activity = open(wallIntent("u1")).get();
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gameapp://")), info);

		CARMIntent.CARMIntentInterface bridge = bridge(activity);
		// check_url_scheme takes the scheme encrypted and URL-decoded. It returns "1" when an
		// activity resolves the scheme and "0" otherwise, including for input that does not
		// decrypt.
		assertEquals("1", bridge.check_url_scheme(URLDecoder.decode(CARCipher.getStrEncAES("gameapp"), "UTF-8")));
		assertEquals("0", bridge.check_url_scheme(URLDecoder.decode(CARCipher.getStrEncAES("otherapp"), "UTF-8")));
		assertEquals("0", bridge.check_url_scheme("not-a-cipher"));
	}

	private String[] device(CARMIntent activity) {
		return new CARMCommon().getUuidSpf(activity, "app1");
	}

	private String[] server() {
		// Reads the server copy under owner o1 and platform 3, the key that notice_action is
		// expected to write to.
		return new CARMCommon().getUuidHttp("o1", userId, "3", "app1", 3000);
	}

	private String made(String time) throws Exception {
		// Builds an encrypted uuid in the layout splitUuid accepts, with a chosen creation stamp,
		// so tests can control which of two uuids is older.
		return CARCipher.getStrEncAES(UUID.randomUUID() + "app1" + time);
	}

	@Test
	public void noticeActionSendsActionWithSharedUuid() throws Exception {
		CARMIntent activity = open(wallIntent(userId)).get();
		assertEquals("1", bridge(activity).notice_action("c1"));

		String uuid = device(activity)[0];
		assertEquals(uuid, server()[0]);
		String action = null;
		for (String line : StubProcess.since(mark)) {
			// Keeps the last matching line, which is the action sent by this notice_action call.
			action = line.contains("/media/action.php") ? line : action;
		}
		// The stub hands out a random af_id, so only the text around it is checked.
		assertTrue(action, action.startsWith("GET car.media.example /media/action.php?c_id=c1&af_id="));
		assertTrue(action, action.endsWith("&uuid=" + URLEncoder.encode(uuid, "UTF-8")));
	}

	@Test
	public void noticeActionSettlesUuidBetweenDeviceAndServer() throws Exception {
		CARMCommon common = new CARMCommon();
		// 端末にだけある: サーバへ
		CARMIntent activity = open(wallIntent(userId)).get();
		String onDevice = made("20200101000000");
		common.setUuidSpf(activity, onDevice);
		assertEquals("1", bridge(activity).notice_action("c1"));
		assertEquals(onDevice, server()[0]);

		// サーバにだけある: 端末へ
		activity = open(wallIntent(userId)).get();
		// Clearing the preferences leaves the uuid only on the server.
		activity.getSharedPreferences("DalreNo", 0).edit().clear().commit();
		assertEquals("1", bridge(activity).notice_action("c1"));
		assertEquals(onDevice, device(activity)[0]);

		// 両方にあって違う: 古い方
		String older = made("20100101000000");
		// Both copies now exist and differ: the server holds the older one, so notice_action must
		// copy it to the device. In the next step the device holds the older one, which must go to
		// the server.
		common.setUuidHttp("o1", userId, "3", older, "20100101000000", 3000);
		assertEquals("1", bridge(activity).notice_action("c1"));
		assertEquals(older, device(activity)[0]);
		String oldest = made("20000101000000");
		common.setUuidSpf(activity, oldest);
		assertEquals("1", bridge(activity).notice_action("c1"));
		assertEquals(oldest, server()[0]);
	}

	@Test
	public void getNosdkUidKeepsOneUuid() throws Exception {
		CARMIntent.CARMIntentInterface bridge = bridge(open(wallIntent("u1")).get());
		String uid = bridge.get_nosdk_uid();
		assertNotEquals("", uid);
		assertEquals(uid, bridge.get_nosdk_uid());
		// The uid is URL-encoded ciphertext; after the 36 UUID characters the plaintext starts
		// with the app key.
		assertTrue(CARCipher.getStrDecAES(URLDecoder.decode(uid, "UTF-8")).substring(36).startsWith("app1"));
	}

	@Test
	public void showToastShowsText() throws Exception {
		bridge(open(wallIntent("u1")).get()).showToast("Thank you");
		assertEquals("Thank you", ShadowToast.getTextOfLatestToast());
	}
}
