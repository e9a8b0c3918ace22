package jp.co.calvero.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.calvero.io.File;

/**
 * FAT12/16/32 volumes made with mkfs.fat and filled with mtools, used as a USB stick through
 * UsbBotDev -> ScsiDisk -> ScsiPartition -> FatFs; fsck.fat -n and mtools check what was written.
 */
@RunWith(RobolectricTestRunner.class)
public class FatFsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static final int PART = 64;	// first sector of the partition in the MBR images
	private java.io.File img;
	private UsbStubDisk disk;
	private boolean mbr;
	private final Random rnd = new Random(4);

	@After
	public void tearDown() {
		File.setRepaireCheckOnly(false);
		File.setRepairForce(false);
		File.finish();
	}

	private static String run(int rc, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(String.join(" ", cmd) + "\n" + out, rc, p.waitFor());
		return out;
	}

	// an mtools command on the volume (the partition of an MBR image)
	private String mt(String cmd, String... args) throws Exception {
		String[] c = new String[args.length + 3];
		c[0] = cmd;
		c[1] = "-i";
		c[2] = mbr ? img + "@@" + PART * 512 : img.getPath();
		System.arraycopy(args, 0, c, 3, args.length);
		return run(0, c);
	}

	private void put(byte[] data, String path) throws Exception {
		java.io.File f = tmp.newFile();
		Files.write(f.toPath(), data);
		mt("mcopy", f.getPath(), path);
	}

	private byte[] get(String path) throws Exception {
		java.io.File f = new java.io.File(tmp.getRoot(), "out" + rnd.nextInt());
		mt("mcopy", path, f.getPath());
		return Files.readAllBytes(f.toPath());
	}

	private byte[] bytes(int n) {
		byte[] b = new byte[n];
		rnd.nextBytes(b);
		return b;
	}

	private void make(int bits, int kib, boolean withMbr) throws Exception {
		mbr = withMbr;
		img = new java.io.File(tmp.getRoot(), "fat" + bits + ".img");
		if (!mbr) {
			run(0, "mkfs.fat", "-C", "-F", "" + bits, "-s", "1", "-n", "USB DISK", img.getPath(), "" + kib);
			return;
		}
		byte[] sec = new byte[512];
		sec[0x1BE + 4] = (byte)(bits == 32 ? 0x0C : bits == 16 ? 0x06 : 0x01);
		Endian.setDwordAsLE(sec, 0x1BE + 8, PART);
		Endian.setDwordAsLE(sec, 0x1BE + 12, kib * 2);
		sec[510] = 0x55;
		sec[511] = (byte)0xAA;
		try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
			f.setLength((PART + kib * 2L) * 512);
			f.write(sec);
		}
		run(0, "mkfs.fat", "-F", "" + bits, "-s", "1", "-n", "USB DISK", "--offset", "" + PART, img.getPath(), "" + kib);
	}

	// fsck.fat -n on the volume; returns {used, total} clusters
	private int[] fsck(int rc) throws Exception {
		String path = img.getPath();
		if (mbr) {
			path = img + ".part";
			run(0, "dd", "if=" + img, "of=" + path, "bs=512", "skip=" + PART);
		}
		Matcher m = Pattern.compile("(\\d+)/(\\d+) clusters").matcher(run(rc, "fsck.fat", "-n", path));
		assertTrue(m.find());
		return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
	}

	private void assertCleanAndCounted(FatFs fs) throws Exception {
		int[] c = fsck(0);
		assertEquals(c[1], fs.getTotalClusters().getReturnValue());
		assertEquals(c[1] - c[0], fs.getFreeClusters(false).getReturnValue());
	}

	private FatFs mount() throws Exception {
		UsbStubDevice dev = new UsbStubDevice(RuntimeEnvironment.getApplication(), disk = new UsbStubDisk(img, 512, false));
		ScsiPartition part = new ScsiPartition(new ScsiDisk(new UsbBotDev(dev.getContext(), dev.getDevice()), 0));
		assertTrue(part.init().isSuccess());
		FatFs fs = (FatFs) part.list()[0];
		fs.waitRepairFinish();
		return fs;
	}

	// File.init on the image; returns its mount path
	private String init() throws Exception {
		File.setFilesDir(tmp.newFolder("files"), null);
		UsbStubDevice dev = new UsbStubDevice(RuntimeEnvironment.getApplication(), new UsbStubDisk(img, 512, false));
		File.init(new ScsiCmd[] { new UsbBotDev(dev.getContext(), dev.getDevice()) });
		return File.getMountPath()[0];
	}

	private static TreeSet<String> names(FatDirectory dir) {
		TreeSet<String> set = new TreeSet<>();
		for (FatDirEntryInfo e = dir.getHead(); e != null; e = dir.getNext(e)) {
			if (!e.isDotOnly()) set.add(e.getName() + (e.isDirectory() ? "/" : ""));
		}
		return set;
	}

	// a part of a cluster first, then the rest in one call (contiguous clusters read together)
	private static byte[] read(FatDirectory dir, String name) {
		FatFile f = dir.openFile(dir.searchDirEntryInfo(name)).getFatFile();
		byte[] b = new byte[(int) f.getFileSize()];
		assertEquals(700, f.read(b, 0, 700).getReturnValue());
		assertEquals(b.length - 700, f.read(b, 700, b.length).getReturnValue());
		assertEquals(ScsiFsStatus.FS_STATUS_END_OF_FILE, f.read(b, 0, 1).getStatus());
		f.close();
		return b;
	}

	private static void write(FatDirectory dir, String name, byte[] data, boolean append) {
		ScsiFsStatus st = append ? dir.openFile(dir.searchDirEntryInfo(name))
				: dir.createFile(name, 0, false, true, false, false);
		FatFile f = st.getFatFile();
		f.seek(f.getFileSize());
		assertEquals(data.length, f.write(data, 0, data.length).getReturnValue());
		f.close();
	}

	private void filesOnVolume(int bits, int kib, boolean withMbr) throws Exception {
		make(bits, kib, withMbr);
		byte[] inner = bytes(20000), longFile = bytes(3000);
		mt("mmd", "::My Documents", "::My Documents/Deep Folder", "::sub");
		put(longFile, "::A long file name.txt");
		put(inner, "::My Documents/inner file.dat");
		put(bytes(10), "::SHORT.TXT");
		put(bytes(10), "::lower.txt");

		FatFs fs = mount();
		assertEquals("USB DISK", fs.getVolumeLabel().getString());
		assertCleanAndCounted(fs);
		FatDirectory root = fs.getRootDirectory();
		assertEquals("[A long file name.txt, My Documents/, SHORT.TXT, USB DISK, lower.txt, sub/]", names(root).toString());
		assertEquals("ALONGF~1.TXT", root.searchDirEntryInfo("A long file name.txt").m_AlternateName);
		FatDirectory docs = root.getSubDirectory("My Documents").getFatDirectory();
		assertEquals("[Deep Folder/, inner file.dat]", names(docs).toString());
		assertArrayEquals(inner, read(docs, "inner file.dat"));
		assertArrayEquals(longFile, read(root, "A long file name.txt"));

		byte[] a = bytes(1500), b = bytes(3000);
		write(root, "New file with a long name.bin", a, false);
		write(root, "New file with a long name.bin", b, true);
		FatDirectory folder = root.createSubDirectory("New Folder", false, false, false).getFatDirectory();
		// 30 sets of 6 entries: the folder grows over many 512-byte clusters
		for (int i = 0; i < 30; i++) {
			write(folder, "entry number " + i + " in a folder over several clusters.txt", new byte[] { (byte) i }, false);
		}
		assertTrue(root.moveEntry("New file with a long name.bin", folder, "moved.bin").isSuccess());
		assertTrue(root.moveEntry("SHORT.TXT", null, "Renamed short.txt").isSuccess());
		assertEquals(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME, root.createFile("LOWER.TXT", 0, false, false, false, false).getStatus());
		// refused with clusters asked for: none stay taken (the check at the end counts them)
		assertEquals(ScsiFsStatus.FS_STATUS_INVALID_FILE_CHAR, root.createFile("a:b", 5000, false, false, false, false).getStatus());
		assertEquals(ScsiFsStatus.FS_STATUS_DISK_FULL, root.createFile("huge.bin", 3L << 30, false, false, false, false).getStatus());
		assertTrue(root.deleteFile("lower.txt").isSuccess());
		assertEquals(ScsiFsStatus.FS_STATUS_NOT_EMPTY_SUB_DIRECTORY, root.deleteSubDirectory("My Documents").getStatus());
		assertTrue(root.deleteSubDirectory("sub").isSuccess());
		DateTimeInfo t = new DateTimeInfo();
		t.set(2001, 2, 3, 4, 5, 6);
		assertTrue(root.moveEntry("A long file name.txt", null, null, null, t).isSuccess());
		// a copy of a listed entry given to setEntry: the listed one takes its values
		FatDirEntryInfo copy = root.searchDirEntryInfo("Renamed short.txt").dup();
		copy.m_IsReadOnly = true;
		assertTrue(root.setEntry(copy).isSuccess());
		assertTrue(root.searchDirEntryInfo("Renamed short.txt").isReadOnly());
		// moved folders: fsck.fat checks that ".." names the new parent
		assertTrue(docs.moveEntry("Deep Folder", root, null).isSuccess());
		assertTrue(root.moveEntry("My Documents", folder, null).isSuccess());
		fs.flush();

		assertCleanAndCounted(fs);
		assertEquals("[::/A long file name.txt, ::/Deep Folder/, ::/New Folder/, ::/Renamed short.txt]",
				new TreeSet<>(Arrays.asList(mt("mdir", "-b", "::").split("\n"))).toString());
		assertTrue(mt("mdir", "::").matches("(?s).*2001-02-03 +4:05 +A long file name\\.txt\n.*"));
		assertEquals(32, mt("mdir", "-b", "::New Folder").split("\n").length);
		assertArrayEquals(inner, get("::New Folder/My Documents/inner file.dat"));
		byte[] ab = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ab, a.length, b.length);
		assertArrayEquals(ab, get("::New Folder/moved.bin"));
		assertArrayEquals(new byte[] { 29 }, get("::New Folder/entry number 29 in a folder over several clusters.txt"));
		assertArrayEquals(longFile, get("::A long file name.txt"));
		fs.close();
	}

	@Test
	public void fat12InMbrPartition() throws Exception {
		filesOnVolume(12, 1024, true);
	}

	@Test
	public void fat16WithoutTable() throws Exception {
		filesOnVolume(16, 4096, false);
	}

	@Test
	public void fat32WithoutTable() throws Exception {
		filesOnVolume(32, 34000, false);
	}

	@Test
	public void writesStraightAfterInitWithoutBackgroundThread() throws Exception {
		writeAfterInit(16, 4096, false);
	}

	@Test
	public void aCancelledFreeCountAtFlushLeavesAllocationWorking() throws Exception {
		writeAfterInit(32, 34000, true);
	}

	// cancelledFlush: FAT32 with FSInfo's free count unknown; the count a flush starts is cancelled
	private void writeAfterInit(int bits, int kib, boolean cancelledFlush) throws Exception {
		make(bits, kib, false);
		if (cancelledFlush) {
			try (RandomAccessFile r = new RandomAccessFile(img, "rw")) {
				r.seek(512 + 488);
				r.writeInt(-1);
			}
		}
		byte[] data = bytes(20000);
		TransferSetting.no_background_thread = true;
		try {
			// no scan ran at mount, so the first allocation counts the free clusters itself
			String root = init();
			if (cancelledFlush) {
				File.cancel();
				File.getFileSystem(root).getFs().flush();
			}
			jp.co.calvero.io.FileOutputStream out = new jp.co.calvero.io.FileOutputStream(new File(root + "/out.bin"));
			out.write(data);
			out.close();
			File.finish();
		} finally {
			TransferSetting.no_background_thread = false;
		}
		assertArrayEquals(data, get("::out.bin"));
		fsck(0);
	}

	@Test
	public void streamsOnOneFileAndAWriteThatFillsTheDisk() throws Exception {
		make(12, 1024, false);
		String root = init();
		byte[] data = bytes(2 * 131072 + 512);
		File f = new File(root + "/a.bin");
		jp.co.calvero.io.FileOutputStream out = new jp.co.calvero.io.FileOutputStream(f);
		// one cluster past 128 KiB: that cluster stays in the write-back cache
		out.write(data, 0, 131584);
		// a second handle on the entry, opened before the file grows past its cluster table
		jp.co.calvero.io.FileInputStream in = new jp.co.calvero.io.FileInputStream(new File(f.getPath()));
		out.write(data, 131584, 131072);
		out.close();
		// one read over all clusters, the cached one among them
		byte[] b = new byte[data.length];
		assertEquals(data.length, in.read(b, 0, b.length));
		in.close();
		assertArrayEquals(data, b);
		// a file that grows past the free space: the write fails and its chain still ends
		out = new jp.co.calvero.io.FileOutputStream(new File(root + "/b.bin"));
		out.write(bytes(131072));
		try {
			out.write(bytes(1 << 20));
			fail();
		} catch (java.io.IOException e) {
		}
		out.close();
		File.finish();
		fsck(0);
		assertArrayEquals(data, get("::a.bin"));
	}

	@Test
	public void aFatWriteErrorAtFlushKeepsTheFatForTheNextFlush() throws Exception {
		make(16, 4096, false);
		put(bytes(512), "::low.bin");	// cluster 2, in the first FAT sector
		put(bytes(600 * 512), "::big.bin");	// free clusters start in the third FAT sector
		FatFs fs = mount();
		write(fs.getRootDirectory(), "x.bin", bytes(3000), false);
		disk.writeProtected = true;
		assertFalse(fs.flush().isSuccess());
		disk.writeProtected = false;
		assertTrue(fs.flush().isSuccess());
		fsck(0);
		// the first FAT sector is cached, the third one is loaded and dirty; moving to another
		// sector must write the cached one out, and a failed write keeps both
		assertTrue(fs.getRootDirectory().deleteFile("low.bin").isSuccess());
		write(fs.getRootDirectory(), "y.bin", bytes(3000), false);
		disk.writeProtected = true;
		fs.getNextClusterNumber(2);
		disk.writeProtected = false;
		assertTrue(fs.flush().isSuccess());
		fsck(0);
	}

	@Test
	public void aFolderThatFailsToOpenIsRenamed() throws Exception {
		make(16, 4096, false);
		mt("mmd", "::bad");
		// its start cluster set to 0, so opening it fails
		byte[] d = Files.readAllBytes(img.toPath());
		int i = new String(d, StandardCharsets.ISO_8859_1).indexOf("BAD        ");
		d[i + 26] = 0;
		d[i + 27] = 0;
		Files.write(img.toPath(), d);
		String root = init();
		assertFalse(new File(root + "/bad/x").exists());
		assertTrue(new File(root + "/bad").renameTo(new File(root + "/good")));
		assertTrue(new File(root + "/good").exists());
	}

	// renames an 8.3 entry in the image and re-seals its long-name parts with the new checksum
	private static void rename83(byte[] d, String from, String to) {
		int i = new String(d, StandardCharsets.ISO_8859_1).indexOf(from);
		assertTrue(i > 0 && i % 32 == 0);
		byte[] n = to.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(n, 0, d, i, 11);
		int s = 0;
		for (byte c : n) s = (((s & 1) << 7) + (s >> 1) + (c & 0xff)) & 0xff;
		for (int j = i - 32; d[j + 11] == 0x0F; j -= 32) d[j + 13] = (byte) s;
	}

	@Test
	public void repairGivesUniqueShortNamesAndKeepsLongNames() throws Exception {
		make(16, 4096, true);
		mt("mmd", "::Broken");
		for (String n : new String[] { "Alpha one.txt", "Alpha two.txt", "SPACE.TXT", "KEEP.TXT" }) {
			put(n.getBytes(), "::Broken/" + n);
		}
		byte[] d = Files.readAllBytes(img.toPath());
		rename83(d, "ALPHAT~1TXT", "ALPHAO~1TXT");
		rename83(d, "SPACE   TXT", "SP ACE  TXT");
		Files.write(img.toPath(), d);
		fsck(1);

		// from the start: File.init with the USB device, check only, then repair
		File.setRepaireCheckOnly(true);
		init();
		assertTrue(File.isRepairRequired());
		assertEquals(1, File.getRepairRequiredFs().length);
		assertArrayEquals(d, Files.readAllBytes(img.toPath()));
		File.repairImmediately();
		assertTrue(File.isRepairSuccess());
		File.getRepairRequiredFs()[0].flush();

		// only the renamed duplicate (long-name part and short entry) and the spaced entry change
		byte[] e = Files.readAllBytes(img.toPath());
		int changed = 0;
		for (int i = (PART + 1) * 512; i < d.length; i += 32) {
			if (!Arrays.equals(d, i, i + 32, e, i, i + 32)) changed++;
		}
		assertEquals(3, changed);
		fsck(0);
		String out = mt("mdir", "::Broken");
		assertTrue(out.contains(" Alpha one.txt\n") && out.contains(" Alpha two.txt\n") && out.contains("KEEP     TXT"));
		HashSet<String> shortNames = new HashSet<>();
		for (String line : out.split("\n")) {
			if (line.matches("\\S.{11} +\\d+ .*")) assertTrue(line, shortNames.add(line.substring(0, 12)));
		}
		assertEquals(4, shortNames.size());
		assertFalse(out.contains("SP ACE"));
	}

	@Test
	public void repairIsForcedPausedAndAborted() throws Exception {
		make(12, 1024, false);
		mt("mmd", "::d");
		java.io.File img2 = new java.io.File(img + "2");
		Files.copy(img.toPath(), img2.toPath());
		byte[] boot = Arrays.copyOf(Files.readAllBytes(img.toPath()), 512);
		File.setFilesDir(tmp.newFolder("files"), null);
		UsbStubDevice dev = new UsbStubDevice(RuntimeEnvironment.getApplication(),
				new UsbStubDisk(img, 512, false), new UsbStubDisk(img2, 512, false));
		File.init(new ScsiCmd[] { new UsbBotDev(dev.getContext(), dev.getDevice()) });
		File.waitRepairFinish();
		assertTrue(File.isRepairSuccess());
		// the check-done flag goes to FAT12's reserved byte 37; the boot code is left alone
		boot[37] |= 0x80;
		assertArrayEquals(boot, Arrays.copyOf(Files.readAllBytes(img.toPath()), 512));
		ScsiFs[] fs = new ScsiFs[2];
		for (int i = 0; i < 2; i++) fs[i] = File.getFileSystem(File.getMountPath()[i]).getFs();
		// the check-done flag is now set: a new run is skipped, so a paused repair still finishes
		File.pauseRepair();
		File.repairImmediately();
		assertTrue(File.isRepairFinished());
		// forced, the runs start and are held by the pause; one is aborted, the other resumed
		File.setRepairForce(true);
		File.repairImmediately();
		assertFalse(File.isRepairFinished());
		File.abortRepair(fs[0]);
		assertTrue(File.isRepairFinished(fs[0]));
		assertFalse(File.isRepairFinished());
		// two threads wait for the held run; both get through when it ends
		Thread[] waiters = { new Thread(File::waitRepairFinish), new Thread(() -> File.isRepairSuccess(fs[1])) };
		for (Thread t : waiters) {
			t.setDaemon(true);
			t.start();
			while (t.getState() != Thread.State.WAITING) Thread.sleep(10);
		}
		File.resumeRepair();
		for (Thread t : waiters) {
			t.join(10000);
			assertFalse(t.isAlive());
		}
		File.waitRepairFinish();
		assertTrue(File.isRepairFinished());
		assertTrue(File.isRepairSuccess(fs[1]));
		assertFalse(File.isRepairSuccess());
		assertArrayEquals(new ScsiFs[] { fs[0] }, File.getRepairUnsuccessFs());
	}
}
