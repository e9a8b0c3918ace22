/*
 * A bash script drives mkntfs, ntfscp and ntfstruncate to build one NTFS image per class run, and
 * that image is shared by all tests through static fields until clean removes it. The image is
 * mounted as a USB disk through UsbStubDevice, UsbBotDev, ScsiDisk and ScsiPartition with
 * g_use_ntfs3g off, so the built-in NtfsFs is chosen. The tests compare what NtfsFs lists, reads
 * and reports against ntfsls, ntfscat and ntfsinfo run on the same image. A third test flips one
 * bit in copies of the image and expects NtfsFs.init to refuse each copy.
 */
package jp.co.calvero.fs;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The built-in read-only NTFS driver on images made with mkntfs and filled with ntfscp/ntfstruncate,
 * reached as the program does: UsbBotDev -> ScsiDisk -> ScsiPartition -> NtfsFs.
 */
@RunWith(RobolectricTestRunner.class)
public class NtfsFsTest {
	/**
	 * dir holds the script's working files and img; both are set once in makeImage.
	 */
	static java.io.File dir, img;

	// root gets 60 long names (several index blocks), a fragmented file, a sparse file whose tail is
	// past the initialized size, an empty file, a non-ASCII name, a file with an old modification
	// time (ntfscp -t) and one whose named streams push it into an $ATTRIBUTE_LIST.
	static final String SCRIPT = "set -e; cd \"$1\"; truncate -s 8M img; mkntfs -F -f -q -L \"$(printf 'T\\xc3\\xabstVol')\" -c 4096 -s 512 img 2>/dev/null\n"
		+ "head -c 20000 /dev/urandom >s; head -c 300000 /dev/urandom >big; : >empty; printf 'h\\xc3\\xa9llo' >uni; head -c 100 /dev/urandom >h\n"
		+ "for i in $(seq -w 1 60); do echo \"file $i\" >f; ntfscp -f img f \"a-file-with-a-rather-long-name-$i.txt\"; done\n"
		+ "ntfscp -f img s frag; ntfscp -f img s other; ntfscp -f img big frag; ntfscp -f img empty empty.bin\n"
		+ "ntfscp -f img uni \"$(printf '\\xc3\\x9cnic\\xc3\\xb8d\\xc3\\xa9_\\xe6\\x97\\xa5\\xe6\\x9c\\xac.txt')\"; touch -d @1000000000 uni; ntfscp -t -f img uni old.txt\n"
		+ "ntfscp -f img s sparse; ntfstruncate -f img $(ntfsls -i img | awk '$2==\"sparse\"{print $1}') 500000 >/dev/null 2>&1\n"
		+ "ntfscp -f img h ads; for i in $(seq 1 12); do ntfscp -f -N st$i img h ads; done; ntfscp -f img big ads\n";

	@BeforeClass
	public static void makeImage() throws Exception {
		dir = Files.createTempDirectory("ntfs").toFile();
		img = new java.io.File(dir, "img");
		// The "-" becomes $0 of the script and the folder becomes $1, which the script changes
		// into.
		run("bash", "-c", SCRIPT, "-", dir.getPath());
	}

	@AfterClass
	public static void clean() throws Exception {
		run("rm", "-rf", dir.getPath());
	}

	static byte[] run(String... cmd) throws Exception {
		// stderr goes to the test's own output, so stdout carries only the tool's data, which may
		// be binary as with ntfscat.
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			byte[] b = new byte[65536];
			for (int n; (n = in.read(b)) > 0; )
				out.write(b, 0, n);
		}
		// A nonzero exit fails with the command line as the message.
		assertEquals(String.join(" ", cmd), 0, p.waitFor());
		return out.toByteArray();
	}

	static String text(String... cmd) throws Exception {
		return new String(run(cmd), StandardCharsets.UTF_8);
	}

	// the image as a USB mass storage device, probed as the program does
	static NtfsFs mount(java.io.File image) {
		UsbStubDevice dev = new UsbStubDevice(RuntimeEnvironment.getApplication(), new UsbStubDisk(image, 512, false));
		ScsiPartition part = new ScsiPartition(new ScsiDisk(new UsbBotDev(dev.getContext(), dev.getDevice()), 0));
		// The static flag is cleared before init so that the probe selects NtfsFs rather than the
		// plug-in.
		ScsiPartition.g_use_ntfs3g = false;
		ScsiFsStatus st = part.init();
		assertTrue(st.getStatusString(), st.isSuccess());
		assertTrue(part.list()[0] instanceof NtfsFs);
		return (NtfsFs)part.list()[0];
	}

	static byte[] readAll(BaseFile f) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[70000];		// not a multiple of the cluster size
		for (;;) {
			ScsiFsStatus st = f.read(b, 0, b.length);
			// The loop ends only on END_OF_FILE; any other unsuccessful status fails the assertion
			// below.
			if (st.getStatus() == ScsiFsStatus.FS_STATUS_END_OF_FILE)
				return out.toByteArray();
			assertTrue(st.getStatusString(), st.isSuccess());
			// getReturnValue is the number of bytes this call read.
			out.write(b, 0, st.getReturnValue());
		}
	}

	// Value of "key: value" from ntfsinfo, first occurrence
	static String field(String info, String key) {
		int i = info.indexOf(key + ":");
		assertTrue(key, i >= 0);
		// The text after "key:" up to the end of that line is returned trimmed; for example,
		// "Cluster Size: 4096" gives "4096".
		return info.substring(i + key.length() + 1, info.indexOf('\n', i)).trim();
	}

	@Test
	public void listsAndReadsEveryFileAsNtfs3gDoes() throws Exception {
		NtfsFs fs = mount(img);
		assertTrue(fs.isNTFS());
		BaseDirectory root = fs.getRootDirectory();
		assertTrue(root.getDirEntryInfo().isDirectory());

		// ntfsls lists long names only and hides the metafiles
		Map<String, Long> sizes = new HashMap<>();
		for (String line : text("ntfsls", "-l", img.getPath()).split("\n")) {
			// Splitting into at most 6 fields keeps a name with spaces whole in w[5], and w[0] is
			// the size.
			String[] w = line.trim().split(" +", 6);
			sizes.put(w[5], Long.parseLong(w[0]));
		}
		TreeSet<String> names = new TreeSet<>();
		// This is the ntfsinfo time format, parsed as UTC once " UTC" is removed and runs of
		// spaces are collapsed, so one pattern fits every line.
		SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (BaseDirEntryInfo e = root.getHead(); e != null; e = root.getNext(e)) {
			String name = e.getName();
			names.add(name);
			assertEquals(name, (long)sizes.get(name), e.getFileSize());
			ScsiFsStatus st = root.openFile(e);
			assertTrue(name, st.isSuccess());
			BaseFile f = st.getBaseFile();
			// m_mftRef is passed as the inode number to ntfscat and ntfsinfo, so the file is
			// located the same way on both sides.
			String inode = Long.toString(((NtfsDirEntryInfo)e).m_mftRef);
			assertArrayEquals(name, run("ntfscat", "-i", inode, img.getPath()), readAll(f));
			assertEquals(e.getFileSize(), f.getFileSize());
			if (name.startsWith("a-file"))
				continue;
			// the modification time is $STANDARD_INFORMATION's, as ntfsinfo prints it first
			String info = text("ntfsinfo", "-i", inode, img.getPath());
			long t = fmt.parse(field(info, "File Altered Time").replace(" UTC", "").replaceAll(" +", " ")).getTime();
			// The times are compared in whole seconds, since the two sides keep different
			// precision.
			assertEquals(name, t / 1000, e.getDateTimeLastModified().getJavaTime() / 1000);
		}
		assertEquals(sizes.keySet(), names);
		assertTrue(names.contains("\u00dcnic\u00f8d\u00e9_\u65e5\u672c.txt"));
		// The upper-case lookup must find old.txt, whose time came from touch -d @1000000000 and
		// was kept by ntfscp -t.
		assertEquals(1000000000L, ((NtfsDirectory)root).searchInfo("OLD.TXT").m_dateTimeLastModified.getJavaTime() / 1000);
		// Opening a file as a folder gives INVALID_FILE_PARAMETER, which is distinct from the
		// FILE_NOT_FOUND given for a name that does not exist.
		assertEquals(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER, root.getSubDirectory("frag").getStatus());
		assertEquals(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND, root.getSubDirectory("nothing").getStatus());
		fs.close();
	}

	@Test
	public void labelAndFreeSpaceAgreeWithNtfsinfo() throws Exception {
		NtfsFs fs = mount(img);
		String info = text("ntfsinfo", "-m", img.getPath());
		assertEquals(field(info, "Volume Name"), fs.getVolumeLabel().getString());
		assertEquals(Integer.parseInt(field(info, "Cluster Size")), fs.getClusterSize());
		assertEquals(Long.parseLong(field(info, "Volume Size in Clusters")), fs.getTotalClusters().getReturnValueLong());
		// ntfsinfo prints more after the free cluster count, so only its first word is parsed.
		assertEquals(Long.parseLong(field(info, "Free Clusters").split(" ")[0]), fs.getFreeClusters(true).getReturnValueLong());
		fs.close();
	}

	@Test
	public void refusesADamagedBootSectorOrMftRecord() throws Exception {
		byte[] good = Files.readAllBytes(img.toPath());
		// the OEM id, then the update sequence word closing $MFT record 0's first sector
		for (long ofs : new long[] { 3, Endian.getQwordAsLE(good, 0x30) * 4096 + 510 }) {
			byte[] b = good.clone();
			// Each copy differs from the good image by the lowest bit of a single byte.
			b[(int)ofs] ^= 1;
			java.io.File bad = new java.io.File(dir, "bad");
			Files.write(bad.toPath(), b);
			UsbStubDevice dev = new UsbStubDevice(RuntimeEnvironment.getApplication(), new UsbStubDisk(bad, 512, false));
			ScsiDisk disk = new ScsiDisk(new UsbBotDev(dev.getContext(), dev.getDevice()), 0);
			new ScsiPartition(disk).init();
			// A separate NtfsFs on the same disk makes the status of its own init visible after
			// the partition probe has run.
			NtfsFs fs = new NtfsFs(disk);
			assertEquals(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM, fs.init().getStatus());
			assertFalse(fs.isNTFS());
		}
	}
}
