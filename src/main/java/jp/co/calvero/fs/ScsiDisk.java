/*
 * Block-device view of one LUN. It builds request blocks, runs them through the owned ScsiCmd via
 * exec, and keeps the sector size, capacity and write-protect state learned from READ CAPACITY,
 * INQUIRY and MODE SENSE. A capacity call must come before reads and writes, because transfer
 * fails while the sector size is 0; unload, and media changes seen by testUnitReady, reset that
 * state. exec turns a missing command path or a malformed status into a failed ScsiResult, so
 * callers only need to test getStatusCode.
 */
package jp.co.calvero.fs;

import jp.co.calvero.io.File;

// ScsiCmd の1つのLUNをブロックデバイスとして扱うクラス
public class ScsiDisk {
	private final ScsiCmd m_cmd;
	private final int m_lun;
	private volatile int m_sectorSize = 0;
	private volatile long m_totalSectorCount = 0;
	private boolean m_inquired = false;
	private boolean m_wp = false;
	private boolean m_rmb = false;
	private boolean m_odd = false;
	private ScsiDiskMediaChecker m_checker = null;
	private Void m_checkerParam = null;
	private final Object m_priorityLock = new Object();
	private int m_priority = 0;

	public ScsiDisk(ScsiCmd cmd, int lun) {
		m_cmd = cmd;
		m_lun = lun;
	}

	// コマンドを実行し結果を返す。実行できなかった場合は new ScsiResult()（-1）
	private ScsiResult exec(ScsiReqBlock srb) {
		if (m_cmd == null) return new ScsiResult();
		// A negative LUN is sent as 0.
		srb.setLun(m_lun < 0 ? 0 : m_lun);
		if (!m_cmd.execScsiCommand(srb)) return new ScsiResult();
		ScsiResult res = new ScsiResult(srb);
		// BOTのフェーズエラー等でステータスが不正な場合は失敗として扱う
		if ((srb.nStatus != ScsiCmd.SCSI_STAT_GOOD && srb.nStatus != ScsiCmd.SCSI_STAT_CHECK_CONDITION)
				|| (srb.nStatus == ScsiCmd.SCSI_STAT_CHECK_CONDITION && res.getASC() == 0 && res.getASQ() == 0)) {
			// The replacement result keeps the status byte in the top 8 bits.
			res.setResult(((srb.nStatus & 0xff) << 24) | 0x0004ffff);
		}
		return res;
	}

	public int getSectorSize() { return m_sectorSize; }
	public long getTotalSectorCount() { return m_totalSectorCount; }

	private ScsiResult transfer(boolean write, long lba, int cnt, byte[] buf, int ofs) {
		ScsiResult res = new ScsiResult();
		res.setResult(0);
		int ss = m_sectorSize;
		// A zero or negative count succeeds without sending a command; an unknown sector size
		// fails.
		if (cnt <= 0) return res;
		if (ss == 0) return new ScsiResult();
		// Sectors per command are capped by the transfer limit and the 16-bit count, never below
		// 1; e.g. a limit of 65536 with 512-byte sectors gives 128.
		int max = Math.max(1, Math.min(0xFFFF, TransferSetting.MAX_TRANSFER / ss));
		while (cnt > 0) {
			int n = Math.min(cnt, max);
			int len = n * ss;
			// The caller's array is used directly only when it exactly matches one chunk at offset
			// 0; otherwise data goes through a bounce buffer.
			byte[] tmp = (ofs == 0 && buf.length == len) ? buf : new byte[len];
			ScsiReqBlockDisk srb = new ScsiReqBlockDisk();
			if (write) {
				if (tmp != buf) ByteArray.memcpy(tmp, 0, buf, ofs, len);
				srb.write(lba, n);
			} else {
				srb.read(lba, n);
			}
			srb.setDataBuffer(tmp, len);
			res = exec(srb);
			// Stops at the first failed chunk; chunks before it have already been transferred.
			if (res.getStatusCode() != 0) return res;
			if (!write && tmp != buf) ByteArray.memcpy(buf, ofs, tmp, 0, len);
			lba += n;
			ofs += len;
			cnt -= n;
		}
		return res;
	}

	public ScsiResult read(long lba, int cnt, byte[] buf, int ofs) {
		return transfer(false, lba, cnt, buf, ofs);
	}

	public ScsiResult write(long lba, int cnt, byte[] buf, int ofs) {
		return transfer(true, lba, cnt, buf, ofs);
	}

	public ScsiResult testUnitReady() {
		ScsiReqBlock srb = new ScsiReqBlock();
		srb.testUnitReady();
		ScsiResult res = exec(srb);
		if (res.getStatusCode() == 0 && m_checker != null && !m_checker.checkMedia(this, m_checkerParam)) {
			res.setResult(0x02023a00);
		}
		// メディアが交換または取り外された場合は容量を読み直す
		if (res.compSenseCode(0x28, 0) || res.compSenseCode(0x3a, 0)) unload();
		return res;
	}

	private ScsiResult inquiry() {
		ScsiReqBlock srb = new ScsiReqBlock();
		srb.inquiry(36);
		ScsiResult res = exec(srb);
		if (res.getStatusCode() == 0) {
			byte[] d = srb.getDataBuffer();
			// Peripheral device type 5 marks an optical drive, and bit 7 of byte 1 is the
			// removable-medium flag.
			m_odd = (d[0] & 0x1f) == 5;
			m_rmb = (d[1] & 0x80) != 0;
			m_inquired = true;
		}
		return res;
	}

	public ScsiResult checkDeviceType() {
		ScsiResult res = inquiry();
		if (res.getStatusCode() != 0) return res;
		// Optical drives are always treated as write-protected; other devices take bit 7 of byte 2
		// of the MODE SENSE(6) data, and a failed MODE SENSE counts as writable.
		if (m_odd) {
			m_wp = true;
		} else {
			ScsiReqBlock srb = new ScsiReqBlock(192);
			srb.setCDB(ScsiCmd.SCSI_CMD_MODE_SENSE_6, 0, 0x3F, 0, 192, 0);
			m_wp = exec(srb).getStatusCode() == 0 && (srb.getDataBuffer()[2] & 0x80) != 0;
		}
		return res;
	}

	public ScsiResult readCapacity10() {
		ScsiReqBlock srb = new ScsiReqBlock();
		srb.readCapacity10();
		ScsiResult res = exec(srb);
		if (res.getStatusCode() == 0) {
			byte[] d = srb.getDataBuffer();
			// READ CAPACITY returns the last LBA, hence the +1.
			m_totalSectorCount = Endian.getDwordAsBE_(d, 0) + 1;
			m_sectorSize = Endian.getDwordAsBE(d, 4);
		}
		return res;
	}

	public ScsiResult readCapacity16() {
		ScsiReqBlockDisk srb = new ScsiReqBlockDisk();
		srb.readCapacity16();
		ScsiResult res = exec(srb);
		if (res.getStatusCode() == 0) {
			byte[] d = srb.getDataBuffer();
			m_totalSectorCount = Endian.getQwordAsBE(d, 0) + 1;
			m_sectorSize = Endian.getDwordAsBE(d, 8);
		}
		return res;
	}

	public ScsiResult getInquiry(byte[] data) {
		ScsiReqBlock srb = new ScsiReqBlock(data.length);
		srb.inquiry(data.length);
		ScsiResult res = exec(srb);
		if (res.getStatusCode() == 0) ByteArray.memcpy(data, 0, srb.getDataBuffer(), 0, data.length);
		return res;
	}

	// メディアを忘れる（トレイは開けない）
	public void unload() {
		m_sectorSize = 0;
		m_totalSectorCount = 0;
		m_wp = false;
	}

	public void flush() {
		// No cache sync for write-protected, optical or unloaded media; SYNCHRONIZE CACHE(16) is
		// used once the sector count exceeds 2^32.
		if (m_wp || m_odd || m_sectorSize == 0) return;
		ScsiReqBlockDisk srb = new ScsiReqBlockDisk();
		if (m_totalSectorCount > 0x100000000L) srb.synchronizeCache16();
		else srb.synchronizeCache10();
		exec(srb);
	}

	public boolean isWP() { return m_wp; }
	/**
	 * Inquiry runs on first use; if it fails, false is returned and the next call tries again.
	 */
	public boolean isRMB() { if (!m_inquired) inquiry(); return m_rmb; }
	public boolean isODD() { if (!m_inquired) inquiry(); return m_odd; }

	public boolean isOwnScsiCmd(ScsiCmd c) { return c == m_cmd; }
	public boolean isVolFileCmd() { return m_cmd instanceof VolFileCmd; }

	public File.ScsiCmdLun getScsiCmdLun() {
		if (m_cmd == null) return null;
		return new File.ScsiCmdLun(m_cmd, m_lun);
	}

	public void registerMediaChecker(ScsiDiskMediaChecker checker, Void param) {
		m_checker = checker;
		m_checkerParam = param;
	}

	// 空き容量検索などを優先させる（再入可能、対応しないreleaseは無視）
	public void acquirePriority() {
		synchronized (m_priorityLock) { m_priority++; }
	}

	public void releasePriority() {
		synchronized (m_priorityLock) { if (m_priority > 0) m_priority--; }
	}
}
