package jp.co.calvero.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.pm.ProviderInfo;
import android.provider.DocumentsContract;

/** Writing under a Storage Access Framework document tree: every write goes through the documents provider. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTreeTest {
	private static final String AUTHORITY = "com.android.externalstorage.documents";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		File.finish();
	}

	@Test
	public void writesThroughTheTree() throws Exception {
		java.io.File dir = tmp.newFolder("tree");
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.exported = true;
		Robolectric.buildContentProvider(DocTreeStubProvider.class).create(info);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File.setFilesDir(tmp.newFolder("files"), null);
		File.init(null);
		String root = dir.getAbsolutePath();
		File.setDocumentTreeUri(activity, DocumentsContract.buildTreeDocumentUri(AUTHORITY, root), root);

		assertTrue(new File(root).canWrite());
		File a = new File(root, "a.txt");
		assertTrue(a.createNewFile());
		assertTrue(new java.io.File(dir, "a.txt").isFile());
		assertFalse(a.createNewFile());
		assertTrue(a.canWrite());

		assertTrue(new File(root, "sub").mkdir());
		assertTrue(new File(root, "x/y/z").mkdirs());
		assertTrue(new java.io.File(dir, "x/y/z").isDirectory());

		FileOutputStream out = new FileOutputStream(new File(root, "sub/data.bin"));
		out.write(new byte[] { 1, 2, 3, 4 });
		out.close();
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(dir.toPath().resolve("sub/data.bin")));
		out = new FileOutputStream(new File(root, "sub/data.bin"));	// over an existing, longer file
		out.write(new byte[] { 9 });
		out.close();
		assertArrayEquals(new byte[] { 9 }, Files.readAllBytes(dir.toPath().resolve("sub/data.bin")));

		assertTrue(a.renameTo(new File(root, "b.txt")));
		assertFalse(new java.io.File(dir, "a.txt").exists());
		assertTrue(new java.io.File(dir, "b.txt").isFile());
		assertFalse(new File(root, "b.txt").renameTo(new File(root, "sub/c.txt")));	// no move to another folder
		assertTrue(new java.io.File(dir, "b.txt").isFile());
		assertTrue(new File(root, "b.txt").delete());
		assertFalse(new java.io.File(dir, "b.txt").exists());
		assertTrue(new File(root, "x/y/z").delete());
		assertFalse(new java.io.File(dir, "x/y/z").exists());

		// the parent is missing
		assertFalse(new File(root, "none/c.txt").createNewFile());
		assertFalse(new File(root, "none/d").mkdir());
		assertFalse(new File(root, "none/e").canWrite());
		assertFalse(new File(root, "none/f").delete());
		assertEquals(2, dir.list().length);	// sub and x: nothing from the failed calls
	}
}
