/*
 * Answers SCSI commands from an image file opened read-only, with a sector size fixed at
 * construction. execScsiCommand takes the opcode from the CDB, fills the caller's data buffer and
 * sets status or sense data through good() and error(). INQUIRY works without an image; every
 * other command first needs an open file and then reports any pending unit attention once.
 * setVolFile swaps the image and arms that attention. Both methods are synchronized on the
 * instance, so an image swap cannot interleave with a running command.
 */
package jp.co.calvero.fs;

import java.io.IOException;
import java.io.RandomAccessFile;

// イメージファイルを読み取り専用のリムーバブルドライブ（2048バイトならCDドライブ）として扱うSCSIコマンド
public class VolFileCmd implements ScsiCmd {
	private final int m_sectorSize;
	private RandomAccessFile m_file = null;
	/**
	 * Set when the image changes, so the next command other than INQUIRY reports the change once
	 * with UNIT ATTENTION.
	 */
	private boolean m_unitAttention = false;

	public VolFileCmd(String path, int sectorSize) {
		m_sectorSize = sectorSize;
		setVolFile(path);
		// setVolFile always arms the attention, so it is cleared here and the first image is not
		// reported as a change.
		m_unitAttention = false;
	}

	public synchronized void setVolFile(String path) {
		// The old handle is closed before a new one is opened; if the close fails, the error is
		// printed and the handle is dropped anyway.
		if (m_file != null) {
			try { m_file.close(); } catch (IOException e) { e.printStackTrace(); }
			m_file = null;
		}
		if (path != null && path.length() > 0) {
			// A path that cannot be opened leaves m_file null, so later commands report NOT READY
			// and the image counts as removed.
			try { m_file = new RandomAccessFile(path, "r"); } catch (IOException e) { m_file = null; }
		}
		m_unitAttention = true;
	}

	private static boolean error(ScsiReqBlock srb, int key, int asc, int ascq) {
		// Every failure goes through CHECK CONDITION with the given sense triple, and the method
		// always returns true so callers can return it directly.
		srb.setForceError(SCSI_STAT_CHECK_CONDITION, (byte)key, (byte)asc, (byte)ascq);
		return true;
	}

	private static boolean good(ScsiReqBlock srb, int len) {
		srb.nStatus = SCSI_STAT_GOOD;
		srb.nDataTransferedLength = len;
		return true;
	}

	@Override
	public synchronized boolean execScsiCommand(ScsiReqBlock srb) {
		byte[] cdb = srb.pbCDB;
		byte[] data = srb.pbDataBuffer;
		int op = cdb[0] & 0xff;
		// Reset first, so any error path reports zero bytes moved.
		srb.nDataTransferedLength = 0;
		if (op == SCSI_CMD_INQUIRY) {
			// Bit 0 of byte 1 (EVPD) asks for vital product data pages, which this code does not
			// supply.
			if ((cdb[1] & 1) != 0) return error(srb, SCSI_SNSKEY_ILLEGAL_REQUEST, 0x24, 0);
			// The reply is cut to the smaller of the CDB allocation length and the host buffer.
			// For example, an allocation length of 96 with a 36-byte buffer gives 36.
			int len = Math.min(cdb[4] & 0xff, srb.nDataLength);
			byte[] inq = new byte[36];
			// Peripheral type 5 (CD/DVD) for 2048-byte sectors, otherwise 0 (direct access); 0x80
			// in byte 1 is the removable-medium bit.
			inq[0] = (byte)(m_sectorSize == 2048 ? 0x05 : 0x00);
			inq[1] = (byte)0x80;
			inq[3] = 2;
			// The additional length counts the bytes after byte 4: 36 - 5 = 31.
			inq[4] = 31;
			String id = "CALVERO VolFile         1.00";
			for (int i = 0; i < id.length(); i++) inq[8 + i] = (byte)id.charAt(i);
			// The whole reply area is zeroed first, so a request longer than 36 bytes gets zero
			// padding.
			ByteArray.memclr(data, 0, len);
			ByteArray.memcpy(data, 0, inq, 0, Math.min(len, inq.length));
			return good(srb, len);
		}
		// A missing image is checked before the attention, so the attention stays pending until an
		// image is open again.
		if (m_file == null) return error(srb, SCSI_SNSKEY_NOT_READY, 0x3a, 0);
		if (m_unitAttention) {
			m_unitAttention = false;
			return error(srb, SCSI_SNSKEY_UNIT_ATTENTION, 0x28, 0);
		}
		try {
			// Whole sectors only; a trailing partial sector is not addressable. For example,
			// 1,474,560 bytes with 512-byte sectors gives 2880 sectors.
			long total = m_file.length() / m_sectorSize;
			switch (op) {
			case SCSI_CMD_TEST_UNIT_READY:
			case 0xbb: // SET CD SPEED
				return good(srb, 0);
			case SCSI_CMD_READ_CAPACITY_10:
				// The last LBA is reported, capped at 0xFFFFFFFF for images too large for the
				// 10-byte form. With 2880 sectors, this gives 2879.
				Endian.setDwordAsBE(data, 0, (int)Math.min(total - 1, 0xffffffffL));
				Endian.setDwordAsBE(data, 4, m_sectorSize);
				return good(srb, 8);
			case SCSI_CMD_SERVICE_ACTION_IN_16:
				// Only service action 0x10 (READ CAPACITY 16) is handled; other actions fall
				// through to the invalid-opcode error.
				if ((cdb[1] & 0x1f) != 0x10) break;
				ByteArray.memclr(data, 0, Math.min(32, srb.nDataLength));
				// Bytes 0-7 hold the 64-bit last LBA and bytes 8-11 the sector size; the rest of
				// the 32 bytes stays zero.
				Endian.setQwordAsBE(data, 0, total - 1);
				Endian.setDwordAsBE(data, 8, m_sectorSize);
				return good(srb, Math.min(32, srb.nDataLength));
			case SCSI_CMD_READ_10:
			case SCSI_CMD_READ_16: {
				long lba;
				long cnt;
				if (op == SCSI_CMD_READ_16) {
					// READ(16) takes an 8-byte LBA at offset 2 and a 4-byte count at offset 10;
					// READ(10) takes a 4-byte LBA at offset 2 and a 2-byte count at offset 7.
					lba = Endian.getQwordAsBE(cdb, 2);
					cnt = Endian.getDwordAsBE_(cdb, 10);
				} else {
					lba = Endian.getDwordAsBE_(cdb, 2);
					cnt = Endian.getWordAsBE(cdb, 7);
				}
				// The range must lie entirely inside the image; the lba < 0 test catches 64-bit
				// LBAs with the top bit set.
				if (lba < 0 || lba + cnt > total) return error(srb, SCSI_SNSKEY_ILLEGAL_REQUEST, 0x21, 0);
				int len = (int)(cnt * m_sectorSize);
				m_file.seek(lba * m_sectorSize);
				// A short file or read failure throws IOException and is reported as a medium
				// error below.
				m_file.readFully(data, 0, len);
				return good(srb, len);
			}
			default:
				break;
			}
		} catch (IOException e) {
			return error(srb, SCSI_SNSKEY_MEDIUM_ERROR, 0x11, 0);
		}
		// Reached by unknown opcodes and by unhandled service actions.
		return error(srb, SCSI_SNSKEY_ILLEGAL_REQUEST, 0x20, 0);
	}

	@Override
	public int getMaxLun() {
		return 1;
	}

	@Override
	public int getState() {
		return 0;
	}
}
