package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import jp.co.rennetix.archives.umi3r.fanction.Independent;

// 代替サーバ: アプリのAPIと会員認証ページ(dev-app.example)、ローディング画像(stg-dl.download.example)の代わり。
// ループバックで待ち受け、proxy()でJVMのプロキシ設定をここへ向ける。データは server.properties と images/ から。
// 結果コードは Independent.RESULT_HEADER のヘッダで返す。セッションは持たないため認証は常に失敗する。
public class StubServer {

	public final java.util.Properties	data = new java.util.Properties();
	public File		images;
	private HttpServer	server;

	public StubServer( File dir ) throws IOException {
		try( InputStreamReader r = new InputStreamReader( new FileInputStream( new File( dir,"server.properties" ) ),StandardCharsets.UTF_8 ) ) {
			data.load( r );
		}
		images = new File( dir,"images" );
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(),0 ),0 );
		server.createContext( "/",this::handle );
		server.start();
	}

	public void	proxy() {
		System.setProperty( "http.proxyHost","127.0.0.1" );
		System.setProperty( "http.proxyPort",""+server.getAddress().getPort() );
	}

	public void	stop() {
		server.stop( 0 );
	}

	private void	handle( HttpExchange ex ) throws IOException {
		String	host = ex.getRequestHeaders().getFirst( "Host" );
		String	path = ex.getRequestURI().getPath();
		String	skey = "\"skey\":\""+UUID.randomUUID()+"\"";
		ex.getRequestBody().readAllBytes();
		if( host.startsWith( "stg-dl.download.example" ) ) {
			File	f = new File( images,path.replaceFirst( "^/spsp/archive/adv/","" ) );
			if( path.startsWith( "/spsp/archive/adv/" ) && f.isFile() ) {
				send( ex,0,Files.readAllBytes( f.toPath() ) );
			}else{
				ex.sendResponseHeaders( 404,-1 );
			}
		}else if( path.startsWith( "/sp/api/app/auth/" ) ) {
			ex.getResponseHeaders().set( "Location","http://dev-app.example/sp/api/app/authx?e=-1&" );
			ex.sendResponseHeaders( 302,-1 );
		}else if( path.equals( "/sp/api/app/ayt/" ) ) {
			send( ex,-3,"{"+skey+"}" );
		}else if( path.equals( "/sp/api/app/getArc_ver/" ) ) {
			send( ex,0,"{"+skey+",\"up\":"+data.getProperty( "up" )+",\"ver\":\""+data.getProperty( "ver" )+"\",\"url\":\""+data.getProperty( "url" )+"\"}" );
		}else if( path.equals( "/sp/api/app/getArc_status/" ) ) {
			send( ex,0,"{"+skey+",\"tama\":"+data.getProperty( "tama" )+",\"point\":"+data.getProperty( "point" )
				+",\"contents\":["+data.getProperty( "flg" ).replaceAll( "(-?\\d+)","{\"flg\":$1}" )+"]}" );
		}else if( path.equals( "/sp/api/app/getArc_img/" ) ) {
			File	newest = null;
			File[]	fs = images.listFiles();
			for( int i=0; fs!=null && i<fs.length; i++ ) {
				if( newest==null || fs[i].lastModified()>newest.lastModified() ) {
					newest = fs[i];
				}
			}
			send( ex,0,"{"+skey+",\"imgname\":\""+( newest==null ? "" : newest.getName() )+"\"}" );
		}else{
			ex.sendResponseHeaders( 404,-1 );
		}
		ex.close();
	}

	private void	send( HttpExchange ex,int ret,String json ) throws IOException {
		send( ex,ret,json.getBytes( StandardCharsets.UTF_8 ) );
	}

	private void	send( HttpExchange ex,int ret,byte[] body ) throws IOException {
		if( ret!=0 ) {
			ex.getResponseHeaders().set( Independent.RESULT_HEADER,""+ret );
		}
		ex.sendResponseHeaders( 200,body.length );
		try( OutputStream o = ex.getResponseBody() ) {
			o.write( body );
		}
	}
}
