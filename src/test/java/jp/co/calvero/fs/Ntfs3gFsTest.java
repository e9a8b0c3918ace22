/*
 * Each test starts from a fresh 8 MB NTFS image made by mkntfs, with one file copied in by ntfscp.
 * init hands a native library to File.receiveNTFS3G and plugs the image in as a USB disk through
 * UsbStubDevice and UsbBotDev, so File mounts it with Ntfs3gFs. The tests then work on files
 * through the jp.co.calvero.io File and stream classes. After File.finish lets go of the volume,
 * they check the results with the ntfs-3g command-line tools. tearDown clears
 * ScsiPartition.g_use_ntfs3g, a static flag that init sets, so it does not carry over into the
 * next test.
 */
package jp.co.calvero.fs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import jp.co.calvero.io.File;
import jp.co.calvero.io.FileInputStream;
import jp.co.calvero.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * NTFS read and write through the NTFS-3G plug-in: the plug-in library is the stand-in built from
 * stubs/native/ntfs3g.c, the volume an mkntfs image behind the USB stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Ntfs3gFsTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private java.io.File img;
	private Activity act;
	private String mnt;

	private static String run(String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		// UTC makes ntfsinfo print times in UTC, which the expected time string in the first test
		// relies on.
		pb.environment().put("TZ", "UTC");
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		// The failure message carries the command line and its output.
		assertEquals(String.join(" ", cmd) + ": " + out, 0, p.waitFor());
		return out;
	}

	@Before
	public void setUp() throws Exception {
		img = tmp.newFile("ntfs.img");
		run("truncate", "-s", "8M", img.getPath());
		// The label PLUGVOL is what the first test later expects from both getVolumeLabel and
		// ntfsinfo.
		run("mkntfs", "-q", "-F", "-f", "-L", "PLUGVOL", img.getPath());
		java.io.File pre = tmp.newFile("pre.txt");
		Files.write(pre.toPath(), "made by ntfscp\n".getBytes());
		// Pre.txt holds the 15 bytes of "made by ntfscp\n", the length that later tests check
		// after failed renames and overwrites.
		run("ntfscp", img.getPath(), pre.getPath(), "Pre.txt");
		// The Activity is needed by receiveNTFS3G, requestNTFS3G and setActivity.
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		File.finish();
		// The flag is static, so it must be reset here or the next test's probe would start with
		// the plug-in still selected.
		ScsiPartition.g_use_ntfs3g = false;
	}

	/** The plug-in library is received and loaded, and the image plugged in as a USB stick. */
	private void init() throws Exception {
		// The library bytes travel as the "ntfs3g" extra of an Intent, the form receiveNTFS3G
		// accepts.
		Intent lib = new Intent().putExtra("ntfs3g", Files.readAllBytes(Paths.get("target/stubs-native/libNTFS-3G.so")));
		assertTrue(File.receiveNTFS3G(act, lib));
		File.setActivity(act);
		// The image is served as 512-byte sectors and is not write-protected.
		UsbStubDevice dev = new UsbStubDevice(act, new UsbStubDisk(img, 512, false));
		File.init(new ScsiCmd[] { new UsbBotDev(dev.getContext(), dev.getDevice()) }, false, "", false);
		// The flag being set proves that File.init took the received library into use.
		assertTrue(ScsiPartition.g_use_ntfs3g);
	}

	/** The volume is mounted through Ntfs3gFs. */
	private void mount() throws Exception {
		init();
		// The image has a single volume, so exactly one mount path must appear.
		assertEquals(1, File.getMountPath().length);
		mnt = File.getMountPath()[0];
		assertTrue(File.getFileSystem(mnt).getFs() instanceof Ntfs3gFs);
	}

	private static byte[] read(File f) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try (FileInputStream in = new FileInputStream(f)) {
			// With a 50000-byte buffer, the 100000-byte file is read in two full chunks before
			// read returns 0 or less.
			byte[] b = new byte[50000];
			for (int n; (n = in.read(b)) > 0; )
				out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	private static void write(File f, byte[] data) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The write is split at 30000 so that the second call starts at a nonzero position;
			// data must therefore hold at least 30000 bytes.
			out.write(data, 0, 30000);
			out.write(data, 30000, data.length - 30000);
		}
	}

	@Test
	public void pluginReadsAndWritesNtfs() throws Exception {
		// Before the library is received, existsNTFS3G is false and requestNTFS3G launches the
		// plug-in's request activity and returns true; after mounting, the two calls give the
		// opposite answers.
		assertFalse(File.existsNTFS3G(act));
		assertTrue(File.requestNTFS3G(act, 9));
		assertEquals(new ComponentName("jp.co.calvero.ntfs3gplugin", "jp.co.calvero.ntfs3gplugin.RequestPluginActivity"),
				shadowOf(act).getNextStartedActivity().getComponent());
		mount();
		assertTrue(File.existsNTFS3G(act));
		assertFalse(File.requestNTFS3G(act, 9));

		File root = new File(mnt);
		// The listing keeps the case that ntfscp wrote, while opening the file as PRE.TXT must
		// still work.
		assertEquals(Arrays.asList("Pre.txt"), Arrays.asList(root.list()));
		assertEquals("made by ntfscp\n", new String(read(new File(mnt + "/PRE.TXT"))));

		byte[] data = new byte[100000];
		// The fixed seed makes the 100000 bytes the same on every run, and the bytes are compared
		// again after ntfscat reads them.
		new Random(7).nextBytes(data);
		File dir = new File(mnt + "/Docs");
		assertTrue(dir.mkdir());
		File a = new File(dir, "a.bin");
		write(a, data);
		assertTrue(a.isFile());
		assertEquals(data.length, a.length());
		// The file is read back under a path with different case ("docs/A.BIN") from the one it
		// was written under.
		assertArrayEquals(data, read(new File(mnt + "/docs/A.BIN")));

		File b = new File(dir, "b.bin");
		// The first rename stays within Docs and the second moves the file to the root, so both
		// kinds of rename are covered.
		assertTrue(a.renameTo(b));
		File moved = new File(mnt + "/moved.bin");
		assertTrue(b.renameTo(moved));
		// ntfsinfo later shows whether this time in milliseconds reached the image.
		assertTrue(moved.setLastModified(1500000000000L));
		assertEquals(1500000000000L, new File(mnt + "/moved.bin").lastModified());
		File gone = new File(dir, "gone");
		assertTrue(gone.mkdir());
		assertTrue(new File(gone, "x.txt").createNewFile());
		// A folder that is not empty cannot be deleted; once x.txt is removed the delete succeeds,
		// leaving Docs empty.
		assertFalse(gone.delete());
		assertTrue(new File(gone, "x.txt").delete());
		assertTrue(gone.delete());
		assertEquals(Arrays.asList(), Arrays.asList(dir.list()));

		BaseFs fs = File.getFileSystem(mnt).getFs();
		// The label and free cluster count are read while the volume is mounted and compared with
		// ntfsinfo once the image has been released.
		String label = fs.getVolumeLabel().getString();
		long free = fs.getFreeClusters(false).getReturnValueLong();
		assertEquals(4096, fs.getClusterSize());
		File.finish();

		// The -n option makes ntfsfix only check the image, and any "error" in its report fails
		// the test.
		String fix = run("ntfsfix", "-n", img.getPath());
		assertFalse(fix, fix.toLowerCase().contains("error"));
		// The regex drops lines starting with $, which are metafiles, leaving only the entries the
		// test made plus Pre.txt.
		assertEquals("Docs\nmoved.bin\nPre.txt\n", run("ntfsls", img.getPath()).replaceAll("(?m)^\\$.*\n", ""));
		String times = run("ntfsinfo", "-F", "/moved.bin", img.getPath());
		assertTrue(times, times.contains("File Altered Time:\t Fri Jul 14 02:40:00 2017"));
		String docs = run("ntfsls", "-p", "/Docs", img.getPath());
		assertFalse(docs, docs.contains(".bin") || docs.contains("gone"));
		// ntfscat writes raw bytes, so its stdout is read directly rather than through run, and
		// its exit status is not checked.
		Process cat = new ProcessBuilder("ntfscat", img.getPath(), "moved.bin").start();
		assertArrayEquals(data, cat.getInputStream().readAllBytes());
		String info = run("ntfsinfo", "-m", img.getPath());
		assertTrue(info, info.contains("Volume Name: " + label) && label.equals("PLUGVOL"));
		// The trailing space stops a shorter count from matching as a prefix of a longer one, for
		// example 12 against 123.
		assertTrue(info, info.contains("Free Clusters: " + free + " "));
	}

	/** A name already taken refuses a rename, a move and a new folder, whatever its case. */
	@Test
	public void takenNamesAreRefused() throws Exception {
		mount();
		File dir = new File(mnt + "/d");
		assertTrue(dir.mkdir());
		// Renaming Pre.txt, spelled PRE.txt, onto the existing folder d must fail.
		assertFalse(new File(mnt + "/PRE.txt").renameTo(dir));
		assertTrue(new File(dir, "Pre.txt").createNewFile());
		// The move into d must fail because d already holds Pre.txt, although the two names differ
		// in case.
		assertFalse(new File(mnt + "/pre.txt").renameTo(new File(dir, "pre.txt")));
		// The name D collides with the existing folder d.
		assertFalse(new File(mnt + "/D").mkdir());
		// 15 bytes left in the source and 0 in the target show that none of the refused operations
		// changed either file.
		assertEquals(15, read(new File(mnt + "/pre.txt")).length);
		assertEquals(0, new File(dir, "PRE.TXT").length());
	}

	/**
	 * What no public call reaches: writing over a file's start keeps its length, and a folder whose open
	 * failed (gone from the volume behind the listing) is not handed out later, nor stops its deletion.
	 */
	@Test
	public void overwriteAndFailedFolderOpen() throws Exception {
		mount();
		Ntfs3gFs fs = (Ntfs3gFs)File.getFileSystem(mnt).getFs();
		Ntfs3gFs.Ntfs3gDirectory root = fs.getRootDirectory();
		Ntfs3gFs.Ntfs3gFile f = root.openFile(root.searchInfo("Pre.txt")).getNtfs3gFile();
		// Four bytes are written at offset 0 of the 15-byte file, and the length must stay 15
		// rather than shrink to 4.
		assertTrue(f.write("MADE".getBytes(), 0, 4).isSuccess());
		f.close();
		assertEquals(15, new File(mnt + "/pre.txt").length());
		assertEquals("MADE by ntfscp\n", new String(read(new File(mnt + "/pre.txt"))));

		assertTrue(new File(mnt + "/d").mkdir() && new File(mnt + "/x").mkdir());
		// m_ntfs3g.rmdir removes /d behind the program's listing of root; getSubDirectory is
		// called twice so that a failed open is shown not to be remembered as a usable folder.
		assertEquals(0, fs.m_ntfs3g.rmdir("/d"));
		assertFalse(root.getSubDirectory("d").isSuccess());
		assertFalse(root.getSubDirectory("d").isSuccess());
		// /d is recreated directly, and the program's own delete of it, followed by a new mkdir,
		// must still succeed.
		assertEquals(0, fs.m_ntfs3g.mkdir("/d"));
		assertTrue(new File(mnt + "/d").delete());
		assertTrue(new File(mnt + "/e").mkdir());
	}

	/** Folders the plug-in made are read by the built-in read-only driver once the plug-in is not used. */
	@Test
	public void builtInDriverReadsFoldersThePluginMade() throws Exception {
		mount();
		File dir = new File(mnt + "/Many files");
		assertTrue(dir.mkdirs());
		// 60 long names plus data.bin give the 61 entries counted after remounting, enough to need
		// more than one index block.
		for (int i = 0; i < 60; i++)
			assertTrue(new File(dir, "file with a long name " + i + ".txt").createNewFile());
		byte[] data = new byte[70000];
		new Random(3).nextBytes(data);
		write(new File(dir, "data.bin"), data);
		File.finish();

		// The flag is cleared before the second File.init so that the probe picks the built-in
		// NtfsFs.
		ScsiPartition.g_use_ntfs3g = false;
		UsbStubDevice dev = new UsbStubDevice(act, new UsbStubDisk(img, 512, false));
		File.init(new ScsiCmd[] { new UsbBotDev(dev.getContext(), dev.getDevice()) }, null, false, "", false);
		assertTrue(File.getFileSystem(mnt).getFs() instanceof NtfsFs);
		// The folder is looked up with different case from the one it was created with.
		assertEquals(61, new File(mnt + "/many FILES").list().length);
		assertTrue(new File(mnt + "/Many files/file with a long name 59.txt").isFile());
		assertArrayEquals(data, read(new File(mnt + "/many files/DATA.bin")));
	}

	/** With the plug-in loaded, a volume that is not NTFS is refused by the library and left to the other drivers. */
	@Test
	public void otherVolumesAreNotTaken() throws Exception {
		// Zeroing the whole 8 MB image wipes the NTFS volume made in setUp, so nothing on the disk
		// is NTFS.
		run("dd", "if=/dev/zero", "of=" + img.getPath(), "bs=1M", "count=8", "status=none");
		init();
		// Every mount path that appears, possibly none, must be served by some driver other than
		// Ntfs3gFs.
		for (String m : File.getMountPath())
			assertFalse(m, File.getFileSystem(m).getFs() instanceof Ntfs3gFs);
	}
}
