/*
 * Read-only handle on a file's unnamed $DATA stream. open reads the MFT record through NtfsFs and
 * keeps either a copy of a resident value or the run list of a non-resident stream. read copies
 * bytes from the current position and advances it, returning zeros for bytes past the initialized
 * size without reading the disk. open must be called before read; close drops the buffers, and
 * write always fails.
 */
package jp.co.calvero.fs;

import java.util.Arrays;

public class NtfsFile implements BaseFile {
	private NtfsFs m_fs;
	private byte[] m_resident;			// 常駐 $DATA の値
	private NtfsDataRun[] m_runs;		// 非常駐 $DATA のランリスト
	private long m_fileSize;
	private long m_initSize;			// 初期化済みサイズ（以降はゼロ）
	private long m_curPos;
	private boolean m_isOpened;

	public boolean isOpened() {
		return m_isOpened;
	}
	public ScsiFsStatus open(NtfsDirectory d, NtfsDirEntryInfo info) {
		close();
		m_fs = d.getFileSystem();
		byte[] rec = new byte[m_fs.getMftRecordSize()];
		ScsiFsStatus status = m_fs.readMftRecord(info.m_mftRef, rec);
		if (!status.isSuccess())
			return status;
		// A nonzero expected sequence number that differs from the record's word at 0x10 means the
		// reference is stale, so it is reported as not found.
		if (info.m_seq != 0 && Endian.getWordAsLE(rec, 0x10) != info.m_seq)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		NtfsAttribute[] data = m_fs.findAttributes(info.m_mftRef, rec, NtfsAttribute.NTFS_ATTRIBUTE_TYPE_DATA, "");
		if (data == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
		m_resident = new byte[0];
		if (data.length != 0 && !data[0].isNonResident()) {
			m_resident = m_fs.getResidentValue(data[0]);
			if (m_resident == null)
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			m_fileSize = m_initSize = m_resident.length;
		} else if (data.length != 0) {
			// 圧縮・暗号化ストリームは未対応
			if ((data[0].getAttributeFlags() & (NtfsAttribute.NTFS_ATTRIBUTE_FLAGS_COMPRESSED | NtfsAttribute.NTFS_ATTRIBUTE_FLAGS_ENCRYPTED)) != 0)
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
			m_resident = null;
			m_runs = m_fs.getRuns(data);
			m_fileSize = data[0].getAttributeRealSize();
			// Clamped so that a stream whose initialized size exceeds its real size never reads
			// disk data past the end of the file.
			m_initSize = Math.min(data[0].getStreamDataSize(), m_fileSize);
		}
		info.m_fileSize = m_fileSize;
		m_curPos = 0;
		m_isOpened = true;
		status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		status.setNtfsFile(this);
		return status;
	}
	public void close() {
		m_isOpened = false;
		m_resident = null;
		m_runs = null;
	}

	public void flush() {
	}

	public ScsiFsStatus read(byte[] buf, int ofs, int count) {
		if (!isOpened()) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_HANDLE);
		}
		if (m_curPos >= m_fileSize) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_END_OF_FILE);
		}
		// Count is clamped to the bytes left; e.g. size 1000, position 900 and count 512 read 100
		// bytes.
		if (count > m_fileSize - m_curPos) {
			count = (int)(m_fileSize - m_curPos);
		}
		if (m_resident != null) {
			ByteArray.memcpy(buf, ofs, m_resident, (int)m_curPos, count);
		} else {
			// Only bytes below m_initSize come from disk; e.g. init 600, position 500 and count
			// 300 give valid 100, and the other 200 bytes are zero-filled below.
			int valid = (int)Math.max(0, Math.min(count, m_initSize - m_curPos));
			if (valid > 0) {
				ScsiFsStatus status = m_fs.readRuns(m_runs, m_curPos, buf, ofs, valid, false);
				if (!status.isSuccess()) {
					return status;
				}
			}
			Arrays.fill(buf, ofs + valid, ofs + count, (byte)0);
		}
		m_curPos += count;
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		status.setReturnValue(count);
		return status;
	}
	public ScsiFsStatus write(byte[] buf, int ofs, int count) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}

	public long getFileSize() {
		return m_fileSize;
	}

	public void seek(long pos) {
		m_curPos = pos;
	}

	public long getCurrentPos() {
		return m_curPos;
	}
}
