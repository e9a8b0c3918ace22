package jp.co.calvero.fs;

/**
 * Cursor over 32-byte exFAT directory entries in a shared byte array (mirror of VfatDirEnt).
 * FirstCluster (@20) and DataLength (@24) are shared by the stream extension, allocation bitmap
 * and up-case table entries; the name characters (@2) by the file name and volume label entries.
 */
public class ExFatDirEnt {
	final static int EXFAT_DIRENT_SIZE = 32;

	/**
	 * Up-case table used by getNameHash(String). ExFatFs.init installs the volume's table before
	 * any directory is opened.
	 */
	private static char[] s_upcase;

	private byte[] m_base;
	private int m_ofs;

	public ExFatDirEnt(byte[] base, int index) { m_base = base; m_ofs = index * EXFAT_DIRENT_SIZE; }

	public ExFatDirEnt dup() {
		// The copy shares the same array, so writes through either one are seen by both.
		return new ExFatDirEnt(m_base, m_ofs / EXFAT_DIRENT_SIZE);
	}

	public void inc() { m_ofs += EXFAT_DIRENT_SIZE; }
	public void sub(int n) { m_ofs -= n * EXFAT_DIRENT_SIZE; }
	public int getIndex() { return m_ofs / EXFAT_DIRENT_SIZE; }
	public BytePtr getBytePtr() { return new BytePtr(m_base, m_ofs); }

	public byte getEntryType() { return m_base[m_ofs]; }
	public void setEntryType(byte t) { m_base[m_ofs] = t; }

	// 0x85 File
	public int getSecondaryCount() { return m_base[m_ofs + 1] & 0xff; }
	public void setSecondaryCount(int n) { m_base[m_ofs + 1] = (byte)n; }
	public int getSetCheckSum() { return Endian.getWordAsLE(m_base, m_ofs + 2); }
	public void setSetCheckSum(int sum) { Endian.setWordAsLE(m_base, m_ofs + 2, sum); }
	public int getFileAttribute() { return Endian.getWordAsLE(m_base, m_ofs + 4); }
	public void setFileAttribute(int a) { Endian.setWordAsLE(m_base, m_ofs + 4, a); }
	public int getCreateTimestamp() { return Endian.getDwordAsLE(m_base, m_ofs + 8); }
	public void setCreateTimestamp(int t) { Endian.setDwordAsLE(m_base, m_ofs + 8, t); }
	public int getLastModifiedTimestamp() { return Endian.getDwordAsLE(m_base, m_ofs + 12); }
	public void setLastModifiedTimestamp(int t) { Endian.setDwordAsLE(m_base, m_ofs + 12, t); }
	public int getLastAccessedTimestamp() { return Endian.getDwordAsLE(m_base, m_ofs + 16); }
	public void setLastAccessedTimestamp(int t) { Endian.setDwordAsLE(m_base, m_ofs + 16, t); }
	public byte getCreate10msIncrement() { return m_base[m_ofs + 20]; }
	public void setCreate10msIncrement(byte v) { m_base[m_ofs + 20] = v; }
	public byte getLastModified10msIncrement() { return m_base[m_ofs + 21]; }
	public void setLastModified10msIncrement(byte v) { m_base[m_ofs + 21] = v; }
	public byte getCreateUtcOffset() { return m_base[m_ofs + 22]; }
	public void setCreateUtcOffset(byte v) { m_base[m_ofs + 22] = v; }
	public byte getLastModifiedUtcOffset() { return m_base[m_ofs + 23]; }
	public void setLastModifiedUtcOffset(byte v) { m_base[m_ofs + 23] = v; }
	public byte getLastAccessedUtcOffset() { return m_base[m_ofs + 24]; }
	public void setLastAccessedUtcOffset(byte v) { m_base[m_ofs + 24] = v; }

	/**
	 * Checksum of the whole set, (SecondaryCount+1)*32 bytes from this primary entry, skipping
	 * the SetChecksum field itself (bytes 2 and 3).
	 */
	public int getEntrySetCheckSum() {
		int len = (getSecondaryCount() + 1) * EXFAT_DIRENT_SIZE;
		int c = 0;
		for (int i = 0; i < len; i++) {
			if (i == 2 || i == 3)
				continue;
			c = (((c & 1) != 0) ? 0x8000 : 0) + ((c & 0xffff) >>> 1) + (m_base[m_ofs + i] & 0xff);
		}
		return c & 0xffff;
	}

	// 0xC0 Stream Extension / 0x83 Volume Label
	public int getGeneralSecondaryFlags() { return m_base[m_ofs + 1] & 0xff; }
	public void setGeneralSecondaryFlags(int f) { m_base[m_ofs + 1] = (byte)f; }
	public byte getVolumeLabelLength() { return m_base[m_ofs + 1]; }
	public byte getBitmapFlags() { return m_base[m_ofs + 1]; }
	public int getNameLength() { return m_base[m_ofs + 3] & 0xff; }
	public void setNameLength(int n) { m_base[m_ofs + 3] = (byte)n; }
	public int getNameHash() { return Endian.getWordAsLE(m_base, m_ofs + 4); }
	public void setNameHash(int h) { Endian.setWordAsLE(m_base, m_ofs + 4, h); }
	public int getTableChecksum() { return Endian.getDwordAsLE(m_base, m_ofs + 4); }
	public long getValidDataLength() { return Endian.getQwordAsLE(m_base, m_ofs + 8); }
	public void setValidDataLength(long v) { Endian.setQwordAsLE(m_base, m_ofs + 8, v); }
	public int getFirstCluster() { return Endian.getDwordAsLE(m_base, m_ofs + 20); }
	public void setFirstCluster(int c) { Endian.setDwordAsLE(m_base, m_ofs + 20, c); }
	public long getDataLength() { return Endian.getQwordAsLE(m_base, m_ofs + 24); }
	public void setDataLength(long v) { Endian.setQwordAsLE(m_base, m_ofs + 24, v); }

	// 0xC1 File Name (15 characters) / 0x83 Volume Label (11 characters)
	public char getFileName(int i) { return (char)Endian.getWordAsLE(m_base, m_ofs + 2 + i * 2); }
	public void setFileName(int i, char c) { Endian.setWordAsLE(m_base, m_ofs + 2 + i * 2, c); }

	/**
	 * Name hash over the up-cased name, low byte then high byte of each character.
	 */
	public static int getNameHash(String name) {
		char[] upcase = s_upcase;
		int h = 0;
		for (int i = 0; i < name.length(); i++) {
			int u = upcase[name.charAt(i)];
			h = (((h & 1) != 0) ? 0x8000 : 0) + (h >>> 1) + (u & 0xff);
			h = (((h & 1) != 0) ? 0x8000 : 0) + (h >>> 1) + (u >>> 8);
		}
		return h & 0xffff;
	}

	static void setUpcaseTable(char[] table) {
		s_upcase = table;
	}

	public static boolean isValidFileNameChar(char c) {
		// 00-1F is Invalid
		// " * / : < > ? \ | is Invalid
		if (c <= 31 || "\"*/:<>?\\|".indexOf(c) != -1) {
			return false;
		} else {
			return true;
		}
	}
}
