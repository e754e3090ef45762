/*
 * Shows a WebView page whose address is built from intent extras, and gives that page a JavaScript
 * bridge. onCreate reads and checks the extras, then appends user_id, a crypt value and v=500 to
 * the URL. It then hands the URL to CARMWebView.init and registers CARMIntentInterface. The bridge
 * methods read the get_* fields that onCreate fills, so they depend on onCreate having passed
 * every check. If onCreate returns early, mCARMWebView stays null and onRestart and onDestroy skip
 * their WebView work.
 */
package jp.co.DalreNo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.List;

import jp.co.CAReward_Common.CARCheck;
import jp.co.CAReward_Common.CARCipher;

public class CARMIntent extends Activity
{
	public static final String LOGTAG = "CARMIntent->";
	/**
	 * The get_* fields keep the intent extras after onCreate so the inner bridge class can reuse
	 * them on every call from the page.
	 */
	public String get_url;
	public String get_m_id;
	public String get_m_owner_id;
	public String get_user_id;
	public String get_platform_id;
	public String get_api_key;
	public String get_app_key;
	public String get_loading_msg;
	public String get_timeout;
	public CARMWebView mCARMWebView = null;
	private final int mFP = ViewGroup.LayoutParams.FILL_PARENT;
	private final int mWC = ViewGroup.LayoutParams.WRAP_CONTENT;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		//■ウインドウタイトルの非表示
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout linearLayout = new LinearLayout(this);
        // The empty layout is set before any check, so an early return still leaves a blank screen
        // rather than no content.
        setContentView(linearLayout);
        
        //■super user custom check
		CARCheck check = new CARCheck(getApplicationContext());
		// On a device that CARCheck flags, setup stops here and the WebView is never created.
		if(check.isSuperUserCustomized() == true){
        	Log.d(LOGTAG, "super user customized");
        	return;
		}
		

		//■パラメータの取得
		Intent intent = getIntent();
		get_url = intent.getStringExtra("url");
		get_m_id = intent.getStringExtra("m_id");
		get_m_owner_id = intent.getStringExtra("m_owner_id");
		get_user_id = intent.getStringExtra("user_id");
		get_platform_id = intent.getStringExtra("platform_id");
		get_api_key = intent.getStringExtra("api_key");
		get_app_key = intent.getStringExtra("app_key");
		get_loading_msg = intent.getStringExtra("loading_msg");
		get_timeout = intent.getStringExtra("timeout");

		// The extras read for these two keys are replaced, so later code always sees platform "3"
		// and a timeout of 10000 ms.
		get_platform_id = "3";
		get_timeout = "10000";	//timeout 10s

		//■パラメータのチェック
		if(get_url == null || get_url.length() <= 0){ Log.d(LOGTAG,"url is null"); return; }
		if(get_m_id == null || get_m_id.length() <= 0){ Log.d(LOGTAG,"m_id is null"); return; }
		if(get_m_owner_id == null || get_m_owner_id.length() <= 0){ Log.d(LOGTAG,"m_owner_id is null"); return; }
		if(get_user_id == null || get_user_id.length() <= 0){ Log.d(LOGTAG,"user_id is null"); return; }
		if(get_platform_id.length() <= 0){ Log.d(LOGTAG,"platform_id is null"); return; }
		if(get_api_key == null || get_api_key.length() <= 0){ Log.d(LOGTAG,"api_key is null"); return; }
		if(get_app_key == null || get_app_key.length() <= 0){ Log.d(LOGTAG,"app_key is null"); return; }
		if(get_timeout.length() <= 0){ Log.d(LOGTAG,"timeout is null"); return; }
		// The parsed value is discarded; the parse only confirms that the bridge's later
		// Integer.parseInt(get_timeout) calls will not throw.
		try{
			Integer.parseInt(get_timeout);
		}catch(Exception ex){
			Log.d(LOGTAG,"timeout is invalid");
			return;
		}
		//■DEBUG用
		Log.d(LOGTAG,"url:" + get_url);
		Log.d(LOGTAG,"m_id:" + get_m_id);
		Log.d(LOGTAG,"m_owner_id:" + get_m_owner_id);
		Log.d(LOGTAG,"user_id:" + get_user_id);
		Log.d(LOGTAG,"loading_msg:" + get_loading_msg);
	
		//■WEBVIEW初期化---ここから---
		mCARMWebView = new CARMWebView(this);
		String sUrl = "";
		// For example, "page" becomes "page?user_id=U" and "page?a=1" becomes
		// "page?a=1&user_id=U". The user id is appended without URL encoding.
		if(get_url.indexOf("?") != -1){
			sUrl = get_url + "&user_id=";
		}else{
			sUrl = get_url + "?user_id=";
		}
		sUrl = sUrl + get_user_id;
		CARMCommon common = new CARMCommon();
		String crypt="";
		try{
			// crypt comes from common.encodeSHA1 applied to user_id followed by api_key. If that
			// fails, the page still loads with an empty crypt.
			crypt = common.encodeSHA1(get_user_id + get_api_key);
		}catch(Exception ex){
			Log.d(LOGTAG,"crypt failre");
			crypt="";
		}
		sUrl = sUrl + "&crypt=" + crypt;
		sUrl = sUrl + "&v=500";
		Log.d(LOGTAG,"timeout:" + get_timeout);
		Log.d(LOGTAG,"platform_id:" + get_platform_id);

		mCARMWebView.init(this,sUrl,get_loading_msg);
		// Page scripts call the bridge by the name "CARMIntentInterface". The bridge object holds
		// this activity as its context.
		mCARMWebView.addJavascriptInterface(new CARMIntentInterface(this), "CARMIntentInterface");
		
		// Both dimensions are wrap-content, so the WebView is sized to its content inside the
		// layout.
		linearLayout.addView(mCARMWebView, createParam(mWC,mWC));
		//■WEBVIEW初期化---ここまで---
	}
	private LinearLayout.LayoutParams createParam(int w, int h) {
		return new LinearLayout.LayoutParams(w, h);
	}
	@Override
	public void onRestart() {
		super.onRestart();
		if(mCARMWebView != null){
			// The WebView disables its cache, so returning to the activity fetches the page again
			// from the network.
			mCARMWebView.reload();
		}
	}
	@Override
	public void onDestroy() 
	{
		if(mCARMWebView != null){
			// The progress dialog is dismissed before the WebView is destroyed, so no dialog stays
			// attached to the finishing activity.
			mCARMWebView.dismissDialog();
			mCARMWebView.destroy();
		}
		super.onDestroy();
	}
	public boolean isInstalled(String url_scheme) {
	    PackageManager pm = getPackageManager();
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    String scheme = url_scheme + "://";
	    Uri uri = Uri.parse(scheme);
	    intent.setData(uri);
	    
	    List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    
	    if (list.size() > 0) {
	    	Log.d(LOGTAG,"isInstalled:true");
	        return true;
	    } else {
	    	Log.d(LOGTAG,"isInstalled:false");
	        return false;
	    }
	}

	/**
	 * The class is non-static, so its methods read the outer activity's get_* fields directly.
	 */
	public class CARMIntentInterface {
	    Context mContext;
	    /** Instantiate the interface and set the context */
	    CARMIntentInterface(Context c) {
	        mContext = c;
	    }

	    /** Return apk installed */
	    public String check_url_scheme(String url_scheme_crypt) {
	    	String url_scheme = "";
	    	try{
	    		// The page sends an encrypted scheme, which is URL-encoded as UTF-8 and then
	    		// decrypted by CARCipher.getStrDecAES. A failure or an empty result gives "0", and
	    		// the answer is the string "1" or "0".
	    		url_scheme = CARCipher.getStrDecAES(URLEncoder.encode(url_scheme_crypt, "UTF-8"));
	    		if(url_scheme == null || url_scheme.length() <= 0){
	    			return "0";
	    		}
	    	}catch(Exception ex){
	    		return "0";
	    	}
	        if (isInstalled(url_scheme)) {
	        	return "1";
	        } else {
	        	return "0";
	        }
	    }

	    /** Return send action to server */
	    public String notice_action(String c_id) {
	    	String notice_status = "";
	    	CARMCommon mcomm = new CARMCommon();
	    	// A blank af_id skips all uuid work and returns "".
	    	String af_id = mcomm.getAfid(get_api_key, get_user_id, get_m_id, c_id, Integer.parseInt(get_timeout));
	   		if(af_id.trim().length() > 0) {
	   			
   				String[] uuid = null;

   			    // Each uuid array uses index 0 for the id and index 3 for a value parsed as a
   			    // long. Both arrays need more than three elements to be compared.
   			    String[] spf_uuid = mcomm.getUuidSpf(mContext, get_app_key);
   			    
   			    String[] http_uuid = mcomm.getUuidHttp(get_m_owner_id, get_user_id, get_platform_id, get_app_key, Integer.parseInt(get_timeout));
   			    
   			    // There are four cases: neither side has a uuid, both have one, only the server
   			    // has one, or only local storage has one. If an array is non-null but has three or
   			    // fewer elements, no branch matches and uuid stays null, so "" is returned at 274.
   			    if (spf_uuid == null && http_uuid == null) {
   			    	//uuidがどちらにも保持されていない場合
   			    	//uuid生成
   			    	uuid = mcomm.getUuid(get_app_key, Integer.parseInt(get_timeout) );
   			    	//ローカルにuuidを保持
   			    	mcomm.setUuidSpf(mContext, uuid[0]);
   			    	//サーバにuuidを送信
   			    	mcomm.setUuidHttp(
   			    		get_m_owner_id,
   			    		get_user_id,
   			    		get_platform_id,
   			    		uuid[0],
   			    		uuid[3],
   			    		Integer.parseInt(get_timeout));
   			    } else if (http_uuid != null && http_uuid.length > 3 &&
   			    		   spf_uuid != null && spf_uuid.length > 3) {
   			    	//サーバ、ローカル両方にuuidが保持されている場合
   			    	if (!http_uuid[0].equals(spf_uuid[0])) {
   				    	//サーバとローカルの保持しているuuidに差異がある場合
	   			    	if (Long.parseLong(http_uuid[3]) <
   				    		Long.parseLong(spf_uuid[3])) {
   			    			//サーバのuuid生成日時が古い場合、サーバのuuidを使う
	   			    	    mcomm.setUuidSpf(mContext,http_uuid[0]);
	   			    	    // When the ids differ, the smaller index-3 value wins. For example,
	   			    	    // server 100 against local 200 keeps the server id and writes it
	   			    	    // locally. A tie or a larger server value keeps the local id and sends
	   			    	    // it to the server.
	   			    	    uuid = new String[4];
	   			    	    uuid[0]=http_uuid[0];
	   			    	    uuid[1]=http_uuid[1];
	   			    	    uuid[2]=http_uuid[2];
	   			    	    uuid[3]=http_uuid[3];
		   			    } else {
		   			    	//ローカルのuuid生成日時が古い場合、ローカルのuuidを使う
		   			    	//サーバに更新を促す
	   			    	    mcomm.setUuidHttp(
	   			    		    get_m_owner_id,
	   			    		    get_user_id,
	   			    		    get_platform_id,
	   			    		    spf_uuid[0],
	   			    		    spf_uuid[3],
	   			    		    Integer.parseInt(get_timeout));
	   			      		uuid = new String[4];
	   			    	    uuid[0]=spf_uuid[0];
	   			    	    uuid[1]=spf_uuid[1];
	   			    	    uuid[2]=spf_uuid[2];
	   			    	    uuid[3]=spf_uuid[3];
		   			    }
	   			    } else {
	   			    	//サーバとローカルの保持しているuuidに差異がない場合
	   			    	uuid = new String[4];
	   			    	// The ids match, so the server copy is used and nothing is written.
	   			    	uuid[0]=http_uuid[0];
	   			    	uuid[1]=http_uuid[1];
	   			    	uuid[2]=http_uuid[2];
	   			    	uuid[3]=http_uuid[3];
	   			    }
   			    } else if (http_uuid != null && http_uuid.length > 3) {
   			    	//サーバにのみuuidが保持されている場合
   			    	//ローカルに上書き保持
   			   	    mcomm.setUuidSpf(mContext,http_uuid[0]);
   			    	uuid = new String[4];
   			    	uuid[0]=http_uuid[0];
   			    	uuid[1]=http_uuid[1];
   			    	uuid[2]=http_uuid[2];
   			    	uuid[3]=http_uuid[3];
   			    } else if (spf_uuid != null && spf_uuid.length > 3) {
   			    	//ローカルにのみuuidが保持されている場合
   			    	//サーバに上書き保持
   			   	    mcomm.setUuidHttp(
   			   		    get_m_owner_id,
   			   		    get_user_id,
   			   		    get_platform_id,
   			   		    spf_uuid[0],
   			   		    spf_uuid[3],
   			   		    Integer.parseInt(get_timeout));
   			      	uuid = new String[4];
   			    	uuid[0]=spf_uuid[0];
   			    	uuid[1]=spf_uuid[1];
   			    	uuid[2]=spf_uuid[2];
   			    	uuid[3]=spf_uuid[3];
   			    }	   
   			    
	   			if(uuid == null) {
	   				return notice_status;
	   			}
	   			// The action is reported with c_id, af_id and the chosen id. "1" means getAction
	   			// returned true; otherwise the result stays "".
	   			if(mcomm.getAction(c_id, af_id, uuid[0], Integer.parseInt(get_timeout))){
					notice_status = "1";
	   			}
	   		}
	   		return notice_status;
	    }

	    /** Return get uuid */
	    public String get_nosdk_uid() {
    		String nosdk_uuid = "";
    		CARMCommon mcomm = new CARMCommon();
	    	Log.d(LOGTAG,"get_nosdk_uid");
	    	try{
    			// Only local storage is consulted here, never the server. If nothing is stored, a
    			// new uuid is generated and saved locally. The id is returned URL-encoded, and any
    			// exception yields "".
    			String[] spf_uuid = mcomm.getUuidSpf(mContext, get_app_key);
  			    if(spf_uuid != null && spf_uuid.length > 0 ){
  			         nosdk_uuid = URLEncoder.encode(spf_uuid[0], "UTF-8");
  			    }else{
  			    	//uuid生成
  			    	String[] uuid = mcomm.getUuid(get_app_key, Integer.parseInt(get_timeout) );
  			    	//ローカルにuuidを保持
  			    	mcomm.setUuidSpf(mContext, uuid[0]);
  			    	if(uuid != null && uuid.length > 0 ){
  			    		nosdk_uuid = URLEncoder.encode(uuid[0], "UTF-8");
  			    	}
  			    }
  			}catch(Exception ex){
  				nosdk_uuid="";
  			}
	    	return nosdk_uuid;
	    }

	    /** Show a toast */
	    public void showToast(String toast) {
	        // The toast uses the activity context and the short duration.
	        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	    }

	}//end class CARMIntentInterface 

}
