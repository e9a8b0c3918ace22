/*
 * Mounts an exFAT volume and serves cluster reads, writes and allocation to the directory and file
 * classes. init checks the boot sector and sets up a windowed view of the active FAT, a
 * one-cluster data cache and two semaphores. It then finds the allocation bitmap and up-case table
 * in the root, loads them, and opens the root directory. Allocation changes the in-memory bitmap
 * and the FAT window under m_fatSemaphore, while cached data is guarded by m_cacheSemaphore.
 * Metadata reaches disk only when the FAT window moves, when allocateClusterWithWriteBack runs, or
 * when flush writes the window, the dirty bitmap sectors and then the cached cluster.
 */
package jp.co.calvero.fs;

import java.util.concurrent.Semaphore;

/**
 * exFAT volume. Free space is kept only in the allocation bitmap, which is held in memory and
 * written back by flush; the FAT holds the chains of objects that are not NoFatChain. Cluster data
 * goes through a one-cluster write-back cache, as in FatFs.
 */
public class ExFatFs extends ScsiFs {
	/**
	 * FAT entry value that ends a chain; getNextClusterNumber also returns it for an invalid
	 * cluster number.
	 */
	static final int CLUSTER_NUMBER_END = 0xffffffff;
	/**
	 * Returned by getNextClusterNumber when the FAT entry could not be read.
	 */
	static final int CLUSTER_NUMBER_BAD = 0xfffffff7;
	/** Sectors of the FAT held in the window, at most 4 KiB. */
	final int FAT_WINDOW_BYTES = 4096;

	/**
	 * Log2 of the sector size, 9 to 12 once init has passed.
	 */
	private int m_bytesPerSectorShift;
	/**
	 * Log2 of sectors per cluster; init keeps the sum of both shifts at 25 or less, so a cluster
	 * is at most 32 MiB.
	 */
	private int m_sectorsPerClusterShift;
	/**
	 * Sector offsets from the boot sector: the start of the first FAT, the length of one FAT, and
	 * the start of cluster 2.
	 */
	private long m_fatOffset;
	private long m_fatLength;
	private long m_clusterHeapOffset;
	private int m_clusterCount;
	private int m_rootCluster;
	/**
	 * 0 or 1: which FAT copy is read and written, taken from VolumeFlags bit 0 when there are two
	 * FATs.
	 */
	private int m_activeFat;

	/** FAT window: m_fatWindowCnt sectors from m_fatWindowLba (-1 = empty). */
	private byte[] m_fatWindow;
	private long m_fatWindowLba;
	private int m_fatWindowCnt;
	/**
	 * Set by setFatEntry and cleared only after the window has been written out.
	 */
	private boolean m_isDirtyFatWindow;
	/** Guards the FAT window and the allocation bitmap. */
	private Semaphore m_fatSemaphore;

	/** Allocation bitmap: bit i = cluster i+2, 1 = in use. Dirty sectors m_bitmapDirtyMin..Max (-1 = clean). */
	private byte[] m_bitmap;
	/**
	 * Cluster holding each cluster-sized slice of m_bitmap; readChain fills it and writeBackBitmap
	 * uses it to place dirty sectors.
	 */
	private int[] m_bitmapClusters;
	/**
	 * The range is in sectors of m_bitmap; every sector between min and max is rewritten, changed
	 * or not.
	 */
	private int m_bitmapDirtyMin;
	private int m_bitmapDirtyMax;
	/**
	 * Running count kept by setAllocated; a strict getFreeClusters recounts it from the bitmap.
	 */
	private int m_freeClusters;
	/**
	 * Zero-based scan start: allocateOne tries cluster 2 + hint first, then sets the hint to the
	 * new cluster minus 1, so the next scan begins just past it.
	 */
	private int m_allocHint;

	/** One-cluster write-back cache; -1 means no cluster is cached. */
	private byte[] m_cache;
	/**
	 * Only writeCluster fills the cache, so a value other than -1 always means data not yet on
	 * disk.
	 */
	private int m_cacheClus;
	private Semaphore m_cacheSemaphore;

	private ExFatDirectory m_root;

	public ExFatFs(ScsiDisk dev) {
		super(dev);
	}

	public ExFatFs(ScsiDisk dev, long boot_lba, long boot_lba_cylcount) {
		super(dev, boot_lba, boot_lba_cylcount);
	}

	@Override
	public ExFatDirectory getRootDirectory() {
		return m_root;
	}

	@Override
	public int getClusterSize() {
		// Example: shifts 9 and 3 give 1 << 12 = 4096 bytes.
		return 1 << (m_bytesPerSectorShift + m_sectorsPerClusterShift);
	}

	public int getClusterCount() {
		return m_clusterCount;
	}

	private long clusterToLba(int clusNo) {
		// Cluster 2 is the first cluster of the heap. Example with shift 3 and heap offset 2048:
		// cluster 5 maps to 2048 + (3 << 3) = 2072.
		return m_clusterHeapOffset + (((clusNo & 0xffffffffL) - 2) << m_sectorsPerClusterShift);
	}

	/**
	 * Unsigned compare: valid numbers run from 2 to ClusterCount+1, so 0 and the end marker are not.
	 */
	public boolean isValidClusterNumber(int clusNo) {
		long c = clusNo & 0xffffffffL;
		// Example: with 1000 clusters the valid range is 2..1001.
		return (c >= 2 && c < (m_clusterCount & 0xffffffffL) + 2);
	}

	//=========================================================================
	// クラスタ読み書き(1クラスタのライトバックキャッシュ付き)
	//=========================================================================
	public ScsiFsStatus readCluster(int clusNo, BytePtr buf) {
		ScsiFsStatus status;
		m_cacheSemaphore.acquireUninterruptibly();
		// A hit copies the cached cluster, which may be newer than the disk; a miss reads the disk
		// and leaves the cache as it is.
		if (clusNo == m_cacheClus) {
			ByteArray.memcpy(buf, m_cache, getClusterSize());
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		} else {
			status = readSector(clusterToLba(clusNo), 1 << m_sectorsPerClusterShift, buf);
		}
		m_cacheSemaphore.release();
		return status;
	}

	public ScsiFsStatus readCluster(int clusNo, byte[] buf) {
		return readCluster(clusNo, new BytePtr(buf, 0));
	}

	/**
	 * The cached cluster is written out first when it lies in the range, so the read sees it.
	 */
	public ScsiFsStatus readCluster(int clusNo, int clusCount, BytePtr buf) {
		ScsiFsStatus status;
		m_cacheSemaphore.acquireUninterruptibly();
		status = writeBackCacheIn(clusNo, clusCount);
		if (status.isSuccess())
			status = readSector(clusterToLba(clusNo), clusCount << m_sectorsPerClusterShift, buf);
		m_cacheSemaphore.release();
		return status;
	}

	private ScsiFsStatus writeBackCacheIn(int clusNo, int clusCount) {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		// The unsigned difference is below clusCount only when clusNo <= cached < clusNo +
		// clusCount. Example with clusNo 10 and count 4: a cached 12 gives 2 (inside), a cached 9
		// gives 0xffffffff (outside).
		if (m_cacheClus != -1 && (m_cacheClus - clusNo & 0xffffffffL) < clusCount) {
			status = writeSector(clusterToLba(m_cacheClus), 1 << m_sectorsPerClusterShift, m_cache);
			if (status.isSuccess())
				m_cacheClus = -1;
		}
		return status;
	}

	public ScsiFsStatus writeCluster(int clusNo, BytePtr buf) {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		m_cacheSemaphore.acquireUninterruptibly();
		// A different cached cluster is evicted by writing it out; the same cluster is only
		// overwritten in memory.
		if (clusNo != m_cacheClus && m_cacheClus != -1)
			status = writeSector(clusterToLba(m_cacheClus), 1 << m_sectorsPerClusterShift, m_cache);
		// If the eviction write fails, the old cluster stays cached and the new data is not taken.
		if (status.isSuccess()) {
			// The new data stays only in memory until a later eviction, a covering range read or
			// flush writes it.
			m_cacheClus = clusNo;
			ByteArray.memcpy(m_cache, buf, getClusterSize());
		}
		setWA();
		m_cacheSemaphore.release();
		return status;
	}

	public ScsiFsStatus writeCluster(int clusNo, byte[] buf) {
		return writeCluster(clusNo, new BytePtr(buf, 0));
	}

	/**
	 * A cached cluster inside the range is dropped, as the new data replaces it.
	 */
	public ScsiFsStatus writeCluster(int clusNo, int clusCount, BytePtr buf) {
		m_cacheSemaphore.acquireUninterruptibly();
		if (m_cacheClus != -1 && (m_cacheClus - clusNo & 0xffffffffL) < clusCount)
			m_cacheClus = -1;
		ScsiFsStatus status = writeSector(clusterToLba(clusNo), clusCount << m_sectorsPerClusterShift, buf);
		setWA();
		m_cacheSemaphore.release();
		return status;
	}

	//=========================================================================
	// FAT (アクティブなFATのみ、32ビットLE)
	//=========================================================================
	private ScsiFsStatus loadFatWindow(int clusNo) {
		// The window covers spw sectors, starting at a multiple of spw. Example: 512-byte sectors
		// and a 4096-byte window give spw 8; cluster 1100 sits at FAT byte 4400, in sector 8, so
		// top is 8 and the window holds FAT sectors 8..15.
		int spw = m_fatWindow.length >> m_bytesPerSectorShift;
		long sector = ((clusNo & 0xffffffffL) * 4) >> m_bytesPerSectorShift;
		long top = sector / spw * spw;
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		// The LBA includes the active FAT copy, so the cached LBA also tells the two copies apart.
		long lba = m_fatOffset + m_activeFat * m_fatLength + top;
		if (lba != m_fatWindowLba) {
			// A dirty window is written before it is replaced; otherwise its changes would be
			// lost.
			status = writeBackFatWindow();
			if (!status.isSuccess())
				return status;
			// The last window is shorter when the FAT length is not a multiple of spw.
			int cnt = (int)Math.min(spw, m_fatLength - top);
			status = readSector(lba, cnt, m_fatWindow);
			if (!status.isSuccess()) {
				// Marked empty so that a partly read buffer is never reused.
				m_fatWindowLba = -1;
				return status;
			}
			m_fatWindowLba = lba;
			m_fatWindowCnt = cnt;
		}
		return status;
	}

	private ScsiFsStatus writeBackFatWindow() {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		if (m_isDirtyFatWindow && m_fatWindowLba != -1) {
			status = writeSector(m_fatWindowLba, m_fatWindowCnt, m_fatWindow);
			if (status.isSuccess())
				m_isDirtyFatWindow = false;
		}
		return status;
	}

	private int fatWindowOffset(int clusNo) {
		// Windows start on multiples of the window length, so the remainder is the offset inside
		// it. Example: cluster 1100 gives 4400 % 4096 = 304.
		return (int)(((clusNo & 0xffffffffL) * 4) % m_fatWindow.length);
	}

	/** Called with m_fatSemaphore held. */
	private ScsiFsStatus getFatEntry(int clusNo) {
		ScsiFsStatus status = loadFatWindow(clusNo);
		if (status.isSuccess())
			status.setClusterNumber(Endian.getDwordAsLE(m_fatWindow, fatWindowOffset(clusNo)));
		return status;
	}

	/** Called with m_fatSemaphore held. */
	private ScsiFsStatus setFatEntry(int clusNo, int value) {
		ScsiFsStatus status = loadFatWindow(clusNo);
		if (status.isSuccess()) {
			Endian.setDwordAsLE(m_fatWindow, fatWindowOffset(clusNo), value);
			// Only the window is marked dirty; the disk is written when the window moves or is
			// flushed.
			m_isDirtyFatWindow = true;
			setWA();
		}
		return status;
	}

	/**
	 * An invalid number gives the end marker, a failed FAT read the bad marker.
	 */
	public int getNextClusterNumber(int clusNo) {
		if (!isValidClusterNumber(clusNo))
			return CLUSTER_NUMBER_END;
		m_fatSemaphore.acquireUninterruptibly();
		ScsiFsStatus status = getFatEntry(clusNo);
		m_fatSemaphore.release();
		return status.isSuccess() ? status.getClusterNumber() : CLUSTER_NUMBER_BAD;
	}

	/**
	 * Writes FAT links for the contiguous run first..first+count-1 and links its last cluster to
	 * next. Used when a NoFatChain object stops being contiguous.
	 */
	public ScsiFsStatus setFatChain(int first, int count, int next) {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		m_fatSemaphore.acquireUninterruptibly();
		// Example: first 20, count 3, next 50 writes 20→21, 21→22 and 22→50; count 0 writes
		// nothing. The loop stops at the first failed entry, and entries written before it stay.
		for (int i = 0; i < count && status.isSuccess(); i++)
			status = setFatEntry(first + i, (i == count - 1) ? next : first + i + 1);
		m_fatSemaphore.release();
		return status;
	}

	//=========================================================================
	// アロケーションビットマップ
	//=========================================================================
	private boolean isAllocated(int clusNo) {
		int i = clusNo - 2;
		// Bit i & 7 of byte i >>> 3, where i = clusNo - 2. Example: cluster 13 gives i 11, which
		// is bit 3 of byte 1.
		return (m_bitmap[i >>> 3] & (1 << (i & 7))) != 0;
	}

	private void setAllocated(int clusNo, boolean used) {
		int i = clusNo - 2;
		if (used) {
			m_bitmap[i >>> 3] |= (byte)(1 << (i & 7));
			// The counter changes on every call, so callers flip a bit only when it is in the
			// other state; otherwise the count would drift.
			m_freeClusters--;
		} else {
			m_bitmap[i >>> 3] &= (byte)~(1 << (i & 7));
			m_freeClusters++;
		}
		// Example: with 512-byte sectors, cluster 4100 is bitmap byte 512, which lies in sector 1.
		int sector = (i >>> 3) >> m_bytesPerSectorShift;
		if (m_bitmapDirtyMin == -1 || sector < m_bitmapDirtyMin)
			m_bitmapDirtyMin = sector;
		if (sector > m_bitmapDirtyMax)
			m_bitmapDirtyMax = sector;
		setWA();
	}

	private ScsiFsStatus writeBackBitmap() {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		if (m_bitmapDirtyMin == -1)
			return status;
		int sectorSize = 1 << m_bytesPerSectorShift;
		for (int s = m_bitmapDirtyMin; s <= m_bitmapDirtyMax && status.isSuccess(); s++) {
			// Each bitmap sector is placed through the cluster that holds it. Example with 8
			// sectors per cluster: s 10 is sector 2 of m_bitmapClusters[1].
			int clus = m_bitmapClusters[s >> m_sectorsPerClusterShift];
			long lba = clusterToLba(clus) + (s & ((1 << m_sectorsPerClusterShift) - 1));
			status = writeSector(lba, 1, m_bitmap, s * sectorSize, false);
		}
		if (status.isSuccess()) {
			// The range is reset only when every sector in it was written, so a failed flush
			// retries the whole range.
			m_bitmapDirtyMin = -1;
			m_bitmapDirtyMax = -1;
		}
		return status;
	}

	private int countFreeClusters() {
		int free = 0;
		for (int c = 2; c < m_clusterCount + 2; c++) {
			if (!isAllocated(c))
				free++;
		}
		return free;
	}

	//=========================================================================
	// クラスタ割り当て
	//=========================================================================
	/** Called with m_fatSemaphore held. The cluster after prevCluster is taken when it is free. */
	private ScsiFsStatus allocateOne(int prevCluster) {
		// Quick reject from the running count; the scan below still checks the bitmap itself.
		if (m_freeClusters <= 0)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_DISK_FULL);
		int clus = 0;
		// The cluster right after prevCluster is preferred, so a growing chain stays contiguous.
		if (prevCluster != 0 && isValidClusterNumber(prevCluster + 1) && !isAllocated(prevCluster + 1))
			clus = prevCluster + 1;
		for (int i = 0; clus == 0 && i < m_clusterCount; i++) {
			// Round-robin from m_allocHint, wrapping by the modulo. Example with 1000 clusters and
			// hint 999: c is 1001, then 2, 3 and so on.
			int c = 2 + (int)((m_allocHint + (long)i) % m_clusterCount);
			if (!isAllocated(c))
				clus = c;
		}
		if (clus == 0)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_DISK_FULL);
		// The new cluster is marked as the chain end before prevCluster points to it. The bitmap
		// bit is set only after both FAT writes succeed.
		ScsiFsStatus status = setFatEntry(clus, CLUSTER_NUMBER_END);
		if (status.isSuccess() && prevCluster != 0)
			status = setFatEntry(prevCluster, clus);
		if (!status.isSuccess())
			return status;
		setAllocated(clus, true);
		// Example: cluster 100 gives hint 99, so the next scan starts at cluster 101.
		m_allocHint = clus - 1;
		status.setReturnValue(clus);
		return status;
	}

	public ScsiFsStatus allocateClusterWithWriteBack(int prevCluster) {
		m_fatSemaphore.acquireUninterruptibly();
		ScsiFsStatus status = allocateOne(prevCluster);
		if (status.isSuccess()) {
			int clus = status.getClusterNumber();
			// The FAT window is written at once, while the bitmap change stays in memory until
			// flush.
			status = writeBackFatWindow();
			// writeBackFatWindow returns a new status object, so the cluster number is put back
			// into it.
			status.setReturnValue(clus);
		}
		m_fatSemaphore.release();
		return status;
	}

	/**
	 * Allocates number clusters chained after lastClusNo (0 starts a new chain) and returns the
	 * first new one; the i-th goes to clusters[clusIndex + i]. On failure the clusters taken here
	 * are freed and lastClusNo ends the chain again.
	 */
	public ScsiFsStatus allocateClusters(int number, int lastClusNo, int[] clusters, int clusIndex) {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		// Clusters taken so far, kept for the rollback below.
		int[] taken = new int[number];
		int prev = lastClusNo;
		m_fatSemaphore.acquireUninterruptibly();
		for (int i = 0; i < number; i++) {
			status = allocateOne(prev);
			if (!status.isSuccess()) {
				// Rollback clears the bitmap bit and the FAT entry of each cluster taken here.
				for (int j = 0; j < i; j++) {
					setAllocated(taken[j], false);
					setFatEntry(taken[j], 0);
				}
				// The first allocateOne may have linked lastClusNo to a new cluster, so it becomes
				// the chain end again.
				if (lastClusNo != 0)
					setFatEntry(lastClusNo, CLUSTER_NUMBER_END);
				m_fatSemaphore.release();
				return status;
			}
			prev = taken[i] = status.getClusterNumber();
			// clusters may be null when the caller wants only the returned first number.
			if (clusters != null)
				clusters[clusIndex + i] = prev;
		}
		m_fatSemaphore.release();
		// number 0 succeeds and returns 0. The FAT window is left dirty for flush or the next
		// window move.
		status.setReturnValue(number > 0 ? taken[0] : 0);
		return status;
	}

	public ScsiFsStatus allocateClusters(int number, int lastClusNo, int[] clusters) {
		return allocateClusters(number, lastClusNo, clusters, 0);
	}

	/**
	 * count == 0 frees the FAT chain from first; count > 0 frees the contiguous run
	 * first..first+count-1 without reading the FAT. An invalid first does nothing.
	 */
	public ScsiFsStatus deallocateClusters(int first, int count) {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		m_fatSemaphore.acquireUninterruptibly();
		int clus = first;
		// Bounded by the cluster count, so a cyclic chain cannot loop forever; any invalid number,
		// the end marker included, stops the walk.
		for (int i = 0; i < m_clusterCount && isValidClusterNumber(clus); i++) {
			int next;
			if (count == 0) {
				status = getFatEntry(clus);
				if (!status.isSuccess())
					break;
				next = status.getClusterNumber();
			} else {
				// Contiguous mode. Example: first 30, count 3 frees 30, 31 and 32, then next 0
				// ends the loop.
				next = (i + 1 < count) ? clus + 1 : 0;
			}
			// Only the bitmap bit is cleared, and only when it is set, so the free count is not
			// raised twice; FAT entries are left as they are.
			if (isAllocated(clus))
				setAllocated(clus, false);
			// A cached copy of a freed cluster is dropped without being written.
			if (clus == m_cacheClus)
				m_cacheClus = -1;
			clus = next;
		}
		m_fatSemaphore.release();
		return status;
	}

	@Override
	public ScsiFsStatus getTotalClusters() {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		// The count is returned as an unsigned value.
		if (isEXFAT())
			status.setReturnValue(m_clusterCount & 0xffffffffL);
		else
			status.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
		return status;
	}

	@Override
	public ScsiFsStatus getFreeClusters(boolean isStrict) {
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		if (!isEXFAT()) {
			status.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
			return status;
		}
		m_fatSemaphore.acquireUninterruptibly();
		// Strict mode recounts from the bitmap and replaces the running count.
		if (isStrict)
			m_freeClusters = countFreeClusters();
		status.setReturnValue(m_freeClusters);
		m_fatSemaphore.release();
		return status;
	}

	@Override
	public ScsiFsStatus getVolumeLabel() {
		return m_root.getVolumeLabel();
	}

	/**
	 * Order: FAT window, dirty bitmap sectors, then the cached data cluster.
	 */
	@Override
	public ScsiFsStatus flush() {
		// init creates this semaphore only after the boot sector checks, so null means there is
		// nothing to write.
		if (m_fatSemaphore == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		m_fatSemaphore.acquireUninterruptibly();
		// Metadata is written first under the FAT lock, then the data cluster under the cache
		// lock; the two locks are never held together.
		ScsiFsStatus status = writeBackFatWindow();
		if (status.isSuccess())
			status = writeBackBitmap();
		m_fatSemaphore.release();
		// A metadata failure returns before the data cluster is written.
		if (!status.isSuccess())
			return status;
		m_cacheSemaphore.acquireUninterruptibly();
		if (m_cacheClus != -1) {
			status = writeSector(clusterToLba(m_cacheClus), 1 << m_sectorsPerClusterShift, m_cache);
			if (status.isSuccess())
				m_cacheClus = -1;
		}
		m_cacheSemaphore.release();
		return status;
	}

	/**
	 * Reads a FAT-chained system object (bitmap, up-case table) of length bytes into one buffer
	 * of whole clusters; the cluster numbers go to clusters when it is not null.
	 */
	private ScsiFsStatus readChain(int first, byte[] buf, int[] clusters) {
		int clus = first;
		// buf is sized in whole clusters, so n is exactly the number of clusters to read.
		int n = buf.length / getClusterSize();
		for (int i = 0; i < n; i++) {
			// A chain shorter than n clusters, or one that reaches an end or bad marker, is
			// treated as an unknown file system.
			if (!isValidClusterNumber(clus))
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
			ScsiFsStatus status = readCluster(clus, new BytePtr(buf, i * getClusterSize()));
			if (!status.isSuccess())
				return status;
			if (clusters != null)
				clusters[i] = clus;
			clus = getNextClusterNumber(clus);
		}
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}

	private static int tableChecksum(byte[] b, int len) {
		int c = 0;
		for (int i = 0; i < len; i++)
			c = (((c & 1) != 0) ? 0x80000000 : 0) + (c >>> 1) + (b[i] & 0xff);
		return c;
	}

	/**
	 * Expands the compressed up-case table: 0xFFFF followed by N leaves the next N code points
	 * mapped to themselves.
	 */
	private static char[] expandUpcase(byte[] b, int len) {
		// Starts as the identity, so code points the table does not cover map to themselves.
		char[] t = new char[65536];
		for (int i = 0; i < t.length; i++)
			t[i] = (char)i;
		int ch = 0;
		// Example with words 0x0000, 0xFFFF, 0x0003, 0x0058: t[0] = 0, ch skips ahead to 4, then
		// t[4] = 0x0058.
		for (int i = 0; i + 1 < len && ch < t.length; i += 2) {
			int v = Endian.getWordAsLE(b, i);
			// A final 0xFFFF with no count word after it is stored as a plain mapping.
			if (v == 0xffff && i + 3 < len) {
				i += 2;
				ch += Endian.getWordAsLE(b, i);
			} else {
				t[ch++] = (char)v;
			}
		}
		return t;
	}

	private ScsiFsStatus fail(ScsiFsStatus status, int code) {
		// close runs before returning; code 0 keeps the status's own error.
		close();
		if (code != 0)
			status.setStatus(code);
		return status;
	}

	@Override
	public ScsiFsStatus init() {
		int sectorSize = m_dev.getSectorSize();
		if (sectorSize < 512)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
		byte[] buf = new byte[sectorSize];
		ScsiFsStatus status = readSector(0L, 1, buf);
		if (!status.isSuccess())
			return fail(status, 0);
		// Bytes 11..63 are the exFAT MustBeZero area, so any nonzero byte there rejects the
		// volume.
		boolean zero = true;
		for (int i = 11; i < 64; i++)
			zero &= (buf[i] == 0);
		m_bytesPerSectorShift = buf[108] & 0xff;
		m_sectorsPerClusterShift = buf[109] & 0xff;
		int numberOfFats = buf[110] & 0xff;
		m_fatOffset = Endian.getDwordAsLE_(buf, 80);
		m_fatLength = Endian.getDwordAsLE_(buf, 84);
		m_clusterHeapOffset = Endian.getDwordAsLE_(buf, 88);
		long clusterCount = Endian.getDwordAsLE_(buf, 92);
		m_rootCluster = Endian.getDwordAsLE(buf, 96);
		long volumeLength = Endian.getQwordAsLE(buf, 72);
		// VolumeFlags bit 0 selects the active FAT; with a single FAT the value is 0.
		m_activeFat = (numberOfFats == 2) ? (Endian.getWordAsLE(buf, 106) & 1) : 0;
		// The volume is rejected unless all of these hold: name and 0xAA55 signature present,
		// sector size 512..4096 and equal to the device's, cluster at most 32 MiB, one or two
		// FATs, major revision 1, FAT after the 24 boot-region sectors, heap after the FATs,
		// cluster count in range, heap inside the volume length.
		if (ByteArray.memcmp(buf, 3, "EXFAT   ", 8) != 0 || Endian.getWordAsLE(buf, 510) != 0xaa55 || !zero
				|| m_bytesPerSectorShift < 9 || m_bytesPerSectorShift > 12
				|| (1 << m_bytesPerSectorShift) != sectorSize
				|| m_sectorsPerClusterShift > 25 - m_bytesPerSectorShift
				|| (numberOfFats != 1 && numberOfFats != 2)
				|| (buf[105] & 0xff) != 1
				|| m_fatOffset < 24 || m_fatLength == 0
				|| m_clusterHeapOffset < m_fatOffset + m_fatLength * numberOfFats
				|| clusterCount < 1 || clusterCount > 0xfffffff5L
				|| volumeLength < 0 || m_clusterHeapOffset + (clusterCount << m_sectorsPerClusterShift) > volumeLength) {
			return fail(status, ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
		}
		// Set before the root check, because isValidClusterNumber reads it.
		m_clusterCount = (int)clusterCount;
		if (!isValidClusterNumber(m_rootCluster))
			return fail(status, ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);

		// Uses 4 KiB or one sector, whichever is larger, capped at one whole FAT. Example:
		// 512-byte sectors and a 3-sector FAT give 1536 bytes.
		m_fatWindow = new byte[(int)Math.min(Math.max(FAT_WINDOW_BYTES, sectorSize), m_fatLength * sectorSize)];
		m_fatWindowLba = -1;
		m_isDirtyFatWindow = false;
		m_fatSemaphore = new Semaphore(1);
		m_cache = new byte[getClusterSize()];
		m_cacheClus = -1;
		m_cacheSemaphore = new Semaphore(1);

		// The bitmap and up-case table are found in the root before the root is opened, since the
		// name hashes checked there need the volume's up-case table.
		int bitmapCluster = 0, upcaseCluster = 0;
		long bitmapLength = 0, upcaseLength = 0;
		int upcaseChecksum = 0;
		byte[] clus = new byte[getClusterSize()];
		int rootClusters = 0;
		boolean end = false;
		// Bounded by the cluster count so a cyclic root chain ends; rootClusters later gives the
		// root its size.
		for (int c = m_rootCluster; !end && isValidClusterNumber(c) && rootClusters < m_clusterCount; c = getNextClusterNumber(c)) {
			rootClusters++;
			status = readCluster(c, clus);
			if (!status.isSuccess())
				return fail(status, 0);
			for (int i = 0; i < clus.length / ExFatDirEnt.EXFAT_DIRENT_SIZE; i++) {
				ExFatDirEnt dirEnt = new ExFatDirEnt(clus, i);
				int type = dirEnt.getEntryType() & 0xff;
				// Entry type 0 ends the directory, so nothing after it is scanned.
				if (type == 0x00) {
					end = true;
					break;
				}
				// Two FATs come with two bitmaps; bit 0 of the entry flags selects the bitmap that
				// matches the active FAT.
				if (type == 0x81 && (dirEnt.getBitmapFlags() & 1) == m_activeFat) {
					bitmapCluster = dirEnt.getFirstCluster();
					bitmapLength = dirEnt.getDataLength();
				} else if (type == 0x82) {
					upcaseCluster = dirEnt.getFirstCluster();
					upcaseLength = dirEnt.getDataLength();
					upcaseChecksum = dirEnt.getTableChecksum();
				}
			}
		}
		// The bitmap must hold one bit per cluster (for example, 1000 clusters need 125 bytes),
		// and the up-case table may hold at most 65536 two-byte entries.
		if (bitmapCluster == 0 || bitmapLength < (clusterCount + 7) / 8 || upcaseCluster == 0
				|| upcaseLength <= 0 || upcaseLength > 0x20000)
			return fail(status, ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);

		// Rounded up to whole clusters for readChain; padding bits past the last cluster are never
		// treated as clusters.
		int n = (int)((bitmapLength + getClusterSize() - 1) / getClusterSize());
		m_bitmap = new byte[n * getClusterSize()];
		m_bitmapClusters = new int[n];
		status = readChain(bitmapCluster, m_bitmap, m_bitmapClusters);
		if (!status.isSuccess())
			return fail(status, 0);
		m_bitmapDirtyMin = m_bitmapDirtyMax = -1;
		m_freeClusters = countFreeClusters();
		m_allocHint = 0;

		byte[] upcase = new byte[(int)((upcaseLength + getClusterSize() - 1) / getClusterSize()) * getClusterSize()];
		status = readChain(upcaseCluster, upcase, null);
		if (!status.isSuccess())
			return fail(status, 0);
		// The checksum covers only the table's own length, not the cluster padding.
		if (tableChecksum(upcase, (int)upcaseLength) != upcaseChecksum)
			return fail(status, ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
		ExFatDirEnt.setUpcaseTable(expandUpcase(upcase, (int)upcaseLength));

		// Set before the root opens and reset if opening fails, so a failed init does not leave
		// exFAT mode set.
		m_FsMode = FSMODE_EXFAT;
		ExFatDirEntryInfo info = new ExFatDirEntryInfo();
		info.m_clusterFirst = m_rootCluster;
		// Flags 0 leave NoFatChain clear, so the root is followed through the FAT.
		info.m_generalSecondaryFlags = 0;
		info.m_isDirectory = true;
		// The root's size comes from the number of clusters walked above.
		info.m_fileSize = (long)rootClusters * getClusterSize();
		m_root = new ExFatDirectory(this, null);
		status = m_root.open(info);
		if (!status.isSuccess()) {
			m_FsMode = FSMODE_UNKNOWN;
			return fail(status, 0);
		}
		m_root.setIsRoot(true);
		return status;
	}
}
