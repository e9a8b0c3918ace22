/*
 * Parses an NTFS directory index record from a byte buffer at a given offset into an array of
 * entries. The buffer constructors interpret at once, while the block constructor first fills a
 * buffer through the file system's readIndexHeader. Interpretation checks the magic number,
 * restores sector-end words from the update sequence array, then walks the entries. When any step
 * bails out, m_entries stays null, and load reports that as failure.
 */
package jp.co.calvero.fs;

import java.util.ArrayList;

public class NtfsIndexHeader implements Cloneable {

	//
	// NTFS のディレクトリインデックスヘッダ
	//
	final static int NTFS_INDEX_HEADER_MAGIC_NUMBER = 0x58444e49;				// 'INDX'

	private byte[] m_base;
	private int m_ofs;
	private NtfsFs m_fs;
	private NtfsIndexEntry m_entries[];

	/**
	 * Object.clone copies field references, so a clone shares m_base and the entry array with the
	 * original.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new InternalError(ex.toString());
		}
	}
	public NtfsIndexHeader dup() {
		return (NtfsIndexHeader)clone();
	}

	public NtfsIndexHeader(NtfsFs fs, byte[] base, int ofs) {
		m_fs = fs;
		m_base = base;
		m_ofs = ofs;
		m_entries = null;

		interpret();
	}
	public NtfsIndexHeader(NtfsFs fs, byte[] base) {
		this(fs, base, 0);
	}
	public NtfsIndexHeader(NtfsFs fs, long parent, int block) {
		this(fs, null, 0);

		load(parent, block);
	}
	private void interpret() {
		if (m_base == null)
			return;

		if (getMagicNumber() != NTFS_INDEX_HEADER_MAGIC_NUMBER)
			return;

		fixup();

		parseEntries();
	}
	/**
	 * Replaces any earlier buffer with a fresh one sized by the file system; a successful read
	 * still returns an error status when no entry array was built, for example when the magic
	 * number differs.
	 */
	public ScsiFsStatus load(long parent, int block) {
		m_base = new byte[m_fs.getIndexBufferSize()];
		if (m_base == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);

		ScsiFsStatus status;

		status = m_fs.readIndexHeader(parent, block, m_base);
		if (status.isSuccess()) {
			interpret();

			if (m_entries != null)
				status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			else
				status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
		}

		return status;
	}
	public int getMagicNumber() {
		return Endian.getDwordAsLE(m_base, m_ofs + 0x00);
	}
	private int getUpdateSequenceOffset() {
		return Endian.getWordAsLE(m_base, m_ofs + 0x04);
	}
	private int getUpdateSequenceSize() {
		return Endian.getWordAsLE(m_base, m_ofs + 0x06);
	}
	public long getLSN() {
		return Endian.getQwordAsLE(m_base, m_ofs + 0x08);
	}
	public long getVCN() {
		return Endian.getQwordAsLE(m_base, m_ofs + 0x10);
	}
	public int getIndexEntriesOffset() {
		return Endian.getDwordAsLE(m_base, m_ofs + 0x18);
	}
	public int getIndexEntriesSize() {
		return Endian.getDwordAsLE(m_base, m_ofs + 0x1c);
	}
	public int getIndexEntriesAllocatedSize() {
		return Endian.getDwordAsLE(m_base, m_ofs + 0x20);
	}
	public int getLeafNodeFlag() {
		return Endian.getByteAsLE(m_base, m_ofs + 0x24);
	}
	private int getUpdateSequenceNumber() {
		return Endian.getWordAsLE(m_base, m_ofs + getUpdateSequenceOffset());
	}
	/**
	 * Index 0 maps to the word just after the sequence number, so entry i sits at offset + (i + 1)
	 * * 2.
	 */
	private int getUpdateSequence(int i) {
		return Endian.getWordAsLE(m_base, m_ofs +
				getUpdateSequenceOffset() + (i + 1) * 2);
	}
	// Restores the last word of each 512-byte sector from the update sequence array
	private void fixup() {
		int size;
		int i;
		int usn;

		// The stored count includes the sequence number itself; a count of 3 covers two sectors,
		// whose words at 510 and 1022 are put back.
		size = getUpdateSequenceSize() - 1;

		if (size > 0) {
			if (getUpdateSequenceOffset() + (size + 1) * 2 > m_base.length - m_ofs)
				return;

			usn = getUpdateSequenceNumber();

			for (i = 0; i < size; i++) {
				if ((i + 1) * 512 > m_base.length - m_ofs)
					break;
				if (Endian.getWordAsLE(m_base, m_ofs + (i + 1) * 512 - 2) == usn)
					Endian.setWordAsLE(m_base, m_ofs + (i + 1) * 512 - 2, getUpdateSequence(i));
			}
		}
	}
	private void parseEntries() {
		NtfsIndexEntry entry;
		int ofs;
		long size;

		if (getIndexEntriesOffset() < 0)
			return;
		// The entries offset counts from 0x18, so an offset of 0x28 puts the first entry at m_ofs
		// + 0x40.
		ofs = m_ofs + getIndexEntriesOffset() + 0x18;
		if (ofs < 0 || m_base.length - ofs < 0x10)
			return;

		entry = new NtfsIndexEntry(m_base, ofs);

		ArrayList<NtfsIndexEntry> ary = new ArrayList<NtfsIndexEntry>();
		for (;;) {
			if (m_base.length - ofs < 0x10)
				return;
			if (entry.isLast())
				break;
			size = entry.getIndexEntrySize();
			// A zero or oversized length would loop forever or run past the buffer, so parsing
			// stops without assigning m_entries; the terminating entry is never added.
			if (size <= 0 || size > m_base.length - ofs)
				return;
			ary.add(entry.dup());
			entry.toward(entry.getIndexEntrySize());
			ofs += (int)size;
		}
		m_entries = ary.toArray(new NtfsIndexEntry[ary.size()]);
	}
	public NtfsIndexEntry[] getNtfsIndexEntries() {
		return m_entries;
	}
}
