/*
 * Wraps the Android calls the game thread needs: blocking HTTP behind a progress dialog, dialogs
 * whose choice is polled through dialogSelect, and one looping BGM player. UI work is posted with
 * runOnUiThread, so dialogs appear after the call has returned. HTTP runs on the calling thread,
 * which on Android must not be the main thread. A position saved by SetBgmPlayPos() is used by the
 * next PlayBgm() and then reset.
 */
package jp.co.rennetix.archives.umi3r.fanction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.rennetix.archives.umi3r.MainView;
import jp.co.rennetix.library.Trace;

// 端末依存部(ダイアログ・通信・サウンド)
public class Independent {

	// サーバの結果コードを返すヘッダ
	public static final String	RESULT_HEADER = "X-Result";
	public static final int		RETRY_MAX = 3;

	public MainView			mainView;
	/**
	 * Result code from RESULT_HEADER of the last HTTP call. It is 0 when the header was absent or
	 * every attempt failed.
	 */
	public int				sanyo_ret;
	/**
	 * Set to 0 while a dialog waits, then to 1 or 2 for the button pressed.
	 */
	public int				dialogSelect;
	public MediaPlayer		mplayer;
	public int				bgmPos;

	private Activity		act;
	private ProgressDialog	pdialog;

	public Independent( MainView mv ) {
		mainView = mv;
		act = (Activity)mv.getContext();
	}

	public byte[]	showhttpdialog( String title,String url,byte[] post ) {
		return httpdialog( title,url,post,1 );
	}

	public byte[]	showretryhttpdialog( String title,String url,byte[] post ) {
		// Only IOExceptions cause another attempt, up to RETRY_MAX in all.
		return httpdialog( title,url,post,RETRY_MAX );
	}

	// 通信中ダイアログを出して通信(post==null:GET)
	private byte[]	httpdialog( final String title,String url,byte[] post,int tryMax ) {
		Trace.d("httpdialog_in:"+url);
		act.runOnUiThread(
			new Runnable() {
				public void run() {
					if( pdialog==null ) {
						pdialog = ProgressDialog.show( act,title,"通信中…" );
					}
				}
			}
		);
		int		ret = 0;
		byte[]	da = null;
		// With no network, showretryhttpdialog makes three attempts, returns null and leaves
		// sanyo_ret at 0.
		for( int i=0; i<tryMax; i++ ) {
			try {
				HttpURLConnection	con = (HttpURLConnection)new URL( url ).openConnection();
				con.setConnectTimeout( 10000 );
				con.setReadTimeout( 10000 );
				if( post!=null ) {
					con.setDoOutput( true );
					OutputStream	out = con.getOutputStream();
					out.write( post );
					out.close();
				}
				String	rs = con.getHeaderField( RESULT_HEADER );
				if( rs!=null ) {
					ret = Integer.parseInt( rs );
				}
				if( con.getResponseCode()==HttpURLConnection.HTTP_OK ) {
					InputStream				in = con.getInputStream();
					ByteArrayOutputStream	bo = new ByteArrayOutputStream();
					byte[]	b = new byte[4096];
					for( int n; (n = in.read( b ))!=-1; ) {
						bo.write( b,0,n );
					}
					in.close();
					da = bo.toByteArray();
				}
				con.disconnect();
				// Any exchange that completes ends the loop, including a non-200 reply, which
				// leaves the data null.
				break;
			}catch( IOException e ) {
				Trace.d("httpdialog_err:"+e);
			}
		}
		sanyo_ret = ret;
		Trace.d("httpdialog_end:"+sanyo_ret);
		// The progress dialog stays open here; closepdialog() must be called to remove it.
		return da;
	}

	public void	closepdialog() {
		act.runOnUiThread(
			new Runnable() {
				public void run() {
					if( pdialog!=null ) {
						pdialog.dismiss();
						pdialog = null;
					}
				}
			}
		);
	}

	public void	createDialog( String title,String msg ) {
		createDialog( title,msg,"OK",null );
	}

	// ボタン1:dialogSelect=1 ボタン2:dialogSelect=2
	public void	createDialog( final String title,final String msg,final String b1,final String b2 ) {
		Trace.d("createDialog_in:"+title);
		// Cleared before posting, so a caller polling dialogSelect does not see the previous
		// answer.
		dialogSelect = 0;
		act.runOnUiThread(
			new Runnable() {
				public void run() {
					AlertDialog.Builder	bd = new AlertDialog.Builder( act );
					bd.setTitle( title );
					bd.setMessage( msg );
					// Not cancelable, so the dialog closes only through one of its buttons.
					bd.setCancelable( false );
					bd.setPositiveButton( b1,new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface d,int which ) {
							dialogSelect = 1;
						}
					});
					if( b2!=null ) {
						bd.setNegativeButton( b2,new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface d,int which ) {
								dialogSelect = 2;
							}
						});
					}
					bd.show();
				}
			}
		);
	}

	// BGM再生(ループ、保存位置があればそこから)
	public void	PlayBgm( String name ) {
		Trace.d("PlayBgm_in:"+bgmPos);
		stopSound( 0 );
		try {
			AssetFileDescriptor	fd = mainView.getAs.openFd( name );
			MediaPlayer	mp = new MediaPlayer();
			// Assets are read from inside the package, so the offset and length of this asset are
			// passed along.
			mp.setDataSource( fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength() );
			fd.close();
			mp.setLooping( true );
			mp.prepare();
			mp.seekTo( bgmPos );
			mp.start();
			mplayer = mp;
		}catch( IOException e ) {
			Trace.d("PlayBgm_err:"+e);
		}
		// Reset even when playback failed, so a saved position applies to one PlayBgm() only.
		bgmPos = 0;
	}

	public void	SetBgmPlayPos() {
		// Needs a player: mplayer is null after stopSound(0) or a failed PlayBgm().
		bgmPos = mplayer.getCurrentPosition();
		Trace.d("SetBgmPlayPos:"+bgmPos);
	}

	// ch 0:BGM
	public void	stopSound( int ch ) {
		// Only channel 0 is handled; any other value does nothing.
		if( ch==0 && mplayer!=null ) {
			mplayer.stop();
			mplayer.release();
			mplayer = null;
		}
	}
}
