/*
 * Runs the app's startup and game loop on a SurfaceView. Creating the surface starts a worker
 * thread. Each frame that dojaPor.loopWait lets through goes, for jobs 0–7, to a startup state
 * machine in sysmain, and for any other job to dojaPor.exe and drawAll. Startup goes from the
 * session key check (job 4) through the version check (5), the parameter fetch (6) and the
 * loading-image fetch (7) to job 8, with job 2 as the error exit. Each job walks its own stp
 * values, which run resets to 0 whenever job changes. Server calls go through independent, whose
 * sanyo_ret and dialogSelect fields are polled across frames, and each parsed JSON reply supplies
 * a new skey that MakeSKey stores in key.dat. Web authentication runs in a WebView on the UI
 * thread and reports back through the volatile webviewendflg.
 */
package jp.co.rennetix.archives.umi3r;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.math.BigDecimal;

import jp.co.rennetix.archives.umi3r.fanction.Independent;
import jp.co.rennetix.archives.umi3r.fanction.filemg;
import jp.co.rennetix.library.Trace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own SurfaceHolder callback and its own Runnable, so the surface lifecycle starts and
 * stops the thread that executes run().
 */
public class MainView extends SurfaceView implements SurfaceHolder.Callback,Runnable {

	/**
	 * Written by surface callbacks and endLoop on other threads and read by the loop thread, so
	 * volatile is needed for the loop to see the stop request.
	 */
	public volatile boolean isRunning;
	private Thread	thread;
	/**
	 * View size in pixels, set by onSizeChanged and combined with smod to center the scaled
	 * 480x800 layout.
	 */
	public	int		disp_w;
	public	int		disp_h;
	private	int		mDisplayWidth;
	private	int		mDisplayHeight;

	public static final int	GAME_SCREEN_SIZE_X	= 480;
	public static final int	GAME_SCREEN_SIZE_Y	= 480;
	public static final int	MAIN_SCREEN_SIZE_X	= 480;
	public static final int	MAIN_SCREEN_SIZE_Y	= 800;
	/**
	 * 120 + 480 = 600, so KEY_DRAW_OY begins exactly where a 480-tall game area placed at
	 * GAME_DRAW_OY ends.
	 */
	public static final int	GAME_DRAW_OY	= 120;
	public static final int	KEY_DRAW_OY		= 600;

	public static final int	IMG_ARCH_LOADING_IMAGE = 0;
	public static final int	IMG_ARCH_LOADING_PARTS = 1;
	public static final int	IMG_ARCH_LOADING_BG = 2;
	public static final int	IMG_CLEAR_ARCH = 4;
	public static final int	IMG_LOAD_ARCH = 4;

	/**
	 * Compared with dojaPor.step[0] and step[1] in onTouchEvent; loginmain also reuses STEP_SHOP
	 * (30) and STEP_TAIKAIMENU_ERR (20) as its own stp values.
	 */
	public static final int	STEP_LOAD = 0;
	public static final int	STEP_GAMEINIT = 1;
	public static final int	STEP_GAME = 2;
	public static final int	STEP_GAMEOVER = 3;
	public static final int	STEP_MENUINIT = 4;
	public static final int	STEP_MENU = 5;
	public static final int	STEP_DATAINIT = 6;
	public static final int	STEP_DATA = 7;
	public static final int	STEP_SAVE = 8;
	public static final int	STEP_QUIT = 9;
	public static final int STEP_GAME_TITLE = 10;
	public static final int	STEP_TRAININGINIT = 11;
	public static final int	STEP_TRAINING = 12;
	public static final int	STEP_TRAINING_ERR = 13;
	public static final int	STEP_DEMOINIT = 14;
	public static final int	STEP_DEMO = 15;
	public static final int	STEP_DEMO_ERR = 16;
	public static final int	STEP_OPTION = 17;
	public static final int	STEP_TAIKAIMENUINIT = 18;
	public static final int	STEP_TAIKAIMENU = 19;
	public static final int	STEP_TAIKAIMENU_ERR = 20;
	public static final int	STEP_SHOP = 30;
	public static final int	STEP_DEBUG = 60;
	public static final int	STEP_IMGPANEL = 61;
	public static final int	STEP_DEBUG2 = 62;
	public static final int	STEP_DEBUG_R_GAME = 119;

	public static final int	STEP_LAUNCH_LOG = 51;
	public static final int	STEP_LAUNCH_WAIT = 118;

	public static final int	STEP_VERSIONUP = 52;

	public static final int	STEP_START_ERR = 115;
	public static final int	STEP_LAUNCH_ERR = 50;

	/**
	 * One bit per key, stored as float; the largest value, 1 << 19 = 524288, fits within float's
	 * 24-bit mantissa, so each flag is held exactly.
	 */
	public static final float	VKEY_0 = 1 << 0;	/* 0x0001 : ０ */
	public static final float	VKEY_1 = 1 << 1;	/* 0x0002 : １ */
	public static final float	VKEY_2 = 1 << 2;	/* 0x0004 : ２ */
	public static final float	VKEY_3 = 1 << 3;	/* 0x0008 : ３ */
	public static final float	VKEY_4 = 1 << 4;	/* 0x0010 : ４ */
	public static final float	VKEY_5 = 1 << 5;	/* 0x0020 : ５ */
	public static final float	VKEY_6 = 1 << 6;	/* 0x0040 : ６ */
	public static final float	VKEY_7 = 1 << 7;	/* 0x0080 : ７ */
	public static final float	VKEY_8 = 1 << 8;	/* 0x0100 : ８ */
	public static final float	VKEY_9 = 1 << 9;	/* 0x0200 : ９ */
	public static final float	VKEY_STAR = 1 << 10;	/* 0x0400 : ＊ */
	public static final float	VKEY_POUND = 1 << 11;	/* 0x0800 : ＃ */
	public static final float	VKEY_UP = 1 << 12;	/* 0x1000 : ↑ */
	public static final float	VKEY_DOWN = 1 << 13;	/* 0x2000 : ↓ */
	public static final float	VKEY_LEFT = 1 << 14;	/* 0x4000 : ← */
	public static final float	VKEY_RIGHT = 1 << 15;	/* 0x8000 : → */
	public static final float	VKEY_SELECT = 1 << 16;	/* 0x10000 : ＳＥＬ */
	public static final float	VKEY_SOFT1 = 1 << 17;	/* 0x20000 : ソフトキー１ */
	public static final float	VKEY_SOFT2 = 1 << 18;	/* 0x40000 : ソフトキー２ */
	public static final float	VKEY_BACK = 1 << 19;	/* 0x80000 : ＣＬＲ */


	public DojaPortability	dojaPor;
	public MainActivity		mainAct;
	/**
	 * job selects the startup phase and stp the step within it; run() sets stp back to 0 whenever
	 * a step changes job.
	 */
	public int				job;
	public int				stp;
	public int				nextjob;
	/**
	 * Cleared by sysmain after every startup step, so a back press is only seen by the step that
	 * runs right after it.
	 */
	public int				backkey;
	public int				keyTouch;
	/**
	 * Touch position relative to the top-left of the centered layout area, in view pixels and not
	 * divided by smod.
	 */
	public float			touchMoveX;
	public float			touchMoveY;
	public int				touchStatus;

	public Independent		independent;
	/**
	 * Layout scale factor computed in onSizeChanged.
	 */
	public float			smod;

	/**
	 * Stays true until run() has built dojaPor, so onTouchEvent never dereferences dojaPor before
	 * it exists.
	 */
	private	boolean			keyLockFlg;

	/* DebugForce */
	public boolean			debugKeyFlg;	//	true;false

	public SurfaceHolder	holder;
	public AssetManager		getAs;

	//Session
	public String			webkey = "";
	public String			skey = "";

	//AppVerUp
	public String			verUpUrl = "";


	//Webview
	public WebView			webview;
	/**
	 * 0 while a page is open, 1 once a watched URL was reached (kept in webviewurl), 2 after a
	 * load or SSL error; set on the UI thread and polled by the loop thread.
	 */
	public volatile int		webviewendflg;
	public String			webviewurl;
	public String			inwebviewurl;
	public int				webloadflg;

	//Puchas
	public int				userTama;
	public int				userPoint;
	/**
	 * One flag per content entry from getparametermain, or eight zeros when the user declines
	 * membership.
	 */
	public int[]			userCntent;

	//Archive
	public String			newLoadImgName = "";
	/**
	 * Image name last written to imgname.dat; if it equals newLoadImgName, the download is
	 * skipped.
	 */
	public String			saveLoadImgName = "";

	/**
	 * False until the first run() has built independent and dojaPor; later runs resume the
	 * existing objects instead of rebuilding them.
	 */
	public boolean			resume;

	// コンストラクタ
	public MainView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		keyLockFlg = true;
		debugKeyFlg = false;
		holder = getHolder();
		holder.addCallback( this );
		holder.setFixedSize(getWidth(),getHeight());

		Trace.d("" + getWidth());
		Trace.d("" + getHeight());

		getAs = context.getApplicationContext().getResources().getAssets();
		resume = false;
	}

	// サーフェイスが生成された時に呼出
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each surface creation starts a fresh loop thread, which is why surfaceDestroyed drops
		// the old reference.
		isRunning = true;
		thread = new Thread( this );
		thread.start();
	}

	// サーフェイスが破棄された時に呼出
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Trace.d("surfaceEnd");
		// endLoop blocks until the loop thread has left run(), so no frame runs after the surface
		// is gone.
		endLoop();
		thread = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder,int format,int w,int h) {
		Trace.d("surfaceChange");
	}

	public void	run() {
		Trace.d("run_in");
		// The first run builds independent and dojaPor and only then unlocks touch; later runs
		// after a surface re-creation call dojaPor.resume instead.
		if( resume==false ) {
			independent = new Independent( this );
			dojaPor = new DojaPortability( independent );
			dojaPor.init();
			keyLockFlg = false;
			resume = true;
		}else{
			dojaPor.resume();
		}
		while( isRunning ) {
			// A nonzero result skips the whole frame, so neither sysmain nor dojaPor.exe runs on
			// that pass.
			int loopwaitch = dojaPor.loopWait();
			if( loopwaitch!=0 )
				continue;

			// Captures job so a change made during this frame can be detected; for example,
			// loginmain at stp 31 setting job 7 makes getloadimagemain start at stp 0 on the next
			// frame.
			int orgJob = job;

			// Jobs 0–7 are the startup phases in this class; job 8, set at the end of
			// getloadimagemain, and any higher job hand every frame to dojaPor.
			if( job == 0 ||
				job == 1 ||
				job == 2 ||
				job == 3 ||
				job == 4 ||
				job == 5 ||
				job == 6 ||
				job == 7 ) {
				sysmain();
			}else{
				dojaPor.exe();
				dojaPor.drawAll();
			}

			if( job!=orgJob ) {
				stp = 0;
			}
		}
		Trace.d("run_end");
	}

	@Override
	public boolean	onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		int action = event.getAction();
		int tx;
		int ty;

		if( keyLockFlg==false ) {
			// On the screen where step[0] is 1 and step[1] is STEP_GAME_TITLE, any touch closes
			// the activity.
			if( dojaPor.step[0] == 1 &&
				dojaPor.step[1] == STEP_GAME_TITLE ) {
				mainAct.finish();
			}else{
				// Offsets of the centered scaled area; for a 1080x1920 view smod is 2.25, so tx =
				// (1080-1080)/2 = 0 and ty = (1920-1800)/2 = 60, and a touch at y 60 becomes 0.
				tx = (disp_w - (int)(MAIN_SCREEN_SIZE_X*smod))/2;
				ty = (disp_h - (int)(MAIN_SCREEN_SIZE_Y*smod))/2;
				touchMoveX = event.getX()-tx;
				touchMoveY = event.getY()-ty;
				// ACTION_MASK strips the pointer-index bits, leaving the bare action code.
				touchStatus = action&MotionEvent.ACTION_MASK;
				if( debugKeyFlg==false ) {
					dojaPor.touchCheck();
					if( dojaPor.step[0] == STEP_GAME ) {
						dojaPor.gameTouchProcess();
					}else if( dojaPor.step[0] == STEP_MENU ) {
						dojaPor.menuTouchProcess();
					}else if( dojaPor.step[0] == STEP_OPTION ) {
						dojaPor.optionTouchProcess();
					}else if( dojaPor.step[0] == STEP_DATA ) {
						dojaPor.dataTouchProcess();
					}else if( dojaPor.step[0] == STEP_TRAINING ) {
						dojaPor.trainingTouchProcess();
					}
					// These are separate ifs that re-read step[0], so they also run when a handler
					// above has just switched step[0] to STEP_SHOP or STEP_SAVE.
					if( dojaPor.step[0] == STEP_SHOP ) {
						dojaPor.shopTouchProcess();
					}
					if( dojaPor.step[0] == STEP_SAVE ) {
						dojaPor.saveTouchProcess();
					}
				}else{
					if( dojaPor.step[0] == STEP_DEBUG ) {
						dojaPor.touchCheck();
					}
					dojaPor.judDebugKey();
				}
			}
		}

		// Always consumes the event, whether or not touch is locked.
		return true;
	}

	public void	initTouchStatus() {
		// Puts the touch fields into a fixed idle state; 255 equals the full ACTION_MASK value.
		touchMoveX = touchMoveY = -1f;
		touchStatus = 255;
	}

	public void Pause() {
		// Only when a player exists: records the BGM play position before stopping sound slots 0
		// through 3.
		if( independent.mplayer!=null ) {
			independent.SetBgmPlayPos();
			independent.stopSound( 0 );
			independent.stopSound( 1 );
			independent.stopSound( 2 );
			independent.stopSound( 3 );
		}
	}

	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh) {
		mDisplayWidth = w;
		mDisplayHeight = h;
		disp_w = mDisplayWidth;
		disp_h = mDisplayHeight;
		float mw,mh;
		// The width ratio uses GAME_SCREEN_SIZE_X, which equals MAIN_SCREEN_SIZE_X at 480, and the
		// smaller of the two ratios wins; for 720x1280, mw is 1.5 and mh is 1.6, so smod is 1.5.
		mw = (float)disp_w / GAME_SCREEN_SIZE_X;
		mh = (float)disp_h / MAIN_SCREEN_SIZE_Y;
		Trace.d("mw：" + mw);
		Trace.d("mh：" + mh);
		smod = mh;
		if( smod>mw ) {
			smod = mw;
		}
		Trace.d("smod2：" + smod);
		// ROUND_DOWN truncates to two decimals, so the scaled layout never exceeds the view; for
		// example, 1000/480 = 2.0833 becomes 2.08.
		smod = new BigDecimal(smod).setScale(2,BigDecimal.ROUND_DOWN).floatValue();
		Trace.d("smod3：" + smod);
	}

	public void	restartLoop() {
		Trace.d("restartLoop");
		isRunning = true;
		// surfaceDestroyed nulls thread, so after a destruction this only sets isRunning and
		// leaves starting the thread to surfaceCreated.
		if( thread!=null ) {
			thread = new Thread( this );
			thread.start();
		}
	}

	public void endLoop() {
		Trace.d("endLoop");
		synchronized ( thread ) {
			// The loop checks isRunning only at the top of each iteration, so join returns after
			// the current frame finishes.
			isRunning = false;
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private	void sysmain() {
		// Job 3 has an empty branch and job 1 has none, so in those jobs a frame does nothing
		// apart from clearing backkey.
		if( job == 0 ) {
			sysstart();
		}else if( job == 2 ) {
			tushierrmain();
		}else if( job == 3 ) {
		}else if( job == 5 ) {
			chkappvermain();
		}else if( job == 4 ) {
			loginmain();
		}else if( job == 7 ) {
			getloadimagemain();
		}else if( job == 6 ) {
			getparametermain();
		}
		backkey = 0;
	}

	private	void sysstart() {
		Trace.d("sysstart_in");
		// Job 0 goes straight to the login phase.
		job = 4;
	}

	public void	loginmain() {
		// Step 0: an empty stored key leads to the membership question at stp 30. Otherwise the
		// key is posted for a session check. Success stores the new skey and moves to job 5; a -3
		// result goes to web authentication at stp 10; other failures show a dialog and wait at
		// stp 1.
		if( stp==0 ) {
			WebKeyLoad();
			if( webkey.length()==0 ) {
				stp = STEP_SHOP;
			}else{
				// The call returns the reply bytes directly, so the loop thread waits for the
				// reply within this frame; the body is "skey=" followed by the stored key.
				byte[]	da = independent.showhttpdialog( "","https://dev-app.example/sp/api/app/ayt/",skey.getBytes() );
				if( independent.sanyo_ret==0 ) {
					if( da!=null ) {
						String	list = new String( da );
						try {
							JSONObject	json = new JSONObject( list );
							MakeSKey( json.getString("skey") );
							job = 5;
							Trace.d("check_sessionOK");
						}catch( JSONException e ) {
							independent.closepdialog();
							independent.createDialog( "通信エラー", "ネットワークが\n使用できません\n電波状況の良い場所で\nアプリをお使いください" );
							stp = 1;
						}
					}else{
						independent.closepdialog();
						independent.createDialog( "通信エラー", "ネットワークが\n使用できません\n電波状況の良い場所で\nアプリをお使いください" );
						stp = 1;
					}
				}else{
					independent.closepdialog();
					if( independent.sanyo_ret==-3 ) {
						stp = 10;
					}else{
						independent.createDialog( "通信エラー", GetApiErrSt() );
						stp = 1;
					}
				}
			}
		}else if( stp==1 ) {
			if( independent.dialogSelect==1 ) {
				// Once the error dialog is answered, a -3 result still leads to web
				// authentication, and anything else closes the app.
				if( independent.sanyo_ret==-3 ) {
					stp = 10;
				}else{
					mainAct.finish();
				}
			}
		}else if( stp==10 ) {
			// Opens the authentication page in a WebView, and stp 11 then polls webviewendflg each
			// frame.
			gowebview( "https://dev-app.example/sp/api/app/auth/YOUR_APP_ID/?_fa=" );
			stp = 11;
		}else if( stp==11 ) {
			if( webviewendflg==0 ) {
				// A back press while the page is open steps back in WebView history on the UI
				// thread, or closes the app when there is no history.
				if( backkey!=0 ) {
					backkey = 0;
					((Activity)getContext()).runOnUiThread(
						new Runnable() {
							public void run() {
								if( webview.canGoBack() ) {
									webview.goBack();
								}else{
									mainAct.finish();
								}
							}
						}
					);
				}
			}
			if( webviewendflg==1 ) {
				clrwebview();
				//	通信エラー(OK)
				if( webviewurl.indexOf( "authx" )!=-1 ) {
					int	sofs = webviewurl.indexOf( "e=" );
					if( sofs==-1 ) {
						independent.createDialog( "通信エラー", "ネットワークが\n使用できません\n電波状況の良い場所で\nアプリをお使いください" );
					}else{
						int	eofs = webviewurl.indexOf( "&",sofs+1 );
						String	ss = webviewurl.substring( sofs+2,eofs );
						try {
							independent.sanyo_ret = Integer.parseInt( ss );
						}catch( NumberFormatException e ) {
							independent.sanyo_ret = 0;
						}
						independent.createDialog( "通信エラー", GetApiErrSt() );
					}
					stp = STEP_TAIKAIMENU_ERR;
				}else{
					//	遷移OK(再認証/OK)
					int	sofs = webviewurl.indexOf( "s=" );
					int	eofs = webviewurl.indexOf( "&n=",sofs+1 );
					MakeSKey( webviewurl.substring(sofs+2,eofs) );
					job = 5;
				}
			}
			if( webviewendflg==2 ) {
				clrwebview();
				// Load or SSL errors offer a retry, handled at stp 12: 1 reopens the page and 2
				// closes the app.
				independent.createDialog( "再認証", "通信に失敗しました\n端末をご確認の上\n再度アプリを起動してください。","リトライ","アプリを終了する" );
				stp = 12;
			}
		}else if( stp==12 ) {
			if( independent.dialogSelect==1 ) {
				stp = 10;
			}else if( independent.dialogSelect==2 ) {
				mainAct.finish();
			}
		}else if( stp==STEP_TAIKAIMENU_ERR ) {
			// Any answer to the failure dialog closes the app.
			if( independent.dialogSelect!=0 ) {
				mainAct.finish();
			}
		}else if( stp==STEP_SHOP ) {
			// Reached only when no key is stored: "yes" (1) starts web authentication, "no" (2)
			// sets memberFlg false, clears the purchase data and skips straight to the image
			// phase.
			independent.createDialog( "会員認証", "会員認証を行いますか？\n※会員認証を行わない場合は無料版(機能制限版)での起動となります。", "はい", "いいえ" );
			stp = 31;
		}else if( stp==31 ) {
			if( independent.dialogSelect==1 ) {
				stp = 10;
			}else if( independent.dialogSelect==2 ) {
				dojaPor.memberFlg = false;
				job = 7;
				userTama = 0;
				userPoint = 0;
				userCntent = new int[8];
				for( int i=0; i<8; i++ ) {
					userCntent[i] = 0;
				}
			}
		}
	}

	/**
	 * Posts the key and the app version name. With up 0 and an equal ver the flow continues; a
	 * different ver asks about updating (stp 2); a nonzero up continues directly. A -3 result
	 * returns to the login phase, whose stp run resets to 0; other failures go to job 2.
	 */
	public void	chkappvermain() {
		if( stp==0 ) {
			Trace.d("chkappvermain_webkey");
			Trace.d("chkappvermain_ver:"+mainAct.verName);
			String ss = String.format("skey=%s&ver=%s",webkey,mainAct.verName );
			Trace.d("chkappvermain_ss");
			byte[]	post = ss.getBytes();
			byte[]	da = independent.showretryhttpdialog( "","https://dev-app.example/sp/api/app/getArc_ver/",post );

			if( independent.sanyo_ret==0 ) {
				if( da!=null ) {
					String list = new String(da);
					try {
						JSONObject json = new JSONObject(list);
						MakeSKey( json.getString("skey") );
						int		up = json.getInt( "up" );
						String	ver = json.getString( "ver" );
						verUpUrl = json.getString( "url" );
						Trace.d("chkappvermainOK_up:"+up);
						Trace.d("chkappvermainOK_ver:"+ver);
						Trace.d("chkappvermainOK_url:" + verUpUrl );
						if( up==0 ) {
							if( ver.equals(mainAct.verName)==true ) {
								stp = 10;
							}else{
								independent.closepdialog();
								independent.createDialog("お知らせ","新しいバージョンがあります。\nバージョンアップを行いますか？","はい","いいえ");
								stp = 2;
							}
						}else{
								stp = 10;
						}
					}catch( JSONException e ) {
						independent.closepdialog();
						job = 2;
					}
				}else{
					independent.closepdialog();
					job = 2;
				}
			}else{
				independent.closepdialog();
				if( independent.sanyo_ret==-3 ) {
					job = 4;
				}else{
					job = 2;
				}
			}
		}else if( stp==1 ) {
			// Choosing 1 opens the update URL in an external app, and the activity is finished on
			// the next frame at stp 11; choosing 2 finishes it now.
			if( independent.dialogSelect==1 ) {
				if( verUpUrl!=null ) {
					gosite( verUpUrl );
				}else{
					gosite( "http://www.official-site.example/spsp/" );
				}
				stp = 11;
			}
			if( independent.dialogSelect==2 ) {
				mainAct.finish();
			}
		}else if( stp==2 ) {
					// "Yes" opens the update URL and then finishes at stp 11; "no" goes on to the
					// parameter fetch via stp 10.
					if( independent.dialogSelect==1 ) {
						if( verUpUrl!=null ) {
							gosite( verUpUrl );
						}else{
							gosite( "http://www.official-site.example/spsp/" );
						}
						stp = 11;
					}
					if( independent.dialogSelect==2 ) {
						stp = 10;
					}
			}else if( stp==10 ) {
					job = 6;
			}else if( stp==11 ) {
				mainAct.finish();
			}
	}
	/**
	 * Keeps both the raw key and its "skey=" request form, and writes the raw key to key.dat so
	 * the next launch's WebKeyLoad finds it; requests made after this call send the newest key.
	 */
	public void	MakeSKey( String key ) {
		Trace.d("MakeSKey_in");
		webkey = key;
		skey = "skey="+webkey;
		filemg	fm = new filemg( getContext() );
		fm.set( 1, "key.dat" );
		fm.write( webkey.getBytes() );
		Trace.d("MakeSKey_end");
	}

	public void	WebKeyLoad() {
		// Clears both forms first, so a missing key.dat leaves webkey empty and loginmain asks
		// about membership.
		webkey = "";
		skey = "skey="+webkey;
		filemg	fm = new filemg( getContext() );
		fm.set( 1, "key.dat" );
		if( fm.isexists() ) {
			// The buffer is sized from available() and filled by readFully, taking the whole file
			// as the key.
			byte[]	b = new byte[fm.available()];
			fm.open();
			fm.readFully( b );
			fm.close();
			webkey = new String( b );
			skey = "skey="+webkey;
			Trace.d("webkey loaded");
		}
	}

	public String	GetApiErrSt() {
		Trace.d("GetApiErrSt_in:"+independent.sanyo_ret);
		String	ss;

		// Maps the last sanyo_ret to a message; any code not listed, including 0, gets the generic
		// text.
		switch( independent.sanyo_ret ) {
		case	-1:		//	認証失敗
			ss = "認証に失敗しました。";
			break;
		case	-2:		//	データ非存在
			ss = "データ非存です。";
			break;
		case	-3:		//	セッション非存在
			ss = "セッション非存です。";
			break;
		case	-6:		//	端末かIP不正
			ss = "端末かIP不正です。";
			break;
		case	-7:		//	パラメータ過大
			ss = "パラメータ過大です。";
			break;
		case	-10:	//	アプリID非存在
			ss = "アプリID非存です。";
			break;
		case	-11:	//	サーバ一時停止
			ss = "サーバ一時停止です。";
			break;
		case	-14:	//	サーバ処理失敗
			ss = "サーバ処理失敗です。";
			break;
		case	-13:	//	ログイン操作中
			ss = "ログイン操作中です。";
			break;
		case	-22:	//	パラメータ不正
			ss = "パラメータ不正です。";
			break;
		case	-31:	//	非消費アイテム重複購入
			ss = "非消費アイテム重複購入です。";
			break;
		case	-32:	//	購入失敗
			ss = "購入失敗です。";
			break;
		default:
			ss = "通信エラーです。";
			break;
		}
		Trace.d("GetApiErrSt_end:"+ss);
		return ss;
	}

	public void	tushierrmain() {
		Trace.d("tushierrmain_in:"+stp);
		// Job 2: step 0 replaces the progress dialog with the message for the current sanyo_ret,
		// which after a JSON parse failure is still 0 and so gives the generic text; step 1 closes
		// the app once the dialog is answered.
		if( stp==0 ) {
			independent.closepdialog();
			independent.createDialog( "通信エラー", GetApiErrSt() );
			stp = 1;
		}else if( stp==1 ) {
			if( independent.dialogSelect!=0 ) {
				mainAct.finish();	//	交信エラー
			}
		}
		Trace.d("tushierrmain_end:"+stp);
	}

	public void	gowebview( String weburl ) {
		// Opens the page without first removing layout child 1.
		gowebview( weburl,false );
	}

	public void	gowebview( String weburl,boolean reset ) {
		Trace.d("gowebview_in:"+weburl);
		// The flag and URL are reset on the loop thread before posting, so the next poll cannot
		// see a result left over from an earlier page.
		webviewendflg = 0;
		webviewurl = "";
		final String furl = weburl;
		inwebviewurl = weburl;
		final boolean freset = reset;
		((Activity)getContext()).runOnUiThread(
			new Runnable() {
				public void run() {
					if( freset!=false ) {
						mainAct.layout.removeViewAt(1);
					}
		            RelativeLayout.LayoutParams vgl = new RelativeLayout.LayoutParams(
		                RelativeLayout.LayoutParams.FILL_PARENT,
		                RelativeLayout.LayoutParams.FILL_PARENT);
					// Top margin is 0 and the bottom margin is the vertical letterbox offset; for
					// a 1920-pixel height with smod 2.25 that is 60 pixels.
					vgl.setMargins(0,(int)(0f*smod),0,(int)(0f*smod)+((disp_h - (int)(MAIN_SCREEN_SIZE_Y*smod))/2));
					webview = new WebView(getContext());
					mainAct.layout.addView(webview,vgl);
					webview.getSettings().setJavaScriptEnabled(true);
					webview.clearCache(true);
					webview.loadUrl(furl);
					webview.setWebViewClient(new WebViewClient() {
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							// The authentication prefixes must match at the start of the URL
							// (position 0), while the buyitem prefixes below match anywhere in it.
							int pos0 = url.indexOf("https://dev-app.example/sp/api/app/authx");
							int pos1 = url.indexOf("https://dev-app.example/sp/api/app/autho");
							if( pos0==0 || pos1==0 ){
								webviewurl = url;
								webviewendflg = 1;
								view.setVisibility(View.GONE);
							}
							int pos2 = url.indexOf("http://dev-app.example/sp/api/app/buyitemx");
							int pos3 = url.indexOf("http://dev-app.example/sp/api/app/buyitemo");
							if( pos2!=-1 || pos3!=-1 ){
								webviewendflg = 1;
								webviewurl = url;
								view.setVisibility(View.GONE);
							}
						}
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// URLs with these schemes are handed to an external app through
							// ACTION_VIEW instead of being loaded in the WebView.
							if ( url.startsWith("control-auoneidsetting://") ||
							     url.startsWith("ast-servicestart://") ||
							     url.startsWith("auonemkt://")){
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				                view.getContext().startActivity(i);
				                return true;
							}
							return super.shouldOverrideUrlLoading(view, url);
						}
						@Override
						public void onPageFinished(WebView view,String url) {
							view.requestFocus(View.FOCUS_DOWN);
						}
						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
							// Any load error ends the page with flag 2, which loginmain turns into
							// the retry dialog.
							Trace.d("通信エラー:"+errorCode);
							webviewendflg = 2;
							view.setVisibility(View.GONE);
						}
	                    @Override
	                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	                    	Trace.d("SSL 通信エラー:"+error);
	                        // Cancels the load and reports it the same way as a network error.
	                        handler.cancel();
	                        webviewendflg = 2;
	                        view.setVisibility(View.GONE);
	                    }
					});
				}
			}
		);
		Trace.d("gowebview_end");
	}

	public void	clrwebview() {
		Trace.d("clrwebview_in");
		((Activity)getContext()).runOnUiThread(
			new Runnable() {
				public void run() {
					// Removal runs later on the UI thread; a second call finds webview already
					// null and does nothing.
					if( webview!=null ) {
						mainAct.layout.removeView( webview );
						webview = null;
					}
				}
			}
		);
		Trace.d("clrwebview_end");
	}

	public void	gosite( String url ) {
		Trace.d("gosite_in:"+url);
		// Lets whichever app handles the URL open it, outside this activity.
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		getContext().startActivity(i);
	}

	public void	getloadimagemain() {
		Trace.d("getloadimagemain_in:"+stp);
		// Job 7: non-members go straight to the default image. Members fetch the current image
		// name and compare it with the saved one: the same name reuses the cached file at stp 10,
		// a new name is saved and downloaded at stp 1. Because the name is saved before the
		// download, a failed download leads to the default image now and, on later launches, to
		// the default again once getImgFm finds no file.
		if( stp==0 ) {
			if( dojaPor.memberFlg==false ) {
				stp = 11;
				return;
			}else{
				byte[] da = independent.showhttpdialog("","https://dev-app.example/sp/api/app/getArc_img/",skey.getBytes());
				if(independent.sanyo_ret==0 && da!=null ) {
					String	list = new String(da);
					try {
						JSONObject json = new JSONObject( list );
						MakeSKey( json.getString("skey") );
						newLoadImgName = json.getString("imgname");
						Trace.d("newLoadImgName:"+newLoadImgName);
						stp = 1;
						loadImgName_Load();
						if( newLoadImgName.equals(saveLoadImgName) ) {
							stp = 10;
						}else{
							loadImgName_Save(newLoadImgName);
							stp = 1;
						}
					}catch( JSONException e ) {
						independent.closepdialog();
						job = 2;	//	交信エラー
					}
				}else{
					independent.closepdialog();
					job = 2;
				}
			}
		}else if( stp==1 ) {
			// Deletes the old file before downloading; a write result of 0 counts as failure and
			// falls back to the default image, while any other result goes on to decode the file
			// at stp 10.
			filemg	fm = new filemg( getContext() );
			fm.set( 1, "loadimg.jpg" );
			if( fm.isexists()==true ) {
				fm.delete();
			}
			byte[]	data = independent.showretryhttpdialog( "","http://stg-dl.download.example/spsp/archive/adv/"+newLoadImgName,null );
			if( independent.sanyo_ret==0 && data!=null && data.length!=0 ) {
				if( fm.write(data)==0 ) {
					independent.closepdialog();
					stp = 11;
				}else{
					stp = 10;
				}
			}else{
				independent.closepdialog();
				stp = 11;
			}
		}else if( stp==10 ) {
			// stp 10 decodes the cached file into slot 0 and stp 11 loads the default; both
			// continue at stp 12, which fills slots 1 and 2 and hands control to dojaPor by
			// setting job 8.
			getImgFm();
			stp = 12;
		}else if( stp==11 ) {
			dojaPor.imageArchives[0] = dojaPor.loadImageNullCheck( 0,IMG_ARCH_LOADING_IMAGE,null,IMG_CLEAR_ARCH );
			stp = 12;
		}else if( stp==12 ) {
			dojaPor.imageArchives[1] = dojaPor.loadImageNullCheck( 1,IMG_ARCH_LOADING_PARTS,null,IMG_LOAD_ARCH );
			dojaPor.imageArchives[2] = dojaPor.loadImageNullCheck( 2,IMG_ARCH_LOADING_BG,null,IMG_LOAD_ARCH );
			job = 8;
		}
		Trace.d("getloadimagemain_end:"+stp);
	}

	public void	getImgFm() {
		Trace.d("getImgFm_in");
		filemg	fm = new filemg( getContext() );
		int	ret;

		fm.set( 1, "loadimg.jpg" );
		// A missing file or data that cannot be decoded both fall back to the default loading
		// image in slot 0.
		if( fm.isexists()==false ) {
			dojaPor.imageArchives[0] = dojaPor.loadImageNullCheck( 0,IMG_ARCH_LOADING_IMAGE,null,IMG_CLEAR_ARCH );
		}else{
			byte[] data = new byte[fm.available()];
			fm.open();
			fm.readFully( data );
			fm.close();
			ret = this.getimgmem( dojaPor.imageArchives,0,data );
			if( ret==0 ) {
				dojaPor.imageArchives[0] = dojaPor.loadImageNullCheck( 0,IMG_ARCH_LOADING_IMAGE,null,IMG_CLEAR_ARCH );
			}
		}
		Trace.d("getImgFm_end");
	}

	public int getimgmem( Bitmap[] itbl,int iofs,byte[] d ) {
		Trace.d("getimgmem_in:"+iofs);
		// Returns 1 on success and 0 when decoding yields null or throws; on a throw, itbl[iofs]
		// is left unassigned.
		int	ret=1;
		try {
			itbl[iofs] = BitmapFactory.decodeByteArray(d,0,d.length);
			//	undecodable data yields null
			if( itbl[iofs]==null ) {
				ret=0;
			}
		}catch(Exception e) {
			ret=0;
		}
		Trace.d("getimgmem_end:"+ret);
		return ret;
	}

	public void	loadImgName_Save( String name ) {
		Trace.d("loadImgName_Save_in:"+name);
		// Updates the in-memory copy as well as imgname.dat, so the comparison in getloadimagemain
		// sees the new name at once.
		saveLoadImgName = name;
		filemg	fm = new filemg( getContext() );
		fm.set( 1, "imgname.dat" );
		fm.write( saveLoadImgName.getBytes() );
		Trace.d("loadImgName_Save_end");
	}

	public void	loadImgName_Load() {
		Trace.d("loadImgName_Load_in");
		// A missing imgname.dat leaves saveLoadImgName empty.
		saveLoadImgName = "";
		filemg	fm = new filemg( getContext() );
		fm.set( 1, "imgname.dat" );
		if( fm.isexists() ) {
			byte[]	b = new byte[fm.available()];
			fm.open();
			fm.readFully( b );
			fm.close();
			saveLoadImgName = new String( b );
			Trace.d("loadImgName_Load_end:"+saveLoadImgName);
		}
	}

	public void	getparametermain() {
		Trace.d("getparametermain_in:"+stp);
		// Job 6: posts the key, then reads tama, point and one flg per entry of contents, sizing
		// userCntent from the reply. A missing field throws JSONException and leads to job 2;
		// otherwise stp 1 moves to job 7 on the next frame.
		if( stp==0 ) {
			byte[] da = independent.showhttpdialog("","https://dev-app.example/sp/api/app/getArc_status/",skey.getBytes());
			if(independent.sanyo_ret==0 && da!=null ) {
				String	list = new String(da);
				try {
					JSONObject json = new JSONObject( list );
					MakeSKey( json.getString("skey") );
					userTama = json.getInt( "tama" );
					Trace.d("getparametermainOK_tama:"+userTama);
					userPoint = json.getInt( "point" );
					Trace.d("getparametermainOK_tama:"+userTama);
					Trace.d("getparametermainOK_point:"+userPoint);
					JSONArray	conts = json.getJSONArray( "contents" );
					int	contsMax = conts.length();
					Trace.d("getparametermainOK_contsMax:"+contsMax);
					userCntent = new int[contsMax];
					for( int i=0; i<contsMax; i++ ) {
						JSONObject	cont = conts.getJSONObject( i );
						userCntent[i] = cont.getInt( "flg" );
						Trace.d("getparametermainOK_userCntent["+i+"]:"+userCntent[i]);
					}
					stp = 1;
				}catch( JSONException e ) {
					independent.closepdialog();
					job = 2;	//	交信エラー
				}
			}else{
				independent.closepdialog();
				job = 2;
			}
		}else if( stp==1 ) {
			job = 7;
		}
		Trace.d("getparametermain_end:"+stp);
	}
}
