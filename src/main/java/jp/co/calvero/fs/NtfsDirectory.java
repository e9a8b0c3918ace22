/*
 * Lists an NTFS directory read-only. open reads the directory's MFT record and collects index
 * entries from $INDEX_ROOT and, for large indexes, from each $INDEX_ALLOCATION block marked in use
 * in $BITMAP. The entries are filtered, refreshed from their MFT records, sorted
 * case-insensitively, and kept as a singly linked list that getHead and getNext walk. Lookups by
 * name compare without case. The last subdirectory opened is cached and returned again on a name
 * match. Every modifying operation fails with an error status.
 */
package jp.co.calvero.fs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class NtfsDirectory implements BaseDirectory {

	private NtfsFs m_fs;
	private NtfsDirEntryInfo m_info;
	private NtfsDirEntryInfo m_head, m_tail;
	/**
	 * Last subdirectory opened and its name; a case-insensitive name match returns it without
	 * reading the disk again.
	 */
	private String m_prevDirName;
	private NtfsDirectory m_prevDir;

	public NtfsDirectory(NtfsFs fs) {
		m_fs = fs;
	}

	public ScsiFsStatus open(NtfsDirEntryInfo info) {
		if (info == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		// Clears any earlier listing before rebuilding from the new info.
		close();
		m_info = info;
		m_info.m_isDirectory = true;

		return listup();
	}

	// $INDEX_ROOT と、$BITMAP で使用中の $INDEX_ALLOCATION の各ブロックからエントリを集める
	private ScsiFsStatus listup() {
		long recNo = m_info.m_mftRef;
		byte[] rec = new byte[m_fs.getMftRecordSize()];
		ScsiFsStatus stat = m_fs.readMftRecord(recNo, rec);
		if (!stat.isSuccess())
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
		// The flags word at 0x16 of the MFT record header must carry the directory bit.
		if ((Endian.getWordAsLE(rec, 0x16) & NtfsFs.NTFS_MFT_RECORD_IS_DIRECTORY) == 0)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);

		NtfsAttribute[] root = m_fs.findAttributes(recNo, rec, NtfsAttribute.NTFS_ATTRIBUTE_TYPE_INDEX_ROOT, "$I30");
		if (root == null || root.length == 0 || root[0].isNonResident())
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
		byte[] value = m_fs.getResidentValue(root[0]);
		// The index must be keyed by $FILE_NAME. At least 0x20 bytes are needed so that the node
		// flags byte at 0x1c can be read.
		if (value == null || value.length < 0x20 || Endian.getDwordAsLE(value, 0x00) != NtfsAttribute.NTFS_ATTRIBUTE_TYPE_FILE_NAME)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
		ArrayList<NtfsIndexEntry> entries = new ArrayList<NtfsIndexEntry>(Arrays.asList(root[0].getIndexRootNtfsIndexEntries(m_fs)));

		if ((value[0x1c] & 0x01) != 0) {
			// LARGE_INDEX: 解放済みのブロックも 'INDX' のまま残るのでビットマップで選ぶ
			NtfsAttribute[] alloc = m_fs.findAttributes(recNo, rec, NtfsAttribute.NTFS_ATTRIBUTE_TYPE_INDEX_ALLOCATION, "$I30");
			NtfsAttribute[] bmp = m_fs.findAttributes(recNo, rec, NtfsAttribute.NTFS_ATTRIBUTE_TYPE_BITMAP, "$I30");
			if (alloc == null || alloc.length == 0 || !alloc[0].isNonResident() || bmp == null || bmp.length == 0)
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			byte[] bitmap;
			if (bmp[0].isNonResident()) {
				// A non-resident bitmap is read whole, sized by its real length.
				bitmap = new byte[(int)bmp[0].getAttributeRealSize()];
				stat = m_fs.readRuns(m_fs.getRuns(bmp), 0, bitmap, 0, bitmap.length, true);
				if (!stat.isSuccess())
					return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			} else {
				bitmap = m_fs.getResidentValue(bmp[0]);
			}
			// Example: a 16384-byte allocation with 4096-byte index blocks gives 4 blocks, checked
			// against bits 0..3 of bitmap byte 0. The k / 8 test keeps the index inside the
			// bitmap.
			long blocks = alloc[0].getAttributeRealSize() / m_fs.getIndexBufferSize();
			for (int k = 0; k < blocks && k / 8 < bitmap.length; k++) {
				if ((bitmap[k / 8] & (1 << (k % 8))) == 0)
					continue;
				NtfsIndexHeader header = new NtfsIndexHeader(m_fs, recNo, k);
				// A block whose entries cannot be read fails the whole listing.
				if (header.getNtfsIndexEntries() == null)
					return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
				entries.addAll(Arrays.asList(header.getNtfsIndexEntries()));
			}
		}

		ArrayList<NtfsDirEntryInfo> list = new ArrayList<NtfsDirEntryInfo>();
		for (NtfsIndexEntry entry : entries) {
			// DOS 名（8.3）とメタファイル（ルートの "." を含む）は出さない
			if (entry.getFileNameSpace() == NtfsIndexEntry.NTFS_FILE_NAME_DOS
					|| entry.getMftRecordNumber() < NtfsFs.NTFS_MFT_FIRST_USER)
				continue;
			String name = entry.getFileName();
			if (name == null || name.length() == 0)
				continue;
			NtfsDirEntryInfo info = new NtfsDirEntryInfo();
			info.m_name = name;
			info.m_mftRef = entry.getMftRecordNumber();
			info.m_seq = entry.getSequenceNumber();
			// Bit 0x10000000 in the $FILE_NAME flags marks a record with a file-name index, which
			// is a directory.
			info.m_isDirectory = (entry.getFileAttributes() & 0x10000000) != 0;
			info.setAttributes(entry.getFileAttributes());
			// Directories are listed with size 0.
			info.m_fileSize = info.m_isDirectory ? 0 : entry.getFileRealSize();
			info.m_dateTimeLastModified = DateTimeInfo.fromNtfsDateTime(entry.getFileModificationTime());
			// $FILE_NAME の写しは古いことがあるので MFT レコードの値で上書き
			m_fs.fillInfo(info);
			list.add(info);
		}
		// Sorted before linking, so getHead and getNext return entries in case-insensitive name
		// order.
		Collections.sort(list, new Comparator<NtfsDirEntryInfo>() {
			public int compare(NtfsDirEntryInfo a, NtfsDirEntryInfo b) {
				return String.CASE_INSENSITIVE_ORDER.compare(a.m_name, b.m_name);
			}
		});
		for (NtfsDirEntryInfo info : list)
			addInfo(info);
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}

	public BaseDirEntryInfo getDirEntryInfo() {
		return m_info;
	}

	public BaseDirEntryInfo getHead() {
		return m_head;
	}

	public BaseDirEntryInfo getNext(BaseDirEntryInfo info) {
		return (info != null ? ((NtfsDirEntryInfo)info).m_next : null);
	}

	public void close() {
		removeAllInfo();
	}

	private void addInfo(NtfsDirEntryInfo item) {
		// Appends at the tail and clears m_next, so a reused item cannot drag a stale chain along.
		item.m_next = null;
		if (m_tail == null)
			m_head = m_tail = item;
		else {
			m_tail.m_next = item;
			m_tail = item;
		}
	}

	private void removeAllInfo() {
		for (NtfsDirEntryInfo info = m_head, next; info != null; info = next) {
			// next is saved before free clears m_next.
			next = info.m_next;
			info.free();
		}
		m_head = m_tail = null;
	}

	public NtfsFs getFileSystem() {
		return m_fs;
	}

	public ScsiFsStatus getSubDirectory(String name) {
		if (name == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		// equalsIgnoreCase(null) is false, so the cache misses until a subdirectory has been
		// opened.
		if (name.equalsIgnoreCase(m_prevDirName)) {
			ScsiFsStatus stat = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			stat.setNtfsDirectory(m_prevDir);
			return stat;
		}
		return getSubDirectory(searchInfo(name));
	}

	/**
	 * Accepts only directories; any other entry gives an invalid-parameter status.
	 */
	public ScsiFsStatus getSubDirectory(BaseDirEntryInfo info1) {
		NtfsDirEntryInfo info = (NtfsDirEntryInfo)info1;
		if (info == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		if (!info.m_isDirectory)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
		if (info.m_name.equalsIgnoreCase(m_prevDirName)) {
			ScsiFsStatus stat = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			stat.setNtfsDirectory(m_prevDir);
			return stat;
		}
		NtfsDirectory dir = new NtfsDirectory(m_fs);
		ScsiFsStatus stat = dir.open(info);
		if (!stat.isSuccess())
		{
			return stat;
		}
		stat.setNtfsDirectory(dir);
		// The new directory replaces the cached one.
		m_prevDir = dir;
		m_prevDirName = info.m_name;
		return stat;
	}

	public ScsiFsStatus openFile(BaseDirEntryInfo info1) {
		NtfsDirEntryInfo info = (NtfsDirEntryInfo)info1;
		// info must be the same object as an entry of this listing; an equal entry from elsewhere
		// is not found.
		if ((info = searchInfo(info)) == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		if (info.m_isDirectory)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
		NtfsFile file = new NtfsFile();
		ScsiFsStatus stat = file.open(this, info);
		if (!stat.isSuccess())
		{
			file = null;
		}
		// On failure the status carries a null file.
		stat.setNtfsFile(file);
		return stat;
	}

	// 読み込み専用: 変更系はすべて失敗
	public ScsiFsStatus createFile(String name, long size, boolean readOnly, boolean archive, boolean hidden, boolean system) {
		// Creating a file reports a create error; the other changes report a write error.
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_CREATE_ERROR);
	}

	public ScsiFsStatus deleteFile(String name) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}

	public ScsiFsStatus deleteSubDirectory(String name) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}

	/**
	 * Empty: this class takes no lock.
	 */
	public void acquire() {
	}

	public void release() {
	}

	public ScsiFsStatus createSubDirectory(String name, boolean readOnly, boolean hidden, boolean system) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}

	public ScsiFsStatus moveEntry(String from, BaseDirectory toDir, String toName) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}

	public ScsiFsStatus moveEntry(String from, BaseDirectory toDir, String toName, FileAttribute attr, DateTimeInfo mtime) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}

	protected NtfsDirEntryInfo searchInfo(NtfsDirEntryInfo item) {
		// Matches by object identity, not by name.
		for (NtfsDirEntryInfo info = m_head; info != null; info = info.m_next) {
			if (item == info)
				return info;
		}
		return null;
	}

	protected NtfsDirEntryInfo searchInfo(String name) {
		// Returns the first case-insensitive match, which is the first in sort order.
		for (NtfsDirEntryInfo info = m_head; info != null; info = info.m_next) {
			if (name.equalsIgnoreCase(info.m_name))
				return info;
		}
		return null;
	}

}
