/*
 * Runs a small screen machine on a 480-wide back buffer. step[0] holds the current screen and
 * step[1] a sub-step or frame counter. init() must run first, because it creates step, the buffer
 * and its canvas, which every other method reads. A caller paces frames with loopWait(), advances
 * with exe(), reads touches with touchCheck() and then one of the *TouchProcess methods, and
 * paints with drawAll(). The loading screen lasts a fixed number of exe() calls, then the menu
 * appears, and releasing a cell of the key grid at the bottom switches screens.
 */
package jp.co.rennetix.archives.umi3r;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import jp.co.rennetix.archives.umi3r.fanction.Independent;
import jp.co.rennetix.library.Trace;

// DoJa移植層
// スタンドイン: 移植元のゲーム本体はこのプロジェクトに無いため、各画面(メニュー・ゲーム・データ等)は
// 画面名とキーを表示し、キーで画面を切り替えるだけの簡易な代替。ゲームのルールは持たない。
public class DojaPortability {

	public static final int		FRAME_WAIT = 33;	//	30fps
	/**
	 * Number of exe() calls the loading screen runs through before the menu appears.
	 */
	public static final int		LOAD_FRAME = 15;
	public static final String	BGM = "bgm.wav";
	public static final int		KEY_COLS = 4;
	/**
	 * Width of one key cell: 480/4 = 120, so the 20 labels fill five rows.
	 */
	public static final int		KEY_W = MainView.MAIN_SCREEN_SIZE_X / KEY_COLS;
	public static final int		KEY_H = 40;
	/**
	 * Label i is drawn in cell (i%4, i/4), and touchCheck() reports that cell as bit 1<<i, so the
	 * order here fixes which bit each key sends.
	 */
	public static final String[]	KEY_LABEL = {
		"０","１","２","３","４","５","６","７","８","９",
		"＊","＃","↑","↓","←","→","ＳＥＬ","ソフトキー１","ソフトキー２","ＣＬＲ" };
	//	メニュー キー1～6
	public static final int[]		MENU_STEP = {
		MainView.STEP_GAME,MainView.STEP_DATA,MainView.STEP_TRAINING,
		MainView.STEP_OPTION,MainView.STEP_SHOP,MainView.STEP_SAVE };
	/**
	 * MENU_NAME[i] is the screen name for MENU_STEP[i], so both arrays must keep the same length.
	 * screenText() writes its status lines at fixed indices 7 to 10, which fits exactly six
	 * entries.
	 */
	public static final String[]	MENU_NAME = { "ゲーム","データ","トレーニング","オプション","ショップ","セーブ" };

	public Independent	independent;
	public MainView		mv;
	/**
	 * step[0] is a MainView.STEP_ screen value. step[1] counts frames while loading and holds
	 * STEP_GAME_TITLE on the title screen.
	 */
	public int[]		step;
	public boolean		memberFlg;
	/**
	 * Slot 0 is drawn over the game area while loading, slot 1 is centred above it, and slot 2 is
	 * the full-buffer background; drawAll() skips empty slots.
	 */
	public Bitmap[]		imageArchives;
	public Bitmap		screen;		//	バックバッファ(480x800)
	public String		msg;

	/**
	 * True only when the last touchCheck() call saw ACTION_UP; keyProcess() acts only then.
	 */
	private boolean		touchUp;
	private Canvas		sc;
	private Paint		paint;
	/**
	 * Time in ms before which loopWait() holds the frame back. It starts at 0, so the first call
	 * runs at once.
	 */
	private long		nextFrame;

	public DojaPortability( Independent independent ) {
		this.independent = independent;
		mv = independent.mainView;
	}

	/**
	 * memberFlg starts true here and is changed later by the startup code; step starts on the
	 * loading screen with a count of 0.
	 */
	public void	init() {
		Trace.d("init_in");
		step = new int[]{ MainView.STEP_LOAD,0 };
		imageArchives = new Bitmap[3];
		memberFlg = true;
		screen = Bitmap.createBitmap( MainView.MAIN_SCREEN_SIZE_X,MainView.MAIN_SCREEN_SIZE_Y,Bitmap.Config.ARGB_8888 );
		sc = new Canvas( screen );
		paint = new Paint();
		paint.setAntiAlias( true );
	}

	public void	resume() {
		Trace.d("resume_in:"+step[0]);
		// While loading, BGM is left to exe(), which starts it when the load step ends, so it is
		// not started twice.
		if( step[0]!=MainView.STEP_LOAD ) {
			independent.PlayBgm( BGM );
		}
	}

	//	0:フレーム処理を行う
	public int	loopWait() {
		long	now = System.currentTimeMillis();
		// Example: with nextFrame 1000 and now 990, the call sleeps 10 ms and returns 1; the next
		// call at about 1000 sets nextFrame to 1033 and returns 0. The deadline counts from now,
		// so a late frame pushes later ones back instead of adding catch-up frames. An interrupted
		// sleep still returns 1.
		if( now<nextFrame ) {
			try {
				Thread.sleep( nextFrame-now );
			}catch( InterruptedException e ) {
			}
			return 1;
		}
		nextFrame = now+FRAME_WAIT;
		return 0;
	}

	/**
	 * Frees the bitmap already in the slot and empties the slot, then decodes the asset named from
	 * arch and img: arch 4 and img 1 open img4_1.png. The bitmap is only returned, not stored, so
	 * the caller must put it in the slot. A missing asset gives null, and BitmapFactory also gives
	 * null for bytes it cannot decode.
	 */
	public Bitmap	loadImageNullCheck( int slot,int img,byte[] data,int arch ) {
		if( imageArchives[slot]!=null ) {
			imageArchives[slot].recycle();
			imageArchives[slot] = null;
		}
		try {
			InputStream	in = mv.getAs.open( "img"+arch+"_"+img+".png" );
			Bitmap	b = BitmapFactory.decodeStream( in );
			in.close();
			return b;
		}catch( IOException e ) {
			Trace.d("loadImageNullCheck_err:"+e);
			return null;
		}
	}

	public void	exe() {
		if( step[0]==MainView.STEP_LOAD ) {
			// The first load frame dismisses the progress dialog that Independent's HTTP calls
			// leave open.
			if( step[1]==0 ) {
				independent.closepdialog();
			}
			step[1]++;
			// step[1] reaches 16 on the 16th call, and the menu and its BGM start then.
			if( step[1]>LOAD_FRAME ) {
				step[1] = 0;
				step[0] = MainView.STEP_MENU;
				independent.PlayBgm( BGM );
			}
		}
	}

	public void	drawAll() {
		sc.drawColor( Color.BLACK );
		// The background is stretched over the whole buffer before anything else is drawn.
		drawImage( imageArchives[2],0,MainView.MAIN_SCREEN_SIZE_Y );
		if( step[0]==MainView.STEP_LOAD ) {
			drawImage( imageArchives[0],MainView.GAME_DRAW_OY,MainView.GAME_SCREEN_SIZE_Y );
			Bitmap	parts = imageArchives[1];
			if( parts!=null ) {
				// Drawn at its natural size, centred across the width and within the band from 0
				// to GAME_DRAW_OY.
				sc.drawBitmap( parts,(MainView.MAIN_SCREEN_SIZE_X-parts.getWidth())/2,(MainView.GAME_DRAW_OY-parts.getHeight())/2,null );
			}
		}else{
			paint.setColor( Color.WHITE );
			paint.setTextSize( 24 );
			String[]	lines = screenText();
			for( int i=0; i<lines.length; i++ ) {
				// Text baselines are 40 pixels apart, the first one 40 below GAME_DRAW_OY.
				sc.drawText( lines[i],20,MainView.GAME_DRAW_OY+40*(i+1),paint );
			}
		}
		paint.setTextSize( 18 );
		for( int i=0; i<KEY_LABEL.length; i++ ) {
			// Key 19 gives x 360 and y KEY_DRAW_OY+160. Each cell keeps a 2-pixel margin, and its
			// label is centred with the baseline 12 above the cell bottom.
			int	x = i%KEY_COLS*KEY_W;
			int	y = MainView.KEY_DRAW_OY+i/KEY_COLS*KEY_H;
			paint.setColor( Color.LTGRAY );
			sc.drawRect( x+2,y+2,x+KEY_W-2,y+KEY_H-2,paint );
			paint.setColor( Color.BLACK );
			sc.drawText( KEY_LABEL[i],x+(KEY_W-paint.measureText(KEY_LABEL[i]))/2,y+KEY_H-12,paint );
		}
		Canvas	c = mv.holder.lockCanvas();
		// lockCanvas() gives null while the surface is unavailable; the frame then stays only in
		// the buffer.
		if( c!=null ) {
			c.drawColor( Color.BLACK );
			// Centres the scaled buffer: with disp_w 1200 and smod 2 the buffer is 960 wide and is
			// shifted (1200-960)/2 = 120 to the right.
			c.translate( (mv.disp_w-(int)(MainView.MAIN_SCREEN_SIZE_X*mv.smod))/2,(mv.disp_h-(int)(MainView.MAIN_SCREEN_SIZE_Y*mv.smod))/2 );
			c.scale( mv.smod,mv.smod );
			c.drawBitmap( screen,0,0,null );
			mv.holder.unlockCanvasAndPost( c );
		}
	}

	//	幅480・高さhに合わせて描画
	private void	drawImage( Bitmap b,int y,int h ) {
		if( b!=null ) {
			sc.drawBitmap( b,null,new Rect( 0,y,MainView.MAIN_SCREEN_SIZE_X,y+h ),null );
		}
	}

	private String[]	screenText() {
		if( step[0]==MainView.STEP_MENU ) {
			// Eleven lines: the title, six numbered entries, then balls and points, content flags,
			// the version kind and msg.
			String[]	s = new String[MENU_NAME.length+5];
			s[0] = "メニュー";
			for( int i=0; i<MENU_NAME.length; i++ ) {
				s[i+1] = (i+1)+" "+MENU_NAME[i];
			}
			s[7] = "玉 "+mv.userTama+"  ポイント "+mv.userPoint;
			s[8] = "コンテンツ "+Arrays.toString( mv.userCntent );
			s[9] = memberFlg ? "会員版" : "無料版(機能制限版)";
			s[10] = msg==null ? "" : msg;
			return s;
		}
		if( step[0]==MainView.STEP_GAMEINIT && step[1]==MainView.STEP_GAME_TITLE ) {
			return new String[]{ "タイトル","タッチで終了します" };
		}
		for( int i=0; i<MENU_STEP.length; i++ ) {
			if( step[0]==MENU_STEP[i] ) {
				return new String[]{ MENU_NAME[i],"ＣＬＲ：メニューへ" };
			}
		}
		// Screens not matched above draw no text, only the background and the key grid.
		return new String[0];
	}

	public void	touchCheck() {
		if( mv.touchStatus==MotionEvent.ACTION_DOWN ) {
			// Divides by smod, the scale drawAll() uses, and makes y relative to the top of the
			// key grid.
			int	x = (int)(mv.touchMoveX/mv.smod);
			int	y = (int)(mv.touchMoveY/mv.smod)-MainView.KEY_DRAW_OY;
			mv.keyTouch = 0;
			// Touches outside the grid leave keyTouch 0. Example: buffer point (420,
			// KEY_DRAW_OY+180) gives column 3, row 4, index 19, so keyTouch becomes 1<<19.
			if( x>=0 && x<MainView.MAIN_SCREEN_SIZE_X && y>=0 && y<MainView.MAIN_SCREEN_SIZE_Y-MainView.KEY_DRAW_OY ) {
				mv.keyTouch = 1<<(x/KEY_W+y/KEY_H*KEY_COLS);
			}
		}
		// Recomputed on every call, so it is true only for the call that saw the release.
		touchUp = mv.touchStatus==MotionEvent.ACTION_UP;
		mv.initTouchStatus();
	}

	//	各画面のキー処理(スタンドイン): 押したキーを離した時に処理
	private void	keyProcess() {
		// Screens change on release, using the key the press stored. keyTouch is cleared so that
		// one press acts only once.
		if( touchUp==false ) {
			return;
		}
		int	k = mv.keyTouch;
		mv.keyTouch = 0;
		// In the menu, the back key opens the title screen; on any other screen it returns to the
		// menu.
		if( k==(int)MainView.VKEY_BACK ) {
			if( step[0]==MainView.STEP_MENU ) {
				step[1] = MainView.STEP_GAME_TITLE;
				step[0] = MainView.STEP_GAMEINIT;
			}else{
				step[0] = MainView.STEP_MENU;
			}
		}else if( step[0]==MainView.STEP_MENU ) {
			for( int i=0; i<MENU_STEP.length; i++ ) {
				if( k==((int)MainView.VKEY_1<<i) ) {
					// In the free version the shop entry only sets msg, which the menu shows on
					// its last line; a successful choice clears msg.
					if( MENU_STEP[i]==MainView.STEP_SHOP && memberFlg==false ) {
						msg = "無料版ではショップは使えません";
					}else{
						msg = null;
						step[0] = MENU_STEP[i];
					}
				}
			}
		}
	}

	public void	gameTouchProcess() {
		keyProcess();
	}

	public void	menuTouchProcess() {
		keyProcess();
	}

	public void	optionTouchProcess() {
		keyProcess();
	}

	public void	dataTouchProcess() {
		keyProcess();
	}

	public void	trainingTouchProcess() {
		keyProcess();
	}

	public void	shopTouchProcess() {
		keyProcess();
	}

	public void	saveTouchProcess() {
		keyProcess();
	}

	public void	judDebugKey() {
		keyProcess();
	}
}
