/*
 * Sends debug lines to the Android log under one fixed tag.
 */
package jp.co.rennetix.library;

import android.util.Log;

public class Trace {

	public static final String	TAG = "umi3r";

	// デバッグログ出力
	public static void	d( String msg ) {
		Log.d( TAG, msg );
	}
}
