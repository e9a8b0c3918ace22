/*
 * Mounts an ISO 9660 volume on top of ScsiFs, preferring a Joliet supplementary descriptor when
 * one is valid. init runs findRootDirectory to choose the descriptor and record the root extent,
 * then opens a JolietDirectory on that extent. The volume reports itself write-protected with zero
 * free clusters. readSector2352 issues raw CD block reads in chunks for entries that
 * JolietFile.read2352 serves.
 */
package jp.co.calvero.fs;

import java.io.UnsupportedEncodingException;

import jp.co.calvero.io.File;

public class JolietFs extends ScsiFs {
	// Joliet
	protected String m_volumeLabel;
	protected boolean m_joliet;

	private int     m_bytesPerCluster;
	private long    m_totalClusters;
	private long    m_freeClusters;
	private int     m_rootDirExtLocation;	// LBA
	private int     m_rootDirExtLength;		// size

	private JolietDirectory m_root;
	
	private boolean m_cdBridge;
	private boolean m_canRipping;
	private boolean m_vcdExtChange;
	public boolean canRipping() {
		return m_canRipping;
	}
	public boolean isCdBridge() {
		return m_cdBridge;
	}
	public void setVcdExtChange(boolean flg) {
		m_vcdExtChange = flg;
	}
	public boolean isVcdExtChange() {
		return m_vcdExtChange;
	}
	public JolietFs(ScsiDisk dev) {
		super(dev);
	}
	public JolietFs(ScsiDisk dev, long offset, long size) {
		super(dev, offset, size);
	}
	public ScsiFsStatus init() {
		// Resetting before probing leaves m_FsMode unknown if init fails; m_freeClusters is
		// written only here, so free space is always 0.
		m_vcdExtChange = true;
		m_FsMode = FSMODE_UNKNOWN;
		m_bytesPerCluster = getSectorSize();
		m_totalClusters = 0;
		m_freeClusters = 0;
		
		if (!findRootDirectory()) {
			close();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
		}
		// m_canRipping was already computed in findRootDirectory, from isOffsetClearable() as it
		// stood before this call.
		offsetClear();
		m_FsMode = FSMODE_JOLIET;
		m_root = new JolietDirectory(this, null);
		JolietDirEntryInfo info = new JolietDirEntryInfo();
		// Only the extent location and length are set on the root entry.
		info.m_ExtLocation = m_rootDirExtLocation;
		info.m_ExtLength = m_rootDirExtLength;
		return m_root.open(info);
	}
	public void close() {
		super.close();
	}
	public ScsiFsStatus flush() {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}
	public BaseDirectory getRootDirectory() {
		return m_root;
	}
	public ScsiFsStatus getTotalClusters() {
		ScsiFsStatus ret = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		ret.setReturnValue(m_totalClusters);
		return ret;
	}
	public ScsiFsStatus getFreeClusters(boolean rescan) {
		ScsiFsStatus ret = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		ret.setReturnValue(m_freeClusters);
		return ret;
	}
	public int getClusterSize() {
		return m_bytesPerCluster;
	}
	public boolean isWP() {
		return true;
	}

	private boolean findRootDirectory() {
		byte[] buf = new byte[getSectorSize()];
		int lba;
		int nLen;
		
		// The primary volume descriptor sits at LBA 16; type byte 1 plus "CD001" at offset 1 must
		// match, or the volume is rejected.
		lba = 16;
		nLen = 1;
		ScsiFsStatus status = readSector(lba, nLen, buf);
		if (!status.isSuccess()) {
			return false;
		}
		
		if (buf[0] != 1 || ByteArray.memcmp(buf, 1, "CD001", 5) != 0) {
			return false;
		}
		m_joliet = false;
		// Offset 8 holds the system identifier; a CD-Bridge disc disables ripping, and so do the
		// inherited offset-clear and volume-file checks.
		m_cdBridge = ByteArray.memcmp(buf, 8, "CD-RTOS CD-BRIDGE", 17) == 0;
		m_canRipping = !m_cdBridge && !isOffsetClearable() && !isVolFileCmd();
		m_volumeLabel = "";
		try {
			m_volumeLabel = new String(buf, 40, 11, "MS932");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// These are the volume space size at 80, the root extent location at 158 and its length at
		// 166, taken as the little-endian halves; the root must lie past the descriptor at 16.
		m_totalClusters = Endian.getDwordAsLE(buf, 80);
		m_rootDirExtLocation = Endian.getDwordAsLE(buf, 158);
		m_rootDirExtLength = Endian.getDwordAsLE(buf, 166);
		if (m_rootDirExtLocation < 17 || m_rootDirExtLength <= 0) {
			// root directory not found!
			return false;
		}

		// Scans LBA 17 to 31, skipping unreadable or non-CD001 sectors; the 0xff terminator ends
		// the search with the primary values kept. The first type-2 descriptor with a "%/" escape
		// and a root lying after itself replaces those values. If none qualifies, the result is
		// still true.
		lba = 17;
		nLen = 1;
		for (int cnt = 0; cnt < 15; cnt++, lba++) {
			status = readSector(lba, nLen, buf);
			if (!status.isSuccess()) {
				continue;
			}
			if (ByteArray.memcmp(buf, 1, "CD001", 5) != 0) {
				continue;
			}
			if ((buf[0] & 0xff) == 0xff) {
				// Joliet not found
				return true;
			}
			if (buf[0] != 2 || buf[88] != '%' || buf[89] != '/' || (buf[90] != '@' && buf[90] != '+' && buf[90] != 'E')) {
				continue;
			}
			String volumeLabel = "";
			try {
				// The Joliet volume identifier is 32 bytes of big-endian UTF-16, which is 16
				// characters.
				volumeLabel = new String(buf, 40, 32, "UTF-16BE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			int totalClusters = Endian.getDwordAsLE(buf, 80);
			int rootDirExtLocation = Endian.getDwordAsLE(buf, 158);
			int rootDirExtLength = Endian.getDwordAsLE(buf, 166);
			if (rootDirExtLocation < lba + 1 || rootDirExtLength <= 0) {
				continue;
			}
			m_joliet = true;
			m_volumeLabel = volumeLabel;
			m_totalClusters = totalClusters;
			m_rootDirExtLocation = rootDirExtLocation;
			m_rootDirExtLength = rootDirExtLength;
			break;
		}
		return true;
	}
	public ScsiFsStatus getVolumeLabel() {
		ScsiFsStatus result = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		result.setString(m_volumeLabel);
		return result;
	}

	public ScsiFsStatus readSector2352(long lba, int nLen, BytePtr buf) {
		File.ScsiCmdLun scsicmdLun = m_dev.getScsiCmdLun();
		if (scsicmdLun == null) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
		}
		ScsiResult result = new ScsiResult();
		// Each command reads at most 27 blocks into one reused buffer; e.g. nLen 60 issues 27, 27,
		// then 6, each copied to buf at the running offset. With nLen 0 the loop never runs and
		// null is returned.
		final int readCdMax = 27;
		byte[] buffer = new byte[readCdMax * ScsiReqBlockCd.CDDA_BLOCK_LEN];
		ScsiFsStatus status = null;
		int offset = 0;
		while (nLen > 0) {
			int cntRead = (nLen > readCdMax) ? readCdMax : nLen;
			int byteLen = cntRead * ScsiReqBlockCd.CDDA_BLOCK_LEN;

			ScsiReqBlockCd srb  = new ScsiReqBlockCd();
			srb.readCd(20, (int)lba, cntRead, 240);
			srb.setDataBuffer(buffer, byteLen);
			srb.setLun(scsicmdLun.lun);
			if (scsicmdLun.cmd.execScsiCommand(srb)) {
				result.evalScsiReqBlock(srb);
			} else {
				// A command that could not be issued gets a fixed result code instead of one
				// evaluated from the request block.
				result.setResult(50331647);
			}
			status = new ScsiFsStatus(result);
			if (!status.isSuccess()) {
				return status;
			}
			ByteArray.memcpy(buf.m_base, buf.m_ofs + offset, buffer, 0, byteLen);
			lba += cntRead;
			nLen -= cntRead;
			offset += byteLen;
		}
		return status;
	}
}
