/*
 * Reads and writes one exFAT file by cluster index, mapping index i to a physical cluster either
 * as first+i for a contiguous NoFatChain file or through a table built from the FAT chain at open.
 * open must come first; read and write advance the shared current position, and write grows the
 * file, turning a contiguous file into a FAT chain when new clusters do not follow on. Partial
 * clusters pass through the one-cluster buffer, whole aligned runs go straight to or from the
 * caller's array. Size and times reach the directory entry only through flush or close.
 */
package jp.co.calvero.fs;

public class ExFatFile implements BaseFile {

	private ExFatFs m_fs;
	private ExFatDirectory m_dir;
	private ExFatDirEntryInfo m_info;

	private boolean m_isOpened;
	/**
	 * Set by write; tells flush that the entry must be stored.
	 */
	private boolean m_isUpdated;
	private byte[] m_buffer;
	/**
	 * Physical cluster now held in m_buffer, or -1 when it holds nothing valid.
	 */
	private int m_bufferClus;
	private long m_curPos;
	/** Clusters of a FAT chain; null for a NoFatChain file, whose clusters are first+i. */
	private int[] m_clusNumbers;
	private int m_clusCount;

	public boolean isOpened() { return m_isOpened; }

	public ScsiFsStatus open(ExFatDirectory dir, String name) {
		ExFatDirEntryInfo info = dir.searchInfo(name);
		if (info == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		return open(dir, info);
	}

	private int getCluster(int i) {
		return (m_clusNumbers == null) ? m_info.m_clusterFirst + i : m_clusNumbers[i];
	}

	public ScsiFsStatus open(ExFatDirectory dir, ExFatDirEntryInfo info) {
		// Closing first stores any pending entry update of a file this object already had open.
		close();
		m_dir = dir;
		m_fs = m_dir.getFileSystem();
		m_info = info;

		int clusterSize = m_fs.getClusterSize();
		m_buffer = new byte[clusterSize];
		m_clusNumbers = null;
		// Clusters the size needs, rounded up: 5000 bytes with 4096-byte clusters gives 2.
		m_clusCount = (int)((m_info.m_fileSize + clusterSize - 1) / clusterSize);
		// A file with first cluster 0 also takes this path, so an empty file maps through a table
		// rather than first+i.
		if ((m_info.m_generalSecondaryFlags & 0x02) == 0 || m_info.m_clusterFirst == 0) {
			// Follow the whole chain: it may be longer than the size, which is the valid data
			// length, and new clusters must go after its real end.
			int[] clusNumbers = new int[m_clusCount + 16];
			int n = 0;
			for (int cluster = m_info.m_clusterFirst; m_fs.isValidClusterNumber(cluster); cluster = m_fs.getNextClusterNumber(cluster)) {
				// More links than the volume has clusters means the chain loops back on itself.
				if (n >= m_fs.getClusterCount()) {
					close();
					return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
				}
				if (n == clusNumbers.length) {
					int[] tmp = new int[n * 2];
					System.arraycopy(clusNumbers, 0, tmp, 0, n);
					clusNumbers = tmp;
				}
				clusNumbers[n++] = cluster;
			}
			// A chain shorter than the size requires is refused.
			if (n < m_clusCount) {
				close();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
			}
			m_clusNumbers = clusNumbers;
			// The count becomes the chain's real length, which may exceed what the size needs.
			m_clusCount = n;
		}
		else if (!m_fs.isValidClusterNumber(m_info.m_clusterFirst + m_clusCount - 1)) {
			close();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
		}
		// No cluster is cached yet after open.
		m_bufferClus = -1;
		m_curPos = 0;
		m_isOpened = true;
		m_isUpdated = false;
		ScsiFsStatus stat = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		stat.setExFatFile(this);
		return stat;
	}

	public void flush() {
		if (isOpened() && m_isUpdated) {
			// Both times are replaced with new DateTimeInfo(true) values before the entry goes
			// back through the directory.
			m_info.m_dateTimeLastModified = new DateTimeInfo(true);
			m_info.m_dateTimeLastAccessed = new DateTimeInfo(true);
			m_dir.setEntry(m_info);
			m_isUpdated = false;
		}
	}

	public void close() {
		if (isOpened() && m_isUpdated)
			flush();
		m_isOpened = false;
		m_isUpdated = false;
		m_buffer = null;
		m_clusNumbers = null;
		m_clusCount = 0;
		m_info = null;
	}

	public long getFileSize() {
		// -1 when no file is open.
		return (isOpened() ? m_info.m_fileSize : -1);
	}

	/**
	 * Any offset is accepted: read at or past the size returns end of file, and write past it
	 * extends the file.
	 */
	public void seek(long offset) {
		m_curPos = offset;
	}

	public long getCurrentPos() {
		return m_curPos;
	}

	/**
	 * Number of clusters from index i on that are physically contiguous and wholly inside
	 * count bytes, at most max bytes in all (at least 1).
	 */
	private int getRun(int i, long count, int max) {
		int clusterSize = m_fs.getClusterSize();
		int n = 1;
		// With clusters 10, 11, 12, 20, 4096-byte clusters and count 4 * 4096, the run from index
		// 0 is 3, ending because cluster 20 is not 10 + 3.
		while (i + n < m_clusCount && (long)(n + 1) * clusterSize <= Math.min(count, max)
				&& getCluster(i + n) == getCluster(i) + n)
			n++;
		return n;
	}

	public ScsiFsStatus read(byte[] buffer, int offset, int count) {
		if (!isOpened())
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_HANDLE);
		if (m_curPos >= m_info.m_fileSize)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_END_OF_FILE);
		// A read crossing the end is cut to the bytes left before it.
		if ((m_curPos + count) > m_info.m_fileSize)
			count = (int)(m_info.m_fileSize - m_curPos);
		ScsiFsStatus stat = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		int clusterSize = m_fs.getClusterSize();
		BytePtr buffer1 = new BytePtr(buffer, offset);
		int n = 0;
		while (n < count) {
			int clusOffset = (int)(m_curPos / clusterSize);
			int offClus = (int)(m_curPos % clusterSize);
			int cluster = getCluster(clusOffset);
			int len;
			// Whole clusters at a cluster boundary go straight into the caller's array, bypassing
			// m_buffer.
			if (offClus == 0 && count - n >= clusterSize) {
				// merge physically contiguous clusters into one request (up to 1MB)
				int run = getRun(clusOffset, count - n, 0x100000);
				stat = (run == 1) ? m_fs.readCluster(cluster, buffer1) : m_fs.readCluster(cluster, run, buffer1);
				len = run * clusterSize;
			}
			else {
				// m_buffer is reused when it already holds this cluster, so small sequential reads
				// cost one device read per cluster.
				if (m_bufferClus != cluster) {
					stat = m_fs.readCluster(cluster, m_buffer);
					m_bufferClus = stat.isSuccess() ? cluster : -1;
				}
				len = Math.min(count - n, clusterSize - offClus);
				if (stat.isSuccess())
					ByteArray.memcpy(buffer1, m_buffer, offClus, len);
			}
			if (!stat.isSuccess()) {
				// On failure the return value is 0 even when earlier clusters were already copied
				// and m_curPos moved.
				stat.setReturnValue(0);
				return stat;
			}
			buffer1.add(len);
			n += len;
			m_curPos += len;
		}
		stat.setReturnValue(n);
		return stat;
	}

	//=========================================================================
	// 説明	クラスタを追加する(NoFatChainで続きが取れなければFATチェーンに変える)
	// 引数	clusCount2 …… 必要なクラスタ数
	// 戻値	ステータスコード
	//=========================================================================
	private ScsiFsStatus expand(int clusCount2) {
		int number = clusCount2 - m_clusCount;
		int[] clusters = new int[number];
		// The current last cluster, or 0 for an empty file, is passed to allocateClusters along
		// with the count.
		int last = (m_clusCount > 0) ? getCluster(m_clusCount - 1) : 0;
		ScsiFsStatus stat = m_fs.allocateClusters(number, last, clusters, 0);
		if (!stat.isSuccess())
			return stat;
		// An empty file starts at the first new cluster, with AllocationPossible set and
		// NoFatChain clear.
		if (m_clusCount == 0) {
			m_info.m_clusterFirst = clusters[0];
			m_info.m_generalSecondaryFlags = 0x01;
		}
		if (m_clusNumbers == null) {
			boolean contiguous = true;
			// With last 40, new clusters 41, 42 keep the file contiguous; 41, 57 do not.
			for (int i = 0; i < number; i++)
				contiguous &= (clusters[i] == last + 1 + i);
			if (contiguous) {
				m_clusCount = clusCount2;
				return stat;
			}
			// Writes FAT links for the existing contiguous run and the first new cluster; on
			// failure deallocateClusters is called from that cluster before returning.
			stat = m_fs.setFatChain(m_info.m_clusterFirst, m_clusCount, clusters[0]);
			if (!stat.isSuccess()) {
				m_fs.deallocateClusters(clusters[0], 0);
				return stat;
			}
			// The table is rebuilt from first+i so later lookups no longer rely on contiguity.
			m_clusNumbers = new int[m_clusCount];
			for (int i = 0; i < m_clusCount; i++)
				m_clusNumbers[i] = m_info.m_clusterFirst + i;
			m_info.m_generalSecondaryFlags &= ~0x02;
		}
		if (m_clusNumbers.length < clusCount2) {
			// 256 spare slots spare a reallocation on each later small extension.
			int[] clusNumbers = new int[clusCount2 + 256];
			System.arraycopy(m_clusNumbers, 0, clusNumbers, 0, m_clusCount);
			m_clusNumbers = clusNumbers;
		}
		System.arraycopy(clusters, 0, m_clusNumbers, m_clusCount, number);
		m_clusCount = clusCount2;
		return stat;
	}

	public ScsiFsStatus write(byte[] buffer, int offset, int count) {
		if (!isOpened())
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_HANDLE);
		if (m_info.m_isReadOnly)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
		ScsiFsStatus stat = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		int clusterSize = m_fs.getClusterSize();
		BytePtr buffer1 = new BytePtr(buffer, offset);
		long pos = m_curPos + count;
		// Clusters needed to reach the end of this write: ending at 4097 with 4096-byte clusters
		// needs 2.
		int clusCount2 = (int)((pos + clusterSize - 1) / clusterSize);
		if (clusCount2 > m_clusCount) {
			stat = expand(clusCount2);
			if (!stat.isSuccess())
				return stat;
		}

		// the cached cluster in m_buffer may be overwritten below
		m_bufferClus = -1;
		int n = 0;
		while (n < count) {
			int clusOffset = (int)(m_curPos / clusterSize);
			int offClus = (int)(m_curPos % clusterSize);
			int cluster = getCluster(clusOffset);
			int len;
			if (offClus == 0 && count - n >= clusterSize) {
				// merge physically contiguous clusters into one request (up to 128KB)
				int run = getRun(clusOffset, count - n, 0x20000);
				stat = (run == 1) ? m_fs.writeCluster(cluster, buffer1) : m_fs.writeCluster(cluster, run, buffer1);
				len = run * clusterSize;
			}
			else {
				// Bytes left in this cluster or in the request, whichever is smaller.
				len = Math.min(count - n, clusterSize - offClus);
				// Bytes past the valid data length read as zero.
				if ((long)clusOffset * clusterSize < m_info.m_fileSize)
					stat = m_fs.readCluster(cluster, m_buffer);
				else
					ByteArray.memclr(m_buffer);
				// Read-modify-write keeps the rest of the cluster around the written bytes.
				if (stat.isSuccess()) {
					ByteArray.memcpy(m_buffer, offClus, buffer1, len);
					stat = m_fs.writeCluster(cluster, m_buffer);
				}
			}
			if (!stat.isSuccess()) {
				stat.setReturnValue(0);
				return stat;
			}
			buffer1.add(len);
			n += len;
			m_curPos += len;
		}
		// The size only grows; rewriting bytes inside the file leaves it unchanged.
		if (m_curPos > m_info.m_fileSize)
			m_info.m_fileSize = m_curPos;
		// Marks the entry for flush or close to store.
		m_isUpdated = true;
		stat.setReturnValue(n);
		return stat;
	}
}
