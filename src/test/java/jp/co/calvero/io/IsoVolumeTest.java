/*
 * Builds ISO images with the external genisoimage tool from files in a temporary folder, mounts
 * each image at /ISO through File.addIsoVolume, and checks what File, FileInputStream and
 * RandomAccessFile report against the source. Each test points File at a fresh files folder and
 * calls File.init before adding the volume; tearDown then removes the volume and calls
 * File.finish.
 */
package jp.co.calvero.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File.addIsoVolume on a Joliet and on a UDF ISO: /ISO read through File and the streams, then removed. */
@RunWith(RobolectricTestRunner.class)
public class IsoVolumeTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		// Runs after every test, including one that failed before its own removal, so no /ISO
		// mount carries over into the next test.
		File.deleteIsoVolume();
		File.finish();
	}

	@Test
	public void jolietIsoIsMountedReadAndRemoved() throws Exception {
		isoIsMountedReadAndRemoved("-J", FileSystem.FS_TYPE_JOLIET);
	}

	@Test
	public void udfIsoIsMountedReadAndRemoved() throws Exception {
		isoIsMountedReadAndRemoved("-udf", FileSystem.FS_TYPE_UDF);
	}

	/** A Joliet file of 2 GiB or more keeps its length, and its time is right in a zone other than UTC. */
	@Test
	public void jolietLargeFileAndTime() throws Exception {
		java.io.File src = tmp.newFolder("src");
		java.io.File big = new java.io.File(src, "big.bin");
		// 2049 MiB is 2,148,532,224 bytes, just past 2^31 (2,147,483,648), so the length does not
		// fit a signed int.
		assertEquals(0, new ProcessBuilder("truncate", "-s", "2049M", big.getPath()).start().waitFor());
		// A whole-second time, set on the source so that the image records it.
		assertTrue(big.setLastModified(1600000000000L));
		java.io.File iso = new java.io.File(tmp.getRoot(), "big.iso");
		// written sparse, so the image's 2 GiB of zeros take no room
		assertEquals(0, new ProcessBuilder("sh", "-c", "genisoimage -quiet -J -o /dev/stdout \"$0\" | dd of=\"$1\" conv=sparse bs=1M iflag=fullblock status=none",
				src.getPath(), iso.getPath()).inheritIO().start().waitFor());
		TimeZone zone = TimeZone.getDefault();
		// Tokyo is UTC+9 with no daylight saving, so treating the image's time as local time would
		// put it nine hours off.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			File.setFilesDir(tmp.newFolder("files"), null);
			File.init(null);
			File.addIsoVolume(iso.getPath());
			File f = new File("/ISO/big.bin");
			assertEquals(big.length(), f.length());
			assertEquals(big.lastModified(), f.lastModified());
		} finally {
			// Restored in finally so that later tests see the original zone even if an assertion
			// failed.
			TimeZone.setDefault(zone);
		}
	}

	private void isoIsMountedReadAndRemoved(String format, int fsType) throws Exception {
		java.io.File src = tmp.newFolder("src");
		assertTrue(new java.io.File(src, "docs").mkdir());
		byte[] data = new byte[100000];
		// The fixed seed gives the same 100000 bytes on every run, which spans many 2048-byte
		// sectors and ends partway through one.
		new Random(3).nextBytes(data);
		Files.write(new java.io.File(src, "docs/big.bin").toPath(), data);
		java.io.File iso = new java.io.File(tmp.getRoot(), "a.iso");
		Process p = new ProcessBuilder("genisoimage", "-quiet", format, "-o", iso.getPath(), src.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());

		File.setFilesDir(tmp.newFolder("files"), null);
		File.init(null);
		File.addIsoVolume(iso.getPath());
		assertEquals(Arrays.asList("/ISO"), Arrays.asList(File.getMountPath()));
		assertEquals(Arrays.asList("docs"), Arrays.asList(new File("/ISO").list()));
		assertEquals(fsType, new File("/ISO").getFsType());
		File f = new File("/ISO/docs/big.bin");
		assertTrue(f.exists() && f.isFile());
		assertEquals(data.length, f.length());
		// The volume is read-only, so creating a file must fail.
		assertFalse(new File("/ISO/docs/x.txt").createNewFile());

		byte[] back = new byte[data.length];
		FileInputStream in = new FileInputStream(f);
		int n = 0;
		// read may return fewer bytes than asked, so the loop adds up counts until it gets 0 or
		// -1.
		for (int r; (r = in.read(back, n, back.length - n)) > 0; ) n += r;
		in.close();
		assertEquals(data.length, n);
		assertArrayEquals(data, back);

		RandomAccessFile raf = new RandomAccessFile(f, "r");
		byte[] b = new byte[10];
		raf.seek(90000);
		raf.read(b);
		assertArrayEquals(Arrays.copyOfRange(data, 90000, 90010), b);
		// Seeking back to an earlier offset after reading near the end checks that backward seeks
		// work.
		raf.seek(5);
		raf.read(b);
		assertArrayEquals(Arrays.copyOfRange(data, 5, 15), b);
		raf.close();

		File.deleteIsoVolume();
		// After removal there is no mount left and the old path no longer resolves.
		assertEquals(0, File.getMountPath().length);
		assertFalse(new File("/ISO/docs/big.bin").exists());
	}
}
