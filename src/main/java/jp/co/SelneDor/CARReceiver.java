/*
 * Handles the install referrer broadcast: it takes the value after the ca-reward.jp= prefix from
 * the referrer's &-separated parameters and saves it under AckUId in private shared preferences.
 */
package jp.co.SelneDor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLDecoder;

public class CARReceiver extends BroadcastReceiver {
	
	private static final String version = "4.2.0";
	
	private static final String LOGTAG  = "CARReceiver->";
	
	private static final String SPFNAME = "NorlaRa";
	private static final String SPFTAG_UID = "AckUId";
	
	private static final String MYREFTAG= "ca-reward.jp=";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOGTAG, "CARReceiver:Ver " + version);
		Log.d(LOGTAG, "onReceive Start");
		try {
			// The whole referrer is decoded before splitting, so an encoded & inside a value also
			// acts as a separator.
			String referrer =URLDecoder.decode(intent.getStringExtra("referrer"));
			// If no parameter matches, this empty string is saved and overwrites any earlier uid.
			String uid = "";
			String[] refAry = referrer.split("&");
			for(int i=0;i<refAry.length;i++){
				if(refAry[i].startsWith(MYREFTAG)){
					uid= refAry[i];
					// For example, ca-reward.jp=abc becomes abc; replace removes every occurrence
					// of the prefix, not only the leading one.
					uid= uid.replace(MYREFTAG, "");
					break;
				}
			}
			Log.d(LOGTAG, "referrer:" + referrer);
			Log.d(LOGTAG, "uid:"      + uid);
			// Save
			SharedPreferences spf = context.getSharedPreferences(SPFNAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor spfEditor = spf.edit();
			spfEditor.putString(SPFTAG_UID, uid); // Referrer to UId
			// commit writes synchronously before onReceive returns.
			spfEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
