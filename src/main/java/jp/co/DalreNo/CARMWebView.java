/*
 * A WebView that, once init is called, installs CARMWebViewClient for loading dialogs and link
 * routing, enables zoom and JavaScript, turns off caching and loads the given URL. The back key
 * moves through page history before the default handling runs. dismissDialog forwards to the
 * client so the owner can close any open dialog before destroying the view.
 */
package jp.co.DalreNo;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.co.CAReward_Common.CARCheck;

public class CARMWebView extends WebView
{
	private static final String social_application_version = "5.0.0";
	private static final String LOGTAG = "CarmWebView->";
	private CARMWebViewClient mCarmWebViewClient = null;
	//=================================
	//■コンストラクタ
	//=================================
	public CARMWebView(Context context)
	{
		super(context);

	}
	//=================================
	//■コンストラクタ
	//=================================
	public CARMWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	//=================================
	//■初期化処理
	//=================================
	public void init(Activity activity,String baseurl,String loading_msg)
	{
		//■DEBUG用
		Log.d(LOGTAG,"CARWebView:Ver " + social_application_version);
		//■super user custom check
		CARCheck check = new CARCheck(activity.getApplicationContext());
		// On a flagged device init returns before anything is configured or loaded.
		// mCarmWebViewClient then stays null, which makes dismissDialog do nothing.
		if(check.isSuperUserCustomized() == true){
        	Log.d(LOGTAG, "super user customized");
        	return;
		}

		//■WebViewClientの設定
		mCarmWebViewClient = new CARMWebViewClient(activity,loading_msg);
		this.setWebViewClient(mCarmWebViewClient);
		//■ズーム機能の有効化
		this.getSettings().setBuiltInZoomControls(true);
		this.getSettings().setSupportZoom(true);
		//■Javascript
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		// LOAD_NO_CACHE sends every load to the network, including the reload that
		// CARMIntent.onRestart triggers.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		//■URLを読込む
		this.loadUrl(baseurl);
	}
	
	public void dismissDialog(){
		if(mCarmWebViewClient != null){
			try {
				// Errors from dismissing are printed rather than thrown, so the caller's teardown
				// can go on to destroy the view.
				mCarmWebViewClient.dismissDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//=================================
	//■戻るボタンの押下処理
	//=================================
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		//■イベントキャッチ
	    if (keyCode == KeyEvent.KEYCODE_BACK && this.canGoBack())
	    {
	    	// Returning true consumes the back key. Without history, super handles it and the
	    	// activity can finish.
	    	this.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
