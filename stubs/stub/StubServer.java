/*
 * Serves one handler, handle(), on a plain HTTP server and an HTTPS server on loopback ports, plus
 * a socket that answers CONNECT and relays bytes to the HTTPS port. The generated keystore both
 * serves TLS and becomes HttpsURLConnection's default trust, so the app's HTTPS calls accept the
 * stub. handle() routes by Host header and path: API paths get JSON built from data, image paths
 * get files from images, and anything else gets 404. Requests over plain HTTP add their host to
 * cleartext.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jp.co.rennetix.archives.umi3r.fanction.Independent;

// 代替サーバ: アプリのAPIと会員認証ページ(dev-app.example)、ローディング画像(stg-dl.download.example)の代わり。
// ループバックで待ち受け、proxy()でJVMのプロキシ設定をここへ向ける。データは server.properties と images/ から。
// https は CONNECT の中継を経て TLS 側へ届く。証明書は初回に keytool で target/stub.p12 に作り、JVMの既定として信頼させる。
// 結果コードは Independent.RESULT_HEADER のヘッダで返す。セッションは持たないため認証は常に失敗する。
public class StubServer {

	public final java.util.Properties	data = new java.util.Properties();
	public File		images;
	// 平文(http)で届いたリクエストのホスト
	public final Set<String>	cleartext = ConcurrentHashMap.newKeySet();
	private HttpServer	server;
	private HttpsServer	tls;
	private ServerSocket	tunnel;

	public StubServer( File dir ) throws IOException {
		try( InputStreamReader r = new InputStreamReader( new FileInputStream( new File( dir,"server.properties" ) ),StandardCharsets.UTF_8 ) ) {
			data.load( r );
		}
		images = new File( dir,"images" );
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(),0 ),0 );
		server.createContext( "/",this::handle );
		server.start();
		File	ks = new File( "target/stub.p12" );
		if( !ks.isFile() ) {
			try {
				new ProcessBuilder( System.getProperty( "java.home" )+"/bin/keytool","-genkeypair","-keystore",ks.getPath(),"-storepass","stubpass",
					"-keyalg","RSA","-validity","3650","-dname","CN=dev-app.example","-ext","SAN=dns:dev-app.example" ).inheritIO().start().waitFor();
			}catch( InterruptedException e ) {
				throw new IOException( e );
			}
		}
		try( FileInputStream in = new FileInputStream( ks ) ) {
			KeyStore	k = KeyStore.getInstance( "PKCS12" );
			k.load( in,"stubpass".toCharArray() );
			KeyManagerFactory	km = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
			km.init( k,"stubpass".toCharArray() );
			TrustManagerFactory	tm = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
			tm.init( k );
			SSLContext	ctx = SSLContext.getInstance( "TLS" );
			ctx.init( km.getKeyManagers(),tm.getTrustManagers(),null );
			HttpsURLConnection.setDefaultSSLSocketFactory( ctx.getSocketFactory() );
			tls = HttpsServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(),0 ),0 );
			tls.setHttpsConfigurator( new HttpsConfigurator( ctx ) );
		}catch( java.security.GeneralSecurityException e ) {
			throw new IOException( e );
		}
		tls.createContext( "/",this::handle );
		tls.start();
		tunnel = new ServerSocket( 0,50,InetAddress.getLoopbackAddress() );
		daemon( () -> {
			try {
				for( ;; ) {
					Socket	c = tunnel.accept();
					daemon( () -> connect( c ) );
				}
			}catch( IOException e ) {
			}
		} );
	}

	private static void	daemon( Runnable r ) {
		Thread	t = new Thread( r );
		t.setDaemon( true );
		t.start();
	}

	// CONNECT の要求ヘッダを読み捨て、以後のバイトを TLS 側と双方向に中継する
	private void	connect( Socket c ) {
		try( c; Socket s = new Socket( InetAddress.getLoopbackAddress(),tls.getAddress().getPort() ) ) {
			InputStream	in = c.getInputStream();
			for( int last=0; last!=0x0d0a0d0a; ) {
				int	b = in.read();
				if( b<0 ) {
					return;
				}
				last = last<<8|b;
			}
			c.getOutputStream().write( "HTTP/1.1 200 OK\r\n\r\n".getBytes( StandardCharsets.US_ASCII ) );
			daemon( () -> {
				try {
					in.transferTo( s.getOutputStream() );
					s.shutdownOutput();
				}catch( IOException e ) {
				}
			} );
			s.getInputStream().transferTo( c.getOutputStream() );
		}catch( IOException e ) {
		}
	}

	public void	proxy() {
		System.setProperty( "http.proxyHost","127.0.0.1" );
		System.setProperty( "http.proxyPort",""+server.getAddress().getPort() );
		System.setProperty( "https.proxyHost","127.0.0.1" );
		System.setProperty( "https.proxyPort",""+tunnel.getLocalPort() );
	}

	public void	stop() {
		server.stop( 0 );
		tls.stop( 0 );
		try {
			tunnel.close();
		}catch( IOException e ) {
		}
	}

	private void	handle( HttpExchange ex ) throws IOException {
		String	host = ex.getRequestHeaders().getFirst( "Host" );
		String	path = ex.getRequestURI().getPath();
		String	skey = "\"skey\":\""+UUID.randomUUID()+"\"";
		ex.getRequestBody().readAllBytes();
		if( !( ex instanceof HttpsExchange ) ) {
			cleartext.add( host );
		}
		if( host.startsWith( "stg-dl.download.example" ) ) {
			File	f = new File( images,path.replaceFirst( "^/spsp/archive/adv/","" ) );
			if( path.startsWith( "/spsp/archive/adv/" ) && f.isFile() ) {
				send( ex,0,Files.readAllBytes( f.toPath() ) );
			}else{
				ex.sendResponseHeaders( 404,-1 );
			}
		}else if( path.startsWith( "/sp/api/app/auth/" ) ) {
			ex.getResponseHeaders().set( "Location","https://dev-app.example/sp/api/app/authx?e=-1&" );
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
