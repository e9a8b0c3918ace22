/*
 * A temporary image file behind a UsbStubDevice serves as the disk, and UsbBotDev and ScsiDisk are
 * driven against it. The tests cover capacity, multi-sector writes landing at the right place in
 * the file, carrying on after a failed command, write-protect detection, a 65536-block transfer,
 * READ TOC, and the closing of USB connections and the keep-awake thread. plugIn builds a fresh
 * 1000-sector disk for each test. counting wraps the device's UsbManager so each opened connection
 * raises open and each close lowers it, which lets a test see that a failed command leaves no
 * connection behind.
 */
package jp.co.calvero.fs;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** USB mass storage through UsbBotDev (Bulk-Only Transport, libUSB) and ScsiDisk, on the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class UsbBotDevTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File img;
	private UsbStubDisk disk;
	private UsbBotDev bot;

	private File image(long bytes) throws Exception {
		File f = tmp.newFile();
		// setLength produces a file of the given size with zero-filled content.
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(bytes); }
		return f;
	}

	@Before
	public void plugIn() throws Exception {
		// a host whose USB sysfs names an XHCI controller would start the keep-awake thread
		if (new File("/sys/bus/usb/devices/usb1/product").exists()) UsbBotDev.disturb_lpm = false;
		// The image holds 1000 sectors of 512 bytes, matching the sector count checked in the
		// first test.
		img = image(1000 * 512);
		disk = new UsbStubDisk(img, 512, false);
		UsbStubDevice dev = new UsbStubDevice(RuntimeEnvironment.getApplication(), disk);
		bot = new UsbBotDev(dev.getContext(), dev.getDevice());
	}

	private int open;	// connections opened through counting() and not yet closed

	/** The stand-in device's context, with a USB manager whose connections count themselves. */
	private Context counting(UsbStubDevice dev) {
		UsbManager m = (UsbManager)dev.getContext().getSystemService(Context.USB_SERVICE);
		// The anonymous manager forwards the device list and opening to the real manager, wrapping
		// only the connections it hands out.
		UsbManager counted = new UsbManager(dev.getContext(), null) {
			@Override public HashMap<String, UsbDevice> getDeviceList() { return m.getDeviceList(); }
			@Override public UsbDeviceConnection openDevice(UsbDevice d) {
				UsbDeviceConnection c = m.openDevice(d);
				// A failed open is not counted.
				if (c == null) return null;
				open++;
				return new UsbDeviceConnection(d) {
					@Override public int getFileDescriptor() { return c.getFileDescriptor(); }
					@Override public boolean claimInterface(UsbInterface i, boolean f) { return c.claimInterface(i, f); }
					@Override public boolean releaseInterface(UsbInterface i) { return c.releaseInterface(i); }
					// The count is lowered before the real connection is closed.
					@Override public void close() { open--; c.close(); }
					@Override public int controlTransfer(int t, int r, int v, int x, byte[] b, int l, int w) { return c.controlTransfer(t, r, v, x, b, l, w); }
					@Override public int bulkTransfer(UsbEndpoint e, byte[] b, int l, int w) { return c.bulkTransfer(e, b, l, w); }
				};
			}
		};
		return new ContextWrapper(dev.getContext()) {
			// Only USB_SERVICE is replaced; every other service comes from the wrapped context.
			@Override public Object getSystemService(String name) { return Context.USB_SERVICE.equals(name) ? counted : super.getSystemService(name); }
		};
	}

	private static ScsiDisk ready(ScsiDisk d) {
		// The three commands run in this order, and readCapacity10 supplies the sector size and
		// count that the tests check; the disk is returned so the call can be chained.
		assertEquals(0, d.testUnitReady().getStatusCode());
		assertEquals(0, d.checkDeviceType().getStatusCode());
		assertEquals(0, d.readCapacity10().getStatusCode());
		return d;
	}

	@Test
	public void capacityAndSectorsWrittenAndReadBack() throws Exception {
		ScsiDisk d = ready(new ScsiDisk(bot, 0));
		assertEquals(512, d.getSectorSize());
		assertEquals(1000, d.getTotalSectorCount());

		// 300 sectors: more than one ScsiDisk transfer and many BOT data chunks, from an offset in the buffer
		byte[] data = new byte[7 + 300 * 512];
		new Random(3).nextBytes(data);
		// Sectors 650 through 949 are written from offset 7 of the buffer, while the image ends at
		// sector 999.
		assertEquals(0, d.write(650, 300, data, 7).getStatusCode());
		byte[] back = new byte[data.length];
		assertEquals(0, d.read(650, 300, back, 7).getStatusCode());
		assertArrayEquals(Arrays.copyOfRange(data, 7, data.length), Arrays.copyOfRange(back, 7, back.length));
		// flush comes before the image file is read directly, so the written sectors have reached
		// it.
		d.flush();
		byte[] onImage = new byte[512];
		try (RandomAccessFile r = new RandomAccessFile(img, "r")) {
			// 949 = 650 + 299 is the last sector written, and it must equal the final 512 bytes of
			// data.
			r.seek(949 * 512);
			r.readFully(onImage);
		}
		assertArrayEquals(Arrays.copyOfRange(data, 7 + 299 * 512, data.length), onImage);
	}

	@Test
	public void theDeviceGoesOnAfterAFailedCommandAndWriteProtectIsSeen() {
		ScsiDisk d = ready(new ScsiDisk(bot, 0));
		byte[] buf = new byte[4 * 512];
		// 998 + 4 = 1002 passes the 1000-sector end, so the read fails; the next read of 996
		// through 999 fits exactly and must succeed.
		assertNotEquals(0, d.read(998, 4, buf, 0).getStatusCode());	// past the end
		assertEquals(0, d.read(996, 4, buf, 0).getStatusCode());
		assertFalse(d.isWP());
		disk.writeProtected = true;
		// isWP changes only after checkDeviceType asks the device again.
		assertEquals(0, d.checkDeviceType().getStatusCode());
		assertTrue(d.isWP());
	}

	@Test
	public void aCountPast16BitsMovesEveryBlock() throws Exception {
		// The image grows to 0x10000 sectors, which is 32 MiB.
		try (RandomAccessFile r = new RandomAccessFile(img, "rw")) { r.setLength(0x10000 * 512L); }
		byte[] data = new byte[0x10000 * 512], back = new byte[data.length];
		new Random(5).nextBytes(data);
		ScsiReqBlockDisk w = new ScsiReqBlockDisk(), rd = new ScsiReqBlockDisk();
		// 0x10000 blocks is one more than a 16-bit count can hold, yet the whole buffer must move
		// in one execScsiCommand.
		w.write(0, 0x10000);
		w.setDataBuffer(data, data.length);
		assertTrue(bot.execScsiCommand(w) && w.nStatus == ScsiCmd.SCSI_STAT_GOOD);
		rd.read(0, 0x10000);
		rd.setDataBuffer(back, back.length);
		assertTrue(bot.execScsiCommand(rd) && rd.nStatus == ScsiCmd.SCSI_STAT_GOOD);
		assertArrayEquals(data, back);
	}

	@Test
	public void readTocAsksForTheFormatGiven() throws Exception {
		UsbStubDevice cd = new UsbStubDevice(RuntimeEnvironment.getApplication(), new UsbStubDisk(image(32 * 2048), 2048, true));
		ScsiReqBlockCd toc = new ScsiReqBlockCd();
		toc.readToc(12, 1);	// session info
		assertTrue(new UsbBotDev(cd.getContext(), cd.getDevice()).execScsiCommand(toc));
		assertEquals(ScsiCmd.SCSI_STAT_GOOD, toc.nStatus);
		// All 12 requested bytes must be transferred.
		assertEquals(12, toc.nDataTransferedLength);
	}

	@Test
	public void aFailedCommandClosesItsConnectionAndTheKeepAwakeThreadStopsAtFinish() throws Exception {
		UsbStubDevice dev = new UsbStubDevice(RuntimeEnvironment.getApplication(), disk);
		UsbBotDev b = new UsbBotDev(counting(dev), dev.getDevice());
		// The static flag is saved here so it can be restored at the end of the test.
		boolean lpm = UsbBotDev.disturb_lpm;
		UsbBotDev.disturb_lpm = true;
		b.m_checkXHCI = b.m_hostXHCI = b.m_deviceLPM = true;	// an XHCI host and a device with LPM: the keep-awake thread runs
		ScsiDisk d = ready(new ScsiDisk(b, 0));
		// ready must leave exactly one connection open.
		assertEquals(1, open);
		dev.unplug();
		// After the unplug the command fails, and its connection must already be closed, bringing
		// the count to 0.
		assertNotEquals(0, d.testUnitReady().getStatusCode());
		assertEquals(0, open);
		// The pause gives the keep-awake thread time to run before finish is called.
		Thread.sleep(100);
		// finish runs on a daemon thread with a 5 s join, so a hang fails the assertion below
		// instead of blocking the test run.
		Thread finish = new Thread(jp.co.calvero.io.File::finish);
		finish.setDaemon(true);
		finish.start();
		finish.join(5000);
		// The flag is restored before the assertion, so a failure does not leave it changed for
		// other tests.
		UsbBotDev.disturb_lpm = lpm;
		assertFalse(finish.isAlive());
	}
}
