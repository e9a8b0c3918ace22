/*
 * Builds a Joliet CD image with genisoimage from a temporary folder, then opens it as a file of
 * 2048-byte sectors through VolFileCmd, ScsiDisk and ScsiPartition. The first test checks the root
 * listing, a subfolder lookup spelled in another case, and a file size. The second test points the
 * same chain at a path that does not exist and expects the probe to still succeed, with an EmptyFs
 * in place of a volume. Both helpers walk a folder with getHead and getNext.
 */
package jp.co.calvero.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An ISO 9660 + Joliet image made with genisoimage, read as VolFileCmd -> ScsiDisk -> JolietFs. */
@RunWith(RobolectricTestRunner.class)
public class JolietImageTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static void run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The tool's combined output is the failure message, so a nonzero exit shows why it
		// failed.
		assertEquals(out, 0, p.waitFor());
	}

	private static TreeSet<String> names(BaseDirectory dir) {
		TreeSet<String> set = new TreeSet<>();
		for (BaseDirEntryInfo e = dir.getHead(); e != null; e = dir.getNext(e)) {
			// Entries for which isDotOnly is true are left out, and folders get a trailing slash
			// so that name and kind are checked in one set comparison.
			if (!e.isDotOnly()) set.add(e.getName() + (e.isDirectory() ? "/" : ""));
		}
		return set;
	}

	private static BaseDirEntryInfo find(BaseDirectory dir, String name) {
		for (BaseDirEntryInfo e = dir.getHead(); e != null; e = dir.getNext(e)) {
			// The match is exact and case-sensitive, and the result is null when no entry matches.
			if (name.equals(e.getName())) return e;
		}
		return null;
	}

	@Test
	public void longAndJapaneseNamesAndCaseInsensitiveLookup() throws Exception {
		java.io.File src = tmp.newFolder("src");
		java.io.File sub = new java.io.File(src, "Long folder name");
		assertTrue(sub.mkdir());
		// 70000 bytes fill more than one 2048-byte sector (34 whole sectors plus part of a 35th),
		// so the size cannot come from a sector count alone.
		Files.write(new java.io.File(sub, "データ file.bin").toPath(), new byte[70000]);
		Files.write(new java.io.File(src, "readme.txt").toPath(), "hello".getBytes());
		java.io.File iso = new java.io.File(tmp.getRoot(), "j.iso");
		run("genisoimage", "-quiet", "-J", "-V", "JTEST", "-o", iso.getPath(), src.getPath());

		ScsiPartition part = new ScsiPartition(new ScsiDisk(new VolFileCmd(iso.getPath(), 2048), 0));
		assertTrue(part.init().isSuccess());
		ScsiFs fs = part.list()[0];
		assertTrue(fs.isJOLIET());
		BaseDirectory root = fs.getRootDirectory();
		assertEquals(new TreeSet<>(java.util.Arrays.asList("Long folder name/", "readme.txt")), names(root));

		// The name differs in case from the one stored on the image, yet the lookup must succeed.
		ScsiFsStatus st = root.getSubDirectory("long FOLDER name");
		assertTrue(st.isSuccess());
		BaseDirectory dir = st.getBaseDirectory();
		assertEquals(70000, find(dir, "データ file.bin").getFileSize());
	}

	@Test
	public void missingImageFailsWithoutHanging() {
		ScsiPartition part = new ScsiPartition(new ScsiDisk(new VolFileCmd(tmp.getRoot() + "/none.iso", 2048), 0));
		// The missing image shows as no media, yet init still succeeds and leaves an EmptyFs as
		// the only entry.
		assertEquals(ScsiFsStatus.FS_STATUS_MEDIA_NOT_PRESENT, part.checkReady().getStatus());
		assertTrue(part.init().isSuccess());
		assertTrue(part.list()[0] instanceof EmptyFs);
	}
}
