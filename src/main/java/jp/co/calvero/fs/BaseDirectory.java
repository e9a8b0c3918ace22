/*
 * Common directory operations each file system implements: acquire and release bracket use of a
 * directory, getHead and getNext walk its entries, and the remaining calls open, create, delete or
 * move entries by name or entry, each reporting its outcome in a ScsiFsStatus.
 */
package jp.co.calvero.fs;

// ファイルシステム共通のディレクトリ
public interface BaseDirectory {
	public void acquire() throws InterruptedException;
	public void release();
	public BaseDirEntryInfo getDirEntryInfo();
	public BaseDirEntryInfo getHead();
	public BaseDirEntryInfo getNext(BaseDirEntryInfo e);
	public ScsiFsStatus getSubDirectory(String name);
	public ScsiFsStatus getSubDirectory(BaseDirEntryInfo e);
	public ScsiFsStatus openFile(BaseDirEntryInfo e);
	public ScsiFsStatus createFile(String name, long size, boolean readOnly, boolean archive, boolean hidden, boolean system);
	public ScsiFsStatus deleteFile(String name);
	public ScsiFsStatus createSubDirectory(String name, boolean readOnly, boolean hidden, boolean system);
	public ScsiFsStatus deleteSubDirectory(String name);
	public ScsiFsStatus moveEntry(String from, BaseDirectory toDir, String toName);
	public ScsiFsStatus moveEntry(String from, BaseDirectory toDir, String toName, FileAttribute attr, DateTimeInfo mtime);
}
