/*
 * Mounts a FAT12, FAT16 or FAT32 volume on a ScsiDisk and provides cluster I/O, FAT chain reads
 * and edits, cluster allocation and a background consistency check. init reads the boot sector,
 * checks its parameters and derives the cluster layout, then creates the caches and semaphores
 * that every other method relies on, so it must succeed before anything else is called. FAT
 * entries pass through a one-window buffer (m_FatBuffer). Dirty windows merge into a contiguous
 * sector cache (m_fatCache), which flush writes to every FAT copy. Data clusters use a one-cluster
 * write-back cache (m_cache). Allocation takes numbers from a free list of up to 1024 entries,
 * which scanFreeClusters refills, while the repair thread reports completion by releasing
 * m_repairSem.
 */
package jp.co.calvero.fs;

import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class FatFs extends ScsiFs {

    /**
     * Capacity of the free list m_FreeClusterNumbers; a collecting scan stops once this many free
     * clusters are found.
     */
    final int FREE_CLUSTER_NUMBERS_MAX = 1024;
    /**
     * A FAT12 window is three sectors because three times a power-of-two sector size is divisible
     * by 3. Each pair of 12-bit entries takes three bytes, so no pair crosses the window end. With
     * 512-byte sectors the window holds 1536 bytes, or 1024 entries.
     */
    final int FAT12_BUFFER_MAX = 3;
    /**
     * FAT16 and FAT32 windows are one sector, because 2-byte and 4-byte entries divide any
     * power-of-two sector evenly.
     */
    final int FAT16_BUFFER_MAX = 1;
    final int FAT32_BUFFER_MAX = 1;

    /**
     * The loaded FAT window. m_FatBufferLba holds its first absolute sector and m_FatBufferCnt its
     * length. An LBA of 0 means no window is loaded, which is unambiguous because init requires at
     * least one reserved sector before the FAT.
     */
    private byte[] m_FatBuffer;
    /**
     * 32 KiB write-back cache of FAT sectors. It holds one run of m_fatCacheContinual sectors
     * starting at m_fatCacheLba, where 0 means empty, with room for m_fatCacheCnt sectors.
     */
    private byte[] m_fatCache;
    private int m_fatCacheCnt;
    private long m_fatCacheLba;
    private int m_fatCacheContinual;
    /**
     * Set by setClusterNumberInFat. Cleared when the window is merged into the cache or replaced
     * by a fresh read.
     */
    private boolean m_IsDirtyFatBuffer;
    private long m_FatBufferLba;
    private int m_FatBufferCnt;
    /**
     * One permit, held for the whole of a scan. Other paths wait for a running scan by acquiring
     * and immediately releasing this permit.
     */
    private Semaphore m_scanSemaphore;

    private Semaphore m_fatCacheSemaphore;
    /**
     * One-cluster write-back data cache. m_cacheClus is the cluster it holds, or -1 when it is
     * empty. Its contents can be newer than the disk until they are written back.
     */
    private byte[] m_cache;
    private Semaphore m_cacheSemaphore;
    private int m_cacheClus;
    /**
     * Image of the fixed root directory area. It is allocated by init only for FAT12/16, so it
     * stays null on FAT32.
     */
    private byte[] m_RootDirBuffer;
    private int m_bpb_BytesPerSector;
    private int m_bpb_SectorsPerCluster;
    private int m_bpb_ReservedSectors;
    private int m_bpb_FatCopies;
    private int m_bpb_RootDirEntries;
    private long m_bpb_TotalSectors;
    private int m_bpb_SectorsPerFat;
    private int m_bpb_RootDirCluster;
    private long m_bpb_HiddenSectors;
    private int m_bpb_FsInfoSector;
    private int m_bpb_BackupBootSector;
    /**
     * Number of data clusters, so valid cluster numbers run from 2 to m_TotalClusters + 1.
     */
    private int m_TotalClusters;
    /**
     * Running free count: scans set it, allocations decrement it and frees increment it. A value
     * of 0 is treated as unknown and triggers a strict scan.
     */
    private int m_FreeClusters;
    /**
     * Free count last written to FSInfo. init sets it to -1 so that the first flush on FAT32
     * always writes FSInfo.
     */
    private int m_FreeClustersOrg;
    /**
     * Sector of cluster 2, which sits after the reserved sectors, all FAT copies and, on FAT12/16,
     * the fixed root area.
     */
    private long m_bpb_ClusterStartLba;
    private long m_RootDirLBA;
    /**
     * Chain end marker. FAT12/16 reads extend values above 0xff6/0xfff6 into this 28-bit range, so
     * END and BAD compare the same way on all variants.
     */
    static final int CLUSTER_NUMBER_END = 0x0fffffff;
    static final int CLUSTER_NUMBER_BAD = 0x0ffffff7;
    static final int CLUSTER_NUMBER_START = 0x2;
    /**
     * Upper bound used by init to cap the cluster count.
     */
    static final int CLUSTER_NUMBER_MAX = 0x0ffffff6;
    private FatDirectory m_dirRoot;
    public static int repairStateNotRun = 0;
    public static int repairStateFinished = 1;
    public static int repairStateAborted = 2;
    public static int repairStateInProgress = 3;
    /**
     * init replaces this with a zero-permit semaphore on each run and releases it once, when the
     * run ends or is skipped. Waiters acquire and then release it, so every one of them passes.
     */
    private Semaphore m_repairSem;
    private int m_repairState;
    /**
     * Cleared before each automatic run. Read through isRepairRequired only after the running
     * repair has ended.
     */
    protected boolean m_repairRequired;
    /**
     * One permit, taken by pauseRepair and returned by resumeRepair.
     */
    protected Semaphore m_repairPause;
    /**
     * Set only while abortRepair waits. The repair thread reports Aborted when the flag is still
     * set as it finishes.
     */
    protected boolean m_repairAbort;
    /**
     * Folders visited and deepest level reached by the current walk; only logged.
     */
    protected int m_repairFolders;
    protected int m_repairDepth;
    /**
     * After a successful check-only run, later runs skip the directory walk unless that run left
     * m_repairRequired set.
     */
    private boolean m_alreadyChecked;
    private boolean m_checkedRequired;
    /**
     * Static, so the setting applies to every FatFs instance. It forces a run even when the boot
     * sector flag says the check was done.
     */
    private static boolean m_repairForce;
    /**
     * Static. When set, a successful run records its result in memory and does not set the flag in
     * the boot sector.
     */
    protected static boolean m_repairCheckOnly;
    private boolean m_repairSuccess;

    public static boolean repair_log;
    /**
     * When true, and background threads are allowed, init starts a repair run as it finishes.
     */
    public static boolean auto_repair = true;

    private void Log(String s) {
        if (repair_log) {
            Log.d("FatFs", s);
        }
    }

    static boolean disp_on = false;

    /**
     * Sets up only the repair state and the free list. The caches, semaphores and geometry are
     * created by init.
     */
    public FatFs(ScsiDisk dev) {
        super(dev);
        m_repairState = repairStateNotRun;
        m_repairSem = new Semaphore(1);
        m_repairRequired = false;
        m_repairPause = new Semaphore(1);
        m_repairAbort = false;
        m_alreadyChecked = false;
        m_checkedRequired = false;

        m_FreeClusterNumbers = new int[FREE_CLUSTER_NUMBERS_MAX];
        m_FreeScan = 0;
    }

    /**
     * Same setup as the other constructor; the boot sector position and the cylinder count are
     * passed on to ScsiFs.
     */
    public FatFs(ScsiDisk dev, long boot_lba, long boot_lba_cylcount) {
        super(dev, boot_lba, boot_lba_cylcount);

        m_repairState = repairStateNotRun;
        m_repairSem = new Semaphore(1);
        m_repairRequired = false;
        m_repairPause = new Semaphore(1);
        m_repairAbort = false;
        m_alreadyChecked = false;
        m_checkedRequired = false;

        m_FreeClusterNumbers = new int[FREE_CLUSTER_NUMBERS_MAX];
        m_FreeScan = 0;
    }

    @Override
    public FatDirectory getRootDirectory() {
        return m_dirRoot;
    }

    public long getRootDirEntryLBA() {
        return m_RootDirLBA;
    }

    public int getRootDirEntries() {
        return m_bpb_RootDirEntries;
    }

    /**
     * Maps a cluster to its first sector. For example, with 8 sectors per cluster, cluster 5
     * starts at m_bpb_ClusterStartLba + 24. The long cast keeps large volumes from overflowing
     * int.
     */
    public long _clus2secn(int cluster_number) {
        return (long) (cluster_number - CLUSTER_NUMBER_START) * m_bpb_SectorsPerCluster + m_bpb_ClusterStartLba;
    }

    /**
     * Serves the cluster from m_cache when it is the cached one, because that copy may not be on
     * disk yet; otherwise it reads the cluster's sectors directly. Reads never fill the cache.
     */
    public ScsiFsStatus readCluster(int clusNo, BytePtr buf) {
        ScsiFsStatus status;
        try {
            m_cacheSemaphore.acquire();
            if (clusNo == m_cacheClus) {
                ByteArray.memcpy(buf, m_cache, m_bpb_BytesPerSector * m_bpb_SectorsPerCluster);
                status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
            } else {
                status = readSector((long) (clusNo - CLUSTER_NUMBER_START) * m_bpb_SectorsPerCluster + m_bpb_ClusterStartLba,
                        m_bpb_SectorsPerCluster, buf);
            }
            m_cacheSemaphore.release();
        } catch (InterruptedException e) {
            status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
            e.printStackTrace();
        }
        return status;
    }

    public ScsiFsStatus readCluster(int cluster_number, byte[] buffer) {
        return readCluster(cluster_number, new BytePtr(buffer, 0));
    }

    /**
     * Reads clusCount consecutive clusters in one disk request. It then overlays the cached
     * cluster when it falls inside the range.
     */
    public ScsiFsStatus readCluster(int clusNo, int clusCount, BytePtr buf) {
        ScsiFsStatus status;
        try {
            m_cacheSemaphore.acquire();
            status = readSector((long) (clusNo - CLUSTER_NUMBER_START) * m_bpb_SectorsPerCluster + m_bpb_ClusterStartLba,
                    m_bpb_SectorsPerCluster * clusCount, buf);
            // The cached cluster may be newer than the disk, as in the one-cluster read above.
            if (status.isSuccess() && clusNo <= m_cacheClus && clusNo + clusCount > m_cacheClus) {
                int size = m_bpb_BytesPerSector * m_bpb_SectorsPerCluster;
                // The cached cluster's offset in buf. For example, clusNo 10, cached cluster 12
                // and a 4096-byte cluster give an offset of 8192.
                ByteArray.memcpy(buf.m_base, buf.m_ofs + (m_cacheClus - clusNo) * size, m_cache, 0, size);
            }
            m_cacheSemaphore.release();
        } catch (InterruptedException e) {
            status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Write-back: the data only goes into m_cache. Any different cluster already cached is written
     * to disk first. If that write fails, the old cluster stays cached, the new data is dropped
     * and the failure is returned.
     */
    public ScsiFsStatus writeCluster(int clusNo, BytePtr buf) {
        ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        try {
            m_cacheSemaphore.acquire();
            // Writing the cluster that is already cached replaces the cached data without any disk
            // I/O.
            if (clusNo != m_cacheClus) {
                if (m_cacheClus != -1) {
                    status = writeSector(
                            (long) (m_cacheClus - CLUSTER_NUMBER_START) * m_bpb_SectorsPerCluster + m_bpb_ClusterStartLba,
                            m_bpb_SectorsPerCluster, m_cache);
                }
            }
            if (status.isSuccess()) {
                m_cacheClus = clusNo;
                ByteArray.memcpy(m_cache, buf, m_bpb_BytesPerSector * m_bpb_SectorsPerCluster);
            }
            setWA();
            m_cacheSemaphore.release();
        } catch (InterruptedException e) {
            status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
            e.printStackTrace();
        }
        return status;
    }

    public ScsiFsStatus writeCluster(int cluster_number, byte[] buffer) {
        return writeCluster(cluster_number, new BytePtr(buffer, 0));
    }

    /**
     * Writes clusCount clusters straight to disk. When the range covers the cached cluster, that
     * cluster is flushed first and the cache emptied. Otherwise a later flush of the older cached
     * copy would overwrite the new data, and reads would return it. If the flush fails, the range
     * is not written.
     */
    public ScsiFsStatus writeCluster(int clusNo, int clusCount, BytePtr buf) {
        ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        try {
            m_cacheSemaphore.acquire();
            // For example, a range of 10 to 13 with cluster 12 cached matches, because 10 <= 12
            // and 10 + 4 > 12.
            if (clusNo <= m_cacheClus && clusNo + clusCount > m_cacheClus) {
                if (m_cacheClus != -1) {
                    status = writeSector(
                            (long) (m_cacheClus - CLUSTER_NUMBER_START) * m_bpb_SectorsPerCluster + m_bpb_ClusterStartLba,
                            m_bpb_SectorsPerCluster, m_cache);
                    m_cacheClus = -1;
                }
            }
            if (status.isSuccess()) {
                status = writeSector(
                        (long) (clusNo - CLUSTER_NUMBER_START) * m_bpb_SectorsPerCluster + m_bpb_ClusterStartLba,
                        m_bpb_SectorsPerCluster * clusCount, buf);
            }
            setWA();
            m_cacheSemaphore.release();
        } catch (InterruptedException e) {
            status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
            e.printStackTrace();
        }
        return status;
    }

    public boolean isValidClusterNumber(int cluster_number) {
        // The value is compared as unsigned, so negative ints and end or bad markers fall outside
        // the range. With 1000 clusters, only 2 to 1001 are valid, and 0x0fffffff ends chain
        // walks.
        long uint_cluster_number = 0xffffffffL & cluster_number;
        return (uint_cluster_number >= CLUSTER_NUMBER_START && uint_cluster_number < (0xffffffffL & ((long) m_TotalClusters+CLUSTER_NUMBER_START)));
    }

    @Override
    public int getClusterSize() {
        return m_bpb_SectorsPerCluster * m_bpb_BytesPerSector;
    }

    /**
     * Loads the FAT window holding the entry for clusNo into m_FatBuffer. It comes from m_fatCache
     * when the cache covers it, else from disk. A dirty window goes into the cache before it is
     * replaced, so edits survive a window switch; if that fails, the dirty window stays loaded and
     * the failing status is returned. For FAT12 with 512-byte sectors, cluster 1000
     * sits at byte 1500, which is sector 2; that aligns down to 0, so sectors 0 to 2 are read.
     */
    private ScsiFsStatus readFatSector(int clusNo) {
        long LogicalSectorNumberForFatTop = 0;
        ScsiFsStatus status;
        int cntFatSectors = 0;

        /*
         * Determine the first sector of FAT to be read and the number of sectors
         * to be read.
         */
        if (isFAT12()) {
            /*
             * Align to a 3-sector boundary so that no 12-bit entry
             * straddles the end of the buffer.
             */
            LogicalSectorNumberForFatTop =  (clusNo / 2 * 3) /
                    m_bpb_BytesPerSector / FAT12_BUFFER_MAX * FAT12_BUFFER_MAX;
            cntFatSectors = FAT12_BUFFER_MAX;
        } else if (isFAT16()){
            // FAT16 example: cluster 300 has its entry at byte 600, which is in FAT sector 1.
            int si = (clusNo * 2) /
                    m_bpb_BytesPerSector / FAT16_BUFFER_MAX;
            LogicalSectorNumberForFatTop = si * FAT16_BUFFER_MAX;
            cntFatSectors = FAT16_BUFFER_MAX;
        } else if (isFAT32()) {
            // FAT32 example: cluster 300 has its entry at byte 1200, which is in FAT sector 2.
            int si = clusNo * 4 /
                    m_bpb_BytesPerSector / FAT32_BUFFER_MAX;
            LogicalSectorNumberForFatTop = si * FAT32_BUFFER_MAX;
            cntFatSectors = FAT32_BUFFER_MAX;
        }

        /*
         * Clamp the read so that it does not run past the end of the FAT
         */
        if (LogicalSectorNumberForFatTop + cntFatSectors > m_bpb_SectorsPerFat) {
            cntFatSectors = m_bpb_SectorsPerFat - (int) LogicalSectorNumberForFatTop;
        }
        // Turns the FAT-relative sector into an absolute one. m_FatBufferLba and the cache
        // positions are all absolute.
        LogicalSectorNumberForFatTop += m_bpb_ReservedSectors;
        status = null;
        try {
            m_fatCacheSemaphore.acquire();
            // The same window is already loaded, so it is kept as it is, dirty or not.
            if (m_FatBufferLba != LogicalSectorNumberForFatTop) {
                /* Write back the current FAT buffer first */
                status = writeBackFatSector();
                if (!status.isSuccess()) {
                    m_fatCacheSemaphore.release();
                    return status;
                }
                /* If it is within the cache range */
                if ((m_fatCacheLba != 0)
                        && (LogicalSectorNumberForFatTop >= m_fatCacheLba)
                        && ((LogicalSectorNumberForFatTop + cntFatSectors) <= (m_fatCacheLba + m_fatCacheContinual))) {
                    ByteArray.memcpy(m_FatBuffer, 0, m_fatCache,
                            (int) (LogicalSectorNumberForFatTop - m_fatCacheLba)
                                    * m_bpb_BytesPerSector, m_bpb_BytesPerSector * cntFatSectors);

                    m_IsDirtyFatBuffer = false;
                    m_FatBufferLba = LogicalSectorNumberForFatTop;
                    m_FatBufferCnt = cntFatSectors;
                    status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
                } else {
                    /* Read from disk, falling back to the next FAT copy on failure */
                    for (int i = 0; i < m_bpb_FatCopies; i++) {
                        status = readSector(LogicalSectorNumberForFatTop,
                                cntFatSectors, m_FatBuffer, 0, true);
                        if (status.isSuccess()) {
                            m_IsDirtyFatBuffer = false;
                            m_FatBufferLba = LogicalSectorNumberForFatTop;
                            m_FatBufferCnt = cntFatSectors;
                            break;
                        } else {
                            LogicalSectorNumberForFatTop += m_bpb_SectorsPerFat;
                        }
                    }
                }
            } else {
                status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
            }
            m_fatCacheSemaphore.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Merges a dirty window into m_fatCache, not onto disk. The cache keeps one contiguous run of
     * m_fatCacheContinual sectors from m_fatCacheLba, at most m_fatCacheCnt long. An empty cache
     * starts a run, and a window inside the run overwrites it. A window right after the run
     * extends it if there is room. Anything else writes the run out and starts a new one; if that
     * write fails, the run stays cached, the window stays dirty and the failing status is returned.
     */
    private ScsiFsStatus writeBackFatSector() {
        ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        // Callers hold m_fatCacheSemaphore, as readFatSector, flush, deallocateClusters and
        // allocateClusterWithWriteBack all do.
        if (m_IsDirtyFatBuffer == true && m_FatBufferLba != 0) {
            /*
             * Merge the dirty FAT buffer into the FAT cache
             */
            m_IsDirtyFatBuffer = false;
            int cntFatSectors = m_FatBufferCnt;
            long cachetop = m_FatBufferLba;
            if (m_fatCacheLba == 0) {
                ByteArray.memcpy(m_fatCache, 0, m_FatBuffer, 0, m_bpb_BytesPerSector
                        * cntFatSectors);
                m_fatCacheLba = cachetop;
                m_fatCacheContinual = cntFatSectors;
            } else if ((cachetop >= m_fatCacheLba)
                    && (cachetop + cntFatSectors) <= (m_fatCacheLba + m_fatCacheContinual)) {
                ByteArray.memcpy(m_fatCache,
                        (int) (cachetop - m_fatCacheLba) * m_bpb_BytesPerSector,
                        m_FatBuffer, 0, m_bpb_BytesPerSector * cntFatSectors);
            } else if (((m_fatCacheLba + m_fatCacheContinual) == cachetop)
                    && ((m_fatCacheContinual + cntFatSectors) <= m_fatCacheCnt)) {
                ByteArray.memcpy(m_fatCache, m_fatCacheContinual
                        * m_bpb_BytesPerSector, m_FatBuffer, 0, m_bpb_BytesPerSector
                        * cntFatSectors);
                m_fatCacheContinual = m_fatCacheContinual + cntFatSectors;
            } else {
                status = writeBackFatCache();
                if (status.isSuccess()) {
                    ByteArray.memcpy(m_fatCache, 0, m_FatBuffer, 0, m_bpb_BytesPerSector * cntFatSectors);
                    m_fatCacheLba = cachetop;
                    m_fatCacheContinual = cntFatSectors;
                } else {
                    m_IsDirtyFatBuffer = true;
                }
            }

            setWA();
        }
        return status;
    }

    /**
     * Writes the cached run to every FAT copy, each copy m_bpb_SectorsPerFat sectors after the
     * previous, then marks the cache empty. If a write fails, the cache is kept for the next
     * flush and the failing status is returned.
     */
    private ScsiFsStatus writeBackFatCache() {
        ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        if ((m_fatCacheLba != 0) && (m_fatCacheContinual != 0)) {
            long l = m_fatCacheLba;
            int s = m_fatCacheContinual;
            // Every copy is attempted even after a failure. The last failure is the one reported.
            for (int i = 0; i < m_bpb_FatCopies; ++i) {
                ScsiFsStatus st = writeSector(l, s, m_fatCache, 0, true);
                if (!st.isSuccess()) {
                    status = st;
                }
                l += m_bpb_SectorsPerFat;
            }
            if (status.isSuccess()) {
                m_fatCacheLba = 0;
                m_fatCacheContinual = 0;
            }
        }
        return status;
    }

    /**
     * Loads the window for clusNo and decodes its entry. Free entries come back as 0, and FAT12/16
     * end and bad markers come back in the 28-bit range. Synchronized with setClusterNumberInFat,
     * so reads and edits of the shared window do not interleave.
     */
    public synchronized ScsiFsStatus getClusterNumberInFat(int clusNo) {
        ScsiFsStatus status = readFatSector(clusNo);
        if (!status.isSuccess()) {
            return status;
        }
        int ClusterNo = 0;
        if (isFAT12()) {
            // Each pair of FAT12 entries takes three bytes. Cluster 1001 starts at byte 1500 of a
            // 1536-byte window, and, being odd, it uses bytes 1501 and 1502.
            int clusFatPos = (clusNo / 2 * 3 % (m_bpb_BytesPerSector * FAT12_BUFFER_MAX));
            // Even example: bytes 0x34 then 0x12 give 0x1234, which masks to 0x234.
            if ((clusNo & 0x01) == 0) {
                /* even */
                ClusterNo = (m_FatBuffer[clusFatPos]) & 0x000000ff;
                clusFatPos += 1;
                ClusterNo |= ((m_FatBuffer[clusFatPos]) & 0x000000ff) << 8;
            } else {
                /* odd */
                ClusterNo = (m_FatBuffer[clusFatPos+1] & 0x000000ff) >> 4 & 0x0000000f;
                ClusterNo |= (m_FatBuffer[clusFatPos + 2] & 0x000000ff) << 4;
            }
            ClusterNo &= 0x00000fff;
            /* Values below 2 read as free; reserved/bad/end markers are extended to 28 bits */
            if (ClusterNo >= 0x00000002) {
                if (ClusterNo > 0x00000ff6) {
                    // For example, FAT12 0xFF8 becomes 0x0FFFFFF8 and FAT16 0xFFF7 becomes
                    // 0x0FFFFFF7, which equals CLUSTER_NUMBER_BAD.
                    ClusterNo |= 0x0fffff00;
                }
            } else {
                ClusterNo = 0;
            }
        } else if (isFAT16()) {
            int clusFatPos = (clusNo * 2) % (m_bpb_BytesPerSector * FAT16_BUFFER_MAX);
            ClusterNo = Endian.getWordAsLE(m_FatBuffer, clusFatPos);
            if (ClusterNo >= 0x00000002) {
                if (ClusterNo > 0x0000fff6) {
                    ClusterNo |= 0x0fffff00;
                }
            } else {
                ClusterNo = 0;
            }
        } else if (isFAT32()) {

            int clusFatPos = (clusNo * 4) % (m_bpb_BytesPerSector * FAT32_BUFFER_MAX);
            // FAT32 entries are returned exactly as stored.
            ClusterNo = Endian.getDwordAsLE(m_FatBuffer, clusFatPos);
        }

        status.setClusterNumber(ClusterNo);
        return status;
    }

    /**
     * Reads the entry first, which loads the right window and checks that it is readable; the
     * returned status still carries the old value. It then edits the window in memory and marks it
     * dirty. The change only reaches the FAT cache on a window switch or an explicit write-back,
     * and reaches disk on flush.
     */
    private synchronized ScsiFsStatus setClusterNumberInFat(int clusNo, int value) {
        ScsiFsStatus status = getClusterNumberInFat(clusNo);
        if (!status.isSuccess())
            return status;

        if (isFAT12()) {
            int clusFatPos = (clusNo / 2 * 3 % (m_bpb_BytesPerSector * FAT12_BUFFER_MAX));
            if ((clusNo & 0x01) == 0) {
                /* even: keep the upper nibble of the shared byte */
                m_FatBuffer[clusFatPos + 0] = (byte) (value >> 0 & 0x000000ff);
                m_FatBuffer[clusFatPos + 1] &= 0x000000f0;
                m_FatBuffer[clusFatPos + 1] |= (byte) (value >> 8) & 0x0000000f;
            } else {
                /* odd: keep the lower nibble of the shared byte */
                m_FatBuffer[++clusFatPos] &= 0x0000000f;
                m_FatBuffer[clusFatPos] |= (byte) (value << 4) & 0x000000f0;
                m_FatBuffer[++clusFatPos] = (byte) (value >> 4 & 0x000000ff);
            }
        } else if (isFAT16()) {
            int clusFatPos = (clusNo * 2) % (m_bpb_BytesPerSector * FAT16_BUFFER_MAX);
            Endian.setWordAsLE(m_FatBuffer, clusFatPos, value);
        } else if (isFAT32()) {
            int clusFatPos = (clusNo * 4) % (m_bpb_BytesPerSector * FAT32_BUFFER_MAX);
            Endian.setDwordAsLE(m_FatBuffer, clusFatPos, value);
        }
        m_IsDirtyFatBuffer = true;

        return status;
    }

    /**
     * An invalid input returns END, so loops that follow chains stop, and a failed FAT read
     * returns BAD. Any other entry, including a free 0, is returned as it is.
     */
    public int getNextClusterNumber(int clusNo) {
        if (!isValidClusterNumber(clusNo)) {
            return CLUSTER_NUMBER_END;
        }
        ScsiFsStatus status = getClusterNumberInFat(clusNo);
        if (!status.isSuccess()) {
            return CLUSTER_NUMBER_BAD;
        }
        return status.getClusterNumber();
    }

    // 空きなし　−＞　先頭に戻る時の処理
    private int m_FreeScan;
    /**
     * Free cluster numbers found by the last scan. A 0 marks an empty or already used slot, since
     * 0 is never a valid cluster.
     */
    private int m_FreeClusterNumbers[];
    /**
     * When a scan is already running, this waits for it and returns success without scanning
     * again. A strict scan first counts every free entry into m_FreeClusters and resets the
     * position. Then, from m_FreeScan and wrapping around, it collects up to 1024 free numbers
     * after checking at most m_TotalClusters entries. The result is the status of the last entry
     * read.
     */
    private ScsiFsStatus scanFreeClusters(boolean isStrict) {
        ScsiFsStatus info = null;
        try {
            if (m_scanSemaphore.availablePermits() == 0) {
                // wait until end scan
                m_scanSemaphore.acquire();
                m_scanSemaphore.release();
                return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
            }
            m_dev.acquirePriority();
            m_scanSemaphore.acquire();
            if (isStrict) {
                int cnt = 0;
                for (int clus = 0; clus < m_TotalClusters; ++clus) {
                    // On cancel, the flag is cleared and both permits are released. The count is
                    // zeroed so that the next query rescans in strict mode.
                    if ( isCanceled() ) {
                        clearCanceled();
                        m_FreeClusters = 0;
                        m_FreeScan     = 0;
                        m_scanSemaphore.release();
                        m_dev.releasePriority();
                        return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
                    }
                    info = getClusterNumberInFat(clus + CLUSTER_NUMBER_START);
                    if (info.isSuccess()) {
                        if (info.getClusterNumber() == 0) {
                            cnt++;
                        }
                    }
                }
                m_FreeClusters = cnt;
                m_FreeScan = 0;
            }
            int cnt = 0;
            Arrays.fill(m_FreeClusterNumbers, 0);
            for (int clus = 0; clus < m_TotalClusters; ++clus) {
                if ( isCanceled() ) {
                    clearCanceled();
                    m_scanSemaphore.release();
                    m_dev.releasePriority();
                    return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
                }
                // Example with 1000 clusters: position 999 checks cluster 1001 and then wraps, so
                // the next check is cluster 2.
                int target_clus = m_FreeScan + CLUSTER_NUMBER_START;
                m_FreeScan++;
                if (m_FreeScan >= m_TotalClusters) {
                    m_FreeScan = 0;
                }
                info = getClusterNumberInFat(target_clus);
                // Entries that fail to read are skipped, as in the counting pass.
                if (info.isSuccess()) {
                    if (info.getClusterNumber() == 0) {
                        m_FreeClusterNumbers[cnt++] = target_clus;
                        if (cnt >= FREE_CLUSTER_NUMBERS_MAX)
                            break;
                    }
                }
            }
            m_scanSemaphore.release();
            m_dev.releasePriority();
        } catch (InterruptedException e) {
            info = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
            e.printStackTrace();
        }
        return info;
    }

    public ScsiFsStatus allocateCluster(int lastClusNo) {
        return allocateCluster(lastClusNo, true);
    }

    /**
     * Takes the first nonzero slot of the free list, links lastClusNo to it (0 starts a new chain)
     * and marks it as the chain end. The link is made first, so a failed link leaves the slot
     * unused. An empty list triggers one scan, strict while the free count is unknown (0), and a
     * single retry; status 5 means no free cluster.
     */
    public ScsiFsStatus allocateCluster(int lastClusNo, boolean isRetry) {
        try {
            // Waits for any running scan, so that the free list is not read while it is being
            // refilled.
            if (m_scanSemaphore.availablePermits() == 0) {
                m_scanSemaphore.acquire();
                m_scanSemaphore.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ScsiFsStatus info = null;
        for (int i = 0; i < FREE_CLUSTER_NUMBERS_MAX; ++i) {
            int freeClusNo = m_FreeClusterNumbers[i];
            if (freeClusNo != 0) {
                if (lastClusNo != 0) {
                    info = setClusterNumberInFat(lastClusNo, freeClusNo);
                    if (!info.isSuccess()) {
                        return info;
                    }
                }
                info = setClusterNumberInFat(freeClusNo, CLUSTER_NUMBER_END);
                if (!info.isSuccess()) {
                    return info;
                }
                // The slot is emptied only after both FAT writes succeed.
                m_FreeClusterNumbers[i] = 0;
                m_FreeClusters--;
                info.setReturnValue(freeClusNo);
                return info;
            }
        }
        // An empty list means rescanning. The scan is strict when the count is 0, because a 0
        // count may just be unknown.
        info = scanFreeClusters(m_FreeClusters == 0);
        if (!info.isSuccess()) {
            return info;
        }
        if (m_FreeClusters == 0) {
            info.setStatus(ScsiFsStatus.FS_STATUS_DISK_FULL);
            return info;
        }
        // With the list refilled, this retries once. The retry passes false, so an empty list on
        // the second pass reports disk full without scanning again.
        if (isRetry) {
            return allocateCluster(lastClusNo, false);
        }
        info.setStatus(ScsiFsStatus.FS_STATUS_DISK_FULL);
        return info;
    }

    /**
     * After a successful allocation, the dirty window is merged into the FAT cache; it reaches
     * disk on flush or when the cache is replaced. The merge status is not returned.
     */
    public ScsiFsStatus allocateClusterWithWriteBack(int lastClusNo) {
        ScsiFsStatus info = allocateCluster(lastClusNo);
        if (info.isSuccess()) {
            try {
                m_fatCacheSemaphore.acquire();
                writeBackFatSector();
                m_fatCacheSemaphore.release();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Allocates number clusters chained after lastClusNo and returns the first new one. When
     * clusters is not null, the i-th new cluster goes to clusters[clusIndex + i]. On failure the
     * clusters taken by this call are freed again, and the chain ends at lastClusNo once more. A
     * number of 0 returns success with 0.
     */
    public ScsiFsStatus allocateClusters(int number, int lastClusNo, int[] clusters, int clusIndex) {
        ScsiFsStatus info = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        // nowClusNo is the first cluster this call takes, and oldLastClusNo is the chain end to
        // restore on failure.
        int clusNo, nowClusNo = 0, oldLastClusNo = lastClusNo;
        for (int i = 0; i < number; ++i) {
            info = allocateCluster(lastClusNo);
            if (!info.isSuccess()) {
                if (nowClusNo != 0) {
                    // The new clusters form one chain ending in END, so freeing from the first one
                    // frees exactly them. For example, taking 51 and 52 after 50 and then failing
                    // frees 51 to 52 and marks 50 as END again.
                    deallocateClusters(nowClusNo);
                    if (oldLastClusNo != 0) {
                        setClusterNumberInFat(oldLastClusNo, CLUSTER_NUMBER_END);
                    }
                }
                return info;
            }
            clusNo = info.getClusterNumber();
            lastClusNo = clusNo;
            if (nowClusNo == 0) {
                nowClusNo = clusNo;
            }
            if (clusters != null) {
                clusters[i + clusIndex] = clusNo;
            }

        }
        info.setReturnValue(nowClusNo);
        return info;
    }

    public ScsiFsStatus allocateClusters(int number, int lastClusNo, int[] clusNos) {
        return allocateClusters(number, lastClusNo, clusNos, 0);
    }

    /**
     * Frees a chain from its start. The next link is read before each entry is zeroed, and the
     * walk stops at the first invalid number, such as END, BAD or free. For example, chain 7→9→END
     * frees 7 and 9 and adds 2 to the count. Freed clusters are not put on the free list; later
     * scans find them. A start of 0 frees nothing.
     */
    public ScsiFsStatus deallocateClusters(int start_cluster_number) {
        try {
            if (m_scanSemaphore.availablePermits() == 0) {
                m_scanSemaphore.acquire();
                m_scanSemaphore.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        int clusNo = start_cluster_number;
        ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        while (isValidClusterNumber(clusNo)) {
            status = getClusterNumberInFat(clusNo);
            if (!status.isSuccess()) {// always fail when cancel occur
                break;
            }
            clusNo = status.getClusterNumber();
            m_FreeClusters++;
            setClusterNumberInFat(start_cluster_number, 0);
            start_cluster_number = clusNo;
        }
        // Merges the zeroed entries into the FAT cache so that the current window is not left
        // dirty.
        try {
            m_fatCacheSemaphore.acquire();
            writeBackFatSector();
            m_fatCacheSemaphore.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return status;
    }

    @Override
    public ScsiFsStatus getTotalClusters() {
        ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        if (isFAT()) {
            status.setReturnValue(m_TotalClusters);
        } else {
            status.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
        }
        return status;
    }

    @Override
    public ScsiFsStatus getFreeClusters(boolean isStrict) {
        ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        if (m_FreeClusters == 0 || isStrict) {
            status = scanFreeClusters(true);
        }
        if (status.isSuccess()) {
            status.setReturnValue(m_FreeClusters);
        }
        return status;
    }

    private ScsiFsStatus SaveFsInfo(int free, int next) {
        return SaveFsInfo(m_bpb_FsInfoSector, m_bpb_BackupBootSector, free, next);
    }

    /**
     * Fills a sector with the three signatures that init checks, plus the free count at byte 488
     * and the next-free hint at byte 492. The copy at backup_fsinfo_lba + fsinfo_lba is written
     * first. The primary FSInfo sector is written only if that succeeds.
     */
    private ScsiFsStatus SaveFsInfo(long fsinfo_lba, int backup_fsinfo_lba, int free, int next) {
        byte[] buf = new byte[getSectorSize()];
        ByteArray.memclr(buf);
        Endian.setDwordAsLE(buf, 0, 0x41615252);
        Endian.setDwordAsLE(buf, 484, 0x61417272);
        Endian.setDwordAsLE(buf, 488, free);
        Endian.setDwordAsLE(buf, 492, next);
        Endian.setWordAsLE(buf, 510, 0xaa55);
        ScsiFsStatus status = writeSector(backup_fsinfo_lba + fsinfo_lba, 1, buf);
        if (!status.isSuccess()) {
            return status;
        }
        return writeSector(fsinfo_lba, 1, buf);
    }

    /**
     * get file system mode ("FAT12", "FAT16", "FAT32")
     *
     * @param br boot sector
     * @return fs_mode: 1~3=FAT variant 0=other
     */
    private int inspectFileSystemMode(byte[] br) {
        // The mode comes only from the type label, at byte 54 for FAT12/16 and at byte 82 for
        // FAT32.
        if (ByteArray.memcmp(br, 54, "FAT12   ", 8) == 0) {
            return FSMODE_FAT12;
        }
        if (ByteArray.memcmp(br, 54, "FAT16   ", 8) == 0) {
            return FSMODE_FAT16;
        }
        if (ByteArray.memcmp(br, 82, "FAT32   ", 8) == 0) {
            return FSMODE_FAT32;
        }
        return FSMODE_UNKNOWN;
    }

    @Override
    public void close() {
        super.close();
        abortRepair();
    }

    @Override
    public void purge() {
        super.purge();
        abortRepair();
    }

    /**
     * Writes in a fixed order: the FAT window into the cache, then the cache to every FAT copy,
     * then FSInfo on FAT32 when the free count changed, then the cached data cluster. The cache
     * flush is skipped if the window merge failed.
     */
    @Override
    public ScsiFsStatus flush() {
        ScsiFsStatus info = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        ScsiFsStatus fatInfo = info;

        try {
            m_fatCacheSemaphore.acquire();
            fatInfo = writeBackFatSector();
            if (fatInfo.isSuccess()) {
                fatInfo = writeBackFatCache();
            }
            m_fatCacheSemaphore.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (isFAT32() && m_FreeClusters != m_FreeClustersOrg) {
            // Scans only if the count is 0. The hint is the first free slot, which may be 0 once
            // that slot has been allocated.
            info = getFreeClusters(false);
            int next = m_FreeClusterNumbers[0];
            if (!info.isSuccess()) {
                // -1 stores 0xFFFFFFFF in both FSInfo fields, the FAT32 value for unknown. It is
                // kept out of the free list, where an allocation would take it as a cluster.
                next = -1;
                info.setReturnValue(-1);
            }

            SaveFsInfo(info.getReturnValue(), next);
            m_FreeClustersOrg = m_FreeClusters;
        }
        // On failure, m_cacheClus is kept, so the next flush retries the cluster.
        if (m_cacheClus != -1) {
            try {
                m_cacheSemaphore.acquire();
                info = writeSector(
                        (long) (m_cacheClus - CLUSTER_NUMBER_START) * m_bpb_SectorsPerCluster + m_bpb_ClusterStartLba,
                        m_bpb_SectorsPerCluster, m_cache);
                if (info.isSuccess()) {
                    m_cacheClus = -1;
                }
                m_cacheSemaphore.release();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A failed FAT write is reported even when the later steps succeed.
        return fatInfo.isSuccess() ? info : fatInfo;
    }

    @Override
    public ScsiFsStatus getVolumeLabel() {
        return m_dirRoot.getVolumeLabel();
    }

    @Override
    public ScsiFsStatus init() {
        // Sector 0 of the volume holds the boot sector, which is the source of all of the geometry
        // below.
        byte[] buf = new byte[m_dev.getSectorSize()];
        ScsiFsStatus status = readSector(0L, 1, buf);
        if (!status.isSuccess()) {
            close();
            return status;
        }
        m_FsMode = inspectFileSystemMode(buf);
        if (!isFAT()) {
            close();
            status.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
            return status;
        }

        if (isFAT32()) {
            m_bpb_BytesPerSector     = Endian.getWordAsLE(buf, 11);/* Bytes per sector */
            m_bpb_SectorsPerCluster  = Endian.getByteAsLE(buf, 13);
            m_bpb_ReservedSectors    = Endian.getWordAsLE(buf, 14);
            m_bpb_FatCopies          = Endian.getByteAsLE(buf, 16);
            m_bpb_RootDirEntries     = 0;
            m_bpb_RootDirCluster = Endian.getDwordAsLE(buf, 44);
            // The 16-bit total at byte 19 is used unless it is 0, in which case the 32-bit total
            // at byte 32 is used. The FAT size follows the same rule, with bytes 22 and 36.
            m_bpb_TotalSectors  = Endian.getWordAsLE(buf, 19);
            if (m_bpb_TotalSectors == 0) {
                m_bpb_TotalSectors = Endian.getDwordAsLE(buf, 32) & 0xFFFFFFFFL;
            }
            m_bpb_SectorsPerFat = Endian.getWordAsLE(buf, 22);
            if (m_bpb_SectorsPerFat == 0) {
                m_bpb_SectorsPerFat = Endian.getDwordAsLE(buf, 36);
            }
            // Both are sector numbers relative to the volume. SaveFsInfo adds the backup boot
            // sector to locate the backup FSInfo.
            m_bpb_FsInfoSector      = Endian.getWordAsLE(buf, 48);
            m_bpb_BackupBootSector  = Endian.getWordAsLE(buf, 50);
        } else {
            /*
             * Files System Parameters
             */
            m_bpb_BytesPerSector = Endian.getWordAsLE(buf, 11);/* Bytes per sector */
            m_bpb_SectorsPerCluster = Endian.getByteAsLE(buf, 13);
            m_bpb_ReservedSectors = Endian.getWordAsLE(buf, 14);
            m_bpb_FatCopies = Endian.getByteAsLE(buf, 16);
            m_bpb_HiddenSectors = Endian.getDwordAsLE(buf, 28) & 0xFFFFFFFFL;
            m_bpb_RootDirEntries = Endian.getWordAsLE(buf, 17);
            m_bpb_RootDirCluster = Endian.getDwordAsLE(buf, 44);
            m_bpb_TotalSectors = Endian.getWordAsLE(buf, 19);

            if (m_bpb_TotalSectors == 0) {
                m_bpb_TotalSectors = Endian.getDwordAsLE(buf, 32) & 0xFFFFFFFFL;
            }
            m_bpb_SectorsPerFat = Endian.getWordAsLE(buf, 22);
            m_bpb_RootDirCluster = 0;
            /* Calculate the start position of Root Directory */
            m_RootDirLBA = m_bpb_ReservedSectors + m_bpb_SectorsPerFat * m_bpb_FatCopies;
        }
        // The sector size must be a power of two from 512 to 4096 and no smaller than the device
        // sector. Sectors per cluster must be a nonzero power of two, and the reserved sectors,
        // FAT copies and FAT size must all be positive. Any failure closes the device and reports
        // an unknown file system.
        if (m_bpb_BytesPerSector < 512 || m_bpb_BytesPerSector > 4096
                || (m_bpb_BytesPerSector & (m_bpb_BytesPerSector - 1)) != 0
                || m_bpb_BytesPerSector < m_dev.getSectorSize()
                || m_bpb_SectorsPerCluster == 0
                || (m_bpb_SectorsPerCluster & (m_bpb_SectorsPerCluster - 1)) != 0
                || m_bpb_ReservedSectors == 0 || m_bpb_FatCopies == 0
                || m_bpb_SectorsPerFat <= 0) {
            close();
            status.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
            return status;
        }
        /*
         * Calculate Cluster Area
         */
        int sectorsRootDirectory = 0;
        if (!isFAT32()) {
            /* Sectors occupied by the fixed root directory */
            sectorsRootDirectory = (m_bpb_RootDirEntries * VfatDirEnt.VFAT_DIRENT_SIZE + m_bpb_BytesPerSector - 1) / m_bpb_BytesPerSector;
            m_RootDirBuffer = new byte[sectorsRootDirectory * m_bpb_BytesPerSector];
            if (m_RootDirBuffer == null) {
                close();
                status.setStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
                return status;
            }
        }
        // Example: 1 + 9 × 2 + 14 = 33, so cluster 2 starts at sector 33.
        m_bpb_ClusterStartLba = m_bpb_ReservedSectors + m_bpb_SectorsPerFat
                * m_bpb_FatCopies + sectorsRootDirectory;
        long dataSectors = m_bpb_TotalSectors - (int)m_bpb_ClusterStartLba;
        if (m_bpb_TotalSectors <= m_bpb_ClusterStartLba) {
            close();
            status.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
            return status;
        }
        // Example: 2880 total sectors minus 33 leaves 2847 sectors, which is 2847 clusters at 1
        // sector each. A 9-sector FAT12 holds 3072 entries, so no clamp applies.
        long totalClusters = dataSectors / m_bpb_SectorsPerCluster;
        long fatBytes = (long) m_bpb_SectorsPerFat * m_bpb_BytesPerSector;
        long fatEntries;
        if (isFAT12()) {
            fatEntries = fatBytes * 2 / 3;
        } else if (isFAT16()) {
            fatEntries = fatBytes / 2;
        } else {
            fatEntries = fatBytes / 4;
        }
        /* The cluster count may not exceed the number of entries the FAT can hold */
        if (totalClusters > fatEntries - CLUSTER_NUMBER_START) {
            totalClusters = fatEntries - CLUSTER_NUMBER_START;
        }
        // Keeps the highest cluster number, totalClusters + 1, at or below CLUSTER_NUMBER_MAX, so
        // it never equals the BAD marker.
        if (totalClusters > CLUSTER_NUMBER_MAX - 1) {
            totalClusters = CLUSTER_NUMBER_MAX - 1;
        }
        if (totalClusters <= 0) {
            close();
            status.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
            return status;
        }
        m_TotalClusters = (int) totalClusters;
        if (isFAT12()) {
            m_FatBuffer = new byte[m_bpb_BytesPerSector * FAT12_BUFFER_MAX];
        } else if (isFAT16()) {
            m_FatBuffer = new byte[m_bpb_BytesPerSector * FAT16_BUFFER_MAX];
        } else if (isFAT32()) {
            m_FatBuffer = new byte[m_bpb_BytesPerSector * FAT32_BUFFER_MAX];
        }
        if (m_FatBuffer == null) {
            close();
            status.setStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
            return status;
        }
        m_FatBufferLba = 0;
        // The cache holds 64 sectors of 512 bytes, or 8 sectors of 4096 bytes.
        m_fatCache = new byte[32 * 1024];
        m_fatCacheCnt = m_fatCache.length / m_bpb_BytesPerSector;
        m_fatCacheLba = 0;
        m_fatCacheContinual = 0;
        m_fatCacheSemaphore = new Semaphore(1);
        /* Cluster cache */
        m_cacheClus = -1;
        m_cache = new byte[m_bpb_BytesPerSector * m_bpb_SectorsPerCluster];
        m_cacheSemaphore = new Semaphore(1);
        if (m_cache == null) {
            close();
            status.setStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
            return status;
        }
        // An array, so that the anonymous Runnable below can read a value set after it is
        // declared.
        final boolean[] forceScan = {true};
        /*
         * Getting Free Cluster Counts from FS Info Sector.
         */
        if (isFAT32()) {
            byte[] fsibuf = new byte[getSectorSize()];
            status = readSector(m_bpb_FsInfoSector, 1, fsibuf);
            if (status.isSuccess()
                    && Endian.getDwordAsLE(fsibuf, 0) == 0x41615252
                    && Endian.getDwordAsLE(fsibuf, 484) == 0x61417272
                    && Endian.getWordAsLE(fsibuf, 510) == 0xaa55) {
                m_FreeClusters = Endian.getDwordAsLE(fsibuf, 488);
                if (m_FreeClusters == 0xFFFFFFFF) {
                    m_FreeClusters = 0;
                } else {
                    forceScan[0] = false;
                }
            }
        }
        m_FreeClustersOrg = -1;

        // Created before the scan thread starts. Without the thread, the first allocation finds
        // the list empty and scans then.
        m_scanSemaphore = new Semaphore(1);
        if ( !TransferSetting.no_background_thread )
        (new Thread(new Runnable() {
            @Override
            public void run() {
                scanFreeClusters(forceScan[0]);
            }
        })).start();
        m_dirRoot = new FatDirectory(this);
        if (m_dirRoot == null) {
            close();
            status.setStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
            return status;
        }
        // A FAT32 root is an ordinary cluster chain starting at the BPB root cluster, while
        // FAT12/16 use the fixed root area.
        if (isFAT32()) {
            FatDirEntryInfo fatDirEntInfo = new FatDirEntryInfo();
            fatDirEntInfo.m_StartClusterNumber = m_bpb_RootDirCluster;
            status = m_dirRoot.open(fatDirEntInfo);
        } else {
            status = m_dirRoot.openRootDirForFat16();
        }
        if (!status.isSuccess()) {
            close();
            return status;
        }
        m_dirRoot.setIsRoot(true);
        if (auto_repair && !TransferSetting.no_background_thread)
        repair();
        return status;
    }

    /**
     * Blocks only while a repair runs. The permit taken is given back, so every other waiter gets
     * through too, and an interrupt ends the wait early.
     */
    public void waitRepairFinish() {

        if ((m_repairState == repairStateInProgress) && (m_repairSem.availablePermits() == 0)) {
            try {
                m_repairSem.acquire();
                m_repairSem.release();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Stays NotRun when the boot sector flag made the run unnecessary.
     */
    public int getRepairState() {
        return m_repairState;
    }

    public static void setRepairForce(boolean enabled) {
        m_repairForce = enabled;
    }

    public static void setRepairCheckOnly(boolean enabled) {
        m_repairCheckOnly = enabled;
    }

    /**
     * Blocks until any running repair finishes, so the flag reflects a completed walk.
     */
    public boolean isRepairRequired() {
        waitRepairFinish();
        return m_repairRequired;
    }

    public boolean isRepairSuccess() {
        waitRepairFinish();
        return m_repairSuccess;
    }

    /**
     * Takes the permit only when it is free, so repeated calls do not block the caller.
     */
    public void pauseRepair() {
        if (m_repairPause.availablePermits() > 0) {
            try {
                m_repairPause.acquire();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Returns the permit only when it is taken, so the semaphore never holds more than one.
     */
    public void resumeRepair() {
        if (m_repairPause.availablePermits() == 0) {
            m_repairPause.release();
        }
    }

    /**
     * The pause permit is handed back before waiting. The flag is cleared once the run has ended,
     * so the next run starts without it.
     */
    public void abortRepair() {
        Log("Abort request");
        if (m_repairState == repairStateInProgress) {
            m_repairAbort = true;
            resumeRepair();
            waitRepairFinish();
            m_repairAbort = false;
        }
    }

    /**
     * Runs a full repair that also writes the boot sector flag, whatever auto_repair is set to. It
     * waits for a running repair first.
     */
    public void repairImmediately() {
        waitRepairFinish();
        setRepairCheckOnly(false);
        repairAll();
    }

    private void repair() {
        abortRepair();

        m_repairRequired = false;

        repairAll();
    }

    private void repairAll() {
        boolean checkDone = false;
        m_repairSuccess = false;
        // Zero permits until the run ends, so waitRepairFinish and the state getters block for the
        // whole run.
        m_repairSem = new Semaphore(0);
        // boot sector: bit 0x80 of the reserved byte after the drive number marks a completed
        // check; that byte is 65 on FAT32 and 37 on FAT12/16, where 65 lies in the boot code
        int flagAt = isFAT32() ? 65 : 37;
        byte[] buf = new byte[getSectorSize()];
        ScsiFsStatus bootStatus = readSector(0, 1, buf);
        if (bootStatus.isSuccess()) {
            checkDone = (buf[flagAt] & 0x80) != 0;
        }
        m_repairState = repairStateNotRun;
        // If the boot sector cannot be read, checkDone stays false and the check runs.
        if (!checkDone || m_repairForce) {
            m_repairState = repairStateInProgress;
            (new Thread(new Runnable() {
                @Override
                public void run() {
                ScsiFsStatus status;
                Log("start DIRENT check");
                m_repairFolders = 0;
                m_repairDepth = 0;
                long st_time = System.currentTimeMillis();
                // An abort requested before the thread starts skips the walk but still reports the
                // run as ended.
                if (!m_repairAbort) {
                    status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
                    // A previous clean check-only run makes the walk unnecessary, and the status
                    // stays success.
                    if (!m_alreadyChecked || m_checkedRequired) {
                        status = m_dirRoot.repairAll();
                    }
                    if (status.isSuccess()) {
                        if (m_repairCheckOnly) {
                            m_alreadyChecked = true;
                            m_checkedRequired = m_repairRequired;
                        } else {
                            Log("set check done flag");
                            buf[flagAt] |= 0x80;
                            // A boot sector that could not be read is not written back.
                            status = bootStatus.isSuccess() ? writeSector(0, 1, buf) : bootStatus;
                            if (status.isSuccess()) {
                                Log("set check done flag SUCCESS!");
                                m_repairSuccess = true;
                            } else {
                                Log("set check done flag FAIL!");
                            }
                        }
                    } else {
                        Log("status ERROR!!");
                    }
                }
                long ed_time = System.currentTimeMillis();
                Log("end DIRENT check(checked folders = " + m_repairFolders
                        + ", depth = " + m_repairDepth + " ) elapse = " + ((ed_time-st_time)/1000) + " secs");
                m_repairState = m_repairAbort ? repairStateAborted : repairStateFinished;
                if (m_repairState == repairStateFinished) {
                    Log("Normal finished!!");
                } else {
                    Log("Aborted!!");
                }
                // Wakes every caller waiting in waitRepairFinish.
                m_repairSem.release();
                }
            })).start();
        } else {
            // The flag is already set and no force was requested, so the run counts as successful
            // without starting a thread.
            m_repairSuccess = true;
            m_repairSem.release();
        }
    }

    /**
     * On FAT32 this returns null, because init allocates the buffer only for FAT12/16.
     */
    public byte[] getRootDirectoryEntryBuffer() {
        if (isFAT()) {
            return m_RootDirBuffer;
        }
        return null;
    }

    public VfatDirEnt getRootDirectoryEntryBuffer(int index) {
        if (isFAT()) {
            return new VfatDirEnt(m_RootDirBuffer, index);
        }
        return null;
    }

    /**
     * Writes the whole in-memory root area back in one request, starting at m_RootDirLBA. The
     * sector count is derived from the entry count, with the same rounding up as in init.
     */
    public ScsiFsStatus writeRootDirectoryEntryBuffer() {
        int size = getSectorSize();
        int sectorsRootDirectory = (m_bpb_RootDirEntries * VfatDirEnt.VFAT_DIRENT_SIZE + size - 1) / size;

        return writeSector(m_RootDirLBA, sectorsRootDirectory, getRootDirectoryEntryBuffer());
    }
}
