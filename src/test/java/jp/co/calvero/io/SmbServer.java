/*
 * Starts a throwaway Samba server for the SMB tests and removes it again. The constructor fills
 * the share folders and an smb.conf into a new temp dir and makes the test account and its Samba
 * password with external commands. launch then starts the daemons and waits until they answer.
 * stop ends them, drops the namespace and deletes the temp dir. In plain mode only smbd runs, on
 * loopback at a port the OS picks; in browse mode nmbd and smbd run inside a network namespace
 * behind a veth pair, so jcifs broadcasts on that link reach them.
 */
package jp.co.calvero.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Test helper: Debian's Samba from smb.conf beside this class, in a temp dir. Shares "pub" (guest) and
 * "priv" (USER only). Plain: smbd on 127.0.0.1 at a free port. Browse: smbd and nmbd in the network
 * namespace NS, joined to this one by a veth pair (LADDR here, SADDR there).
 */
final class SmbServer {
	/**
	 * These values are put into smb.conf and the Samba password database, and the tests log in
	 * with USER and PASS.
	 */
	static final String USER = "calvsmb", PASS = "Calv-Pw1", GROUP = "CALVWG", HOST = "CALVSRV";
	/**
	 * NS names the namespace and, with suffix 0 or 1, the two veth ends: NS0 stays here with
	 * LADDR, and NS1 moves into the namespace with SADDR, both in one /24.
	 */
	static final String NS = "calvsmb", LADDR = "10.213.77.1", SADDR = "10.213.77.2";

	/**
	 * Holds the share folders, smb.conf, the password database and the daemon logs; stop deletes
	 * all of it.
	 */
	final java.io.File dir;
	final String addr;	// host[:port] for smb:// paths
	private final boolean browse;
	/**
	 * Daemons in start order; stop destroys each one and its descendants.
	 */
	private final List<Process> procs = new ArrayList<>();

	/** jcifs settings: NetBIOS names by broadcast on the veth link only; without the link nothing is sent. */
	static void jcifs() {
		// BCAST alone means NetBIOS names are found only by broadcast, never through a name
		// server.
		jcifs.Config.setProperty( "jcifs.resolveOrder", "BCAST" );
		jcifs.Config.setProperty( "jcifs.netbios.laddr", LADDR );
		// The broadcast address of the /24 that LADDR and SADDR share.
		jcifs.Config.setProperty( "jcifs.netbios.baddr", "10.213.77.255" );
		jcifs.Config.setProperty( "jcifs.netbios.cachePolicy", "1" );
		// 10000 ms, so a slow daemon gets 10 s to answer.
		jcifs.Config.setProperty( "jcifs.smb.client.responseTimeout", "10000" );
	}

	SmbServer( boolean browse ) throws Exception {
		jcifs();
		this.browse = browse;
		dir = Files.createTempDirectory( "smb" ).toFile();
		// Lets every user traverse the temp dir, so the daemons can reach the share folders below
		// it.
		dir.setExecutable( true, false );
		// Each folder is writable and enterable by every user, so files made through SMB land
		// there whatever account Samba acts as.
		for( String d : new String[] { "pub", "priv", "private" } ) {
			java.io.File f = new java.io.File( dir, d );
			f.mkdir();
			f.setWritable( true, false );
			f.setExecutable( true, false );
		}
		// Browse mode keeps 445, since the namespace has its own ports; plain mode binds port 0 to
		// get a free port number, then closes the socket for smbd to take.
		int port = 445;
		if( !browse ) {
			try( ServerSocket s = new ServerSocket( 0 ) ) {
				port = s.getLocalPort();
			}
		}
		String conf;
		try( InputStream in = SmbServer.class.getResourceAsStream( "smb.conf" ) ) {
			conf = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
		}
		conf = conf.replace( "@DIR@", dir.getPath() ).replace( "@GROUP@", GROUP ).replace( "@HOST@", HOST )
				.replace( "@USER@", USER ).replace( "@IFACE@", browse ? SADDR + "/24" : "lo" )
				.replace( "@PORT@", browse ? "445 139" : Integer.toString( port ) );
		java.io.File cf = new java.io.File( dir, "smb.conf" );
		Files.writeString( cf.toPath(), conf );
		// id exits 0 when the account exists, so useradd runs only when it is missing; the account
		// gets no home and no login shell.
		run( null, "sh", "-c", "id " + USER + " || useradd -M -N -s /usr/sbin/nologin " + USER );
		// With -s, smbpasswd reads the new password twice from standard input, hence PASS twice,
		// each ending in a newline.
		run( PASS + "\n" + PASS + "\n", "smbpasswd", "-c", cf.getPath(), "-s", "-a", USER );
		addr = browse ? SADDR : "127.0.0.1:" + port;
		try {
			// If launch fails, stop ends the daemons already started and deletes the dir before
			// the error is rethrown.
			launch( cf, port );
		}
		catch( Exception e ) {
			stop();
			throw e;
		}
	}

	private void launch( java.io.File cf, int port ) throws Exception {
		String[] ns = new String[0];
		if( browse ) {
			// Any namespace left from an earlier run is deleted first, ignoring errors. The
			// remaining steps are joined with &&, so the first failure stops the chain and run
			// throws on its nonzero exit.
			run( null, "sh", "-c", "ip netns del " + NS + " 2>/dev/null; ip netns add " + NS
					+ " && ip link add " + NS + "0 type veth peer name " + NS + "1"
					+ " && ip link set " + NS + "1 netns " + NS
					+ " && ip addr add " + LADDR + "/24 dev " + NS + "0 && ip link set " + NS + "0 up"
					+ " && ip -n " + NS + " addr add " + SADDR + "/24 dev " + NS + "1"
					+ " && ip -n " + NS + " link set " + NS + "1 up && ip -n " + NS + " link set lo up" );
			// Prefixed to each daemon command so it runs inside the namespace; in plain mode the
			// prefix stays empty.
			ns = new String[] { "ip", "netns", "exec", NS };
			procs.add( daemon( ns, "nmbd", cf ) );
		}
		procs.add( daemon( ns, "smbd", cf ) );
		String host = browse ? SADDR : "127.0.0.1";
		// Polls until smbd accepts a connection: each try waits up to 500 ms, then sleeps 100 ms.
		// The 102nd failure (i = 101) throws.
		for( int i = 0;; i++ ) {
			try( Socket s = new Socket() ) {
				s.connect( new InetSocketAddress( host, port ), 500 );
				break;
			}
			catch( IOException e ) {
				if( i > 100 )
					throw e;
				Thread.sleep( 100 );
			}
		}
		// nmbd takes about 25 s to win the browser election and to answer for the workgroup
		java.io.File log = new java.io.File( dir, "log.nmbd" );
		// Runs only in browse mode; it rereads the whole nmbd log every 100 ms and gives up after
		// about 90 s.
		for( int i = 0; browse; i++ ) {
			if( log.exists() && Files.readString( log.toPath() ).contains( "now a local master browser" ) )
				break;
			if( i > 900 )
				throw new IOException( "nmbd is no master browser" );
			Thread.sleep( 100 );
		}
	}

	/**
	 * -F keeps the daemon in the foreground, so the Process is the daemon itself. Its output goes
	 * to <name>.out in dir.
	 */
	private Process daemon( String[] ns, String name, java.io.File cf ) throws IOException {
		List<String> cmd = new ArrayList<>( List.of( ns ) );
		cmd.addAll( List.of( name, "-F", "-s", cf.getPath() ) );
		return new ProcessBuilder( cmd ).redirectErrorStream( true )
				.redirectOutput( new java.io.File( dir, name + ".out" ) ).start();
	}

	/**
	 * stdin is closed even without input, so a command that reads it gets end of file. All output
	 * is read before waitFor, so the pipe cannot fill and block the child. A nonzero exit throws
	 * with the command and its output.
	 */
	static String run( String input, String... cmd ) throws Exception {
		Process p = new ProcessBuilder( cmd ).redirectErrorStream( true ).start();
		if( input != null )
			p.getOutputStream().write( input.getBytes( StandardCharsets.UTF_8 ) );
		p.getOutputStream().close();
		String out = new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
		if( p.waitFor() != 0 )
			throw new IOException( String.join( " ", cmd ) + ": " + out );
		return out;
	}

	void stop() throws Exception {
		for( Process p : procs ) {
			// Descendants go first, then the process itself, and waitFor holds until it has ended,
			// before the namespace and files are removed.
			p.descendants().forEach( ProcessHandle::destroy );
			p.destroy();
			p.waitFor();
		}
		if( browse )
			run( null, "sh", "-c", "ip netns del " + NS + " || true" );
		try( var w = Files.walk( dir.toPath() ) ) {
			// Reverse order sorts every path after its children, so each folder is already empty
			// when its delete runs.
			w.sorted( Comparator.reverseOrder() ).forEach( f -> f.toFile().delete() );
		}
	}
}
