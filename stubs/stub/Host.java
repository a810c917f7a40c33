/*
 * Builds MainActivity with Robolectric behind a StubServer proxy and gives every MediaPlayer
 * source a 60-second length. start() calls surfaceCreated() directly. until() pumps the main
 * looper up to 500 times, 20 ms apart. browse() follows the redirects of each new WebView once.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import jp.co.rennetix.archives.umi3r.MainActivity;
import jp.co.rennetix.archives.umi3r.MainView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// 端末(ホスト)の代わり: Androidのように MainActivity を作り、サーフェス生成を通知し(コンポジタの役)、
// MediaPlayer のメディア情報を登録し(端末のデコーダの役)、WebView のページを読み込む(ブラウザの役)。
public class Host {

	public StubServer	server;
	public ActivityController<MainActivity>	ctl;
	public MainActivity	act;
	public MainView		mv;
	public boolean		browser = true;
	private WebView		loaded;

	public Host() throws IOException {
		server = new StubServer( new File( "stubs" ) );
		server.proxy();
		ShadowMediaPlayer.setMediaInfoProvider( ( DataSource ds ) -> new ShadowMediaPlayer.MediaInfo( 60000,0 ) );
		ctl = Robolectric.buildActivity( MainActivity.class ).setup();
		act = ctl.get();
		mv = act.mainView;
	}

	public void	start() {
		mv.surfaceCreated( mv.holder );
	}

	public void	stop() {
		if( mv.independent!=null ) {
			mv.endLoop();
		}
		server.stop();
	}

	// メインルーパーを回しつつ条件を待つ(最大約10秒)
	public boolean	until( BooleanSupplier c ) throws InterruptedException {
		for( int i=0; i<500; i++ ) {
			idle();
			if( c.getAsBoolean() ) {
				return true;
			}
			Thread.sleep( 20 );
		}
		return false;
	}

	public void	idle() {
		shadowOf( Looper.getMainLooper() ).idle();
		if( browser ) {
			browse();
		}
	}

	public AlertDialog	dialog() {
		AlertDialog	d = ShadowAlertDialog.getLatestAlertDialog();
		return d!=null && d.isShowing() ? d : null;
	}

	public String	dialogText() {
		AlertDialog	d = dialog();
		return d==null ? "" : shadowOf( d ).getTitle()+"/"+shadowOf( d ).getMessage();
	}

	public void	press( int b ) {
		dialog().getButton( b==1 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE ).performClick();
	}

	// 戻るキー(MainActivity が受けたかどうか)
	public boolean	back() {
		return act.onKeyDown( KeyEvent.KEYCODE_BACK,new KeyEvent( KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK ) );
	}

	public void	touch( float x,float y ) {
		mv.onTouchEvent( MotionEvent.obtain( 0,0,MotionEvent.ACTION_DOWN,x,y,0 ) );
		mv.onTouchEvent( MotionEvent.obtain( 0,0,MotionEvent.ACTION_UP,x,y,0 ) );
	}

	// WebView が読み込むURLをプロキシ経由で取得し、リダイレクト先を onPageStarted へ、失敗を onReceivedError へ渡す
	private void	browse() {
		WebView	w = mv.webview;
		if( w==null || w==loaded || shadowOf( w ).getWebViewClient()==null ) {
			return;
		}
		loaded = w;
		WebViewClient	c = shadowOf( w ).getWebViewClient();
		String	url = shadowOf( w ).getLastLoadedUrl();
		try {
			for( int i=0; i<10 && url!=null; i++ ) {
				HttpURLConnection	con = (HttpURLConnection)new URL( url ).openConnection();
				con.setInstanceFollowRedirects( false );
				int	code = con.getResponseCode();
				url = code/100==3 ? con.getHeaderField( "Location" ) : null;
				con.disconnect();
				if( url!=null ) {
					c.onPageStarted( w,url,null );
				}
			}
		}catch( IOException e ) {
			c.onReceivedError( w,WebViewClient.ERROR_CONNECT,e.toString(),url );
		}
	}
}
