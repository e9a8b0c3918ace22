/*
 * Reads the fields of one directory index entry in place from a shared byte array, with the
 * $FILE_NAME key starting 0x10 bytes into the entry. A caller walks a block by advancing with
 * toward by getIndexEntrySize until isLast, and dup copies the cursor so a position can be kept
 * while the same buffer is shared.
 */
package jp.co.calvero.fs;

/**
 * NTFS のインデックスエントリ（$I30 の1件）を指すカーソル。キーは $FILE_NAME の値。
 */
public class NtfsIndexEntry implements Cloneable {
	static final int NTFS_INDEX_ENTRY_FLAGS_LAST = 0x02;

	// $FILE_NAME の名前空間
	static final int NTFS_FILE_NAME_DOS = 2;

	private byte[] m_base;
	private int m_ofs;

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
	public NtfsIndexEntry dup() {
		return (NtfsIndexEntry)clone();
	}

	public NtfsIndexEntry(byte[] base, int ofs) {
		m_base = base;
		m_ofs = ofs;
	}
	public void toward(int ofs) {
		m_ofs += ofs;
	}

	public long getMftRecordNumber() {
		// Low 48 bits of the file reference; the sequence number in the top 16 bits is read
		// separately at 0x06.
		return Endian.getQwordAsLE(m_base, m_ofs + 0x00) & 0xFFFFFFFFFFFFL;
	}
	public int getSequenceNumber() {
		return Endian.getWordAsLE(m_base, m_ofs + 0x06);
	}
	public int getIndexEntrySize() {
		return Endian.getWordAsLE(m_base, m_ofs + 0x08);
	}
	public int getStreamSize() {
		return Endian.getWordAsLE(m_base, m_ofs + 0x0a);
	}
	public int getFlags() {
		return Endian.getWordAsLE(m_base, m_ofs + 0x0c);
	}
	public boolean isLast() {
		// ヘッダがバッファからはみ出すときも終端扱い
		if (m_ofs < 0 || m_ofs + 0x10 > m_base.length)
			return true;
		return (getFlags() & NTFS_INDEX_ENTRY_FLAGS_LAST) != 0;
	}

	// 以下 $FILE_NAME（エントリ +0x10 から）
	public long getFileModificationTime() {
		return Endian.getQwordAsLE(m_base, m_ofs + 0x10 + 0x10);
	}
	public long getFileRealSize() {
		return Endian.getQwordAsLE(m_base, m_ofs + 0x10 + 0x30);
	}
	public int getFileAttributes() {
		return Endian.getDwordAsLE(m_base, m_ofs + 0x10 + 0x38);
	}
	public int getFileNameLength() {
		return Endian.getByteAsLE(m_base, m_ofs + 0x10 + 0x40);
	}
	public int getFileNameSpace() {
		return Endian.getByteAsLE(m_base, m_ofs + 0x10 + 0x41);
	}
	public String getFileName() {
		int len = getFileNameLength();
		// キーの長さを超える名前は壊れたエントリ
		if (getStreamSize() < 0x42 + len * 2 || m_ofs + 0x52 + len * 2 > m_base.length)
			return null;
		char[] temp = new char[len];
		for (int i = 0; i < len; i++) {
			temp[i] = (char)Endian.getWordAsLE(m_base, m_ofs + 0x52 + i * 2);
		}
		return new String(temp);
	}
}
