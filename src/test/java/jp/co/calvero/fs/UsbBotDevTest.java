package jp.co.calvero.fs;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbBotDevTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void noKeepAwake() {
		if (new File("/sys/bus/usb/devices/usb1/product").exists()) UsbBotDev.disturb_lpm = false;
	}

	private File image(int sectors, int ss) throws Exception {
		File f = tmp.newFile();
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength((long)sectors * ss); }
		return f;
	}

	@Test
	public void botReadWrite() throws Exception {
		UsbStubDisk disk = new UsbStubDisk(image(64, 512), 512, false);
		UsbStubDevice dev = new UsbStubDevice(RuntimeEnvironment.getApplication(), disk, new UsbStubDisk(image(8, 2048), 2048, true));
		UsbBotDev bot = new UsbBotDev(dev.getContext(), dev.getDevice());
		assertEquals(2, bot.getMaxLun());
		ScsiReqBlock srb = new ScsiReqBlock();
		srb.readCapacity10();
		assertTrue(bot.execScsiCommand(srb));
		assertEquals(0, srb.nStatus);
		assertEquals(63, Endian.getDwordAsBE(srb.pbDataBuffer, 0));
		assertEquals(512, Endian.getDwordAsBE(srb.pbDataBuffer, 4));
		byte[] w = new byte[0x5000];
		for (int i = 0; i < w.length; i++) w[i] = (byte)(i * 7);
		srb = new ScsiReqBlockDisk();
		srb.write(3, 40);
		srb.setDataBuffer(w, w.length);
		assertTrue(bot.execScsiCommand(srb));
		assertEquals(0, srb.nStatus);
		srb = new ScsiReqBlockDisk();
		byte[] r = new byte[w.length];
		srb.read(3, 40);
		srb.setDataBuffer(r, r.length);
		assertTrue(bot.execScsiCommand(srb));
		assertEquals(0, srb.nStatus);
		assertArrayEquals(w, r);
		srb.read(60, 40);
		assertTrue(bot.execScsiCommand(srb));
		assertEquals(new ScsiResult(srb).getStatusCode(), 0x02052100);
		disk.writeProtected = true;
		srb = new ScsiReqBlockDisk();
		srb.write(3, 40);
		srb.setDataBuffer(w, w.length);
		assertTrue(bot.execScsiCommand(srb));
		assertEquals(new ScsiResult(srb).getStatusCode(), 0x02072700);
		srb = new ScsiReqBlock();
		srb.setLun(1);
		srb.inquiry(36);
		assertTrue(bot.execScsiCommand(srb));
		assertEquals(5, srb.pbDataBuffer[0]);
		assertEquals(36, srb.nDataTransferedLength);
		disk.setMedium(null);
		srb = new ScsiReqBlock();
		srb.testUnitReady();
		assertTrue(bot.execScsiCommand(srb));
		assertEquals(new ScsiResult(srb).getStatusCode(), 0x02023a00);
		dev.unplug();
		assertFalse(bot.execScsiCommand(srb));
	}
}
