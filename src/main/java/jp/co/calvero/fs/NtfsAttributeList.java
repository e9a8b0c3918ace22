/*
 * Cursor over one $ATTRIBUTE_LIST entry in a shared byte array. Each getter reads a little-endian
 * field at a fixed distance from m_ofs; toward moves the cursor. dup copies only the cursor, and
 * the copy still reads the same array.
 */
package jp.co.calvero.fs;

/**
 * $ATTRIBUTE_LIST の1エントリを指すカーソル。
 */
public class NtfsAttributeList implements Cloneable {
	private byte[] m_base;
	private int m_ofs;

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
	public NtfsAttributeList dup() {
		return (NtfsAttributeList)clone();
	}

	public NtfsAttributeList(byte[] base, int ofs) {
		m_base = base;
		m_ofs = ofs;
	}
	public void toward(int ofs) {
		// Relative move; adding getRecordLength() steps to the next entry.
		m_ofs += ofs;
	}

	public int getAttributeType() {
		return Endian.getDwordAsLE(m_base, m_ofs + 0x00);
	}
	public int getRecordLength() {
		// 読み取り範囲外は 0（呼び出し側が走査を止める）
		if (m_ofs < 0 || m_ofs + 0x1a > m_base.length)
			return 0;
		return Endian.getWordAsLE(m_base, m_ofs + 0x04);
	}
	public int getNameLength() {
		return Endian.getByteAsLE(m_base, m_ofs + 0x06);
	}
	public int getNameOffset() {
		return Endian.getByteAsLE(m_base, m_ofs + 0x07);
	}
	public long getMftRecordNumber() {
		// The low 48 bits of the file reference are the MFT record number; the top 16 bits, the
		// sequence number, are dropped.
		return Endian.getQwordAsLE(m_base, m_ofs + 0x10) & 0xFFFFFFFFFFFFL;
	}
	public int getAttributeId() {
		return Endian.getWordAsLE(m_base, m_ofs + 0x18);
	}
	public String getName() {
		// The name length counts UTF-16 code units, two bytes each, starting at the name offset.
		int len = getNameLength();
		char[] temp = new char[len];
		for (int i = 0; i < len; i++) {
			temp[i] = (char)Endian.getWordAsLE(m_base, m_ofs + getNameOffset() + i * 2);
		}
		return new String(temp);
	}
}
