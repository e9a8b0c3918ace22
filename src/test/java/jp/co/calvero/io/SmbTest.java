/*
 * Tests the io File class on SMB shares against one plain-mode SmbServer, under Robolectric. The
 * server starts once for the class. Before each test, plugIn runs the plug-in handshake on a fresh
 * Activity, smb_init registers two credentials for the same server, one right and one wrong, and
 * File.init is called. Each test then uses paths of the form /SMB/<group>/<server>/<share>. It
 * checks the results through File and, for the shares, directly in the share folders on local
 * disk.
 */
package jp.co.calvero.io;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SMB shares through the jcifs plug-in (stubs/java/drarifen) against Samba on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SmbTest {
	/**
	 * One server for every test in the class; start creates it and stop ends it.
	 */
	private static SmbServer srv;

	@BeforeClass
	public static void start() throws Exception {
		srv = new SmbServer( false );
	}

	@AfterClass
	public static void stop() throws Exception {
		srv.stop();
	}

	/** As an app: ask for the plug-in, store what it sends, then enable SMB with passwords. */
	static Activity plugIn() throws Exception {
		// setup drives the Activity through its lifecycle so it can start other activities.
		Activity act = Robolectric.buildActivity( Activity.class ).setup().get();
		// True here, where no plug-in is stored yet; after receiveJCIFS has stored one, the same
		// call returns false below.
		assertTrue( File.requestJCIFS( act, 7 ) );
		// Robolectric records started activities instead of running them, so the request intent
		// can be read back and checked.
		Intent req = shadowOf( act ).getNextStartedActivityForResult().intent;
		assertEquals( "jp.co.calvero.jcifsplugin.RequestPluginActivity", req.getComponent().getClassName() );
		byte[] dex = "dex\n035\0plug-in".getBytes( "UTF-8" );
		// The "drarifen" extra carries the bytes; receiveJCIFS must store them unchanged as
		// drarifen.dex in the app's files dir.
		assertTrue( File.receiveJCIFS( act, new Intent().putExtra( "drarifen", dex ) ) );
		assertArrayEquals( dex, Files.readAllBytes( new java.io.File( act.getFilesDir(), "drarifen.dex" ).toPath() ) );
		assertFalse( File.requestJCIFS( act, 7 ) );
		File.setActivity( act );
		return act;
	}

	@Before
	public void setUp() throws Exception {
		plugIn();
		// Both entries name srv.addr and differ only in group and password; the paths use HOME and
		// BAD to pick one.
		File.smb_init( new SmbPassword[] {
				new SmbPassword( "home", srv.addr, SmbServer.USER, SmbServer.PASS ),
				new SmbPassword( "bad", srv.addr, SmbServer.USER, "wrong" ) } );
		// No SCSI devices are passed, so only SMB paths are used here.
		File.init( null, true, "", false );
	}

	@Test
	public void sharesListReadWriteRenameDelete() throws Exception {
		// File.parsePath logs in as guest where no SmbPassword names the group and server, and with
		// the smb_init password where one does: both branches run the same calls
		listReadWriteRenameDelete( "/SMB/WG/" + srv.addr + "/pub", new java.io.File( srv.dir, "pub" ) );
		listReadWriteRenameDelete( "/SMB/HOME/" + srv.addr + "/priv", new java.io.File( srv.dir, "priv" ) );
	}

	private void listReadWriteRenameDelete( String root, java.io.File disk ) throws Exception {
		// Written straight to disk, so the SMB listing must show a file created outside this
		// client.
		Files.writeString( new java.io.File( disk, "in.txt" ).toPath(), "from the server" );
		File in = null;
		for( File f : new File( root ).listFiles() )
			if( f.getName().equals( "in.txt" ) )
				in = f;
		// in stays null if the listing lacks in.txt; the dereference then fails the test.
		assertTrue( in.isFile() && !in.isDirectory() );
		// 15 is the byte length of "from the server".
		assertEquals( 15, in.length() );
		byte[] got = new byte[64];
		try( FileInputStream s = new FileInputStream( in ) ) {
			// A single read returns all 15 bytes, though the buffer holds 64.
			assertEquals( 15, s.read( got ) );
		}
		assertEquals( "from the server", new String( got, 0, 15, "UTF-8" ) );

		assertTrue( new File( root + "/d" ).mkdir() );
		assertTrue( new java.io.File( disk, "d" ).isDirectory() );
		assertTrue( new File( root + "/d/new.txt" ).createNewFile() );
		assertTrue( new java.io.File( disk, "d/new.txt" ).isFile() );
		// in.txt and new.txt are files, so only d passes the filter.
		File[] dirs = new File( root ).listFiles( File::isDirectory );
		assertEquals( 1, dirs.length );
		assertEquals( "d", dirs[0].getName() );

		byte[] data = new byte[200 * 1024 + 7];	// more than FileOutputStream's 128 KiB buffer
		new Random( 1 ).nextBytes( data );
		File big = new File( root + "/d/big.bin" );
		try( FileOutputStream out = new FileOutputStream( big ) ) {
			// 1000 bytes, then the remaining 203807 in one call that exceeds the buffer.
			out.write( data, 0, 1000 );
			out.write( data, 1000, data.length - 1000 );
		}
		assertArrayEquals( data, Files.readAllBytes( new java.io.File( disk, "d/big.bin" ).toPath() ) );
		assertEquals( data.length, big.length() );
		RandomAccessFile raf = new RandomAccessFile( big, "r" );	// the SMB stream's available() is 0
		byte[] part = new byte[16];
		// Read 1000..1015, skip to 1032, then read 1032..1047, which the copy below compares.
		raf.seek( 1000 );
		assertEquals( 16, raf.read( part ) );
		assertEquals( 16, raf.skipBytes( 16 ) );
		assertEquals( 16, raf.read( part ) );
		assertArrayEquals( Arrays.copyOfRange( data, 1032, 1048 ), part );
		raf.close();

		assertTrue( big.renameTo( new File( root + "/d/big2.bin" ) ) );
		assertFalse( new java.io.File( disk, "d/big.bin" ).exists() );
		assertTrue( new java.io.File( disk, "d/big2.bin" ).exists() );

		File moved = new File( root + "/d/big2.bin" );
		// The stamp must reach the server folder and read back the same through SMB.
		assertTrue( moved.setLastModified( 1500000000000L ) );
		assertEquals( 1500000000000L, new java.io.File( disk, "d/big2.bin" ).lastModified() );
		assertEquals( 1500000000000L, moved.lastModified() );

		// d can be deleted only after its last file is gone.
		assertTrue( moved.delete() );
		assertFalse( new java.io.File( disk, "d/big2.bin" ).exists() );
		assertTrue( new File( root + "/d" ).delete() );
		assertFalse( new java.io.File( disk, "d" ).exists() );
	}

	@Test
	public void aConfiguredPasswordIsUsedForEveryServerName() {
		// SERVER3 is never contacted: the test only reads the credentials the File attaches to its
		// jcifs SmbFile.
		File.smb_init( new SmbPassword[] { new SmbPassword( "WG", "SERVER3", SmbServer.USER, SmbServer.PASS ) } );
		jcifs.smb.SmbFile smb = (jcifs.smb.SmbFile)new File( "/SMB/WG/SERVER3/priv" ).m_smb;
		assertEquals( SmbServer.USER, ((jcifs.smb.NtlmPasswordAuthentication)smb.getPrincipal()).getUsername() );
	}

	@Test
	public void wrongPasswordGivesFalseAndNtStatus() {
		File f = new File( "/SMB/BAD/" + srv.addr + "/priv" );
		// A logon failure shows as false from exists, not as an exception; the NT status is kept
		// for getSmbNtStatus.
		assertFalse( f.exists() );
		assertEquals( jcifs.smb.NtStatus.NT_STATUS_LOGON_FAILURE, f.getSmbNtStatus() );
	}
}
