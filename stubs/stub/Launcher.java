/*
 * Starts the app through Host and runs one command per input line. It then pumps the looper 40×25
 * ms, prints the dialog, WebView URL, job and step, and saves the back buffer to
 * target/screen.png.
 */
package stub;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// 起動ランチャー: 端末の代わりに Host でアプリを起動し、標準入力の行で操作する。
// press 1|2 / touch X Y(サーフェスの画素) / back / pause / resume / quit
@RunWith( RobolectricTestRunner.class )
public class Launcher {

	@Test
	public void	run() throws Exception {
		Host	h = new Host();
		h.start();
		System.out.println( "surface "+h.mv.disp_w+"x"+h.mv.disp_h+" smod "+h.mv.smod );
		BufferedReader	in = new BufferedReader( new InputStreamReader( System.in,StandardCharsets.UTF_8 ) );
		for( String line = ""; line!=null && !line.trim().equals( "quit" ); line = in.readLine() ) {
			String[]	w = line.trim().split( " +" );
			if( w[0].equals( "press" ) && h.dialog()!=null ) {
				h.press( Integer.parseInt( w[1] ) );
			}else if( w[0].equals( "touch" ) ) {
				h.touch( Float.parseFloat( w[1] ),Float.parseFloat( w[2] ) );
			}else if( w[0].equals( "back" ) ) {
				h.back();
			}else if( w[0].equals( "pause" ) ) {
				h.ctl.pause();
			}else if( w[0].equals( "resume" ) ) {
				h.ctl.resume();
			}
			for( int i=0; i<40; i++ ) {
				h.idle();
				Thread.sleep( 25 );
			}
			AlertDialog	d = h.dialog();
			if( d!=null ) {
				System.out.println( "dialog: "+h.dialogText().replace( "\n"," " )+" ["+d.getButton( AlertDialog.BUTTON_POSITIVE ).getText()
					+( d.getButton( AlertDialog.BUTTON_NEGATIVE ).getVisibility()==View.VISIBLE ? "|"+d.getButton( AlertDialog.BUTTON_NEGATIVE ).getText() : "" )+"]" );
			}
			if( h.mv.webview!=null ) {
				System.out.println( "webview: "+org.robolectric.Shadows.shadowOf( h.mv.webview ).getLastLoadedUrl() );
			}
			System.out.println( "job "+h.mv.job+" stp "+h.mv.stp+( h.mv.dojaPor==null ? "" : " step "+h.mv.dojaPor.step[0]+","+h.mv.dojaPor.step[1] )
				+( h.act.isFinishing() ? " (finished)" : "" ) );
			if( h.mv.dojaPor!=null ) {
				File	f = new File( "target/screen.png" ).getAbsoluteFile();
				try( FileOutputStream o = new FileOutputStream( f ) ) {
					h.mv.dojaPor.screen.compress( Bitmap.CompressFormat.PNG,100,o );
				}
				System.out.println( "screen: "+f );
			}
		}
		h.stop();
	}
}
