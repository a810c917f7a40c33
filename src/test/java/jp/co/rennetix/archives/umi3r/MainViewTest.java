/*
 * Runs the app under Robolectric against the stub server and checks each startup path through job
 * and stp values, dialog text, the WebView URL and files in the app's files directory. Each test
 * gets a fresh Host in setUp(), which also points the JVM proxy settings at the stub. Tests that
 * need a second run stop that Host and build another. until() keeps the main looper running while
 * the game thread moves on.
 */
package jp.co.rennetix.archives.umi3r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stub.Host;

// MainActivity と MainView をアプリと同じにつなぎ、代替サーバへはプロキシ設定で届く
@RunWith( RobolectricTestRunner.class )
public class MainViewTest {

	/**
	 * Sign-in page the WebView must load. The stub answers it with a redirect that reports
	 * failure.
	 */
	static final String	SIGNIN = "https://dev-app.example/sp/api/app/auth/YOUR_APP_ID/?_fa=";
	/**
	 * Title and message text as Host.dialogText() joins them.
	 */
	static final String	NO_NETWORK = "通信エラー/ネットワークが\n使用できません\n電波状況の良い場所で\nアプリをお使いください";

	private Host	h;

	@Before
	public void	setUp() throws Exception {
		h = new Host();
	}

	@After
	public void	tearDown() {
		h.stop();
	}

	private void	startAt( int job ) {
		// Setting job before start() makes startup begin at that job: 5 is the version check, 6
		// the member status and 7 the loading image.
		h.mv.job = job;
		h.start();
	}

	private void	save( String name,byte[] data ) throws Exception {
		// This is the same directory filemg uses, so files written here are what the app reads.
		Files.write( new File( h.act.getFilesDir(),name ).toPath(),data );
	}

	private byte[]	saved( String name ) throws Exception {
		return Files.readAllBytes( new File( h.act.getFilesDir(),name ).toPath() );
	}

	private void	noNetwork() {
		// Port 1 makes every proxied connection fail. Call this after new Host(), whose proxy()
		// sets these properties, and before start().
		System.setProperty( "http.proxyPort","1" );
		System.setProperty( "https.proxyPort","1" );
	}

	private void	waitDialog( String text ) throws Exception {
		assertTrue( h.until( () -> h.dialogText().startsWith( text ) ) );
	}

	private void	pressAndEnd( int b ) throws Exception {
		// Checked first, so the finish is shown to come from the button.
		assertFalse( h.act.isFinishing() );
		h.press( b );
		assertTrue( h.until( () -> h.act.isFinishing() ) );
	}

	private boolean	loaded( String url ) {
		return h.mv.webview!=null && url.equals( shadowOf( h.mv.webview ).getLastLoadedUrl() );
	}

	// 起動して会員認証ダイアログに答える(1:はい 2:いいえ)
	private void	answerMemberDialog( int b ) throws Exception {
		h.start();
		waitDialog( "会員認証/" );
		h.press( b );
	}

	private void	toMenu() throws Exception {
		answerMemberDialog( 2 );
		// Answering no gives the free version. job 8 with STEP_MENU means the loading screen has
		// ended.
		assertTrue( h.until( () -> h.mv.job==8 && h.mv.dojaPor.step[0]==MainView.STEP_MENU ) );
	}

	// 480x800 の画面のキー i の中心をタッチ(サーフェスの画素)
	private void	key( int i ) {
		MainView	mv = h.mv;
		// Centre of cell i in buffer pixels (key 19 gives 420, KEY_DRAW_OY+180), then scaled and
		// shifted the way drawAll() places the buffer.
		float	x = i%4*120+60;
		float	y = MainView.KEY_DRAW_OY+i/4*40+20;
		h.touch( (mv.disp_w-(int)(MainView.MAIN_SCREEN_SIZE_X*mv.smod))/2+x*mv.smod,(mv.disp_h-(int)(MainView.MAIN_SCREEN_SIZE_Y*mv.smod))/2+y*mv.smod );
	}

	@Test
	public void	startShowsMemberDialog() throws Exception {
		h.start();
		waitDialog( "会員認証/会員認証を行いますか？" );
		assertSame( h.mv,h.act.layout.getChildAt( 0 ) );
		assertEquals( 4,h.mv.job );
		assertEquals( 31,h.mv.stp );
	}

	@Test
	public void	freeVersionReachesGameScreen() throws Exception {
		toMenu();
		assertFalse( h.mv.dojaPor.memberFlg );
		assertEquals( 0,h.mv.userTama+h.mv.userPoint );
		assertArrayEquals( new int[8],h.mv.userCntent );
		// 480, not the 320 of the stub's download, so the default picture is in slot 0.
		assertEquals( 480,h.mv.dojaPor.imageArchives[0].getWidth() );
	}

	@Test
	public void	memberSignInGoesOnWithKey() throws Exception {
		// With browser off, the test itself plays the sign-in redirect that carries s=KEY1.
		h.browser = false;
		answerMemberDialog( 1 );
		assertTrue( h.until( () -> loaded( SIGNIN ) ) );
		WebView	w = h.mv.webview;
		assertSame( w,h.act.layout.getChildAt( 1 ) );
		shadowOf( w ).getWebViewClient().onPageStarted( w,"https://dev-app.example/sp/api/app/autho?s=KEY1&n=",null );
		assertTrue( h.until( () -> h.mv.job==8 ) );
		assertTrue( h.mv.dojaPor.memberFlg );
		// The WebView has been removed from the layout again.
		assertEquals( 1,h.act.layout.getChildCount() );
		assertEquals( h.mv.webkey,new String( saved( "key.dat" ) ) );
		// Sign-in went through the HTTPS tunnel, never as plain HTTP.
		assertFalse( h.server.cleartext.contains( "dev-app.example" ) );
	}

	@Test
	public void	signInRefusalShowsCodeAndEnds() throws Exception {
		// Host follows the stub's redirect to an error URL (e=-1), so sign-in fails.
		answerMemberDialog( 1 );
		waitDialog( "通信エラー/認証に失敗しました。" );
		pressAndEnd( 1 );
	}

	@Test
	public void	signInPageErrorRetriesOrEnds() throws Exception {
		// Host's page load then fails and calls onReceivedError.
		noNetwork();
		answerMemberDialog( 1 );
		waitDialog( "再認証/" );
		AlertDialog	first = h.dialog();
		h.press( 1 );
		// Retrying shows a new dialog instance.
		assertTrue( h.until( () -> h.dialog()!=null && h.dialog()!=first ) );
		waitDialog( "再認証/" );
		pressAndEnd( 2 );
	}

	@Test
	public void	backKeyInSignInPageEnds() throws Exception {
		// Round 0 presses back once the page is shown. Round 1 presses it before the main looper
		// has shown the page.
		for( int i=0; i<2; i++ ) {
			if( i==1 ) {
				h.stop();
				h = new Host();
			}
			h.browser = false;
			answerMemberDialog( 1 );
			if( i==0 ) {
				assertTrue( h.until( () -> loaded( SIGNIN ) && h.mv.stp==11 ) );
				assertTrue( h.until( () -> h.back() && h.act.isFinishing() ) );
			}else{
				// UIスレッドがページを出す前に戻るキー
				h.idle();
				// Waits up to about 10 s (2000 × 5 ms) without running the looper.
				for( int n=0; h.mv.stp!=11 && n<2000; n++ ) {
					Thread.sleep( 5 );
				}
				h.back();
				// ゲームスレッドが戻るキーを受け取るまで待つ(ルーパーは回さない)
				for( int n=0; h.mv.backkey!=0 && n<2000; n++ ) {
					Thread.sleep( 5 );
				}
				assertTrue( h.until( () -> h.act.isFinishing() ) );
			}
		}
	}

	@Test
	public void	returningMemberSessionCheckLeadsToSignIn() throws Exception {
		h.browser = false;
		// The stub answers the session check for a saved key with result -3, and the sign-in page
		// follows.
		save( "key.dat","OLDKEY".getBytes() );
		h.start();
		assertTrue( h.until( () -> loaded( SIGNIN ) ) );
		assertEquals( "OLDKEY",h.mv.webkey );
		assertFalse( h.server.cleartext.contains( "dev-app.example" ) );
	}

	@Test
	public void	returningMemberWithoutNetworkEnds() throws Exception {
		save( "key.dat","OLDKEY".getBytes() );
		noNetwork();
		h.start();
		waitDialog( NO_NETWORK );
		pressAndEnd( 1 );
	}

	@Test
	public void	emptySavedKeyIsNone() throws Exception {
		// An empty key file counts as no key.
		save( "key.dat",new byte[0] );
		h.start();
		waitDialog( "会員認証/" );
	}

	@Test
	public void	sameVersionGoesToStatus() throws Exception {
		startAt( 5 );
		assertTrue( h.until( () -> h.mv.job>=6 ) );
		assertEquals( "http://www.official-site.example/spsp/",h.mv.verUpUrl );
	}

	@Test
	public void	otherVersionUpdatesOrGoesOn() throws Exception {
		for( int b=1; b<=2; b++ ) {
			if( b==2 ) {
				h.stop();
				h = new Host();
			}
			// A version unlike the app's makes it offer an update: button 1 opens the url in
			// another activity, button 2 goes on.
			h.server.data.setProperty( "ver","9.9.9" );
			startAt( 5 );
			waitDialog( "お知らせ/" );
			if( b==1 ) {
				pressAndEnd( 1 );
				assertEquals( "http://www.official-site.example/spsp/",shadowOf( h.act ).getNextStartedActivity().getDataString() );
			}else{
				h.press( 2 );
				assertTrue( h.until( () -> h.mv.job>=6 ) );
			}
		}
	}

	@Test
	public void	memberStatusIsRead() throws Exception {
		startAt( 6 );
		assertTrue( h.until( () -> h.mv.job>=7 ) );
		// Values from server.properties; the stub wraps each flg number as an object in the
		// contents list.
		assertEquals( 120,h.mv.userTama );
		assertEquals( 3400,h.mv.userPoint );
		assertArrayEquals( new int[]{ 1,0,1,1,0,0,1,0 },h.mv.userCntent );
	}

	@Test
	public void	newLoadingImageIsDownloadedAndSaved() throws Exception {
		startAt( 7 );
		assertTrue( h.until( () -> h.mv.job==8 ) );
		// The stub names the newest file in stubs/images, and both the name and the bytes are
		// saved.
		assertEquals( "loading01.jpg",new String( saved( "imgname.dat" ) ) );
		assertArrayEquals( Files.readAllBytes( new File( "stubs/images/loading01.jpg" ).toPath() ),saved( "loadimg.jpg" ) );
		assertEquals( 320,h.mv.dojaPor.imageArchives[0].getWidth() );
	}

	@Test
	public void	sameImageNameUsesSavedFile() throws Exception {
		save( "imgname.dat","loading01.jpg".getBytes() );
		// A saved name equal to the server's makes the app use the saved file; its 240-pixel width
		// tells it apart from the 320-pixel download.
		save( "loadimg.jpg",Files.readAllBytes( new File( "src/main/assets/img4_1.png" ).toPath() ) );
		startAt( 7 );
		assertTrue( h.until( () -> h.mv.job==8 ) );
		assertEquals( 240,h.mv.dojaPor.imageArchives[0].getWidth() );
	}

	@Test
	public void	failedOrUndecodableImageFallsBackToDefault() throws Exception {
		for( int i=0; i<2; i++ ) {
			if( i==0 ) {
				// Round 0 presets a name with no file under stubs/images, which the stub answers
				// with 404. Round 1 saves a matching name with bytes that do not decode.
				h.mv.newLoadImgName = "none.jpg";
				h.mv.stp = 1;
			}else{
				h.stop();
				h = new Host();
				save( "imgname.dat","loading01.jpg".getBytes() );
				save( "loadimg.jpg","not an image".getBytes() );
			}
			startAt( 7 );
			assertTrue( h.until( () -> h.mv.job==8 ) );
			assertEquals( 480,h.mv.dojaPor.imageArchives[0].getWidth() );
		}
	}

	@Test
	public void	communicationErrorShowsTextAndEnds() throws Exception {
		noNetwork();
		startAt( 5 );
		waitDialog( "通信エラー/通信エラーです。" );
		assertEquals( 2,h.mv.job );
		pressAndEnd( 1 );
	}

	@Test
	public void	touchKeysChangeScreens() throws Exception {
		toMenu();
		int[]	step = h.mv.dojaPor.step;
		key( 1 );
		assertEquals( MainView.STEP_GAME,step[0] );
		key( 19 );
		assertEquals( MainView.STEP_MENU,step[0] );
		// Key 5 is the shop entry, which the free version refuses.
		key( 5 );
		assertEquals( MainView.STEP_MENU,step[0] );
		key( 19 );
		assertEquals( MainView.STEP_GAMEINIT,step[0] );
		assertEquals( MainView.STEP_GAME_TITLE,step[1] );
		assertFalse( h.act.isFinishing() );
		// On the title screen, a touch outside the key grid ends the app.
		h.touch( 1,1 );
		assertTrue( h.act.isFinishing() );
	}

	@Test
	public void	pauseKeepsBgmPositionAndResumeGoesOn() throws Exception {
		toMenu();
		assertTrue( h.until( () -> h.mv.independent.mplayer!=null && h.mv.independent.mplayer.isPlaying() ) );
		// ShadowMediaPlayer's position follows the Robolectric clock, so this moves playback to
		// 1500 ms; pausing then releases the player.
		ShadowSystemClock.advanceBy( Duration.ofMillis( 1500 ) );
		h.ctl.pause();
		assertNull( h.mv.independent.mplayer );
		h.ctl.resume();
		assertTrue( h.until( () -> h.mv.independent.mplayer!=null && h.mv.independent.mplayer.isPlaying() ) );
		assertEquals( 1500,h.mv.independent.mplayer.getCurrentPosition() );
	}
}
