/*
 * Wraps a SCSI block device as the sector layer for a file system. Sector numbers are
 * volume-relative and are shifted by a start offset before each device read or write, and an
 * optional single-window read cache of 64 KiB sits in front of the device. Cached reads fill the
 * window on a miss, while cached writes patch any overlapping part of the window and then go
 * straight to the device; both paths hold one semaphore. Writes set a flag that a half-second
 * timer turns into a delayed call to the subclass flush() followed by a device flush, and purge()
 * does the same at once after stopping the timer. The mode field records which file system was
 * recognised and is reset when the unit reports not ready.
 */
package jp.co.calvero.fs;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
SCSI接続型ファイルシステム基底拡張クラス
 */
public abstract class ScsiFs implements BaseFs, PurgeLink.Interface, CancelLink.Interface {
    final int MAX_SECTOR_SIZE = 4096;

    /**
     * Bytes held by the window; its sector count is this divided by the sector size, so 128
     * sectors at 512 bytes or 16 at 4096.
     */
    final int CACHE_SIZE = 65536;					// キャッシュ管理サイズ


    protected ScsiDisk m_dev;						// ブロックドライバ
    /**
     * Added to every volume-relative sector number before it reaches the device, so reads and
     * writes address m_lba + lba.
     */
    protected long m_lba;							// オフセット
    /**
     * Set only by setOffsetClearable(); until then offsetClear() does nothing.
     */
    private boolean m_offsetClearable;              // TRUE:オフセットクリア可能

    /**
     * Only stored and returned here; the one-argument constructor sets it to the whole device's
     * sector count.
     */
    protected long m_nVolumeSectorCount;			// 論理ボリュームセクタ数

    /** ファイルシステムモード */
    public static final int FSMODE_UNKNOWN = 0;     // 不明
    public static final int FSMODE_FAT12 = 1;       // FAT12
    public static final int FSMODE_FAT16 = 2;       // FAT16
    public static final int FSMODE_FAT32 = 3;       // FAT32
    public static final int FSMODE_EXFAT = 4;       // exFAT
    public static final int FSMODE_NTFS = 5;        // NTFS
    public static final int FSMODE_UDF = 6;         // UDF
    public static final int FSMODE_JOLIET = 7;      // JOLIET

    /**
     * Set by subclasses once a file system is recognised, and set back to FSMODE_UNKNOWN by
     * checkReady() on a non-zero status.
     */
    protected int m_FsMode;							// ファイルシステムモード

    /**
     * When true, both the read path and the write path return FS_STATUS_MEDIA_NOT_PRESENT before
     * touching the semaphore or the device.
     */
    private boolean m_IsMediaChanged;				// TRUE:メディア交換

    private ScsiPartition m_part;					// パーティション

    /**
     * Volume-relative first sector of the window, or -1 when the window holds nothing valid; every
     * cache hit test compares against it.
     */
    private long m_cacheLBA;                        // キャッシュ LBA
    private int m_cacheCNT;                         // キャッシュ セクタ数
    private byte[] m_cache;                         // キャッシュデータ

    /**
     * One permit, so a read or write and its cache update run one at a time.
     */
    private Semaphore m_semaphore;                  // キャッシュアクセス用セマフォ
    private Timer m_timer;                          // 周期処理用タイマ
    /**
     * Set by the timer one tick after the last write; the following tick performs the flush if no
     * new write came in.
     */
    private boolean m_needFlush;                    // キャッシュFLUSH要求フラグ
    /**
     * Set by every write and by setWA(); the timer clears it, which is how a burst of writes keeps
     * postponing the flush.
     */
    private boolean m_writeAccess;                  // ライトアクセスフラグ

    // PurgeLink.Interface
    private PurgeLink m_purgeLink;
    /**
     * Cancelling the timer stops further ticks, so the flush below is the last automatic one;
     * subclass flush() runs before m_dev.flush() so its data is written before the device is
     * flushed.
     */
    @Override public void purge() {
        if (m_timer != null) m_timer.cancel();
        // 書き込み後まだタイマーがFlushしていない分を書き出す
        if (m_writeAccess || m_needFlush) {
            flush();
            m_dev.flush();
        }
    }

    // CancelLink.Interface
    private CancelLink m_cancelLink;
    /**
     * Only sets the flag; the read and write paths here do not check it, so callers poll
     * isCanceled() and reset it with clearCanceled().
     */
    @Override public void cancel() {
        this.m_canceled = true;
    }

    // キャンセルフラグ
    private boolean m_canceled;


    /**
     * コンストラクタ
     * @param dev
     * @param lba
     * @param nVolumeSectorCount 論理ボリュームセクタ数
     */
    public ScsiFs(ScsiDisk dev, long lba, long nVolumeSectorCount) {
        m_dev = dev;
        m_lba = lba;
        m_offsetClearable = false;
        m_nVolumeSectorCount = nVolumeSectorCount;
        m_FsMode = FSMODE_UNKNOWN;

        m_part = null;

        // With a zero sector size the constructor stops here, which also keeps the division below
        // from running with a zero divisor; no window, semaphore, timer or link objects are
        // created, and close() and purge() allow for the null timer.
        if (m_dev.getSectorSize() == 0) {
            return;
        }

        // キャッシュの準備
        m_cacheLBA = -1;
        m_cacheCNT = CACHE_SIZE / getSectorSize();

        m_cache = new byte[CACHE_SIZE];
        m_semaphore = new Semaphore(1);

        m_timer = new Timer();
        // Fires every 500 ms after a 500 ms delay. A write sets m_writeAccess, the next tick
        // converts it into m_needFlush, and the tick after that flushes, so the flush lands 500 to
        // 1000 ms after the last write; any write in between restarts the two-step count.
        m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (m_writeAccess) {
                    // Write後0.5秒間隔は次のWriteが来るかもしれないから待つ
                    m_writeAccess = false;
                    // Flush要求をセット
                    m_needFlush = true;
                } else if (m_needFlush) {
                    m_needFlush = false;

                    // Flush実行
                    ScsiFs.this.flush();

                    // ライトアクセスフラグをリセット
                    m_writeAccess = false;

                    // デバイスのFlush
                    m_dev.flush();
                }
            }
        }, 500, 500);

        // PurgeLink登録
        m_purgeLink = new PurgeLink(this);
        // CancelLink登録
        m_cancelLink = new CancelLink(this);
    }

    /**
     * コンストラクタ
     * @param dev
     */
    public ScsiFs(ScsiDisk dev) {
        // Covers the whole device from sector 0.
        this(dev, 0, dev.getTotalSectorCount());
    }

    /**
     * 停止処理
     */
    public void close() {
        // Only stops the periodic flush; unlike purge() it does not flush writes that are still
        // pending.
        if (m_timer != null) m_timer.cancel();
    }

    public boolean isCanceled() {
        return m_canceled;
    }

    /**
     * キャンセルフラグクリア
     */
    public void clearCanceled() {
        m_canceled = false;
    }

    /**
     * デバイス取得
     */
    public ScsiDisk getDevice() {
        return m_dev;
    }

    /**
     * セクターサイズ取得
     */
    public int getSectorSize() {
        return m_dev.getSectorSize();
    }

    /**
     * オフセット取得
     */
    public long getOffset() {
        return m_lba;
    }

    /**
     * 論理ボリュームセクタ数取得
     */
    public long getVolumeSectorCount() {
        return m_nVolumeSectorCount;
    }

    /**
     * FATファイルシステム判定(FAT12)
     */
    public boolean isFAT12() {
        return (m_FsMode == FSMODE_FAT12) ? true : false;
    }

    /**
     * FATファイルシステム判定(FAT16)
     */
    public boolean isFAT16() {
        return (m_FsMode == FSMODE_FAT16) ? true : false;
    }

    /**
     * FATファイルシステム判定(FAT32)
     */
    public boolean isFAT32() {
        return (m_FsMode == FSMODE_FAT32) ? true : false;
    }

    /*
     * exFATファイルシステム判定
     */
    public boolean isEXFAT() {
        return (m_FsMode == FSMODE_EXFAT) ? true : false;
    }

    /*
     * NTFSファイルシステム判定
     */
    public boolean isNTFS() {
        return (m_FsMode == FSMODE_NTFS) ? true : false;
    }


    /**
     * UDFファイルシステム判定
     */
    public boolean isUDF() {
        return (m_FsMode ==  FSMODE_UDF) ? true : false;
    }

    /**
     * JOLIETファイルシステム判定
     */
    public boolean isJOLIET() {
        return (m_FsMode ==  FSMODE_JOLIET) ? true : false;
    }

    /**
     * FATファイルシステム判定
     */
    public boolean isFAT() {
        return (m_FsMode >= FSMODE_FAT12 && m_FsMode <= FSMODE_FAT32) ? true : false;
    }

    /**
     * 認識済みか判定
     */
    public boolean isKNOWN() {
        return (m_FsMode != FSMODE_UNKNOWN);
    }

    /**
     * ファイルシステムモード取得
     */
    public int getFsMode() {
        return m_FsMode;
    }

    /**
     * セクタ群読み込み
     */
    public ScsiFsStatus readSector(long lba, int cnt, BytePtr buf) {
        // Passes flag false, so reads through this overload go straight to the device and bypass
        // the window.
        return readSector(lba, cnt, buf.m_base, buf.m_ofs, false);
    }

    /**
     * セクタ群読み込み
     */
    public ScsiFsStatus readSector(long lba, int cnt, byte[] buf) {
        return readSector(lba, cnt, buf, 0, false);
    }

    /**
     * セクタ群読み込み
     * @param flag true:キャッシュ経由で読み込む
     */
    public ScsiFsStatus readSector(long lba, int cnt, byte[] buf, int ofs, boolean flag) {
        // With flag false the request is a single device read into buf. With flag true it is
        // served sector by sector from the window, which is reloaded as needed, so the cached path
        // reads the device only in whole windows.
        ScsiFsStatus ret = null;

        if (m_IsMediaChanged) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_MEDIA_NOT_PRESENT);
        }

        try {
            m_semaphore.acquire();

            // Example with 512-byte sectors and the window at 100 (sectors 100 to 227): a request
            // for 16 sectors at 220 copies 220 to 227, finds 8 left, reloads the window at 228 and
            // copies those on the next pass. A request with cnt 0 returns success without any
            // device read.
            if (flag) {
                //⇒ キャッシュ管理処理
                ret = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);

                int sz = getSectorSize();

                while (cnt > 0) {
                    if (m_cacheLBA != -1 && lba >= m_cacheLBA && lba < m_cacheLBA + m_cacheCNT) {
                        int n = (int)(lba - m_cacheLBA) * sz;	// キャッシュ位置
                        while (true) {
                            if ((lba >= m_cacheLBA + m_cacheCNT) || (cnt <= 0)) break;
                            ByteArray.memcpy(buf, ofs, m_cache, n, sz);
                            n += sz;
                            ofs += sz;
                            lba++;
                            cnt--;
                        }
                    }

                    if (cnt > 0) {
                        // Miss: reload a full window starting at the requested sector, whatever
                        // cnt is, or ending at the device's last sector when it would run past it,
                        // and the next pass copies from it. On failure the old window is kept and
                        // the error is returned.
                        long end = m_dev.getTotalSectorCount() - m_lba;	// デバイス終端(次のLBA)
                        // For example, with the volume ending before sector 1000 and 128-sector
                        // windows, lba 950 gives top 872, so the window 872 to 999 still contains
                        // 950; an lba at or past the end is used as is.
                        long top = (lba < end && lba + m_cacheCNT > end) ? Math.max(0, end - m_cacheCNT) : lba;
                        ret = new ScsiFsStatus(m_dev.read(m_lba+top, m_cacheCNT, m_cache, 0));
                        // Breaking still lets the release below run, and the caller gets the
                        // device status while buf holds only the sectors copied so far.
                        if (ret.isSuccess() == false) break;

                        m_cacheLBA = top;
                    }
                }  //while
            }
            else {
                // Uncached reads leave the window untouched.
                ret = new ScsiFsStatus(m_dev.read(m_lba+lba, cnt, buf, ofs));
            }

            // Reached on success and on error alike, since device errors come back as status
            // objects rather than exceptions.
            m_semaphore.release();

        } catch (InterruptedException e) {
            // An interrupt while waiting for the permit skips the release, since no permit was
            // taken, and the method returns null.
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * セクタ群書き込み
     */
    public ScsiFsStatus writeSector(long lba, int cnt, BytePtr buf) {
        return writeSector(lba, cnt, buf.m_base, buf.m_ofs, false);
    }

    /**
     * セクタ群書き込み
     */
    public ScsiFsStatus writeSector(long lba, int cnt, byte[] buf) {
        return writeSector(lba, cnt, buf, 0, false);
    }

    /**
     * セクタ群書き込み
     * @param flag true:キャッシュにも反映する
     */
    public ScsiFsStatus writeSector(long lba, int cnt, byte[] buf, int ofs, boolean flag) {
        // With flag true, the sectors of the request that fall in the window are copied into it
        // before the device write, so later cached reads see the new data. With flag false only
        // the device is written and the window keeps what it had.
        ScsiFsStatus ret = null;

        if (m_IsMediaChanged) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_MEDIA_NOT_PRESENT);
        }

        try {
            m_semaphore.acquire();

            if (flag) {
                if (m_cacheLBA != -1) {
                    int sz = getSectorSize();

                    if (lba >= m_cacheLBA && lba < m_cacheLBA + m_cacheCNT) {
                        // Counts the sectors from lba to the window end, capped at cnt; e.g. with
                        // the window at 100 and 128 sectors, lba 220 and cnt 16 give 8 sectors
                        // copied to window offset 120 sectors.
                        int n = (int)(m_cacheLBA + m_cacheCNT - lba);
                        if (n > cnt) n = cnt;

                        ByteArray.memcpy(m_cache, (int)(lba - m_cacheLBA) * sz, buf, ofs, n * sz);
                    }
                    else {
                        // The write starts before the window and ends inside or after it, so its
                        // sectors from the window start on go there, e.g. window at 100, lba 90,
                        // cnt 16 gives lbaEnd 106, n = 6 taken from 10 sectors into the buffer.
                        long lbaEnd = cnt + lba;	// 書き込み終端(次のLBA)
                        if (lba < m_cacheLBA && lbaEnd > m_cacheLBA) {
                            int n = (int)(lbaEnd - m_cacheLBA);
                            if (n > m_cacheCNT) n = m_cacheCNT;

                            ByteArray.memcpy(m_cache, 0, buf, (int)((m_cacheLBA - lba) * sz) + ofs, n * sz);
                        }
                    }
                }

                // The device write runs whether or not the window overlapped, and setting
                // m_writeAccess arms the timer's delayed flush.
                ret = new ScsiFsStatus(m_dev.write(m_lba+lba, cnt, buf, ofs));
                m_writeAccess = true;
            }
            else {
                ret = new ScsiFsStatus(m_dev.write(m_lba+lba, cnt, buf, ofs));
                m_writeAccess = true;
            }

            m_semaphore.release();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Test Unit Ready
     */
    public ScsiResult checkReady() {
        ScsiResult res = m_dev.testUnitReady();

        // A non-zero status ejects removable media and forgets the recognised file system, so
        // isKNOWN() returns false until the mode is set again.
        if (res.getStatusCode() != 0) {
            if (isRMB()) m_dev.unload();
            m_FsMode = FSMODE_UNKNOWN;
        }

        return res;
    }

    /**
     * ライトプロテクト判定
     */
    public boolean isWP() {
        return m_dev.isWP();
    }

    /**
     * RMB判定
     */
    public boolean isRMB() {
        return m_dev.isRMB();
    }

    /**
     * ライトアクセスフラグセット（非同期Flush用）
     */
    public void setWA() {
        // Arms the timer's delayed flush in the same way that a write through writeSector does.
        m_writeAccess = true;
    }

    /**
     * ディスク判定
     */
    public boolean isOwnScsiDisk(ScsiDisk p) {
        return (p == m_dev);
    }

    /**
     * SCSIコマンド判定
     */
    public boolean isOwnScsiCmd(ScsiCmd cmd) {
        return (m_dev.isOwnScsiCmd(cmd));
    }

    /**
     * ボリュームファイルコマンド判定
     */
    public boolean isVolFileCmd() {
        return (m_dev.isVolFileCmd());
    }

    /**
     * INQUIRYコマンド送信
     */
    public ScsiResult getInquiry(byte[] data) {
        return m_dev.getInquiry(data);
    }

    /**
     * セットパーティション
     */
    public void setScsiPartition(ScsiPartition p) {
        m_part = p;
    }

    /**
     * 取得パーティション
     */
    public ScsiPartition getScsiPartition() {
        return m_part;
    }

    /**
     * オフセットクリア(0に戻し、キャッシュを無効化)
     */
    public void offsetClear() {
        // The window's sector numbers are relative to m_lba, so changing the offset must also
        // invalidate the window, or later hits would return sectors from the old position.
        if (m_offsetClearable) {
            m_lba = 0;

            m_cacheLBA = -1;
        }
    }

    /**
     * オフセットクリア有りに設定
     */
    public void setOffsetClearable() {
        m_offsetClearable = true;
    }

    /**
     * オフセットクリア許可が出ているか判定
     */
    public boolean isOffsetClearable() {
        return m_offsetClearable;
    }

    /**
     * キャッシュFlush
     */
    public abstract ScsiFsStatus flush();
}
