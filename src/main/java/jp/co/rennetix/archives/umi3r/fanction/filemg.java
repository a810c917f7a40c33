/*
 * Reads and writes one file in the app's private files directory. set() picks the file by name,
 * then either write() is used, or open(), readFully() and close() in that order.
 */
package jp.co.rennetix.archives.umi3r.fanction;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.rennetix.library.Trace;

// アプリ専用領域のファイル
public class filemg {

	private Context			context;
	private File			file;
	private DataInputStream	in;

	public filemg( Context context ) {
		this.context = context;
	}

	// type 1 : アプリ専用領域
	public void	set( int type, String name ) {
		file = new File( context.getFilesDir(), name );
	}

	/**
	 * Replaces the file's whole contents. Returns 1 on success and 0 on failure.
	 */
	public int	write( byte[] data ) {
		try {
			FileOutputStream	out = new FileOutputStream( file );
			try {
				out.write( data );
			}finally{
				out.close();
			}
			return 1;
		}catch( IOException e ) {
			Trace.d("filemg_write_err:"+e);
			return 0;
		}
	}

	public boolean	isexists() {
		return file.exists();
	}

	public int	available() {
		// Gives 0 for a file that does not exist.
		return (int)file.length();
	}

	public void	open() {
		try {
			in = new DataInputStream( new FileInputStream( file ) );
		}catch( IOException e ) {
			Trace.d("filemg_open_err:"+e);
		}
	}

	public void	readFully( byte[] data ) {
		try {
			// Fills all of data, or meets an early end, which is only logged and leaves data
			// partly filled.
			in.readFully( data );
		}catch( IOException e ) {
			Trace.d("filemg_read_err:"+e);
		}
	}

	public void	close() {
		try {
			in.close();
		}catch( IOException e ) {
			Trace.d("filemg_close_err:"+e);
		}
	}

	public void	delete() {
		file.delete();
	}
}
