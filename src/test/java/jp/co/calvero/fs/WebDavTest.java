package jp.co.calvero.fs;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import jp.co.calvero.io.File;
import jp.co.calvero.io.FileInputStream;

/**
 * The WebDAV client against Debian's apache2 + mod_dav on 127.0.0.1 (an open folder, one behind Basic and one
 * behind Digest auth), the expose server through the library's own client, and discovery between two network
 * namespaces. Android's HttpURLConnection is OkHttp, so OkHttp is installed as the URL stream handler.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavTest {
	static final String[] FOLDERS = { "open", "basic", "digest" };
	static final long MTIME = 1614861296000L;	// 2021-03-04 12:34:56 GMT: the hour shows a 12-hour clock
	static java.io.File root;
	static Process httpd;
	static int port;

	@BeforeClass
	public static void startHttpd() throws Exception {
		installOkHttp();
		root = Files.createTempDirectory("webdav").toFile();
		for (String f : FOLDERS) new java.io.File(root, "www/" + f).mkdirs();
		exec(root, "chmod", "-R", "a+rwX", root.getPath());	// httpd runs as www-data when started as root
		exec(root, "htpasswd", "-bc", "htpasswd", "alice", "secret");
		Files.write(new java.io.File(root, "htdigest").toPath(), ("alice:digest:" + md5("alice:digest:secret") + "\n").getBytes());
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		int uid = (Integer) Files.getAttribute(root.toPath(), "unix:uid"), gid = (Integer) Files.getAttribute(root.toPath(), "unix:gid");
		httpd = new ProcessBuilder("apache2", "-f", new java.io.File(WebDavTest.class.getResource("webdav-httpd.conf").toURI()).getPath(),
				"-DFOREGROUND", "-C", "Define ROOT " + root, "-C", "Define PORT " + port,
				"-C", "Define RUNUID " + (uid == 0 ? 33 : uid), "-C", "Define RUNGID " + (uid == 0 ? 33 : gid)).inheritIO().start();
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (IOException e) { if (i > 100) throw e; Thread.sleep(100); }
		}
	}

	@AfterClass
	public static void stopHttpd() throws Exception {
		File.init(null, null, false, "", false);	// File.init(ScsiCmd[]) keeps the last WebDav[]: leave none to other tests
		httpd.destroy();
		httpd.waitFor();
		exec(null, "rm", "-rf", root.getPath());
	}

	static void installOkHttp() {
		try {
			java.net.URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
		} catch (Error alreadySet) {
		}
	}

	static String exec(java.io.File dir, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(Arrays.toString(cmd) + ": " + out, 0, p.waitFor());
		return out;
	}

	static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes())) b.append(String.format("%02x", x));
		return b.toString();
	}

	static byte[] data(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + i / 251);
		return b;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1500];
		for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
		in.close();
		return out.toByteArray();
	}

	static WebDav dav(String userinfo, String path) throws Exception {
		return new WebDav(new URL("http://" + userinfo + "127.0.0.1:" + port + "/" + path), false);
	}

	/** Puts a.bin (10000 bytes, MTIME) and an empty folder sub/ into dir. */
	static byte[] fill(java.io.File dir) throws Exception {
		byte[] a = data(10000);
		Files.write(new java.io.File(dir, "a.bin").toPath(), a);
		assertTrue(new java.io.File(dir, "a.bin").setLastModified(MTIME));
		java.io.File sub = new java.io.File(dir, "sub");
		sub.mkdir();
		sub.setWritable(true, false);	// httpd moves it to another folder, which rewrites its ".."
		return a;
	}

	@Test
	public void clientCallsOnOpenBasicAndDigestFolders() throws Exception {
		WebDav[] davs = new WebDav[FOLDERS.length];
		byte[][] content = new byte[FOLDERS.length][];
		for (int n = 0; n < FOLDERS.length; n++) {
			content[n] = fill(new java.io.File(root, "www/" + FOLDERS[n]));
			davs[n] = dav("alice:secret@", FOLDERS[n] + "/");
		}
		File.init(null, davs, false, "", false);
		assertArrayEquals(new String[] { "/WEB0", "/WEB1", "/WEB2" }, File.getMountPath());
		java.io.File src = new java.io.File(root, "src.bin");
		byte[] up = data(70000);
		Files.write(src.toPath(), up);

		for (int n = 0; n < FOLDERS.length; n++) {
			String m = "/WEB" + n, msg = FOLDERS[n];
			java.io.File dir = new java.io.File(root, "www/" + FOLDERS[n]);
			assertTrue(msg, davs[n].isWebdav());
			List<String> names = Arrays.asList(new File(m).list());
			assertTrue(msg + names, names.size() == 2 && names.contains("a.bin") && names.contains("sub"));
			File a = new File(m + "/a.bin");
			assertTrue(msg, a.isFile());
			assertTrue(msg, new File(m + "/sub").isDirectory());
			assertEquals(msg, 10000, a.length());
			assertEquals(msg, MTIME, a.lastModified());
			assertArrayEquals(msg, content[n], readAll(new FileInputStream(new File(new File(m), "a.bin"))));
			FileInputStream in = new FileInputStream(a);
			assertEquals(msg, 6000, in.skip(6000));
			assertArrayEquals(msg, Arrays.copyOfRange(content[n], 6000, 10000), readAll(in));
			assertArrayEquals(msg, Arrays.copyOfRange(content[n], 6000, 10000), readAll(a.m_web.getInputStream(6000)));	// 206, not 200
			in = new FileInputStream(a);	// a skip after a read goes on from where the read ended
			assertEquals(msg, 1000, in.read(new byte[1000]));
			assertEquals(msg, 2000, in.skip(2000));
			assertEquals(msg, 7000, in.available());
			assertArrayEquals(msg, Arrays.copyOfRange(content[n], 3000, 10000), readAll(in));

			final long[] seen = { 0, 0, 0 };	// calls, last copied size, file size
			assertTrue(msg, new File(m + "/up.bin").upload(new File(src.getPath()), new WebDav.UploadProgressCallback() {
				public void notifyProgress(long curr, long copied, long size) { seen[0]++; seen[1] = copied; seen[2] = size; }
				public boolean isCancel() { return false; }
			}));
			assertTrue(msg, seen[0] > 1 && seen[1] == up.length && seen[2] == up.length);
			assertArrayEquals(msg, up, Files.readAllBytes(new java.io.File(dir, "up.bin").toPath()));

			assertTrue(msg, new File(m + "/made").mkdir());
			assertTrue(msg, new java.io.File(dir, "made").isDirectory());
			assertTrue(msg, new File(m + "/up.bin").renameTo(new File(m + "/made/moved.bin")));
			assertTrue(msg, new java.io.File(dir, "made/moved.bin").isFile() && !new java.io.File(dir, "up.bin").exists());
			assertEquals(msg, up.length, new File(m + "/made/moved.bin").length());
			assertTrue(msg, new File(m + "/made/moved.bin").delete());
			assertFalse(msg, new java.io.File(dir, "made/moved.bin").exists());
			assertTrue(msg, new File(m + "/sub").renameTo(new File(m + "/made/sub2")));
			assertTrue(msg, new java.io.File(dir, "made/sub2").isDirectory());
			assertTrue(msg, new File(m + "/made").delete());
			assertFalse(msg, new java.io.File(dir, "made").exists());
			assertFalse(msg, new File(m + "/made").exists());
		}
	}

	@Test
	public void wrongCredentialsFailWithoutHanging() throws Exception {
		fill(new java.io.File(root, "www/basic"));
		fill(new java.io.File(root, "www/digest"));
		long t = System.currentTimeMillis();
		WebDav[] davs = { dav("alice:wrong@", "basic/"), dav("bob:secret@", "digest/"), dav("", "digest/") };
		File.init(null, davs, false, "", false);
		for (int n = 0; n < davs.length; n++) {
			assertFalse(davs[n].isWebdav());
			assertFalse(new File("/WEB" + n + "/a.bin").exists());
			assertEquals(0, new File("/WEB" + n).list().length);
		}
		assertTrue(System.currentTimeMillis() - t < 15000);
	}

	@Test
	public void cancelDropsTheNextRequestAndReinitProbesAgain() throws Exception {
		java.io.File late = new java.io.File(root, "www/late");
		WebDav dav = dav("", "late/");
		File.init(null, new WebDav[] { dav }, false, "", false);
		assertFalse(dav.isWebdav());	// 404: not there yet
		late.mkdir();
		fill(late);
		File top = new File("/WEB0");
		assertFalse(dav.isWebdav());	// a failed probe is not repeated ...
		top.reinitWebdav();
		assertTrue(dav.isWebdav());	// ... until reinit
		assertEquals(2, top.list().length);

		File a = new File("/WEB0/a.bin");
		assertTrue(a.exists());
		a.calcelWebdav();
		try {
			new FileInputStream(a);
			fail("the request after cancel must be dropped");
		} catch (FileNotFoundException expected) {
		}
		assertEquals(10000, readAll(new FileInputStream(a)).length);	// only that one
	}

	@Test
	public void digestChallengeWithoutQopOrAlgorithmOrWithAQopList() throws Exception {
		// apache2 always names one qop and the algorithm, so a socket answers: 401 with the challenge, then 207 to
		// MD5(HA1:nonce:HA2) with no qop, or to MD5(HA1:nonce:nc:cnonce:auth:HA2) when auth and auth-int are offered
		for (String qop : new String[] { "", ", qop=\"auth,auth-int\"" }) {
			try (ServerSocket s = new ServerSocket(0)) {
				new Thread(() -> {
					for (boolean done = false; !done; ) {
						try (Socket c = s.accept()) {
							java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream()));
							String req = "";
							for (String l; (l = in.readLine()) != null && !l.isEmpty(); ) req += l + "\n";
							java.util.regex.Matcher m = java.util.regex.Pattern.compile("nc=(\\w+), cnonce=\"([^\"]*)\"").matcher(req);
							String mid = qop.isEmpty() ? "" : m.find() ? m.group(1) + ":" + m.group(2) + ":auth:" : "-";
							done = req.contains("response=\"" + md5(md5("alice:r:secret") + ":n:" + mid + md5("PROPFIND:/")) + "\"");
							String body = done ? "<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\"/>" : "";
							c.getOutputStream().write(((done ? "HTTP/1.1 207 Multi-Status\r\nContent-Type: text/xml"
									: "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"r\", nonce=\"n\"" + qop)
									+ "\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes());
						} catch (Exception e) {
							done = true;
						}
					}
				}).start();
				assertTrue(qop, new WebDav(new URL("http://alice:secret@127.0.0.1:" + s.getLocalPort() + "/"), false).isWebdav());
			}
		}
	}

	@Test
	public void aStarInTheHostScansItsAddressesAgainOnReinit() throws Exception {
		WebDav dav = new WebDav(new URL("http://127.0.0.*:" + port + "/scan/"), false);
		assertFalse(dav.isWebdav());	// 404 at 127.0.0.1, refused at the others
		java.io.File dir = new java.io.File(root, "www/scan");
		dir.mkdir();
		fill(dir);
		dav.reinit();
		assertTrue(dav.isWebdav());
		assertEquals(2, dav.list("/").length);
	}

	@Test
	public void exposeServesAFolderToTheLibrarysClient() throws Exception {
		java.io.File dir = new java.io.File(root, "expose");
		dir.mkdir();
		byte[] a = fill(dir);
		int xport;
		try (ServerSocket s = new ServerSocket(0)) { xport = s.getLocalPort(); }
		for (String pin : new String[] { null, "4321" }) {
			WebDav.startExpose(dir.getPath(), pin, xport);
			assertTrue(WebDav.isStarted());
			String base = "http://127.0.0.1:" + xport + "/" + (pin == null ? "" : pin + "/");
			for (int i = 0; ; i++) {	// the server threads are up, and the XML classes loaded, before the client's 250 ms probe
				try { new URL(base).openStream().close(); break; } catch (IOException e) { if (i > 50) throw e; Thread.sleep(100); }
			}
			WebDav.getXmlResponse("/", 1);
			WebDav dav = new WebDav(new URL(base), false);
			WebDav noPin = new WebDav(new URL("http://127.0.0.1:" + xport + "/sub/"), false);
			File.init(null, new WebDav[] { dav, noPin }, false, "", false);
			assertTrue(dav.isWebdav());
			assertEquals(pin == null, noPin.isWebdav());
			List<String> names = Arrays.asList(new File("/WEB0").list());
			assertTrue(names.toString(), names.size() == 2 && names.contains("a.bin") && names.contains("sub"));
			File f = new File("/WEB0/a.bin");
			assertEquals(10000, f.length());
			assertEquals(MTIME, f.lastModified());
			assertTrue(new File("/WEB0/sub").isDirectory());
			assertArrayEquals(a, readAll(new FileInputStream(f)));
			FileInputStream in = new FileInputStream(f);
			assertEquals(9000, in.skip(9000));
			assertArrayEquals(Arrays.copyOfRange(a, 9000, 10000), readAll(in));
			assertArrayEquals(Arrays.copyOfRange(a, 10, 10000), readAll(f.m_web.getInputStream(10)));	// 206, not 200
			HttpURLConnection c = (HttpURLConnection) new URL(base + "a.bin").openConnection();
			c.setRequestProperty("Range", "bytes=100-199");
			assertEquals(206, c.getResponseCode());
			assertEquals("bytes 100-199/10000", c.getHeaderField("Content-Range"));
			assertArrayEquals(Arrays.copyOfRange(a, 100, 200), readAll(c.getInputStream()));
			// range, status, Content-Range, first byte sent (none: the error page)
			for (String[] r : new String[][] { { "bytes=-500", "206", "bytes 9500-9999/10000", "9500" },
					{ "bytes=10000-", "416", null, null }, { "bytes=0-1,5-6", "200", null, "0" } }) {
				c = (HttpURLConnection) new URL(base + "a.bin").openConnection();
				c.setRequestProperty("Range", r[0]);
				c.setReadTimeout(5000);
				assertEquals(r[0], Integer.parseInt(r[1]), c.getResponseCode());
				assertEquals(r[0], r[2], c.getHeaderField("Content-Range"));
				byte[] body = readAll(r[3] == null ? c.getErrorStream() : c.getInputStream());
				assertEquals(r[0], c.getHeaderField("Content-Length"), "" + body.length);
				if (r[3] == null) assertTrue(r[0], new String(body).contains("<h1>416 "));
				else assertArrayEquals(r[0], Arrays.copyOfRange(a, Integer.parseInt(r[3]), 10000), body);
			}
			final boolean[] deleted = { true };	// read-only service: refused, not hung
			Thread t = new Thread(() -> deleted[0] = new File("/WEB0/sub").delete());
			t.start();
			t.join(5000);
			assertFalse(t.isAlive() || deleted[0]);
			assertTrue(new java.io.File(dir, "sub").isDirectory());
		}
		WebDav.stopExpose();
		assertFalse(WebDav.isStarted());
		try (Socket s = new Socket("127.0.0.1", xport)) {
			fail("still serving after stopExpose");
		} catch (IOException expected) {
		}
	}

	@Test
	public void discoverFindsAnExposingPeerInAnotherNamespace() throws Exception {
		String ns = "wd" + ProcessHandle.current().pid(), a = ns + "a", b = ns + "b";
		String java = System.getProperty("java.home") + "/bin/java";
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> jvm = new ArrayList<>(Arrays.asList("-XX:TieredStopAtLevel=1", "-XX:+UseSerialGC"));
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) if (!arg.startsWith("-agentlib")) jvm.add(arg);
		java.io.File dir = new java.io.File(root, "peer");
		dir.mkdir();
		Files.write(new java.io.File(dir, "shared.txt").toPath(), "hello".getBytes());
		Process peer = null;
		try {
			// two namespaces joined only by a veth pair: no packet leaves them
			exec(null, "ip", "netns", "add", a);
			exec(null, "ip", "netns", "add", b);
			exec(null, "ip", "link", "add", a, "netns", a, "type", "veth", "peer", "name", b, "netns", b);
			exec(null, "ip", "-n", a, "addr", "add", "10.231.0.1/24", "dev", a);
			exec(null, "ip", "-n", b, "addr", "add", "10.231.0.2/24", "dev", b);
			for (String n : new String[] { a, b }) {
				exec(null, "ip", "-n", n, "link", "set", "lo", "up");
				exec(null, "ip", "-n", n, "link", "set", n, "up");
				exec(null, "ip", "-n", n, "route", "add", "default", "dev", n);	// 255.255.255.255 goes out of the veth
			}
			peer = peer(a, java, jvm, cp, "expose " + dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			String out = new String(peer(b, java, jvm, cp, "discover").redirectErrorStream(true).start().getInputStream().readAllBytes());
			assertTrue(out, out.contains("FOUND [10.231.0.1] LIST [shared.txt]"));
		} finally {
			if (peer != null) {
				peer.destroy();
				peer.waitFor();
			}
			new ProcessBuilder("ip", "netns", "del", a).start().waitFor();
			new ProcessBuilder("ip", "netns", "del", b).start().waitFor();
		}
	}

	static ProcessBuilder peer(String ns, String java, List<String> jvm, String cp, String role) {
		List<String> cmd = new ArrayList<>(Arrays.asList("ip", "netns", "exec", ns, java));
		cmd.addAll(jvm);
		cmd.addAll(Arrays.asList("-Dwebdav.peer=" + role, "-cp", cp, "org.junit.runner.JUnitCore", Peer.class.getName()));
		return new ProcessBuilder(cmd).redirectInput(ProcessBuilder.Redirect.PIPE);
	}

	/** Run by discoverFindsAnExposingPeerInAnotherNamespace in a second JVM inside a namespace (never by surefire). */
	@RunWith(RobolectricTestRunner.class)
	public static class Peer {
		@Test
		public void run() throws Exception {
			String role = System.getProperty("webdav.peer", "");
			if (role.startsWith("expose ")) {
				WebDav.startExpose(role.substring(7), "77");	// the default port
				WebDav.getXmlResponse("/", 1);	// loads the XML classes before the peer's 250 ms probe
				System.in.read();	// until the test ends this process
			} else if (role.equals("discover")) {
				installOkHttp();
				WebDav.startExpose(Files.createTempDirectory("none").toString(), null);
				String[] found = {};
				for (int i = 0; i < 60 && found.length == 0; i++) found = WebDav.discover();
				String[] names = null;
				if (found.length > 0) {
					URL url = new URL("http://" + found[0] + ":" + WebDav.getServicePort() + "/77/");
					url.openStream().close();	// first connection outside the 250 ms probe
					names = new WebDav(url, false).list("/");
				}
				System.out.println("FOUND " + Arrays.toString(found) + " LIST " + Arrays.toString(names));
				WebDav.stopExpose();
			}
		}
	}
}
