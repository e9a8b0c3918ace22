/*
 * Tests how File.init turns USB devices into mount paths: MBR with an extended partition, GPT,
 * unpartitioned, blank and two-LUN disks. It covers names with and without a file-system type,
 * excluded file-system types and lookups from paths back to devices and LUNs. sh makes image files
 * with command-line tools; device turns images into stub LUNs, and bot wraps a stub device in a
 * UsbBotDev. Tests call File.init, some of them several times on the same bots. tearDown resets
 * the media checker, the excluded types and the File state after each test.
 */
package jp.co.calvero.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.ScsiDisk;
import jp.co.calvero.fs.ScsiFs;
import jp.co.calvero.fs.ScsiPartition;
import jp.co.calvero.fs.UsbBotDev;
import jp.co.calvero.fs.UsbStubDevice;
import jp.co.calvero.fs.UsbStubDisk;

/** Mounting USB devices through File.init: partition tables, LUNs, device paths and media states. */
@RunWith(RobolectricTestRunner.class)
public class UsbMountTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the file called name in the temp root; the script is expected to have made it.
	 */
	private java.io.File sh(String name, String script) throws Exception {
		Process p = new ProcessBuilder("bash", "-ec", script).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return new java.io.File(tmp.getRoot(), name);
	}

	/**
	 * Each image becomes one LUN in order, with 512-byte sectors, not optical, and the given
	 * removable flag.
	 */
	private UsbStubDevice device(boolean removable, java.io.File... images) {
		UsbStubDisk[] luns = new UsbStubDisk[images.length];
		for (int i = 0; i < images.length; i++) {
			luns[i] = new UsbStubDisk(images[i], 512, false);
			luns[i].removable = removable;
		}
		return new UsbStubDevice(RuntimeEnvironment.getApplication(), luns);
	}

	private static UsbBotDev bot(UsbStubDevice dev) {
		return new UsbBotDev(dev.getContext(), dev.getDevice());
	}

	@After
	public void tearDown() {
		File.registerMediaChecker(null, null);
		// 0 excludes no file-system type.
		File.setUnsupportFS(0);
		File.finish();
	}

	@Test
	public void mountsEveryLayoutAndReportsDevices() throws Exception {
		// A 56 MiB MBR image: FAT32 at sector 2048 and exFAT copied in at 75776, then an extended
		// partition whose range holds a FAT16 logical partition at 94208. mkfs.fat counts in 1 KiB
		// blocks, so 36864 and 8192 blocks fill the 73728- and 16384-sector partitions.
		java.io.File mbr = sh("mbr.img", "truncate -s 56M mbr.img\n"
				+ "printf 'label: dos\\nstart=2048,size=73728,type=c\\nstart=75776,size=16384,type=7\\n"
				+ "start=92160,size=20480,type=5\\nstart=94208,size=16384,type=6\\n' | sfdisk -q mbr.img\n"
				+ "mkfs.fat -F 32 -s 1 -n BIG --offset 2048 mbr.img 36864 >/dev/null 2>&1\n"
				+ "truncate -s 8M ex.img; mkfs.exfat -L EXV ex.img >/dev/null\n"
				+ "dd if=ex.img of=mbr.img bs=512 seek=75776 conv=notrunc status=none\n"
				+ "mkfs.fat -F 16 -s 1 -n LOGICAL --offset 94208 mbr.img 8192 >/dev/null 2>&1\n");
		// A GPT with one partition at sector 2048, holding an NTFS file system copied in from
		// nt.img.
		java.io.File gpt = sh("gpt.img", "truncate -s 12M gpt.img\n"
				+ "printf 'label: gpt\\nstart=2048,size=16384,type=EBD0A0A2-B9E5-4433-87C0-68B6B72699C7\\n' | sfdisk -q gpt.img\n"
				+ "truncate -s 8M nt.img; mkntfs -q -F -Q -L NTV nt.img\n"
				+ "dd if=nt.img of=gpt.img bs=512 seek=2048 conv=notrunc status=none\n");
		// No partition table: FAT12 covers the whole image.
		java.io.File bare = sh("bare.img", "truncate -s 2M bare.img; mkfs.fat -F 12 -n BARE bare.img >/dev/null");
		// blank has no file system; it still gets a mount path, shown as UNKNOWN below.
		java.io.File blank = sh("blank.img", "truncate -s 1M blank.img");
		java.io.File lun0 = sh("lun0.img", "truncate -s 1M lun0.img; mkfs.fat -F 12 lun0.img >/dev/null");
		java.io.File lun1 = sh("lun1.img", "truncate -s 1M lun1.img; mkfs.fat -F 12 lun1.img >/dev/null");

		// blankDisk is kept so its medium can be taken out later.
		UsbStubDisk blankDisk = new UsbStubDisk(blank, 512, false);
		UsbStubDevice unknown = new UsbStubDevice(RuntimeEnvironment.getApplication(), blankDisk);
		UsbStubDevice twoLun = device(true, lun0, lun1);
		// The array order fixes the device numbers: USB#0 is mbr through USB#4 the two-LUN device.
		UsbBotDev[] bots = { bot(device(false, mbr)), bot(device(false, gpt)), bot(device(true, bare)), bot(unknown), bot(twoLun) };
		File.setFilesDir(tmp.newFolder("files"), null);
		// Each init gets its own copy of the array; bots stays as built for the identity checks
		// below.
		File.init(bots.clone());
		// Eight paths: three from the MBR disk (the logical one too), one each from the GPT, bare
		// and blank disks, and one per LUN of the two-LUN device.
		assertEquals(Arrays.asList("/USB#0.L0.Part0", "/USB#0.L0.Part1", "/USB#0.L0.Part2", "/USB#1.L0.Part0",
				"/USB#2.L0.Part0", "/USB#3.L0.Part0", "/USB#4.L0.Part0", "/USB#4.L1.Part0"), Arrays.asList(File.getMountPath()));
		// false here; it turns true below once exFAT and NTFS partitions are left out.
		assertFalse(File.isUnknownPartitionAvailable());

		// The last argument true adds the file-system type in parentheses.
		File.init(bots.clone(), false, "", true);
		assertEquals(Arrays.asList("/USB#0.L0.Part0(FAT32)", "/USB#0.L0.Part1(EXFAT)", "/USB#0.L0.Part2(FAT16)",
				"/USB#1.L0.Part0(NTFS)", "/USB#2.L0.Part0(FAT12)", "/USB#3.L0.Part0(UNKNOWN)", "/USB#4.L0.Part0(FAT12)",
				"/USB#4.L1.Part0(FAT12)"), Arrays.asList(File.getMountPath()));
		// trim drops any padding around the label set by mkfs.exfat -L.
		assertEquals("EXV", File.getFileSystem("/USB#0.L0.Part1(EXFAT)").getFs().getVolumeLabel().getString().trim());

		// The exFAT and NTFS partitions drop out. The FAT16 partition moves up to Part1, USB#1
		// vanishes, and USB#2 keeps its number.
		File.setUnsupportFS(File.unsupportFs_exFAT | File.unsupportFs_NTFS);
		File.init(bots.clone());
		assertEquals(Arrays.asList("/USB#0.L0.Part0", "/USB#0.L0.Part1", "/USB#2.L0.Part0", "/USB#3.L0.Part0",
				"/USB#4.L0.Part0", "/USB#4.L1.Part0"), Arrays.asList(File.getMountPath()));
		assertTrue(File.isUnknownPartitionAvailable());
		File.setUnsupportFS(0);
		// Restores the full set of mounts for the lookups below.
		File.init(bots.clone());

		assertEquals(Arrays.asList("SCSICMD#0", "SCSICMD#1", "SCSICMD#2", "SCSICMD#3", "SCSICMD#4"), Arrays.asList(File.getScsiCmdPaths()));
		// One disk path per LUN: four single-LUN devices plus two LUNs make 6.
		assertEquals(6, File.getScsiDiskPaths().length);
		// SCSIDISK#5 is the sixth LUN, LUN 1 of bots[4].
		File.ScsiCmdLun cl = File.getScsiCmdLunFromPath("SCSIDISK#5");
		assertTrue(cl.cmd == bots[4] && cl.lun == 1);
		cl = File.getScsiCmdLunFromPath("/USB#4.L1.Part0/x");
		assertTrue(cl.cmd == bots[4] && cl.lun == 1);
		// A SCSICMD path names a device only, so lun is -1.
		cl = File.getScsiCmdLunFromPath("SCSICMD#1");
		assertTrue(cl.cmd == bots[1] && cl.lun == -1);
		ScsiDisk disk = File.getScsiDevice("/USB#0.L0");
		assertTrue(disk.isOwnScsiCmd(bots[0]));
		assertNull(File.getScsiDevice("/USB#9.L0"));
		assertEquals(3, File.getScsiPartitionInDevice("/USB#0.L0").list().length);
		assertEquals(Arrays.asList("/USB#0.L0.Part0", "/USB#0.L0.Part1", "/USB#0.L0.Part2"), Arrays.asList(File.getScsiDiskMountPaths(disk)));
		// After reinit of disk 0 its partitions are still reachable.
		File.reinit(disk);
		assertTrue(new File("/USB#0.L0.Part2").isDirectory());

		File f = new File("/USB#2.L0.Part0");
		assertTrue(f.isReady());
		// true for the bare disk, built removable; false for the mbr disk, built non-removable.
		assertTrue(f.isRMB());
		assertFalse(new File("/USB#0.L0.Part0").isRMB());
		assertEquals(FileSystem.FS_TYPE_FAT12, f.getFsType());
		assertEquals(FileSystem.FS_TYPE_NTFS, new File("/USB#1.L0.Part0").getFsType());
		byte[] inq = f.getInqury();
		// Bytes 8 to 15 of SCSI INQUIRY data hold the vendor id; its first seven must read
		// USBSTUB.
		assertEquals("USBSTUB", new String(inq, 8, 7));
		ScsiFs bareFs = File.getFileSystem("/USB#2.L0.Part0").getFs();
		assertEquals("BARE", bareFs.getVolumeLabel().getString().trim());
		assertEquals(2048, bareFs.getClusterSize());
		// Free clusters can never exceed the total.
		assertTrue(bareFs.getFreeClusters(false).getReturnValueLong() <= bareFs.getTotalClusters().getReturnValueLong());

		File u = new File("/USB#3.L0.Part0");
		assertFalse(u.isNoMedium());
		// With no medium, the path reports no medium and is not ready.
		blankDisk.setMedium(null);
		assertTrue(u.isNoMedium());
		assertFalse(u.isReady());
		// Only the unplugged device's paths report a disconnect.
		twoLun.unplug();
		assertTrue(new File("/USB#4.L1.Part0").isDisconnect());
		assertFalse(new File("/USB#2.L0.Part0").isDisconnect());

		// cancel must reach the file systems already mounted.
		File.cancel();
		assertTrue(bareFs.isCanceled());
		File.finish();
		// After finish nothing is mounted, so the create fails.
		assertFalse(new File("/USB#2.L0.Part0/x").createNewFile());
		File.init(new ScsiCmd[0]);	// the devices are gone
		assertEquals(0, File.getScsiCmdPaths().length);
		// The lookup still returns an object, but with no command behind it.
		assertNull(File.getScsiCmdLunFromPath("SCSICMD#0").cmd);
	}

	@Test
	public void aBrokenPlugInLibraryLeavesInitWorking() throws Exception {
		UsbBotDev bot = bot(device(true, sh("c.img", "truncate -s 1M c.img; mkfs.fat -F 12 c.img >/dev/null")));
		java.io.File files = tmp.newFolder("files");
		// A file named as the NTFS library but holding text; init must go on and mount the FAT
		// disk.
		Files.write(new java.io.File(files, "libNTFS-3G.so").toPath(), "not a library".getBytes());
		// The flag is static and shared between tests, so its value is saved here and restored in
		// finally.
		boolean loaded = ScsiPartition.g_use_ntfs3g;
		ScsiPartition.g_use_ntfs3g = false;
		try {
			File.setFilesDir(files, null);
			File.init(new ScsiCmd[] { bot });
			assertFalse(ScsiPartition.g_use_ntfs3g);
			assertEquals(Arrays.asList("/USB#0.L0.Part0"), Arrays.asList(File.getMountPath()));
		} finally {
			ScsiPartition.g_use_ntfs3g = loaded;
		}
	}

	@Test
	public void mediaCheckerDecidesWhetherAMediumIsThere() throws Exception {
		UsbBotDev bot = bot(device(true, sh("c.img", "truncate -s 1M c.img; mkfs.fat -F 12 c.img >/dev/null")));
		// An array, so the lambda can see later changes to the value.
		boolean[] present = { false };
		// The checker's answer decides medium presence: false makes the disk count as having no
		// medium.
		File.registerMediaChecker((disk, param) -> present[0], null);
		File.setFilesDir(tmp.newFolder("files"), null);
		File.init(new ScsiCmd[] { bot }, false, "", true);
		// With no medium the partition is still listed, with type UNKNOWN.
		assertEquals(Arrays.asList("/USB#0.L0.Part0(UNKNOWN)"), Arrays.asList(File.getMountPath()));
		assertTrue(new File("/USB#0.L0.Part0(UNKNOWN)").isNoMedium());
		ScsiFs none = File.getFileSystem("/USB#0.L0.Part0(UNKNOWN)").getFs();	// made with no sector size
		none.close();
		// close and purge must not throw on this file system.
		none.purge();
		present[0] = true;
		// With a medium present, the next init finds the FAT12 file system.
		File.init(new ScsiCmd[] { bot }, false, "", true);
		assertEquals(Arrays.asList("/USB#0.L0.Part0(FAT12)"), Arrays.asList(File.getMountPath()));
	}

	@Test
	public void primariesListedAfterTheExtendedPartitionAreMounted() throws Exception {
		// An extended partition spans sectors 2048..10239. A primary at 10240 is listed after it,
		// and the entry at 4096 lies inside it and becomes logical. 2048 KiB blocks fill each
		// 4096-sector partition. The primary must still mount first, as Part0.
		java.io.File img = sh("e.img", "truncate -s 8M e.img\n"
				+ "printf 'label: dos\\nstart=2048,size=8192,type=5\\nstart=10240,size=4096,type=1\\nstart=4096,size=4096,type=1\\n' | sfdisk -q e.img\n"
				+ "mkfs.fat -F 12 -n PRI --offset 10240 e.img 2048 >/dev/null 2>&1\n"
				+ "mkfs.fat -F 12 -n LOG --offset 4096 e.img 2048 >/dev/null 2>&1\n");
		File.setFilesDir(tmp.newFolder("files"), null);
		File.init(new ScsiCmd[] { bot(device(false, img)) });
		assertEquals(Arrays.asList("/USB#0.L0.Part0", "/USB#0.L0.Part1"), Arrays.asList(File.getMountPath()));
		assertEquals("PRI", File.getFileSystem("/USB#0.L0.Part0").getFs().getVolumeLabel().getString().trim());
		assertEquals("LOG", File.getFileSystem("/USB#0.L0.Part1").getFs().getVolumeLabel().getString().trim());
	}

	@Test
	public void cachedSectorsReachTheDeviceEndAndFollowWritesAcrossTheWindow() throws Exception {
		File.setFilesDir(tmp.newFolder("files"), null);
		File.init(new ScsiCmd[] { bot(device(false, sh("d.img", "truncate -s 1M d.img; mkfs.fat -F 12 d.img >/dev/null"))) });
		ScsiFs fs = File.getFileSystem("/USB#0.L0.Part0").getFs();
		// 150 sectors of data and one sector for reads.
		byte[] data = new byte[150 * 512], one = new byte[512];
		new Random(1).nextBytes(data);
		// 1 MiB is 2048 sectors, so 2047 is the last.
		assertTrue(fs.readSector(2047, 1, one, 0, true).isSuccess());	// the last sector of 2048
		assertTrue(fs.writeSector(1898, 150, data, 0, true).isSuccess());	// from before the window to its end
		// 2000 - 1898 = 102, so the sector read back must equal sector 102 of data.
		assertTrue(fs.readSector(2000, 1, one, 0, true).isSuccess());
		assertArrayEquals(Arrays.copyOfRange(data, 102 * 512, 103 * 512), one);
	}
}
