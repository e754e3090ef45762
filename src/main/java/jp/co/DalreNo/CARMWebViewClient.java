/*
 * Shows a spinner dialog with the loading message while each page loads, and routes every
 * navigation. Links whose host equals MYDOMAIN stay in the WebView; all others are opened by an
 * external ACTION_VIEW intent. mPdialog holds at most one dialog at a time. dismissDialog can be
 * called repeatedly and runs on page start, page finish, external navigation and the owner's
 * teardown.
 */
package jp.co.DalreNo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CARMWebViewClient extends WebViewClient {

	private final static String MYDOMAIN = "car.media.example";
	private final static String MYDOMAIN2 = "ad.media.example";
	private ProgressDialog mPdialog = null;
	private Activity mActivity = null;
	private String mLoadingMsg = "" ;
	/*************************************
	 * コンストラクタ
	 *************************************/
	public CARMWebViewClient(Activity activity,String loading_msg) {
		mActivity = activity;
		mLoadingMsg = loading_msg;
	}
	public void dismissDialog()
	{
		if(mPdialog != null)
		{
			try {
				mPdialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mPdialog = null;
		}
	}
	/*************************************
	 * コンテント読込中
	 *************************************/
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		//dismissDialogする
		dismissDialog();
		//showする
		mPdialog = new ProgressDialog(mActivity);
		mPdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mPdialog.setMessage(mLoadingMsg);
		mPdialog.show();
	}
	/*************************************
	 * コンテント読込完了
	 *****************************************/
	@Override
	public void onPageFinished(WebView view, String url) {
		//dialog消すよ
		dismissDialog();
	}
	/********************************************
	 * 自ドメイン以外のURLはIntentで外部アプリに渡す
	 ********************************************/
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		//MyDomainだったら、WebViewをロードする
		if(MYDOMAIN.equals(Uri.parse(url).getHost()))
		{
			// Returning false lets the WebView load the URL itself. The host must equal MYDOMAIN
			// exactly, so subdomains and URLs without a host go to the external branch.
			return false;
		}else{
			dismissDialog();
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			try {
				// If no app can open the URL, the exception is printed. true is still returned, so
				// the WebView stays on its current page.
				mActivity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;			
		}

	}
}
