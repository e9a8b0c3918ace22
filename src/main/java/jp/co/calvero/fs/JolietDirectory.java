/*
 * Lists and navigates one directory of an ISO9660 or Joliet volume in read-only mode. open reads
 * the directory's whole extent with a single sector request, and listup turns its records into a
 * doubly linked list of entries. At the root, listup first adds an entry for a whole-disc image
 * when ripping is possible. Name lookups walk the list ignoring case, and subdirectories are built
 * on demand with this directory as parent, while the last one returned is cached by name. Every
 * create, delete and move call returns an error status.
 */
package jp.co.calvero.fs;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

public class JolietDirectory implements BaseDirectory {

	private JolietFs m_fs;
	private JolietDirectory m_parent;
	private JolietDirEntryInfo m_info;
	private JolietDirEntryInfo m_head, m_tail;
	/**
	 * Cache of the last subdirectory returned by getSubDirectory, keyed by the entry name.
	 */
	private String m_prevDirName;
	private JolietDirectory m_prevDir;

	public JolietDirectory(JolietFs fs, JolietDirectory parent) {
		m_fs = fs;
		m_parent = parent;
	}

	public ScsiFsStatus open(JolietDirEntryInfo info) {
		if (info == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		close();
		m_info = info;
		m_info.m_isDirectory = true;

		listup();
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}

	private void listup() {

		// Joliet volumes store names as big-endian UCS-2, read here as UTF-16BE. Other volumes are
		// decoded as MS932.
		String charSet = "MS932";
		if (m_fs.m_joliet) {
			charSet = "UTF-16BE";
		}

		int sectorSize = m_fs.getSectorSize();
		if (m_info.m_ExtLength < 0 || sectorSize <= 0)
			return;
		// Rounds the extent up to whole sectors. For example, 3000 bytes with 2048-byte sectors
		// gives 4096 bytes, which is 2 sectors.
		long bufferSize = ((long)m_info.m_ExtLength + sectorSize - 1) / sectorSize * sectorSize;
		if (bufferSize > Integer.MAX_VALUE)
			return;
		int sectorCount = (int)(bufferSize / sectorSize);
		byte[] sector = new byte[(int)bufferSize];
		ScsiFsStatus stat = m_fs.readSector(m_info.m_ExtLocation, sectorCount, sector);
		if (!stat.isSuccess()) {
			return;
		}

		if (m_parent == null && m_fs.canRipping()) {
			// 先頭に UDF と ISO9660 も含めた丸ごとバックアップファイルを追加
			JolietDirEntryInfo info = new JolietDirEntryInfo();
			info.m_name = new String("BD_DVD_MEDIA_IMAGE.iso");
			info.m_isDirectory = false;
			info.m_ExtLocation = 0;
			info.m_ExtLength = 0;
			stat = m_fs.getTotalClusters();
			if (stat.isSuccess())
			{
				// The image size is total clusters times cluster size. It stays 0 if the count
				// cannot be read.
				info.m_fileSize = (long)stat.getReturnValue() * m_fs.getClusterSize();
			}
			DateTimeInfo dateTime = new DateTimeInfo();
			info.m_dateTimeLastModified = info.m_dateTimeLastAccessed = info.m_dateTimeCreate = dateTime;
			addInfo(info);
		}

		// Byte 0 of each record is its length, and the loop advances by that length at the end.
		for (int offClus = 0; offClus < m_info.m_ExtLength;) {
			if (sector[offClus] == 0) {
				// 2048byte境界に整列させる
				offClus = (offClus / 0x800 + 1) * 0x800;
				continue;
			}
			// Stops if the 33-byte fixed header plus the name, whose length is at byte 32, would
			// run past the buffer.
			if (offClus + 34 > sector.length ||
					offClus + 33 + (sector[offClus + 32] & 0xff) > sector.length)
				break;
			if ((sector[offClus + 1] == 0) &&							// ExtendedAttributeRecords
					(sector[offClus + 25] & 0xfc) == 0 &&				// 隠し・ディレクトリ以外のフラグは未対応
					(sector[offClus + 26] == 0) &&						// Physical_FileUnit
					(sector[offClus + 27] == 0) &&						// InterleaveGap
					!(sector[offClus + 32] == 1 && sector[offClus + 33] == 0x00) &&	// "." (0x00)
					!(sector[offClus + 32] == 1 && sector[offClus + 33] == 0x01)) {	// ".." (0x01)
				JolietDirEntryInfo info = new JolietDirEntryInfo();
				// Flag byte 25 has bit 0 for hidden and bit 1 for directory.
				info.m_isHidden = ((sector[offClus + 25] & 1) != 0 ? true : false);
				info.m_isDirectory = ((sector[offClus + 25] & 2) != 0 ? true : false);
				// Location and length are read from the little-endian halves of the
				// both-byte-order fields.
				info.m_ExtLocation = Endian.getDwordAsLE(sector, offClus + 2);
				info.m_ExtLength = Endian.getDwordAsLE(sector, offClus + 10);
				if (!info.isDirectory()) {
					info.m_fileSize = info.m_ExtLength & 0xffffffffL;
					info.m_ExtLength = 0;
				}

				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// Bytes 18 to 23 hold years since 1900, then month, day, hour, minute and second.
				// Byte 24 is the offset from GMT in 15-minute steps, so subtracting it gives UTC.
				// For example, offset 37 with hour 12 gives 12 - 9 = 3, and 15 minutes come off
				// the minute.
				cal.set((sector[offClus + 18] & 0xff) + 1900, sector[offClus + 19] - 1, sector[offClus + 20],
						sector[offClus + 21] - sector[offClus + 24] / 4,
						sector[offClus + 22] - sector[offClus + 24] % 4 * 15,
						sector[offClus + 23]);
				cal.set(Calendar.MILLISECOND, 0);
				cal.getTimeInMillis();	// the fields are UTC: the time is taken before the zone changes
				cal.setTimeZone(TimeZone.getDefault());
				DateTimeInfo dateTime = new DateTimeInfo();
				dateTime.setJavaTime(cal.getTimeInMillis());
				info.m_dateTimeLastModified = info.m_dateTimeLastAccessed = info.m_dateTimeCreate = dateTime;

				info.m_name = "";
				try {
					info.m_name = new String(sector, offClus + 33, sector[offClus + 32] & 0xff, charSet);
					int pos = info.m_name.lastIndexOf(';');	// ;1 をカット
					if (pos != -1)
						info.m_name = info.m_name.substring(0, pos);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				if (m_parent != null && !info.isDirectory() && info.m_name != null && m_info.m_name != null) {
					// Inside root-level MPEGAV or SEGMENT on a CD-bridge volume, files are marked
					// as raw with a RIFF header, and they can optionally be renamed to .mpg.
					if ((m_info.m_name.equals("MPEGAV") || m_info.m_name.equals("SEGMENT")) && m_parent.isRoot() && m_fs.isCdBridge()) {
						info.m_2352 = true;
						info.m_riff = true;
						if (m_fs.isVcdExtChange()) {
							int pos = info.m_name.lastIndexOf('.');
							if (pos > 0)
								info.m_name = info.m_name.substring(0, pos) + ".mpg";	// 拡張子を .mpg にリネーム
						}
					}
					else if (m_info.m_name.equals("PICTURES") && m_parent.isRoot() && m_fs.isOffsetClearable()) {
						if (info.m_name.equals("JACKET01.00N") || info.m_name.equals("JACKET01.00S") || info.m_name.equals("JACKET01.00T")) {
							info.m_2352 = true;
							info.m_riff = true;
						}
					}
					if (info.m_2352) {				
						// Each 2048-byte sector counts as one CDDA block, with a 44-byte header
						// added for RIFF. For example, 4096 bytes becomes 2 blocks plus 44.
						info.m_fileSize = (info.m_fileSize / 2048) * ScsiReqBlockCd.CDDA_BLOCK_LEN + (info.m_riff ? 44 : 0);
					}
				}

				// Entries whose name came out empty are dropped.
				if (info.m_name.length() != 0)
					addInfo(info);
			}
			offClus += sector[offClus] & 0xff;
		}
	}

	public BaseDirEntryInfo getDirEntryInfo() {
		return m_info;
	}

	public BaseDirEntryInfo getHead() {
		return m_head;
	}

	public BaseDirEntryInfo getNext(BaseDirEntryInfo info) {
		// A null entry yields null instead of failing.
		return (info != null ? ((JolietDirEntryInfo)info).m_next : null);
	}

	/**
	 * Frees every entry. The cached subdirectory is not cleared.
	 */
	public void close() {
		removeAllInfo();
	}

	private void addInfo(JolietDirEntryInfo item) {
		item.m_prev = item.m_next = null;
		if (m_tail == null)
			m_head = m_tail = item;
		else {
			m_tail.m_next = item;
			item.m_prev = m_tail;
			m_tail = item;
		}
	}

	private void removeAllInfo() {
		// The next link is taken before free, because free clears m_next.
		for (JolietDirEntryInfo info = m_head, next; info != null; info = next) {
			next = info.m_next;
			info.free();
		}
		m_head = m_tail = null;
	}

	public JolietFs getFileSystem() {
		return m_fs;
	}

	public boolean isRoot() {
		return m_parent == null;
	}

	public int getClusterSize() {
		return m_fs.getClusterSize();
	}

	public ScsiFsStatus getSubDirectory(String name) {
		if (name == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		// A cached hit returns the same directory object. When nothing has been cached yet, the
		// name is null, so the comparison is false.
		if (name.equalsIgnoreCase(m_prevDirName)) {
			ScsiFsStatus stat = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			stat.setJolietDirectory(m_prevDir);
			return stat;
		}
		return getSubDirectory(searchInfo(name));
	}

	public ScsiFsStatus getSubDirectory(BaseDirEntryInfo info1) {
		JolietDirEntryInfo info = (JolietDirEntryInfo)info1;
		if (info == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		if (info.m_name.equalsIgnoreCase(m_prevDirName)) {
			ScsiFsStatus stat = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			stat.setJolietDirectory(m_prevDir);
			return stat;
		}
		// Passing this as parent makes isRoot false in the child and lets its listup apply the
		// root-level folder checks.
		JolietDirectory dir = new JolietDirectory(m_fs, this);
		ScsiFsStatus stat = dir.open(info);
		if (!stat.isSuccess())
		{
			dir = null;
		}
		stat.setJolietDirectory(dir);
		m_prevDir = dir;
		m_prevDirName = info.m_name;
		return stat;
	}

	public ScsiFsStatus openFile(BaseDirEntryInfo info1) {
		JolietDirEntryInfo info = (JolietDirEntryInfo)info1;
		// The lookup is by identity, so only entries from this directory's current list are
		// accepted. Copies made with dup are not found.
		if ((info = searchInfo(info)) == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		if (info.m_isDirectory || info.m_isVolumeLabel)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
		JolietFile file = new JolietFile();
		ScsiFsStatus stat = file.open(this, info);
		if (!stat.isSuccess())
		{
			file = null;
		}
		stat.setJolietFile(file);
		return stat;
	}

	/**
	 * The volume is read-only, so create, delete and move operations fail without touching the
	 * media.
	 */
	public ScsiFsStatus createFile(String name, long size, boolean readOnly, boolean archive, boolean hidden, boolean system) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_CREATE_ERROR);
	}

	public ScsiFsStatus deleteFile(String name) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}

	public ScsiFsStatus deleteSubDirectory(String name) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}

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

	protected JolietDirEntryInfo searchInfo(JolietDirEntryInfo item) {
		for (JolietDirEntryInfo info = m_head; info != null; info = info.m_next) {
			if (item == info)
				return info;
		}
		return null;
	}

	/**
	 * The first entry matching the name, ignoring case, wins. name must not be null.
	 */
	protected JolietDirEntryInfo searchInfo(String name) {
		for (JolietDirEntryInfo info = m_head; info != null; info = info.m_next) {
			if (name.equalsIgnoreCase(info.m_name))
				return info;
		}
		return null;
	}

}
