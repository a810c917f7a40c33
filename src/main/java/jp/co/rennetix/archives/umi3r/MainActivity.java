/*
 * Shows a single MainView filling a RelativeLayout and gives the view a link back through mainAct.
 * The back key becomes a flag on the view, and pause and resume stop and restart the view's loop.
 */
package jp.co.rennetix.archives.umi3r;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import jp.co.rennetix.library.Trace;

public class MainActivity extends Activity {

	public RelativeLayout	layout;
	public MainView			mainView;
	public String			verName;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		Trace.d("onCreate_in");
		try {
			verName = getPackageManager().getPackageInfo( getPackageName(),0 ).versionName;
		}catch( PackageManager.NameNotFoundException e ) {
			// Without package info the version name is empty, not null.
			verName = "";
		}
		mainView = new MainView( this,null );
		mainView.mainAct = this;
		layout = new RelativeLayout( this );
		layout.addView( mainView,new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT) );
		setContentView( layout );
		Trace.d("onCreate_end:"+verName);
	}

	@Override
	public boolean onKeyDown( int keyCode,KeyEvent event ) {
		if( keyCode==KeyEvent.KEYCODE_BACK ) {
			mainView.backkey = 1;
			// Consuming the back key stops Activity from finishing on its own; the game side reads
			// backkey instead.
			return true;
		}
		return super.onKeyDown( keyCode,event );
	}

	@Override
	protected void onPause() {
		super.onPause();
		mainView.Pause();
		mainView.endLoop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mainView.restartLoop();
	}
}
