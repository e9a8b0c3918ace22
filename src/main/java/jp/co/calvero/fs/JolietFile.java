/*
 * Presents one directory entry of a Joliet/ISO 9660 volume as a read-only byte stream with a
 * movable position. open binds the handle to an entry, raises that entry's m_open counter and
 * resets the position, and close lowers the counter again. read maps the position to sectors after
 * the entry's extent start and copies a partial head sector, then whole sectors, then a partial
 * tail. Entries flagged m_2352 go through read2352, which does the same on raw CD blocks and, for
 * RIFF-flagged entries, first serves a built 44-byte WAVE header.
 */
package jp.co.calvero.fs;

public class JolietFile implements BaseFile {
	private JolietFs m_fs;
	private JolietDirectory m_dir;
	private JolietDirEntryInfo m_info;
	private long m_curPos;
	private boolean m_isOpened;

	public boolean isOpened() {
		return m_isOpened;
	}
	/**
	 * An unknown name returns FILE_NOT_FOUND without touching the handle's current open state.
	 */
	public ScsiFsStatus open(JolietDirectory d, String filename) {
		JolietDirEntryInfo info = d.searchInfo(filename);
		if (info == null) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}
		return open(d, info);
	}
	public ScsiFsStatus open(JolietDirectory d, JolietDirEntryInfo info) {
		// Closing first keeps m_open balanced on a reopen, because the previous entry's counter
		// drops before the new one rises.
		close();
		m_dir = d;
		m_fs = m_dir.getFileSystem();
		m_info = info;
		m_curPos = 0;
		m_isOpened = true;
		m_info.m_open++;
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		status.setJolietFile(this);
		return status;
	}
	public void close() {
		// The guard stops a second close from decrementing twice; m_info is cleared afterwards, so
		// getFileSize needs an open handle.
		if (isOpened()) {
			m_info.m_open--;
		}
		m_isOpened = false;
		m_info = null;
	}

	public void flush() {
	}

	public ScsiFsStatus read2352(byte[] buf, int ofs, int count) {
		if (!isOpened()) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_HANDLE);
		}
		if (m_curPos >= m_info.m_fileSize) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_END_OF_FILE);
		}
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		byte[] temp = new byte[ScsiReqBlockCd.CDDA_BLOCK_LEN];
		// The clamp makes a request past the end return a short count; m_fileSize includes the
		// built header here, since the data size below is m_fileSize minus 44.
		if (count > m_info.m_fileSize - m_curPos) {
			count = (int)(m_info.m_fileSize - m_curPos);
		}
		int remain = count;
		int waveHeaderSize = 0;
		if (m_info.m_riff) {
			waveHeaderSize = 44;
		}
		// While the position lies inside the header, bytes come from this array; only the size
		// fields at offset 4 (m_fileSize - 8) and 40 (m_fileSize - 44) vary, e.g. 1000 gives 992
		// and 956.
		if (m_curPos < waveHeaderSize) {
			long fileSize = m_info.m_fileSize - 8;
			long dataSize = m_info.m_fileSize - 44;
			byte[] waveHdr = {
					(byte)'R', (byte)'I', (byte)'F', (byte)'F',
					(byte)(fileSize >> 0), (byte)(fileSize >> 8), (byte)(fileSize >> 16), (byte)(fileSize >> 24),
					(byte)'C', (byte)'D', (byte)'X', (byte)'A',
					(byte)'f', (byte)'m', (byte)'t', (byte)' ',
					(byte)0x10, (byte)0, (byte)0, (byte)0,
					(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
					(byte)0x11, (byte)0x11, (byte)0x58, (byte)0x41,
					(byte)0x01, (byte)0x0, (byte)0x0, (byte)0x0,
					(byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0,
					(byte)'d', (byte)'a', (byte)'t', (byte)'a',
					(byte)(dataSize >> 0), (byte)(dataSize >> 8), (byte)(dataSize >> 16), (byte)(dataSize >> 24)
			};
			int copyLen = (int)(44 - m_curPos);
			if (copyLen > remain) {
				copyLen = remain;
			}
			ByteArray.memcpy(buf, ofs, waveHdr, (int)m_curPos, copyLen);
			remain -= copyLen;
			ofs += copyLen;
			m_curPos += copyLen;
			if (remain == 0) {
				status.setReturnValue(copyLen);
				return status;
			}
		}
		// Disc positions count from the end of the header: with block length B, position 44 + B +
		// 10 maps to m_ExtLocation + 1 with 10 bytes skipped.
		long lba = (m_curPos  - waveHeaderSize) / ScsiReqBlockCd.CDDA_BLOCK_LEN + m_info.m_ExtLocation;
		int skipByte = (int)((m_curPos - waveHeaderSize) % ScsiReqBlockCd.CDDA_BLOCK_LEN);
		if (skipByte > 0) {
			status = m_fs.readSector2352(lba, 1, new BytePtr(temp, 0));
			if (!status.isSuccess()) {
				return status;
			}
			int copyLen = ScsiReqBlockCd.CDDA_BLOCK_LEN - skipByte;
			if (copyLen > remain) {
				copyLen = remain;
			}
			ByteArray.memcpy(buf, ofs, temp, skipByte, copyLen);
			lba++;
			remain -= copyLen;
			ofs += copyLen;
			m_curPos += copyLen;
		}
		// Whole blocks go straight into the caller's buffer; only partial blocks pass through
		// temp, so no bytes beyond count are written.
		int cnt = remain / ScsiReqBlockCd.CDDA_BLOCK_LEN;
		if (cnt > 0) {
			status = m_fs.readSector2352(lba, cnt, new BytePtr(buf, ofs));
			if (!status.isSuccess()) {
				return status;
			}
			int copyLen = cnt * ScsiReqBlockCd.CDDA_BLOCK_LEN;
			lba += cnt;
			remain -= copyLen;
			ofs += copyLen;
			m_curPos += copyLen;
		}
		if (remain > 0) {
			status = m_fs.readSector2352(lba, 1, new BytePtr(temp, 0));
			if (!status.isSuccess()) {
				return status;
			}
			ByteArray.memcpy(buf, ofs, temp, 0, remain);
			m_curPos += remain;
		}
		// On a failed sector read, the earlier return leaves m_curPos advanced by whatever was
		// already copied.
		status.setReturnValue(count);
		return status;
	}
	public ScsiFsStatus read(byte[] buf, int ofs, int count) {
		if (isOpened() && m_info.m_2352) {
			return read2352(buf, ofs, count);
		}
		if (!isOpened()) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_HANDLE);
		}
		if (m_curPos >= m_info.m_fileSize) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_END_OF_FILE);
		}
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		int sectorSize = m_fs.getSectorSize();
		byte[] temp = new byte[sectorSize];
		if (count > m_info.m_fileSize - m_curPos) {
			count = (int)(m_info.m_fileSize - m_curPos);
		}
		int remain = count;
		// This is the same split as read2352, with the filesystem sector size and no header; e.g.
		// 2048-byte sectors at position 3000 give lba m_ExtLocation + 1 and skip 952.
		long lba = m_curPos / sectorSize + m_info.m_ExtLocation;
		int skipByte = (int)(m_curPos % sectorSize);
		if (skipByte > 0) {
			status = m_fs.readSector(lba, 1, new BytePtr(temp, 0));
			if (!status.isSuccess()) {
				return status;
			}
			int copyLen = sectorSize - skipByte;
			if (copyLen > remain) {
				copyLen = remain;
			}
			ByteArray.memcpy(buf, ofs, temp, skipByte, copyLen);
			lba++;
			remain -= copyLen;
			ofs += copyLen;
			m_curPos += copyLen;
		}
		int cnt = remain / sectorSize;
		if (cnt > 0) {
			status = m_fs.readSector(lba, cnt, new BytePtr(buf, ofs));
			if (!status.isSuccess()) {
				return status;
			}
			int copyLen = cnt * sectorSize;
			lba += cnt;
			remain -= copyLen;
			ofs += copyLen;
			m_curPos += copyLen;
		}
		if (remain > 0) {
			status = m_fs.readSector(lba, 1, new BytePtr(temp, 0));
			if (!status.isSuccess()) {
				return status;
			}
			ByteArray.memcpy(buf, ofs, temp, 0, remain);
			m_curPos += remain;
		}
		status.setReturnValue(count);
		return status;
	}
	public ScsiFsStatus write(byte[] buf, int ofs, int count) {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
	}

	public long getFileSize() {
		return m_info.m_fileSize;
	}

	/**
	 * There is no bounds check; a position at or past the size makes the next read return
	 * END_OF_FILE.
	 */
	public void seek(long pos) {
		m_curPos = pos;
	}

	public long getCurrentPos() {
		return m_curPos;
	}
}
