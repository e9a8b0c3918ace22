/*
 * Tests the io File class and its streams on file-system images served as USB disks through the
 * stub device classes. Each test builds an image with command-line tools in the temp folder. mount
 * wraps the image in a UsbStubDisk and a UsbBotDev and calls File.init with the temp folder as
 * mount point; the test then works through paths under that one mount. checkRead and checkWrite
 * hold the checks shared by several file systems on the tree setUp writes to src. checkWrite
 * mounts the image again to show that changes reached it, and host tools then check the image
 * where they exist.
 */
package jp.co.calvero.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.UsbBotDev;
import jp.co.calvero.fs.UsbStubDevice;
import jp.co.calvero.fs.UsbStubDisk;

/**
 * File and its streams on USB file systems mounted under a temp folder: FAT and exFAT read and written
 * (checked with the Debian tools), NTFS read-only, UDF and Joliet discs in an optical drive, and
 * ordinary paths beside the mounts.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbFileOpsTest {
	/**
	 * 1600000000000 ms is 1600000000 s, an even count, so FAT's 2-second stamps keep it exactly
	 * and the checks can compare for equality.
	 */
	static final long TIME = 1600000000000L;	// even seconds, as FAT keeps them
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * 300000 bytes from seed 8: longer than two 131072-byte blocks, and the same on every run.
	 */
	private final byte[] big = random(300000, 8);	// more than FileOutputStream's 128 KiB buffer

	/**
	 * A fixed seed gives the same bytes on every call, so random(200000, 9) can be rebuilt later
	 * to compare with data read by host tools.
	 */
	private static byte[] random(int n, int seed) {
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	/**
	 * bash -e stops at the first failing command; a nonzero exit fails the test with the output as
	 * message. Relative names resolve in the temp root.
	 */
	private String sh(String script) throws Exception {
		Process p = new ProcessBuilder("bash", "-ec", script).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private java.io.File img(String name) {
		return new java.io.File(tmp.getRoot(), name);
	}

	@Before
	public void setUp() throws Exception {
		java.io.File src = tmp.newFolder("src");
		assertTrue(new java.io.File(src, "sub").mkdir());
		Files.write(new java.io.File(src, "big.bin").toPath(), big);
		Files.write(new java.io.File(src, "a.txt").toPath(), "alpha\n".getBytes());
		Files.write(new java.io.File(src, "sub/b.txt").toPath(), "beta\n".getBytes());
		// TIME / 1000 = 1600000000, the epoch seconds that touch -d @ takes.
		sh("touch -d @" + TIME / 1000 + " src/a.txt src/big.bin src/sub/b.txt");
		// Creates the "files" folder that later shows in the temp-root listing.
		File.setFilesDir(tmp.newFolder("files"), null);
	}

	@After
	public void tearDown() {
		File.finish();
	}

	/** Mounts one LUN with the temp folder as File.mountPoint; returns its mount path. */
	private String mount(java.io.File image, int sectorSize, boolean optical) {
		UsbStubDevice dev = new UsbStubDevice(RuntimeEnvironment.getApplication(), new UsbStubDisk(image, sectorSize, optical));
		// The temp root is the mount point, and the last argument false keeps the file-system type
		// out of the mount name.
		File.init(new ScsiCmd[] { new UsbBotDev(dev.getContext(), dev.getDevice()) }, false, tmp.getRoot().getPath(), false);
		// Exactly one mount, for device 0, LUN 0, partition 0. It also shows that calling mount
		// again leaves only the new mount, which checkWrite relies on.
		assertEquals(Arrays.asList(tmp.getRoot().getPath() + "/USB#0.L0.Part0"), Arrays.asList(File.getMountPath()));
		return File.getMountPath()[0];
	}

	private static byte[] readAll(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		// One byte more than the length, so a stream that returns too much makes the result longer
		// and the comparison fails.
		byte[] b = new byte[(int)f.length() + 1];
		int n = 0;
		// Stops when the buffer is full or a read returns 0 or -1.
		for (int r; n < b.length && (r = in.read(b, n, b.length - n)) > 0; ) n += r;
		in.close();
		return Arrays.copyOf(b, n);
	}

	private static void write(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		// Two calls, a third and then the rest: for 300000 bytes that is 100000, then 200000,
		// which crosses the stream buffer.
		out.write(data, 0, data.length / 3);
		out.write(data, data.length / 3, data.length - data.length / 3);
		out.close();
	}

	/** The tree of setUp (sub/ only where the tools could make it) read through File and the streams. */
	private void checkRead(String root, boolean sub) throws Exception {
		File r = new File(root);
		assertTrue(r.exists() && r.isDirectory() && !r.isFile());
		// Only a.txt at the top: b.txt lies in sub, and the filter sees one folder's names only.
		assertEquals(Arrays.asList("a.txt"), Arrays.asList(r.list((dir, name) -> name.endsWith(".txt"))));
		// big.bin is found by its length, 300000, not by its name.
		File[] bigs = r.listFiles(f -> f.isFile() && f.length() == big.length);
		assertEquals(1, bigs.length);
		assertEquals(root + "/big.bin", bigs[0].getPath());
		File a = new File(r, "a.txt");
		assertTrue(a.exists() && a.isFile() && !a.isDirectory());
		// "alpha\n" is 6 bytes.
		assertEquals(6, a.length());
		assertEquals(TIME, a.lastModified());
		assertArrayEquals("alpha\n".getBytes(), readAll(a));
		assertFalse(new File(root + "/none.txt").exists());
		assertArrayEquals(big, readAll(bigs[0]));
		RandomAccessFile raf = new RandomAccessFile(bigs[0], "r");
		byte[] b = new byte[16];
		// Positions jump back and forth; 131070 makes the 16 bytes cross the 131072-byte mark.
		for (int pos : new int[] { 250000, 10, 140000, 131070 }) {
			raf.seek(pos);
			assertEquals(16, raf.read(b));
			assertArrayEquals(Arrays.copyOfRange(big, pos, pos + 16), b);
		}
		raf.seek(0);
		java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
		byte[] chunk = new byte[7000];	// does not divide the length: the last read is short
		// 300000 / 7000 gives 42 full reads (294000 bytes), then one of 6000, then -1.
		for (int n; (n = raf.read(chunk)) != -1; ) all.write(chunk, 0, n);
		assertArrayEquals(big, all.toByteArray());
		// Seeking past the end is allowed; the read there returns -1.
		raf.seek(big.length + 10);
		assertEquals(-1, raf.read(b));
		raf.close();
		// false for NTFS, where only top-level files are copied in.
		if (sub) {
			assertTrue(new File(root + "/sub").isDirectory());
			assertEquals(Arrays.asList("b.txt"), Arrays.asList(new File(root + "/sub").list()));
			assertArrayEquals("beta\n".getBytes(), readAll(new File(root + "/sub/b.txt")));
		}
	}

	/** Creates, writes, moves, stamps and deletes, then reads the result back after mounting again. */
	private void checkWrite(java.io.File image, String root) throws Exception {
		File n = new File(root + "/new.txt");
		assertTrue(n.createNewFile());
		// false: the file now exists.
		assertFalse(n.createNewFile());
		assertTrue(n.isFile() && n.length() == 0);
		// 200000 bytes from seed 9, written into sub, which the setUp tree supplies.
		byte[] data = random(200000, 9);
		write(new File(root + "/sub/out.bin"), data);
		assertEquals(data.length, new File(root + "/sub/out.bin").length());
		assertTrue(new File(root + "/d1").mkdir());
		assertFalse(new File(root + "/d1").mkdir());
		// Creates d2, e and f in one call.
		assertTrue(new File(root + "/d2/e/f").mkdirs());
		assertFalse(new File(root + "/d2").renameTo(new File(root + "/d2/e/d2")));	// not into itself
		assertTrue(n.renameTo(new File(root + "/renamed.txt")));
		// The old File object names the old path, which no longer exists.
		assertFalse(n.exists());
		assertTrue(new File(root + "/sub/out.bin").renameTo(new File(root + "/d2/e/f/moved.bin")));
		assertTrue(new File(root + "/d2/e/f/moved.bin").setLastModified(TIME + 86400000L));
		// Deleting a.txt and the empty d1 leaves big.bin, d2, renamed.txt and sub, the list
		// checked after the remount.
		assertTrue(new File(root + "/a.txt").delete());
		assertTrue(new File(root + "/d1").delete());

		// Mounting again reads the tree back from the image, not from the first session; this
		// assumes 512-byte sectors.
		root = mount(image, 512, false);
		assertEquals(Arrays.asList("big.bin", "d2", "renamed.txt", "sub"), sorted(new File(root).list()));
		assertEquals(Arrays.asList("b.txt"), Arrays.asList(new File(root + "/sub").list()));
		assertTrue(new File(root + "/d2/e/f").isDirectory());
		File moved = new File(root + "/d2/e/f/moved.bin");
		// One day (86400000 ms) after TIME, still an even second.
		assertEquals(TIME + 86400000L, moved.lastModified());
		assertArrayEquals(data, readAll(moved));
		assertEquals(0, new File(root + "/renamed.txt").length());
		// Ends the session, so the callers' host tools run only after File is done with the image.
		File.finish();
	}

	private static List<String> sorted(String[] names) {
		// Sorts in place, so the checks do not depend on the order the file system lists names.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void fatIsReadAndWritten() throws Exception {
		// A FAT16 image with 2 sectors per cluster. mcopy -s copies src recursively and -m keeps
		// the modification times; mattrib then hides big.bin and sub and makes sub/b.txt
		// read-only.
		sh("truncate -s 8M fat.img; mkfs.fat -F 16 -s 2 -n FATV fat.img >/dev/null; mcopy -s -m -i fat.img src/* ::/;"
				+ " mattrib -i fat.img +h ::/big.bin ::/sub; mattrib -i fat.img +r ::/sub/b.txt");
		String root = mount(img("fat.img"), 512, false);
		assertEquals(FileSystem.FS_TYPE_FAT16, new File(root).getFsType());
		checkRead(root, true);
		// attributes from mattrib: a hidden file and folder, and a read-only file that a stream refuses
		File hid = new File(root + "/big.bin"), sub = new File(root + "/sub"), ro = new File(root + "/sub/b.txt"), none = new File(root + "/none");
		// Expected: big.bin and sub hidden, b.txt not; big.bin writable, b.txt read-only.
		assertEquals("[true, true, false, false, true]", Arrays.toString(new boolean[] { hid.isHidden(), sub.isHidden(), ro.isHidden(), hid.isReadOnly(), ro.isReadOnly() }));
		// The missing file none can be neither read nor written, and the read-only b.txt cannot be
		// written.
		assertEquals("[true, true, false, true, true, false, false]", Arrays.toString(new boolean[] {
				hid.canRead(), ro.canRead(), none.canRead(), hid.canWrite(), sub.canWrite(), ro.canWrite(), none.canWrite() }));
		try {
			// An output stream on the read-only file must fail with FileNotFoundException.
			new FileOutputStream(ro);
			fail();
		} catch (FileNotFoundException e) {
		}
		// Reading the read-only file still works.
		assertArrayEquals("beta\n".getBytes(), readAll(ro));
		checkWrite(img("fat.img"), root);
		// -n only checks and changes nothing; any error makes sh fail the test.
		sh("fsck.fat -n fat.img");
		// -a shows hidden entries too, so the hidden big.bin and sub must appear; -b prints bare
		// paths, folders with a trailing slash.
		assertEquals("::/big.bin\n::/d2/\n::/renamed.txt\n::/sub/\n", sh("mdir -a -b -i fat.img ::/ | sort"));
		// Copies the moved file out of the image, so its bytes can be compared with a fresh
		// random(200000, 9).
		sh("mtype -i fat.img ::/d2/e/f/moved.bin >moved.bin");
		assertArrayEquals(random(200000, 9), Files.readAllBytes(img("moved.bin").toPath()));
	}

	@Test
	public void exfatIsWrittenAndRead() throws Exception {
		// An empty exFAT image; the test writes the tree itself.
		sh("truncate -s 8M ex.img; mkfs.exfat ex.img >/dev/null");
		String root = mount(img("ex.img"), 512, false);
		assertEquals(FileSystem.FS_TYPE_exFAT, new File(root).getFsType());
		assertTrue(new File(root + "/sub").mkdirs());
		for (String name : new String[] { "a.txt", "big.bin", "sub/b.txt" }) {
			File f = new File(root + "/" + name);
			write(f, Files.readAllBytes(tmp.getRoot().toPath().resolve("src/" + name)));
			// Sets TIME so the exact lastModified check in checkRead holds.
			assertTrue(f.setLastModified(TIME));
		}
		// Mounting again makes checkRead read from the image, not from the session that wrote it.
		root = mount(img("ex.img"), 512, false);
		checkRead(root, true);
		checkWrite(img("ex.img"), root);
		sh("fsck.exfat -n ex.img");
	}

	@Test
	public void ntfsIsReadOnly() throws Exception {
		// Only a.txt and big.bin are copied in, with no sub folder, so checkRead runs with sub
		// false; its TIME check needs the copies to keep their src times.
		sh("truncate -s 8M nt.img; mkntfs -q -F -Q nt.img; for f in a.txt big.bin; do ntfscp -t -f nt.img src/$f $f; done");
		// A byte snapshot of the image, compared after finish to show that nothing was written.
		byte[] before = Files.readAllBytes(img("nt.img").toPath());
		String root = mount(img("nt.img"), 512, false);
		assertEquals(FileSystem.FS_TYPE_NTFS, new File(root).getFsType());
		checkRead(root, false);
		File a = new File(root + "/a.txt");
		// Every change below must be refused, returning false or throwing, on a read-only file
		// system.
		assertFalse(new File(root + "/new.txt").createNewFile());
		assertFalse(new File(root + "/d").mkdir());
		assertFalse(new File(root + "/d/e").mkdirs());
		assertFalse(a.renameTo(new File(root + "/b.txt")));
		assertFalse(a.setLastModified(TIME + 2000));
		assertFalse(a.delete());
		try {
			new FileOutputStream(new File(root + "/big.bin"));
			fail();
		} catch (FileNotFoundException e) {
		}
		// finish ends the session before the image bytes are compared.
		File.finish();
		assertArrayEquals(before, Files.readAllBytes(img("nt.img").toPath()));
	}

	@Test
	public void opticalDiscsAreRead() throws Exception {
		// Both images come from the same src. TZ=JST-9 puts genisoimage in a UTC+9 zone, so the
		// Joliet times carry a nonzero offset that the exact TIME check in checkRead must undo.
		sh("genisoimage -quiet -udf -o udf.iso src; TZ=JST-9 genisoimage -quiet -J -o jol.iso src");
		// 2048-byte sectors, as the optical flag and the ISO images use.
		String root = mount(img("udf.iso"), 2048, true);
		assertEquals(FileSystem.FS_TYPE_UDF, new File(root).getFsType());
		checkRead(root, true);
		// The second mount leaves only the Joliet disc mounted.
		root = mount(img("jol.iso"), 2048, true);
		assertEquals(FileSystem.FS_TYPE_JOLIET, new File(root).getFsType());
		checkRead(root, true);
		// A disc is read-only, so creating a file fails.
		assertFalse(new File(root + "/x.txt").createNewFile());
	}

	@Test
	public void streamReadsMeetingTheEndsOfItsBuffer() throws Exception {
		// two.bin holds the first 262144 bytes of big, exactly two 131072-byte blocks; big.bin is
		// copied in beside it.
		sh("truncate -s 2M f.img; mkfs.fat -F 12 f.img >/dev/null; head -c 262144 src/big.bin >two.bin; mcopy -i f.img two.bin src/big.bin ::/");
		String root = mount(img("f.img"), 512, false);
		byte[] b = new byte[262145];
		FileInputStream in = new FileInputStream(new File(root + "/two.bin"));	// two 128 KiB buffers long
		assertEquals(1000, in.read(b, 0, 1000));
		// 261145 are asked for, but only 262144 - 1000 = 261144 are left.
		assertEquals(261144, in.read(b, 1000, 261145));	// runs into the end of the file
		assertArrayEquals(Arrays.copyOf(big, 262144), Arrays.copyOf(b, 262144));
		in.close();
		in = new FileInputStream(new File(root + "/big.bin"));
		assertEquals(1000, in.read(b, 0, 1000));
		// 1000 + 130072 = 131072, so this read ends exactly at the first block's end.
		assertEquals(130072, in.read(b, 0, 130072));	// empties the buffer
		// The next full block, bringing the position to 262144.
		assertEquals(131072, in.read(b, 0, 131072));	// straight into b
		// 300000 - 262144 = 37856 bytes remain.
		assertEquals(big.length - 262144, in.available());
		assertEquals(1000, in.skip(1000));
		// After the skip the position is 263144; read returns that byte as 0..255, hence & 0xff.
		assertEquals(big[263144] & 0xff, in.read());
		in.close();
	}

	@Test
	public void ordinaryPathsBesideTheMounts() throws Exception {
		// A small FAT12 disk, mounted only so that a mount lies beside the ordinary paths.
		sh("truncate -s 1M f12.img; mkfs.fat -F 12 f12.img >/dev/null");
		mount(img("f12.img"), 512, false);
		// A path under the temp root outside the mount, checked below directly with Files.
		File dir = new File(tmp.getRoot().getPath() + "/plain");
		assertTrue(dir.mkdir() && dir.isDirectory());
		File f = new File(dir, "x.bin");
		assertTrue(f.createNewFile() && f.exists() && f.isFile());
		write(f, big);
		assertEquals(big.length, f.length());
		assertArrayEquals(big, readAll(f));
		assertArrayEquals(big, Files.readAllBytes(tmp.getRoot().toPath().resolve("plain/x.bin")));
		assertEquals(Arrays.asList("x.bin"), Arrays.asList(dir.list()));
		assertTrue(f.delete() && !f.exists());
		assertEquals(null, new File("x.bin").getParentFile());	// as java.io.File: no parent
		assertEquals(null, new File("/").getParentFile());
		// The temp-root listing includes the mount name together with the real entries made by
		// setUp and this test.
		assertEquals(Arrays.asList("USB#0.L0.Part0", "f12.img", "files", "plain", "src"), sorted(new File(tmp.getRoot().getPath()).list()));
	}
}
