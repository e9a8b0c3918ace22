package example;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.UsbBotDev;
import jp.co.calvero.fs.UsbStubDevice;
import jp.co.calvero.fs.UsbStubDisk;
import jp.co.calvero.io.File;
import jp.co.calvero.io.FileInputStream;
import jp.co.calvero.io.FileOutputStream;

/**
 * Example: what an app does with the library, run under Robolectric as the Android host. A FAT disk
 * image and an ISO image are made here; the disk is attached through the USB stand-in in stubs/.
 * Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbStorageExample {
	private static void sh(java.io.File dir, String script) throws Exception {
		Process p = new ProcessBuilder("bash", "-ec", script).directory(dir).redirectErrorStream(true).start();
		System.out.print(new String(p.getInputStream().readAllBytes(), "UTF-8"));
		if (p.waitFor() != 0) throw new IllegalStateException(script);
	}

	@Test
	public void run() throws Exception {
		java.io.File work = Files.createTempDirectory("example").toFile();
		sh(work, "truncate -s 8M disk.img; mkfs.fat -n EXAMPLE disk.img >/dev/null\n"
				+ "mkdir -p iso/photos; echo 'hello from the ISO' > iso/photos/note.txt\n"
				+ "genisoimage -quiet -J -o disc.iso iso");

		// The app's side: its context, the USB device it was given, and the library's start calls.
		Context app = RuntimeEnvironment.getApplication();
		UsbStubDevice usb = new UsbStubDevice(app, new UsbStubDisk(new java.io.File(work, "disk.img"), 512, false));
		File.setFilesDir(app.getFilesDir(), app.getExternalFilesDir(null));
		File.init(new ScsiCmd[] { new UsbBotDev(usb.getContext(), usb.getDevice()) });
		File.addIsoVolume(new java.io.File(work, "disc.iso").getPath());
		for (String path : File.getMountPath()) System.out.println("mounted: " + path);

		String usbRoot = File.getMountPath()[0];
		File dir = new File(usbRoot + "/docs");
		System.out.println("mkdir " + dir.getPath() + ": " + dir.mkdir());
		File file = new File(dir, "report.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("written through the library".getBytes("UTF-8"));
		out.close();
		byte[] buf = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		int n = in.read(buf);
		in.close();
		System.out.println("read back " + n + " bytes: " + new String(buf, 0, n, "UTF-8"));
		for (String name : new File(usbRoot).list()) System.out.println("in " + usbRoot + ": " + name);
		for (String name : new File("/ISO/photos").list()) System.out.println("in /ISO/photos: " + name);

		// finish() writes back what the volumes still cache, then stops their timers and the USB device.
		File.finish();
		System.out.println("the image as Debian's mtools and fsck.fat see it:");
		sh(work, "mtype -i disk.img ::/docs/report.txt; echo; fsck.fat -n disk.img | tail -1; rm -rf " + work);
	}
}
