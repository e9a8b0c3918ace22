/*
 * Gathers the SCSI status codes, sense keys, operation codes and data-direction flags used with
 * command execution. It also declares what a device must offer: running one request block,
 * reporting its highest LUN and reporting its state.
 */
package jp.co.calvero.fs;

// SCSIコマンドクラスイタフェース
public interface ScsiCmd {
	// スタティックメンバの定義
	// SCSI ステータスコード
	public final static int SCSI_STAT_CMD_NOT_COMPLETED = -1;
	/**
	 * Under the SCSI standard, CHECK_CONDITION means sense data is waiting, which is fetched with
	 * REQUEST_SENSE and read through the sense keys below.
	 */
	public final static int SCSI_STAT_GOOD = 0x00;
	public final static int SCSI_STAT_CHECK_CONDITION = 0x02;
	public final static int SCSI_STAT_CONDITION_MET = 0x04;

	// SCSIセンスキー
	public final static int SCSI_SNSKEY_NOSENSE = 0x00;
	public final static int SCSI_SNSKEY_RECOVERED_ERROR = 0x01;
	public final static int SCSI_SNSKEY_NOT_READY = 0x02;
	public final static int SCSI_SNSKEY_MEDIUM_ERROR = 0x03;
	public final static int SCSI_SNSKEY_HARDWARE_ERROR = 0x04;
	public final static int SCSI_SNSKEY_ILLEGAL_REQUEST = 0x05;
	public final static int SCSI_SNSKEY_UNIT_ATTENTION = 0x06;
	public final static int SCSI_SNSKEY_DATA_PROTECT = 0x07;
	public final static int SCSI_SNSKEY_BLANK_CHECK = 0x08;
	public final static int SCSI_SNSKEY_VENDOR_SPECIFIC = 0x09;
	public final static int SCSI_SNSKEY_COPY_ABORTED = 0x0a;
	public final static int SCSI_SNSKEY_ABORTED_COMMAND = 0x0b;
	public final static int SCSI_SNSKEY_EQUAL = 0x0c;
	public final static int SCSI_SNSKEY_VOLUME_OVERFLOW = 0x0d;
	public final static int SCSI_SNSKEY_MISCOMPARE = 0x0e;

	// SCSIコマンド
	public final static int SCSI_CMD_TEST_UNIT_READY = 0x00;
	public final static int SCSI_CMD_REZERO_UNIT = 0x01;
	public final static int SCSI_CMD_REQUEST_SENSE = 0x03;
	public final static int SCSI_CMD_FORMAT_UNIT = 0x04;
	public final static int SCSI_CMD_READ_6 = 0x08;
	public final static int SCSI_CMD_WRITE_6 = 0x0a;
	public final static int SCSI_CMD_SEEK_6 = 0x0b;
	public final static int SCSI_CMD_INQUIRY = 0x12;
	public final static int SCSI_CMD_MODE_SELECT_6 = 0x15;
	public final static int SCSI_CMD_MODE_SENSE_6 = 0x1a;
	public final static int SCSI_CMD_START_STOP_UNIT = 0x1b;
	public final static int SCSI_CMD_RECV_DIAG_RESULTS = 0x1c;
	public final static int SCSI_CMD_SEND_DIAGNOSTIC = 0x1d;
	public final static int SCSI_CMD_PREV_ALLOW_MEDIA_REMOVAL = 0x1e;
	public final static int SCSI_CMD_READ_CAPACITY_10 = 0x25;
	public final static int SCSI_CMD_READ_10 = 0x28;
	public final static int SCSI_CMD_WRITE_10 = 0x2a;
	public final static int SCSI_CMD_SEEK_10 = 0x2b;
	public final static int SCSI_CMD_WRITE_AND_VERIFY_10 = 0x2e;
	public final static int SCSI_CMD_VERIFY_10 = 0x2f;
	public final static int SCSI_CMD_SYNCHRONIZE_CACHE_10 = 0x35;
	/**
	 * From here on the opcodes are not in numeric order, so look values up by name rather than by
	 * position.
	 */
	public final static int SCSI_CMD_LOG_SENSE = 0x4d;
	public final static int SCSI_CMD_LOG_SELECT = 0x4c;
	public final static int SCSI_CMD_READ_TOC = 0x43;
	public final static int SCSI_CMD_READ_CD = 0xbe;
	public final static int SCSI_CMD_MODE_SENSE_10 = 0x5a;
	public final static int SCSI_CMD_MODE_SELECT_10 = 0x55;
	public final static int SCSI_CMD_REPORT_LUNS = 0xa0;
	public final static int SCSI_CMD_ATA_PASS_THROUGH_12 = 0xa1;
	public final static int SCSI_CMD_READ_12 = 0xa8;
	public final static int SCSI_CMD_WRITE_12 = 0xaa;
	public final static int SCSI_CMD_VERIFY_12 = 0xaf;
	public final static int SCSI_CMD_WRITE_AND_VERIFY_12 = 0xae;
	public final static int SCSI_CMD_ATA_PASS_THROUGH_16 = 0x85;
	public final static int SCSI_CMD_READ_16 = 0x88;
	public final static int SCSI_CMD_WRITE_16 = 0x8a;
	public final static int SCSI_CMD_VERIFY_16 = 0x8f;
	public final static int SCSI_CMD_WRITE_AND_VERIFY_16 = 0x8e;
	public final static int SCSI_CMD_SYNCHRONIZE_CACHE_16 = 0x91;
	public final static int SCSI_CMD_SERVICE_ACTION_IN_16 = 0x9e;

	// データ転送方向
	public final static boolean SCSI_DATA_DIR_NONE = false;
	public final static boolean SCSI_DATA_DIR_IN = false;
	public final static boolean SCSI_DATA_DIR_OUT = true;

	// SCSIコマンドを実行します。
	public abstract boolean execScsiCommand(ScsiReqBlock srb);
	// 最大LUNを取得します。
	public abstract int getMaxLun();
	// ドライブの状態を取得します。
	public abstract int getState();
}
