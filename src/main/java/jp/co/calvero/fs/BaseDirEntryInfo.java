/*
 * Read-only view of one directory entry that each file system's entry type implements, cloneable
 * so callers can keep copies.
 */
package jp.co.calvero.fs;

// ファイルシステム共通のディレクトリエントリ情報
public interface BaseDirEntryInfo extends Cloneable {
	public String getName();
	public boolean isDirectory();
	public boolean isVolumeLabel();
	public boolean isHidden();
	public boolean isReadOnly();
	public boolean isDotOnly();
	public long getFileSize();
	public DateTimeInfo getDateTimeLastModified();
}
