package jp.co.calvero.io;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SMB network browsing: nmbd and smbd in a network namespace of the test's own, reached over veth. */
@RunWith(RobolectricTestRunner.class)
public class SmbBrowseTest {
	private static SmbServer srv;

	@BeforeClass
	public static void start() throws Exception {
		srv = new SmbServer( true );
	}

	@AfterClass
	public static void stop() throws Exception {
		srv.stop();
	}

	@Test
	public void workgroupsHostsAndSharesByName() throws Exception {
		Activity act = SmbTest.plugIn();
		File.smb_init( null );
		File.init( null, true, "", false );
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( act );

		assertArrayEquals( new String[] { SmbServer.GROUP }, new File( "/SMB" ).list() );
		long t = pref.getLong( "servert", 0 );
		assertTrue( t > 0 );
		assertEquals( SmbServer.LADDR, pref.getString( "serveri", null ) );
		assertArrayEquals( new String[] { SmbServer.HOST }, new File( "/SMB/" + SmbServer.GROUP ).list() );

		Files.writeString( new java.io.File( srv.dir, "pub/hello.txt" ).toPath(), "by name" );
		File f = new File( "/SMB/" + SmbServer.GROUP + "/" + SmbServer.HOST + "/pub/hello.txt" );
		assertEquals( 7, f.length() );
		byte[] got = new byte[16];
		try( FileInputStream in = new FileInputStream( f ) ) {
			assertEquals( 7, in.read( got ) );
		}
		assertEquals( "by name", new String( got, 0, 7, "UTF-8" ) );
		// two new levels: mkdirs walks from the workgroup, which resolves by name here
		assertTrue( new File( "/SMB/" + SmbServer.GROUP + "/" + SmbServer.HOST + "/pub/x/y" ).mkdirs() );
		assertTrue( new java.io.File( srv.dir, "pub/x/y" ).isDirectory() );

		// within 60 s: from the cache, which is not written again
		assertArrayEquals( new String[] { SmbServer.GROUP }, new File( "/SMB" ).list() );
		assertEquals( t, pref.getLong( "servert", 0 ) );

		// after 60 s: the network again
		pref.edit().putLong( "servert", t - 61000 ).commit();
		assertArrayEquals( new String[] { SmbServer.GROUP }, new File( "/SMB" ).list() );
		assertTrue( pref.getLong( "servert", 0 ) >= t );
	}
}
