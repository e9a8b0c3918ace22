/*
 * Reads one NTFS attribute record in place, as an offset into a shared byte buffer. Getters cover
 * the common header and both the resident and non-resident layouts, which overlap from offset
 * 0x10. For non-resident attributes, data runs are decoded into cluster extents, and those
 * clusters are read through NtfsFs into one contiguous buffer. Index-root entries and
 * attribute-list records are then walked from that buffer or, for resident values, straight from
 * the attribute. dup gives a second cursor on the same bytes, so walkers can keep snapshots while
 * stepping with toward.
 */
package jp.co.calvero.fs;

import java.util.ArrayList;

public class NtfsAttribute implements Cloneable {
	// NTFS_ATTRIBUTE_TYPE
	static final int NTFS_ATTRIBUTE_TYPE_STANDARD_INFORMATION = 0x00000010;
	static final int NTFS_ATTRIBUTE_TYPE_ATTRIBUTE_LIST = 0x00000020;
	static final int NTFS_ATTRIBUTE_TYPE_FILE_NAME = 0x00000030;
	static final int NTFS_ATTRIBUTE_TYPE_OBJECT_ID = 0x00000040;
	static final int NTFS_ATTRIBUTE_TYPE_SECURITY_DESCRIPTOR = 0x00000050;
	static final int NTFS_ATTRIBUTE_TYPE_VOLUME_NAME = 0x00000060;
	static final int NTFS_ATTRIBUTE_TYPE_VOLUME_INFORMATION = 0x00000070;
	static final int NTFS_ATTRIBUTE_TYPE_DATA = 0x00000080;
	static final int NTFS_ATTRIBUTE_TYPE_INDEX_ROOT = 0x00000090;
	static final int NTFS_ATTRIBUTE_TYPE_INDEX_ALLOCATION = 0x000000a0;
	static final int NTFS_ATTRIBUTE_TYPE_BITMAP = 0x000000b0;
	static final int NTFS_ATTRIBUTE_TYPE_REPARSE_POINT = 0x000000c0;
	static final int NTFS_ATTRIBUTE_TYPE_EA_INFORMAION = 0x000000d0;
	static final int NTFS_ATTRIBUTE_TYPE_EA = 0x000000e0;
	static final int NTFS_ATTRIBUTE_TYPE_PROPERTY_SET = 0x000000f0;
	static final int NTFS_ATTRIBUTE_TYPE_LOGGED_UTILITY_STREAM = 0x00000100;
	
	/**
	 * These two share the OBJECT_ID and REPARSE_POINT codes, so a type value alone cannot tell
	 * them apart.
	 */
	static final int NTFS_ATTRIBUTE_TYPE_VOLUME_VERSION = 0x00000040;
	static final int NTFS_ATTRIBUTE_TYPE_SYMBOLIC_LINK = 0x000000c0;
	
	static final int NTFS_ATTRIBUTE_TYPE_END_MARKER = 0xffffffff;


	static final int NTFS_ATTRIBUTE_FLAGS_COMPRESSED = 0x0001;
	static final int NTFS_ATTRIBUTE_FLAGS_ENCRYPTED = 0x4000;
	static final int NTFS_ATTRIBUTE_FLAGS_SPARSE = 0x8000;


	private byte[] m_base;
	private int m_ofs;

	/**
	 * Object.clone copies only the buffer reference and offset, so the clone shares m_base; moving
	 * it with toward leaves the original in place.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// this should never happen since we are cloneable
			throw new InternalError(e.toString()); 
		}
	}
	public NtfsAttribute dup() {
		return (NtfsAttribute)clone();
	}

	public NtfsAttribute(byte[] base, int ofs) {
		m_base = base;
		m_ofs = ofs;
	}
	public void toward(int ofs) {
		m_ofs += ofs;
	}
	public BytePtr getPtr() {
		return new BytePtr(m_base, m_ofs);
	}

	public int getAttributeType() {
		return Endian.getDwordAsLE(m_base, m_ofs + 0x00);
	}
	public int getTotalLength() {
		return Endian.getDwordAsLE(m_base, m_ofs + 0x04);
	}
	public int getNonResidentFlag() {
		return Endian.getByteAsLE(m_base, m_ofs + 0x08);
	}
	public boolean isNonResident() {
		return getNonResidentFlag() != 0;
	}
	public int getNameLength() {
		return Endian.getByteAsLE(m_base, m_ofs + 0x09);
	}
	public boolean isNamed() {
		return getNameLength() != 0;
	}
	public int getNameOffset() {
		return Endian.getWordAsLE(m_base, m_ofs + 0x0a);
	}

	public int getAttributeFlags() {
		return Endian.getWordAsLE(m_base, m_ofs + 0x0c);
	}
	public int getAttributeId() {
		return Endian.getWordAsLE(m_base, m_ofs + 0x0e);
	}
	/**
	 * Offsets 0x10 to 0x16 hold meaning only for resident attributes; the getters below read the
	 * same bytes with the non-resident layout, so check isNonResident first.
	 */
	public int getAttributeLength() {
		return Endian.getDwordAsLE(m_base, m_ofs + 0x10);
	}
	public int getAttributeOffset() {
		return Endian.getWordAsLE(m_base, m_ofs + 0x14);
	}
	public int getIndexedFlag() {
		return Endian.getByteAsLE(m_base, m_ofs + 0x16);
	}
	/**
	 * ofs is relative to the resident value, not to the record start.
	 */
	public int getAttribute(int ofs) {
		return Endian.getByteAsLE(m_base, m_ofs + ofs + getAttributeOffset());
	}

	public long getStartingVCN() {
		return Endian.getQwordAsLE(m_base, m_ofs + 0x10);
	}
	public long getLastVCN() {
		return Endian.getQwordAsLE(m_base, m_ofs + 0x18);
	}
	public int getDataRunsOffset() {
		return Endian.getWordAsLE(m_base, m_ofs + 0x20);
	}
	public int getCompressionUnitSize() {
		return Endian.getWordAsLE(m_base, m_ofs + 0x22);
	}
	public long getAttributeAllocatedSize() {
		return Endian.getQwordAsLE(m_base, m_ofs + 0x28);
	}
	public long getAttributeRealSize() {
		return Endian.getQwordAsLE(m_base, m_ofs + 0x30);
	}
	public long getStreamDataSize() {
		return Endian.getQwordAsLE(m_base, m_ofs + 0x38);
	}

	private char getNameChar(int pos) {
		return (char)Endian.getWordAsLE(m_base, m_ofs + pos * 2 + getNameOffset());
	}
	private char getVolumeNameChar(int pos) {
		return (char)Endian.getWordAsLE(m_base, m_ofs + pos * 2 + getAttributeOffset());
	}
	/**
	 * A resident value yields length / 2 little-endian UTF-16 units; a non-resident one yields an
	 * empty string.
	 */
	public String getVolumeName() {
		if (getNonResidentFlag() == 0) {
			int nameLength = getAttributeLength() / 2;
			char[] temp = new char[nameLength];
			for (int i = 0; i < nameLength; i++) {
				temp[i] = getVolumeNameChar(i);
			}
			return new String(temp);
		} else {
			return "";
		}
	}
	public String getName() {
		int nameLength = getNameLength();
		char[] temp = new char[nameLength];
		for (int i = 0; i < nameLength; i++) {
			temp[i] = getNameChar(i);
		}
		return new String(temp);
	}
	private int getDataRunByte(int pos) {
		return Endian.getByteAsLE(m_base, m_ofs + getDataRunsOffset() + pos);
	}
	/**
	 * Each run starts with a header byte: its low nibble is the byte count of the length and its
	 * high nibble that of the offset delta, and a zero header ends the list. Deltas accumulate, so
	 * each run holds an absolute cluster. E.g. 0x21 0x18 0x34 0x56 gives length 24 and delta
	 * 0x5634, which is 22068.
	 */
	public NtfsDataRun[] getDataRunList() {
		ArrayList<NtfsDataRun> v = new ArrayList<NtfsDataRun>();
		if (isNonResident()) {
			long offset = 0;
			int p = 0;
			while (true) {
				int flags = getDataRunByte(p++);
				if (flags == 0) {
					break;
				}
				int length;
				length = 0;
				for (int i = 0; i < (flags >> 0 & 0x0f); i++, p++) {
					length |= (getDataRunByte(p) & 0xff) << (i * 8);
				}
				long offset_delta;
				offset_delta = 0;
				for (int i = 0; i < (flags >> 4 & 0x0f); i++, p++) {
					offset_delta |= (long)(getDataRunByte(p) & 0xff) << (i * 8);
				}
				
				if (offset_delta != 0) {
					// if sign bit is set
					int sign_bit = ((flags >> 4) & 0x0f) * 8 - 1;
					if ((offset_delta & (1L << sign_bit)) != 0) {
						// sign-extend the negative delta
						long sign_unit = 1L << (sign_bit + 1);
						offset -= (sign_unit - (offset_delta & (sign_unit - 1)));
					} else {
						offset += offset_delta;
					}
					
					v.add(new NtfsDataRun(offset, length));
				} else {
					// sparse run
					v.add(new NtfsDataRun(0, length));
				}
			}
		}
		return v.toArray(new NtfsDataRun[v.size()]);
	}
	private int getIndexRootFirstIndexEntryOffset() {
		// The index node header begins at value + 0x10, and its first dword gives the first-entry
		// offset relative to itself; hence the extra 0x10 when the entry is placed below.
		return Endian.getDwordAsLE(m_base, m_ofs + getAttributeOffset() + 0x10);
	}
	public NtfsIndexEntry[] getIndexRootNtfsIndexEntries(NtfsFs ntfs) {
		ArrayList<NtfsIndexEntry> ret = new ArrayList<NtfsIndexEntry>();
		if (isNonResident()) {
			// Every run is read in order into one buffer sized total clusters times cluster size;
			// a failed read stops the loop and leaves the result empty.
			NtfsDataRun[] nr = getDataRunList();
			int nClusterNum = 0;
			for (NtfsDataRun run : nr) {
				nClusterNum += run.m_length;
			}
			byte[] buffer = new byte [nClusterNum * ntfs.getClusterSize()];
			ScsiFsStatus status = null;
			int offset = 0;
			for (NtfsDataRun run : nr) {
				status = ntfs.readCluster(run.m_offset, run.m_length, new BytePtr(buffer, offset));
				if (!status.isSuccess()) {
					break;
				}
				offset += (run.m_length * ntfs.getClusterSize());
			}
			if (status.isSuccess()) {
				// The first dword of the gathered buffer is taken as the offset of the first
				// entry.
				int entry_ofs = Endian.getDwordAsLE(buffer, 0x00);
				NtfsIndexEntry entry = new NtfsIndexEntry(buffer, entry_ofs);
				// Each entry is copied with dup before the cursor moves; the entry reporting
				// isLast is not added, and a non-positive size ends the walk rather than looping
				// on the same entry.
				while (!entry.isLast()) {
					if (entry.getIndexEntrySize() <= 0) {
						break;
					}
					ret.add(entry.dup());
					entry.toward(entry.getIndexEntrySize());
				};
			}
		} else {
			int ofs = getIndexRootFirstIndexEntryOffset();
			NtfsIndexEntry entry = new NtfsIndexEntry(m_base, m_ofs + getAttributeOffset() + ofs + 0x10);
			while (!entry.isLast()) {
				if (entry.getIndexEntrySize() <= 0) {
					break;
				}
				ret.add(entry.dup());
				entry.toward(entry.getIndexEntrySize());
			};
		}
		return ret.toArray(new NtfsIndexEntry[ret.size()]);
	}
	public NtfsAttributeList[] getAttributeList(NtfsFs ntfs) {
		ArrayList<NtfsAttributeList> ret = new ArrayList<NtfsAttributeList>();
		if (isNonResident()) {
			NtfsDataRun[] nr = getDataRunList();
			int nClusterNum = 0;
			for (NtfsDataRun run : nr) {
				nClusterNum += run.m_length;
			}
			byte[] buffer = new byte [nClusterNum * ntfs.getClusterSize()];
			ScsiFsStatus status = null;
			int offset = 0;
			for (NtfsDataRun run : nr) {
				status = ntfs.readCluster(run.m_offset, run.m_length, new BytePtr(buffer, offset));
				if (!status.isSuccess()) {
					break;
				}
				offset += (run.m_length * ntfs.getClusterSize());
			}
			if (status.isSuccess()) {
				// Records are consumed until the real size, or the resident value length below,
				// runs out; e.g. a size of 96 with 32-byte records yields three records.
				long length = getAttributeRealSize();
				NtfsAttributeList entry = new NtfsAttributeList(buffer, 0);
				while (length > 0) {
					if (entry.getRecordLength() <= 0) {
						break;
					}
					ret.add(entry.dup());
					length -= entry.getRecordLength();
					entry.toward(entry.getRecordLength());
				};
			}
		} else {
			int length = getAttributeLength();
			NtfsAttributeList entry = new NtfsAttributeList(m_base, m_ofs + getAttributeOffset());
			while (length > 0) {
				if (entry.getRecordLength() <= 0) {
					break;
				}
				ret.add(entry.dup());
				length -= entry.getRecordLength();
				entry.toward(entry.getRecordLength());
			};
		}
		return ret.toArray(new NtfsAttributeList[ret.size()]);
	}
}
