/*
 * Maps each document id straight to a File path: query lists a folder's children or describes one
 * file, call creates, renames or deletes, and openFile opens the path itself. A failed create,
 * rename or delete throws IllegalStateException instead of returning a status, and a rename onto a
 * name that already exists is refused.
 */
package jp.co.calvero.io;

import java.io.File;
import java.io.FileNotFoundException;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

/*
 * Stand-in (tests only): the system's documents provider (Storage Access Framework) over a local folder.
 * It answers the DocumentsContract tree and document URIs that DocumentFile sends: query of a document and
 * of its children, the createDocument / deleteDocument / renameDocument calls and openFile. A document id is
 * the document's absolute path. It is a plain ContentProvider, because under Robolectric a DocumentsProvider
 * rejects the query form the shadow resolver uses.
 */
public class DocTreeStubProvider extends ContentProvider {
	private static final String[] COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
			Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The selection, its arguments and sortOrder are ignored, so children arrive in
		// File.listFiles order, which is unspecified.
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
		File file = new File(DocumentsContract.getDocumentId(uri));
		if (uri.getLastPathSegment().equals("children")) {
			File[] children = file.listFiles();
			for (int i = 0; children != null && i < children.length; i++)
				addRow(cursor, children[i]);
		}
		else if (file.exists()) {
			addRow(cursor, file);
		}
		return cursor;
	}

	private static void addRow(MatrixCursor cursor, File file) {
		MatrixCursor.RowBuilder row = cursor.newRow();
		int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
				| (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
		row.add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath());
		row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
		row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
		row.add(Document.COLUMN_FLAGS, flags);
		row.add(Document.COLUMN_SIZE, file.length());
		row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
		File file = new File(DocumentsContract.getDocumentId(uri));
		String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
		File result;
		boolean done;
		try {
			if (method.equals("android:createDocument")) {
				result = new File(file, name);
				done = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? result.mkdir() : result.createNewFile();
			}
			else if (method.equals("android:renameDocument")) {
				result = new File(file.getParentFile(), name);
				done = !result.exists() && file.renameTo(result);
			}
			else if (method.equals("android:deleteDocument")) {
				result = null;
				done = file.delete();
			}
			else {
				return super.call(method, arg, extras);
			}
		}
		catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		if (!done)
			throw new IllegalStateException(method + " failed: " + file);
		Bundle out = new Bundle();
		if (result != null)
			out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, result.getAbsolutePath()));
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		File file = new File(DocumentsContract.getDocumentId(uri));
		return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
