/*
 * One entry of an NTFS directory listing, filled by NtfsDirectory from an index entry and its MFT
 * record. Entries are singly linked through m_next. The entry always reports read-only, never a
 * volume label and never a dot entry.
 */
package jp.co.calvero.fs;

public class NtfsDirEntryInfo implements BaseDirEntryInfo {

	public String m_name;
	public long m_mftRef;				// MFT レコード番号
	public int m_seq;					// シーケンス番号（0:照合しない）
	public boolean m_isDirectory;
	public boolean m_isHidden;
	public long m_fileSize;
	public DateTimeInfo m_dateTimeLastModified;

	public NtfsDirEntryInfo m_next;


	/**
	 * Drops the references so a list emptied by its directory holds nothing.
	 */
	public void free() {
		m_name = null;
		m_dateTimeLastModified = null;
		m_next = null;
	}

	// ファイル属性（$STANDARD_INFORMATION / $FILE_NAME 共通）を反映
	void setAttributes(int flags) {
		// 0x02 is the hidden attribute bit; other flags are ignored.
		m_isHidden = (flags & 0x02) != 0;
	}

	public String getName() {
		return m_name;
	}

	public boolean isDirectory() {
		return m_isDirectory;
	}

	public boolean isVolumeLabel() {
		return false;
	}

	public boolean isHidden() {
		return m_isHidden;
	}

	public DateTimeInfo getDateTimeLastModified() {
		return m_dateTimeLastModified;
	}

	public boolean isDotOnly() {
		return false;
	}

	public boolean isReadOnly() {
		// 読み込み専用でマウント
		return true;
	}

	public long getFileSize() {
		return m_fileSize;
	}

}
