/*
 * Reports whether the device looks rooted. It first checks three fixed su file paths, then asks
 * the PackageManager for two superuser packages. It returns true on the first hit and false only
 * when every probe misses.
 */
package jp.co.CAReward_Common;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * 端末チェック用クラス.
 */
public class CARCheck {

	/** suコマンドの置き場所 */
	private static final String[] SUPATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};

	/** SuperUserアプリのパッケージ名 */
	private static final String[] SUPACKAGES = {"com.noshufou.android.su", "eu.chainfire.supersu"};

	private Context mContext = null;

	public CARCheck(Context context) {
		mContext = context;
	}

	/*----------------------------------------------------------
	 * SuperUser化(root化)されているか
	 *----------------------------------------------------------*/
	public boolean isSuperUserCustomized() {
		for (String path : SUPATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		// Reached only when no su file exists, so a null Context given to the constructor fails
		// here rather than earlier.
		PackageManager pm = mContext.getPackageManager();
		for (String name : SUPACKAGES) {
			try {
				// getPackageInfo throws NameNotFoundException for a package that is not installed,
				// so getting past this call means the package is present.
				pm.getPackageInfo(name, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// インストールされていない
			}
		}
		return false;
	}
}
