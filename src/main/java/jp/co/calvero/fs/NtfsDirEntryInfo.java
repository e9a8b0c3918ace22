package jp.co.calvero.fs;

public class NtfsDirEntryInfo implements BaseDirEntryInfo {

	public int m_open;

	public String m_name;
	public long m_mftRef;				// MFT レコード番号
	public int m_seq;					// シーケンス番号（0:照合しない）
	public boolean m_isDirectory;
	public boolean m_isHidden;
	public boolean m_isReadOnly;
	public boolean m_isArchive;
	public boolean m_isSystem;
	public int m_attrFlags;
	public long m_fileSize;
	public DateTimeInfo m_dateTimeCreate;
	public DateTimeInfo m_dateTimeLastModified;
	public DateTimeInfo m_dateTimeLastAccessed;

	public NtfsDirEntryInfo m_prev;
	public NtfsDirEntryInfo m_next;


	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// This should never happen
			throw new InternalError(e.toString());
		}
	}

	public NtfsDirEntryInfo dup() {
		NtfsDirEntryInfo info = (NtfsDirEntryInfo)clone();
		info.m_dateTimeCreate = (info.m_dateTimeCreate != null ? info.m_dateTimeCreate.dup() : null);
		info.m_dateTimeLastModified = (info.m_dateTimeLastModified != null ? info.m_dateTimeLastModified.dup() : null);
		info.m_dateTimeLastAccessed = (info.m_dateTimeLastAccessed != null ? info.m_dateTimeLastAccessed.dup() : null);
		return info;
	}

	public void free() {
		m_name = null;
		m_dateTimeCreate = null;
		m_dateTimeLastModified = null;
		m_dateTimeLastAccessed = null;
		m_prev = null;
		m_next = null;
	}

	// ファイル属性（$STANDARD_INFORMATION / $FILE_NAME 共通）を反映
	void setAttributes(int flags) {
		m_attrFlags = flags;
		m_isReadOnly = (flags & 0x01) != 0;
		m_isHidden = (flags & 0x02) != 0;
		m_isSystem = (flags & 0x04) != 0;
		m_isArchive = (flags & 0x20) != 0;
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
