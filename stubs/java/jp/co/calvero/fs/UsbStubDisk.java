package jp.co.calvero.fs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/*
 * Stand-in (tests only): one LUN of a USB mass-storage device, a disk or an optical drive, backed by an
 * image file. It answers the SCSI commands the library sends; UsbStubDevice carries them over Bulk-Only
 * Transport. Errors leave fixed-format sense data for REQUEST SENSE.
 */
public class UsbStubDisk {
	private final int m_sectorSize;
	private final boolean m_optical;
	public volatile boolean writeProtected;
	public volatile boolean removable = true;	// INQUIRY RMB bit
	private RandomAccessFile m_file;
	private boolean m_unitAttention = false;
	private final byte[] m_sense = new byte[ScsiReqBlock.SCSI_SENSE_LEN];

	public UsbStubDisk(File image, int sectorSize, boolean optical) {
		m_sectorSize = sectorSize;
		m_optical = optical;
		open(image);
	}

	// null = medium removed; a new image raises UNIT ATTENTION once
	public synchronized void setMedium(File imageOrNull) {
		if (m_file != null) {
			try { m_file.close(); } catch (IOException e) { }
			m_file = null;
		}
		open(imageOrNull);
		m_unitAttention = m_file != null;
	}

	private void open(File image) {
		if (image == null) return;
		try {
			m_file = new RandomAccessFile(image, m_optical || writeProtected ? "r" : "rw");
		} catch (IOException e) {
			m_file = null;
		}
	}

	private byte[] fail(int key, int asc, int ascq) {
		ByteArray.memclr(m_sense, 0, m_sense.length);
		m_sense[0] = 0x70;
		m_sense[2] = (byte)key;
		m_sense[7] = 10;
		m_sense[12] = (byte)asc;
		m_sense[13] = (byte)ascq;
		return null;
	}

	private boolean failed(int key, int asc, int ascq) {
		fail(key, asc, ascq);
		return false;
	}

	private byte[] good(byte[] data) {
		ByteArray.memclr(m_sense, 0, m_sense.length);
		return data;
	}

	private long total() throws IOException {
		return m_file.length() / m_sectorSize;
	}

	// LBA and sector count of READ/WRITE(10)/(16); null when the range is past the end (sense set)
	private long[] range(byte[] cdb) throws IOException {
		int op = cdb[0] & 0xff;
		long lba = op >= 0x88 ? Endian.getQwordAsBE(cdb, 2) : Endian.getDwordAsBE_(cdb, 2);
		long cnt = op >= 0x88 ? Endian.getDwordAsBE_(cdb, 10) : Endian.getWordAsBE(cdb, 7);
		if (lba < 0 || lba + cnt > total()) {
			fail(ScsiCmd.SCSI_SNSKEY_ILLEGAL_REQUEST, 0x21, 0);
			return null;
		}
		return new long[] { lba, cnt };
	}

	// Medium and UNIT ATTENTION checks for every command that needs the medium; false = failed (sense set)
	private boolean ready(int op) {
		if (op == ScsiCmd.SCSI_CMD_INQUIRY || op == ScsiCmd.SCSI_CMD_REQUEST_SENSE || op == 0xbb) return true;
		if (m_file == null) {
			fail(ScsiCmd.SCSI_SNSKEY_NOT_READY, 0x3a, 0);
			return false;
		}
		if (m_unitAttention) {
			m_unitAttention = false;
			fail(ScsiCmd.SCSI_SNSKEY_UNIT_ATTENTION, 0x28, 0);
			return false;
		}
		return true;
	}

	/**
	 * Runs a command without data or with data in. Returns the data (possibly shorter than len),
	 * or null for CHECK CONDITION.
	 */
	synchronized byte[] execIn(byte[] cdb, int len) {
		int op = cdb[0] & 0xff;
		if (!ready(op)) return null;
		try {
			switch (op) {
			case ScsiCmd.SCSI_CMD_REQUEST_SENSE: { // REQUEST SENSE: the sense data of the last command, then cleared
				byte[] s = m_sense.clone();
				if (s[0] == 0) s[0] = 0x70;
				s[7] = 10;
				return good(s);
			}
			case ScsiCmd.SCSI_CMD_INQUIRY: {
				if ((cdb[1] & 1) != 0) return fail(ScsiCmd.SCSI_SNSKEY_ILLEGAL_REQUEST, 0x24, 0);
				byte[] d = new byte[36];
				d[0] = (byte)(m_optical ? 5 : 0);
				d[1] = (byte)(removable ? 0x80 : 0);
				d[2] = 6;
				d[3] = 2;
				d[4] = 31;
				byte[] id = (m_optical ? "USBSTUB USB CD-ROM      1.00" : "USBSTUB USB DISK        1.00").getBytes("US-ASCII");
				ByteArray.memcpy(d, 8, id, 0, id.length);
				return good(d);
			}
			case ScsiCmd.SCSI_CMD_TEST_UNIT_READY:
			case ScsiCmd.SCSI_CMD_SYNCHRONIZE_CACHE_10:
			case ScsiCmd.SCSI_CMD_SYNCHRONIZE_CACHE_16:
			case 0xbb: // SET CD SPEED
				return good(new byte[0]);
			case ScsiCmd.SCSI_CMD_READ_CAPACITY_10: {
				byte[] d = new byte[8];
				Endian.setDwordAsBE(d, 0, (int)Math.min(total() - 1, 0xffffffffL));
				Endian.setDwordAsBE(d, 4, m_sectorSize);
				return good(d);
			}
			case ScsiCmd.SCSI_CMD_SERVICE_ACTION_IN_16: { // READ CAPACITY(16)
				if ((cdb[1] & 0x1f) != 0x10) break;
				byte[] d = new byte[32];
				Endian.setQwordAsBE(d, 0, total() - 1);
				Endian.setDwordAsBE(d, 8, m_sectorSize);
				return good(d);
			}
			case ScsiCmd.SCSI_CMD_READ_10:
			case ScsiCmd.SCSI_CMD_READ_16: {
				long[] r = range(cdb);
				if (r == null) return null;
				byte[] d = new byte[(int)Math.min(r[1] * m_sectorSize, len)];
				m_file.seek(r[0] * m_sectorSize);
				m_file.readFully(d);
				return good(d);
			}
			case ScsiCmd.SCSI_CMD_MODE_SENSE_6: { // MODE SENSE(6): header only, WP bit in byte 2
				byte[] d = new byte[4];
				d[0] = 3;
				if (writeProtected || m_optical) d[2] = (byte)0x80;
				return good(d);
			}
			case ScsiCmd.SCSI_CMD_READ_TOC: { // READ TOC, format 1 (session info): one session starting at LBA 0
				if (!m_optical) break;
				if ((cdb[2] & 0x0f) != 1) return fail(ScsiCmd.SCSI_SNSKEY_ILLEGAL_REQUEST, 0x24, 0);
				byte[] d = new byte[12];
				d[1] = 10;
				d[2] = 1;
				d[3] = 1;
				d[5] = 0x14;
				d[6] = 1;
				return good(d);
			}
			default:
				break;
			}
		} catch (IOException e) {
			return fail(ScsiCmd.SCSI_SNSKEY_MEDIUM_ERROR, 0x11, 0);
		}
		return fail(ScsiCmd.SCSI_SNSKEY_ILLEGAL_REQUEST, 0x20, 0);
	}

	/** Checks a command with data out before the data phase; false = CHECK CONDITION. */
	synchronized boolean checkOut(byte[] cdb, int len) {
		int op = cdb[0] & 0xff;
		if (!ready(op)) return false;
		if (op != ScsiCmd.SCSI_CMD_WRITE_10 && op != ScsiCmd.SCSI_CMD_WRITE_16) return failed(ScsiCmd.SCSI_SNSKEY_ILLEGAL_REQUEST, 0x20, 0);
		if (writeProtected || m_optical) return failed(ScsiCmd.SCSI_SNSKEY_DATA_PROTECT, 0x27, 0);
		try {
			return range(cdb) != null;
		} catch (IOException e) {
			return failed(ScsiCmd.SCSI_SNSKEY_MEDIUM_ERROR, 0x11, 0);
		}
	}

	/** Writes the data of a WRITE(10)/(16) that checkOut accepted; false = CHECK CONDITION. */
	synchronized boolean execOut(byte[] cdb, byte[] data) {
		if (!ready(cdb[0] & 0xff)) return false;	// the medium changed during the data phase
		try {
			long[] r = range(cdb);
			if (r == null) return false;
			m_file.seek(r[0] * m_sectorSize);
			m_file.write(data, 0, (int)Math.min(r[1] * m_sectorSize, data.length));
			return good(data) == data;
		} catch (IOException e) {
			return failed(ScsiCmd.SCSI_SNSKEY_MEDIUM_ERROR, 0x0c, 0);
		}
	}
}
