/*
 * Builds 16 MiB exFAT images with mkfs.exfat, mounts them through the stub USB device stack, and
 * drives ExFatDirectory and ExFatFile calls. Results are checked by remounting and by the output
 * of fsck.exfat -n and dump.exfat. mount() flushes and closes any earlier ExFatFs before opening a
 * new one, so each remount sees only what reached the image; fsck() also flushes first. m_fs,
 * m_disk and the default time zone are per-test state, released or restored in tearDown.
 */
package jp.co.calvero.fs;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * exFAT volumes made by mkfs.exfat, mounted the way the program does (USB device, UsbBotDev,
 * ScsiDisk, ScsiPartition) and checked after each change with fsck.exfat and dump.exfat.
 */
@RunWith(RobolectricTestRunner.class)
public class ExFatFsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Long non-ASCII names that need more than one 15-character name entry, so multi-entry sets
	 * and UTF-16 names are exercised.
	 */
	private static final String DIR = "Ordner für Fotos 日本語の長いフォルダ名";
	private static final String NAME = "とても長いファイル名のテキストファイル-äöü.txt";
	private File m_img;
	private ExFatFs m_fs;
	private UsbStubDisk m_disk;
	/**
	 * Captured when the instance is created, so tearDown can undo the TimeZone.setDefault call in
	 * the round-trip test.
	 */
	private final TimeZone m_zone = TimeZone.getDefault();

	@After
	public void tearDown() {
		if (m_fs != null) m_fs.close();
		TimeZone.setDefault(m_zone);
	}

	private static String run(String... cmd) throws Exception {
		// Merging stderr lets assertions see tool errors. All output is read before waitFor, so
		// the process cannot stall on a full pipe, and the exit code is ignored.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		p.waitFor();
		return out;
	}

	private void mkfs(String label) throws Exception {
		m_img = tmp.newFile("exfat.img");
		// 16L << 20 = 16,777,216 bytes; mkfs.exfat formats the whole file as one volume.
		try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(m_img, "rw")) { r.setLength(16L << 20); }
		run("mkfs.exfat", "-L", label, m_img.getPath());
	}

	/** Flushes, then mounts the image again from scratch. */
	private ExFatDirectory mount() {
		// Flushing before close makes pending FAT and directory writes reach the image before the
		// new instance reads it.
		if (m_fs != null) {
			assertTrue(m_fs.flush().isSuccess());
			m_fs.close();
		}
		m_disk = new UsbStubDisk(m_img, 512, false);
		UsbStubDevice dev = new UsbStubDevice(RuntimeEnvironment.getApplication(), m_disk);
		ScsiPartition part = new ScsiPartition(new ScsiDisk(new UsbBotDev(dev.getContext(), dev.getDevice()), 0));
		assertTrue(part.init().isSuccess());
		// The first listed file system is taken as the exFAT volume.
		m_fs = (ExFatFs)part.list()[0];
		assertTrue(m_fs.isEXFAT());
		return m_fs.getRootDirectory();
	}

	/** Flushes and lets fsck.exfat look at the image without repairing it. */
	private void fsck() throws Exception {
		assertTrue(m_fs.flush().isSuccess());
		// -n only reports problems; the full output is the assertion message when ": clean." is
		// missing.
		String out = run("fsck.exfat", "-n", m_img.getPath());
		assertTrue(out, out.contains(": clean."));
	}

	private long dumpValue(String key) throws Exception {
		// The key goes into the regex as is (only letters and spaces here); the first "key:
		// digits" line wins. For example, "Free Clusters: 1234" gives 1234.
		Matcher m = Pattern.compile(key + ":\\s*(\\d+)").matcher(run("dump.exfat", m_img.getPath()));
		assertTrue(m.find());
		return Long.parseLong(m.group(1));
	}

	private static byte[] data(int len, int seed) {
		byte[] b = new byte[len];
		// A fixed seed yields the same bytes each call, so data(10, 2) can be rebuilt later as the
		// expected value.
		new Random(seed).nextBytes(b);
		return b;
	}

	private static void ok(ScsiFsStatus status) {
		assertEquals(ScsiFsStatus.FS_STATUS_SUCCESS, status.getStatus());
	}

	private static ExFatDirEntryInfo find(ExFatDirectory dir, String name) {
		// The volume label entry has a name too, so it is skipped; the first matching entry is
		// returned.
		for (ExFatDirEntryInfo i = dir.getHead(); i != null; i = dir.getNext(i))
			if (name.equals(i.getName()) && !i.isVolumeLabel()) return i;
		return null;
	}

	private static int count(ExFatDirectory dir) {
		int n = 0;
		for (ExFatDirEntryInfo i = dir.getHead(); i != null; i = dir.getNext(i))
			if (!i.isVolumeLabel()) n++;
		return n;
	}

	private static ExFatFile open(ExFatDirectory dir, String name) {
		// The name must exist; otherwise find returns null and that is passed to openFile.
		ScsiFsStatus status = dir.openFile(find(dir, name));
		ok(status);
		return (ExFatFile)status.getBaseFile();
	}

	private static byte[] read(ExFatDirectory dir, String name) {
		ExFatFile f = open(dir, name);
		byte[] b = new byte[(int)f.getFileSize()];
		// The request asks for 100 bytes past the end, so the read must stop at the file size; one
		// more read must then report END_OF_FILE.
		ScsiFsStatus status = f.read(b, 0, b.length + 100);
		ok(status);
		assertEquals(b.length, status.getReturnValue());
		assertEquals(ScsiFsStatus.FS_STATUS_END_OF_FILE, f.read(b, 0, 1).getStatus());
		return b;
	}

	private static void write(ExFatDirectory dir, String name, byte[] b, long pos) {
		ExFatFile f = open(dir, name);
		// Writing at pos extends the file from there; with pos 10, the tail follows the 10 bytes
		// already written.
		f.seek(pos);
		ok(f.write(b, 0, b.length));
		f.flush();
	}

	@Test
	public void filesAndFoldersRoundTrip() throws Exception {
		mkfs("Urlaub2024");
		ExFatDirectory root = mount();
		assertEquals("Urlaub2024", m_fs.getVolumeLabel().getString());
		assertEquals(dumpValue("Free Clusters"), m_fs.getFreeClusters(true).getReturnValue());
		assertEquals(dumpValue("Total Clusters"), m_fs.getTotalClusters().getReturnValue());

		ScsiFsStatus status = root.createSubDirectory(DIR, false, false, false);
		ok(status);
		ExFatDirectory dir = status.getExFatDirectory();
		ok(dir.createFile(NAME, 0, false, true, false, false));
		// Three clusters plus 100 bytes, so the file spans four clusters with the last one partly
		// filled.
		byte[] big = data(3 * m_fs.getClusterSize() + 100, 1);
		write(dir, NAME, big, 0);
		ok(root.createFile("small.bin", 0, false, true, false, false));
		write(root, "small.bin", data(10, 2), 0);
		// a file in between, so that small.bin has to continue elsewhere
		ok(root.createFile("blocker", 0, false, true, false, false));
		write(root, "blocker", data(5000, 3), 0);
		byte[] tail = data(2 * m_fs.getClusterSize(), 4);
		// The file grows from 10 to 10 + 2 clusters of bytes; its first cluster comes before
		// blocker's clusters, so its chain must continue after them.
		write(root, "small.bin", tail, 10);
		fsck();

		root = mount();
		dir = root.getSubDirectory(DIR).getExFatDirectory();
		assertTrue(find(root, DIR).isDirectory());
		assertArrayEquals(big, read(dir, NAME));
		byte[] small = read(root, "small.bin");
		assertArrayEquals(data(10, 2), Arrays.copyOf(small, 10));
		assertArrayEquals(tail, Arrays.copyOfRange(small, 10, small.length));

		// The three-argument moveEntry renames in place when the target directory is null and
		// moves when a directory is given; the five-argument call with nulls only sets the
		// timestamp.
		ok(root.moveEntry("small.bin", null, "Größer.bin"));
		fsck();
		ok(root.moveEntry("Größer.bin", dir, "verschoben.bin"));
		fsck();
		ok(root.deleteFile("blocker"));
		fsck();
		// Berlin's July date falls in summer time, so the local time written must read back
		// unchanged after a remount.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		DateTimeInfo summer = new DateTimeInfo();
		summer.set(2021, 7, 1, 12, 34, 45);
		ok(dir.moveEntry("verschoben.bin", null, null, null, summer));
		fsck();

		root = mount();
		dir = root.getSubDirectory(DIR).getExFatDirectory();
		assertNull(find(root, "blocker"));
		assertNull(find(root, "small.bin"));
		// Only NAME and the moved verschoben.bin remain in the folder.
		assertEquals(2, count(dir));
		assertEquals(small.length, read(dir, "verschoben.bin").length);
		assertEquals("2021/7/1(Thu) 12:34:45.0", find(dir, "verschoben.bin").getDateTimeLastModified().getString());
		// The free count must match dump.exfat after the renames, moves and delete, and again
		// after everything is removed.
		assertEquals(dumpValue("Free Clusters"), m_fs.getFreeClusters(false).getReturnValue());

		ok(dir.deleteFile("verschoben.bin"));
		ok(dir.deleteFile(NAME));
		ok(root.deleteSubDirectory(DIR));
		fsck();
		assertEquals(dumpValue("Free Clusters"), m_fs.getFreeClusters(false).getReturnValue());
	}

	@Test
	public void directoriesLargerThanOneCluster() throws Exception {
		mkfs("LIST");
		ExFatDirectory root = mount();
		ok(root.createSubDirectory("sub", false, false, false));
		// three entries a file: 100 files take three clusters of the root
		for (int i = 0; i < 100; i++)
			ok(root.createFile("root file number " + i, 0, false, true, false, false));
		ExFatDirectory sub = root.getSubDirectory("sub").getExFatDirectory();
		for (int i = 0; i < 50; i++)
			ok(sub.createFile("sub file number " + i, 0, false, true, false, false));
		// Added after the root has already grown, so it lands in a later cluster.
		ok(root.createFile("one more", 0, false, true, false, false));
		// Removing an entry in the middle must leave the entries after it findable.
		ok(root.deleteFile("root file number 1"));
		fsck();

		root = mount();
		// 100 files + "one more" + "sub" - 1 deleted = 101.
		assertEquals(101, count(root));
		assertNotNull(find(root, "root file number 99"));
		assertEquals(50, count(root.getSubDirectory("sub").getExFatDirectory()));
	}

	@Test
	public void contiguousDirectoryGrowsPastUsedCluster() throws Exception {
		mkfs("NOFAT");
		ExFatDirectory root = mount();
		ok(root.createSubDirectory("nf", false, false, false));
		ok(root.createFile("data", 0, false, true, false, false));
		// The file is written right after the folder is made, so the cluster after the folder's
		// first one is already used when the folder has to grow.
		byte[] b = data(2 * m_fs.getClusterSize(), 9);
		write(root, "data", b, 0);
		// the directory is marked contiguous (NoFatChain), as other systems write them
		ExFatDirEntryInfo nf = find(root, "nf");
		nf.m_generalSecondaryFlags |= 2;
		// setEntry writes the changed flags back, so the remount sees the folder as contiguous.
		ok(root.setEntry(nf));
		fsck();

		root = mount();
		ExFatDirectory sub = root.getSubDirectory("nf").getExFatDirectory();
		for (int i = 0; i < 50; i++)
			ok(sub.createFile("nf file number " + i, 0, false, true, false, false));
		fsck();

		root = mount();
		assertEquals(50, count(root.getSubDirectory("nf").getExFatDirectory()));
		// The file content is compared again, so growing the folder must not have taken or
		// overwritten its clusters.
		assertArrayEquals(b, read(root, "data"));
	}

	@Test
	public void renameAndMoveRefuseClashes() throws Exception {
		mkfs("NAMES");
		ExFatDirectory root = mount();
		ok(root.createSubDirectory("d", false, false, false));
		ExFatDirectory d = root.getSubDirectory("d").getExFatDirectory();
		ok(root.createFile("a", 0, false, true, false, false));
		ok(root.createFile("b", 0, false, true, false, false));
		ok(d.createFile("c", 0, false, true, false, false));
		// Name clashes ignore case: "B" matches b, and "C" matches c inside d.
		assertEquals(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME, root.moveEntry("a", null, "B").getStatus());
		assertEquals(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME, root.moveEntry("a", d, "C").getStatus());
		// Renaming an entry to its own name, or to a case-only variant of it, is allowed.
		ok(root.moveEntry("a", null, "a"));
		ok(root.moveEntry("a", null, "A"));
		fsck();

		root = mount();
		// The root holds A, b and d.
		assertEquals(3, count(root));
		assertNotNull(find(root, "A"));
		assertEquals(1, count(root.getSubDirectory("d").getExFatDirectory()));
	}

	@Test
	public void failedCallsLeaveNothingBehind() throws Exception {
		mkfs("FAIL");
		ExFatDirectory root = mount();
		ok(root.createSubDirectory("sub", false, false, false));
		long free = m_fs.getFreeClusters(false).getReturnValue();
		// The '?' name is refused even though three clusters of preallocation were asked for, and
		// the free count afterwards must be unchanged.
		assertEquals(ScsiFsStatus.FS_STATUS_INVALID_FILE_CHAR, root.createFile("a?b", 3 * m_fs.getClusterSize(), false, true, false, false).getStatus());
		assertEquals(free, m_fs.getFreeClusters(false).getReturnValue());
		fsck();

		// a folder that could not be read (medium out) is read again once it is back
		root = mount();
		// The fresh mount has not read "sub" yet, so this is the first read of it, with the medium
		// missing.
		m_disk.setMedium(null);
		assertNotEquals(ScsiFsStatus.FS_STATUS_SUCCESS, root.getSubDirectory("sub").getStatus());
		m_disk.setMedium(m_img);
		ScsiFsStatus status = root.getSubDirectory("sub");
		if (!status.isSuccess())	// the first command after the change reports it
			status = root.getSubDirectory("sub");
		ok(status);
		assertNotNull(status.getExFatDirectory());
	}
}
