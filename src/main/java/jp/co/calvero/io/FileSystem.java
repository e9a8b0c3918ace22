/*
 * Stands for one volume: a partition of a SCSI-addressed disk, a WebDAV server, or SMB. list()
 * probes each command object's LUNs with INQUIRY and keeps direct-access (type 0) and CD/DVD (type
 * 5) units as Partition objects. It caches them in statics shared by all calls and probes again
 * only when a different command array comes in. It then adds the partitions' FileSystem entries,
 * one entry per WebDAV server and one SMB entry. Type and size queries go to the wrapped ScsiFs.
 */
package jp.co.calvero.io;

import java.util.ArrayList;

import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.ScsiDisk;
import jp.co.calvero.fs.ScsiDiskMediaChecker;
import jp.co.calvero.fs.ScsiFs;
import jp.co.calvero.fs.ScsiReqBlock;
import jp.co.calvero.fs.WebDav;

public class FileSystem {
	public static final int FS_TYPE_ANDROID_OS = 0;
	public static final int FS_TYPE_UNKNOWN = 1;
	public static final int FS_TYPE_FAT12 = 2;
	public static final int FS_TYPE_FAT16 = 3;
	public static final int FS_TYPE_FAT32 = 4;
	public static final int FS_TYPE_exFAT = 5;
	public static final int FS_TYPE_NTFS = 6;
	public static final int FS_TYPE_SMB = 7;
	public static final int FS_TYPE_UDF = 8;
	public static final int FS_TYPE_JOLIET = 9;
	public static final int FS_TYPE_WEBDAV = 10;
	public static final int FS_TYPE_LINUX = 100;
	public static final int FS_TYPE_EXT3 = 101;
	public static final int FS_TYPE_EXT4 = 102;
	public static final int FS_TYPE_XFS = 103;
	public static final int FS_TYPE_JFS = 104;
	public static final int FS_TYPE_HFS = 200;
	public static final int FS_TYPE_HPFS = 201;

	/**
	 * Lowercase aliases with the same values as the FS_TYPE constants.
	 */
	public static final int fs_type_orginal = FS_TYPE_ANDROID_OS;
	public static final int fs_type_unknown = FS_TYPE_UNKNOWN;
	public static final int fs_type_fat12 = FS_TYPE_FAT12;
	public static final int fs_type_fat16 = FS_TYPE_FAT16;
	public static final int fs_type_fat32 = FS_TYPE_FAT32;
	public static final int fs_type_exfat = FS_TYPE_exFAT;
	public static final int fs_type_ntfs = FS_TYPE_NTFS;
	public static final int fs_type_smb = FS_TYPE_SMB;
	public static final int fs_type_udf = FS_TYPE_UDF;
	public static final int fs_type_joliet = FS_TYPE_JOLIET;
	public static final int fs_type_webdav = FS_TYPE_WEBDAV;

	private WebDav m_webdav;
	
	/**
	 * Cache filled by list(): g_cmd is the command array last probed, and g_cmdlun and g_part are
	 * what that probe found.
	 */
	protected static ScsiCmd[] g_cmd = null;
	protected static File.ScsiCmdLun[] g_cmdlun = null;
	protected static Partition[] g_part = null;
	
	private int m_anum;
	private int m_lnum;
	private int m_pnum;
	private byte[] m_inquiry;
	private ScsiFs m_fs;
	private boolean m_smb;

	/**
	 * Passed to each ScsiDisk that a later probe creates; disks already cached keep the checker
	 * they got.
	 */
	private static ScsiDiskMediaChecker g_checker = null;
	private static Void g_param = null;

	public static File.ScsiCmdLun[] getDiskScsiCmdLun() {
		return g_cmdlun;
	}

	public static void registerMediaChecker(ScsiDiskMediaChecker checker, Void param) {
		g_checker = checker;
		g_param = param;
	}

	public static FileSystem[] list(ScsiCmd[] cmd, WebDav[] webdavs, boolean isSMB) {
		//アレイリスト作成
		if (cmd != File.noUsbInit) {
			if (cmd != null) {
				//ＵＳＢコマンドオブジェクトリストの比較
				if (g_cmd != cmd) {
					g_cmd = cmd;
					g_cmdlun = null;
					g_part = null;
				}
				// g_part is also null after a probe that found nothing, so a later call with the
				// same array probes again.
				if (g_part == null && g_cmd != null) {
					ArrayList<File.ScsiCmdLun> cmdluns = new ArrayList<File.ScsiCmdLun>();
					ArrayList<Partition> parts = new ArrayList<>();
					for (int nIndex = 0; nIndex < g_cmd.length; ++nIndex) {
						if (g_cmd[nIndex] != null) {
							//インキーでＬＵＮとデバイスタイプを取得する
							int maxLun = g_cmd[nIndex].getMaxLun();
							for (int lunIdx = 0; lunIdx < maxLun; ++lunIdx) {
								ScsiReqBlock req = new ScsiReqBlock();
								// A reply counts only if the command succeeds, SCSI status is 0
								// and at least the 36 requested bytes arrive.
								req.inquiry(36);
								//ＬＵＮの設定
								req.setLun(lunIdx);
								//ＳＣＳＩコマンドの実行
								if (g_cmd[nIndex].execScsiCommand(req)
									&& req.getScsiStatus() == 0
									&& req.getTransferedDataLength() >= 36) {
									byte[] data = req.getDataBuffer();
									// Device type is the low five bits of byte 0: 0x05 and 0x25
									// both give 5.
									byte devicetype = (byte) (data[0] & 0x1f);
									if (devicetype == 0 || devicetype == 5) {
										//extra command for CD/DVD devices
										if (devicetype == 5) {
											ScsiReqBlock req2 = new ScsiReqBlock();
											// Sent only to type 5 devices before the disk is
											// built; its result is ignored.
											req2.setCDB(0xbb, 0x00, -1, -1, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00);
											req2.setLun(lunIdx);
											g_cmd[nIndex].execScsiCommand(req2);
										}
										ScsiDisk disk = new ScsiDisk(g_cmd[nIndex], lunIdx);
										//メディアチェッカーの登録
										disk.registerMediaChecker(g_checker, g_param);
										
										// nIndex and lunIdx become each FileSystem's array number
										// and LUN.
										parts.add(new Partition(disk, nIndex, lunIdx, data));
										
										cmdluns.add(new File.ScsiCmdLun(g_cmd[nIndex], lunIdx));
									}
								}
							}
						}
					}
					// An empty probe stores null, not an empty array.
					if (cmdluns.size() > 0) {
						g_cmdlun = cmdluns.toArray(new File.ScsiCmdLun[cmdluns.size()]);
					} else {
						g_cmdlun = null;
					}
					if (parts.size() > 0) {
						g_part = parts.toArray(new Partition[parts.size()]);
					} else {
						g_part = null;
					}
				}
			} else {
				g_part = null;
			}
		}
		ArrayList<FileSystem> dir = new ArrayList<>();
		dir.clear();
		if (g_part != null && g_part.length != 0) {
			for (int nIndex = 0; nIndex < g_part.length; ++nIndex) {
				if (g_part[nIndex] != null) {
					FileSystem fs[] = g_part[nIndex].list();
					if (fs != null) {
						for (int i = 0; i < fs.length; i++) {
							dir.add(fs[i]);
						}
					}
				}
			}
		}
		if (webdavs != null) {
			int nIndex = 0;
			for (WebDav webdav : webdavs) {
				if (webdav != null) {
					// anum is the position in webdavs, counting null slots: for [a, null, b], a
					// gets 0 and b gets 2.
					FileSystem fs = new FileSystem(null, nIndex, 0, 0, null);
					fs.m_webdav = webdav;
					dir.add(fs);
				}
				nIndex++;
			}
		}
		if (isSMB) {
			FileSystem fs = new FileSystem(null, 0, 0, 0, null);
			fs.m_smb = true;
			dir.add(fs);
		}
		return dir.toArray(new FileSystem[dir.size()]);
	}

	
	protected void updateScsiFs(ScsiFs fs) {
		m_fs = fs;
	}
	
	public FileSystem(ScsiFs fs, int anum, int lnum, int pnum, byte[] inquiry) {
		m_anum = anum;
		m_lnum = lnum;
		m_pnum = pnum;
		m_inquiry = inquiry;
		m_fs = fs;
	}

	public int getArrayNumber() {
		return m_anum;
	}

	public int getLun() {
		return m_lnum;
	}

	public int getPartitionNumber() {
		return m_pnum;
	}

	public byte[] getInquiry() {
		return m_inquiry;
	}

	public void setInquiry(byte[] inquiry) {
		m_inquiry = inquiry;
	}

	public ScsiFs getFs() {
		return m_fs;
	}

	public WebDav getWebdav() {
		return m_webdav;
	}

	public boolean isSMB() {
		return m_smb;
	}

	/**
	 * These delegate to m_fs, so they need a SCSI-backed entry; WebDAV and SMB entries are built
	 * with no ScsiFs.
	 */
	public boolean isNTFS() {
		return m_fs.isNTFS();
	}

	public boolean isUDF() {
		return m_fs.isUDF();
	}

	public boolean isJOLIET() {
		return m_fs.isJOLIET();
	}

	public boolean isEXFAT() {
		return m_fs.isEXFAT();
	}

	public boolean isFAT() {
		return m_fs.isFAT();
	}

	public boolean isWEBDAV() {
		return m_webdav != null;
	}

	public boolean isKNOWN() {
		return m_fs.isKNOWN();
	}

	private boolean m_showDot;

	public void setShowDot(boolean showDot) {
		m_showDot = showDot;
	}

	public boolean getShowDot() {
		return m_showDot;
	}

	protected int getSectorSize() {
		return m_fs.getSectorSize();
	}

	/**
	 * Gives 0 when the file system is not known.
	 */
	protected int getClusterSize() {
		if (isKNOWN()) {
			return m_fs.getClusterSize();
		}
		return 0;
	}
}
