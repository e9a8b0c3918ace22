/*
 * genisoimage and mkudffs build UDF volumes, which are mounted as the program mounts them. ISO
 * images are read as files of 2048-byte sectors through VolFileCmd, and a hand-built MBR disk with
 * one UDF partition is read through UsbStubDevice and UsbBotDev; ScsiPartition probes each one.
 * mount checks the label, the cluster size, the block total from udfinfo and write protection.
 * assertSameTree then walks a mounted folder recursively against the source folder and compares
 * names, kinds, times, sizes and bytes.
 */
package jp.co.calvero.fs;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// UDF volumes made by genisoimage and mkudffs, mounted as the program does: ISO images through
// VolFileCmd, and a USB disk's partition through UsbBotDev, each found by ScsiPartition.
@RunWith(RobolectricTestRunner.class)
public class UdfFsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void noKeepAwake() {
		// The static flag is cleared once for the class on hosts that show a USB sysfs entry, so
		// UsbBotDev does not start its keep-awake behaviour there.
		if (new File("/sys/bus/usb/devices/usb1/product").exists()) UsbBotDev.disturb_lpm = false;
	}

	// The tools write local times of another zone than the test's, so zone offsets are applied
	private static String run(String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("TZ", "Asia/Tokyo");
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The tool's output is the failure message when the exit status is nonzero.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private static ScsiDisk usbDisk(File image, int sectorSize, boolean optical) {
		UsbStubDevice dev = new UsbStubDevice(RuntimeEnvironment.getApplication(), new UsbStubDisk(image, sectorSize, optical));
		return new ScsiDisk(new UsbBotDev(dev.getContext(), dev.getDevice()), 0);
	}

	private static ScsiFs[] probe(ScsiDisk disk) {
		ScsiPartition part = new ScsiPartition(disk);
		assertTrue(part.init().isSuccess());
		return part.list();
	}

	// Mounts the only volume and checks what the volume reports; udfinfo gives the expected size
	private static UdfFs mount(ScsiDisk disk, File udfImage, String label) throws Exception {
		ScsiFs[] fs = probe(disk);
		assertEquals(1, fs.length);
		// Exactly one volume must be found, and it must both be a UdfFs and report itself as UDF.
		assertTrue(fs[0] instanceof UdfFs && fs[0].isUDF());
		UdfFs udf = (UdfFs)fs[0];
		String info = run("udfinfo", udfImage.getPath());
		assertEquals(label, udf.getVolumeLabel().getString());
		// The cluster size equals the device sector size: 2048 for the ISO images and 512 for the
		// USB disk.
		assertEquals(disk.getSectorSize(), udf.getClusterSize());
		// udfinfo reads the bare volume image, which for the USB case is the partition file and
		// not the whole disk, and used plus free blocks must equal the total.
		assertEquals(infoValue(info, "usedblocks") + infoValue(info, "freeblocks"), udf.getTotalClusters().getReturnValueLong());
		// Every mounted UDF volume must report write protection.
		assertTrue(udf.isWP());
		return udf;
	}

	private static long infoValue(String info, String key) {
		for (String line : info.split("\n"))
			if (line.startsWith(key + "="))
				return Long.parseLong(line.substring(key.length() + 1).trim());
		// A key missing from the output fails with the key as the message.
		throw new AssertionError(key);
	}

	// Names, kinds, sizes, times and contents of a volume's folder against the source folder
	private static void assertSameTree(File src, BaseDirectory dir) {
		Set<String> names = new TreeSet<>();
		for (BaseDirEntryInfo e = dir.getHead(); e != null; e = dir.getNext(e)) {
			File f = new File(src, e.getName());
			names.add(e.getName());
			assertEquals(f.getPath(), f.isDirectory(), e.isDirectory());
			// The times are compared in whole seconds.
			assertEquals(f.getPath(), f.lastModified() / 1000, e.getDateTimeLastModified().getJavaTime() / 1000);
			assertTrue(e.isReadOnly());
			if (e.isDirectory()) {
				// A folder cannot be opened as a file, and a file (below) cannot be opened as a
				// folder; both give INVALID_FILE_PARAMETER.
				assertEquals(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER, dir.openFile(e).getStatus());
				assertSameTree(f, dir.getSubDirectory(e.getName()).getBaseDirectory());
				continue;
			}
			assertEquals(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER, dir.getSubDirectory(e).getStatus());
			assertEquals(f.length(), e.getFileSize());
			BaseFile file = dir.openFile(e).getBaseFile();
			assertEquals(f.length(), file.getFileSize());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[3000]; // not a whole number of sectors
			ScsiFsStatus st;
			// The loop stops at the first unsuccessful read, and that status must be END_OF_FILE.
			while ((st = file.read(b, 0, b.length)).isSuccess())
				out.write(b, 0, st.getReturnValue());
			assertEquals(ScsiFsStatus.FS_STATUS_END_OF_FILE, st.getStatus());
			try {
				assertArrayEquals(f.getPath(), Files.readAllBytes(f.toPath()), out.toByteArray());
			} catch (java.io.IOException ex) {
				// The checked IOException from readAllBytes is rethrown as an AssertionError,
				// since this method declares no exceptions.
				throw new AssertionError(ex);
			}
		}
		// The volume's names and the source's names must be the same set, so nothing is missing or
		// extra on either side.
		assertEquals(new TreeSet<>(Arrays.asList(src.list())), names);
	}

	private File sourceTree() throws Exception {
		File src = tmp.newFolder("src");
		File sub = new File(src, "フォルダ");
		File sub2 = new File(sub, "deeper");
		assertTrue(sub2.mkdirs());
		Random rnd = new Random(7);
		byte[] big = new byte[150000];
		rnd.nextBytes(big);
		Files.write(new File(src, "readme.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(src, "empty.dat").toPath(), new byte[0]);
		Files.write(new File(sub, "日本語ファイル.bin").toPath(), big);
		// 4097 bytes take two full 2048-byte sectors and 1 byte of a third.
		Files.write(new File(sub2, "Ünïcödé.txt").toPath(), Arrays.copyOf(big, 4097));
		long t = 1600000000000L;
		for (File f : new File[] {new File(src, "readme.txt"), new File(src, "empty.dat"), new File(sub, "日本語ファイル.bin"), new File(sub2, "Ünïcödé.txt"), sub2, sub})
			assertTrue(f.setLastModified(t += 86400000L + 1234000L));
		return src;
	}

	@Test
	public void isoImageIsListedAndReadBack() throws Exception {
		File src = sourceTree();
		File iso = new File(tmp.getRoot(), "udf.iso");
		run("genisoimage", "-quiet", "-udf", "-J", "-V", "UDFVOL", "-o", iso.getPath(), src.getPath());
		UdfFs fs = mount(new ScsiDisk(new VolFileCmd(iso.getPath(), 2048), 0), iso, "UDFVOL");
		assertSameTree(src, fs.getRootDirectory());
		fs.close();
	}

	@Test
	public void mkudffsImagesAreMounted() throws Exception {
		for (String rev : new String[] {"1.02", "2.01"}) {
			// 2048-byte blocks: an ISO image; 512-byte blocks: partition 1 of a USB disk
			File iso = new File(tmp.getRoot(), "m" + rev + ".iso");
			File part = new File(tmp.getRoot(), "p" + rev + ".img");
			long made = System.currentTimeMillis();
			// The ISO image has 1024 blocks of 2048 bytes and the partition has 8192 blocks of 512
			// bytes, both under the revision being tested.
			run("mkudffs", "--new-file", "-m", "hd", "-b", "2048", "-r", rev, "--label=ISO" + rev, iso.getPath(), "1024");
			run("mkudffs", "--new-file", "-m", "hd", "-b", "512", "-r", rev, "--label=USB" + rev, part.getPath(), "8192");
			File disk = new File(tmp.getRoot(), "d" + rev + ".img");
			// The disk holds 2048 sectors before the partition plus its 8192 sectors, and the
			// partition is copied in at sector 2048.
			byte[] data = new byte[(2048 + 8192) * 512];
			System.arraycopy(Files.readAllBytes(part.toPath()), 0, data, 2048 * 512, 8192 * 512);
			// The first MBR entry at 0x1be gets a type byte at +4, a start LBA of 2048 at +8, a
			// length of 8192 at +12, and the 0xAA55 signature at 0x1fe.
			data[0x1be + 4] = 0x07;
			Endian.setDwordAsLE(data, 0x1be + 8, 2048);
			Endian.setDwordAsLE(data, 0x1be + 12, 8192);
			Endian.setWordAsLE(data, 0x1fe, 0xAA55);
			Files.write(disk.toPath(), data);

			UdfFs[] fs = {mount(new ScsiDisk(new VolFileCmd(iso.getPath(), 2048), 0), iso, "ISO" + rev),
					mount(usbDisk(disk, 512, false), part, "USB" + rev)};
			for (UdfFs f : fs) {
				UdfDirectory root = f.getRootDirectory();
				// A new volume has an empty root, so getHead is null.
				assertNull(root.getHead());
				long mtime = root.getDirEntryInfo().getDateTimeLastModified().getJavaTime();
				// The root's time must lie within 60 s of when mkudffs ran, even though the tools
				// ran in another time zone.
				assertTrue(rev + " " + mtime, Math.abs(mtime - made) < 60000);
				f.close();
			}
		}
	}
}
