/*
 * Reads and writes the contents of one file on a FAT volume, one cluster at a time. Opening turns
 * the entry's cluster chain into an array of cluster numbers, or reuses an array that another open
 * handle already attached to the entry, and records whether the clusters are physically
 * consecutive. That array and an open count live on the shared entry info, so every handle on the
 * entry sees growth made by another. Read and write map the current byte position to an array
 * index and an offset inside that cluster, then move runs of adjacent whole clusters directly and
 * pass partial clusters through a one-cluster buffer. Timestamps and the size go back to the
 * directory on flush or close, and read, write and flush act only after a successful open.
 */
package jp.co.calvero.fs;

public class FatFile implements BaseFile {

	private FatFs m_fs;
	private FatDirectory m_dir;
	private FatDirEntryInfo m_info;

	private boolean m_isOpened;
	private boolean m_isUpdated;
	/**
	 * Holds one cluster of data for partial reads and writes. m_bufferClus is the cluster it
	 * currently holds, and -1 means it holds none.
	 */
	private byte[] m_buffer;
	private int m_bufferClus;
	private long m_curPos;
	private long m_sequentialPos;
	/**
	 * Cluster numbers in file order. Only the first m_clusCount entries are in use, because write
	 * can leave up to 256 spare slots at the end.
	 */
	private int[] m_clusNumbers;
	private int m_clusCount;
	/**
	 * True when each cluster number is exactly one more than the one before it.
	 */
	private boolean m_continual;

	public boolean isOpened() { return m_isOpened; }

	public ScsiFsStatus open(FatDirectory dir, String name) {
		FatDirEntryInfo info = dir.searchDirEntryInfo(name);
		if (info == null)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		return open(dir, info);
	}

	public ScsiFsStatus open(FatDirectory dir, FatDirEntryInfo info) {
		
		// Any file already open on this handle is closed first, so one FatFile object can be
		// reused for several files.
		close();
		m_dir = dir;
		m_fs = m_dir.getFileSystem();
		m_info = info;
		
		int clusterSize = m_fs.getClusterSize();
		m_buffer = new byte[clusterSize];
		if ((null == m_buffer))
		{
			close();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
		}
		// Rounds the size up to whole clusters. For example, 5000 bytes with 4096-byte clusters
		// needs 2 clusters, and a 0-byte file needs none.
		m_clusCount = (int)((m_info.m_FileSize + clusterSize - 1) / clusterSize);
		if (m_info.m_clusNumbers != null) {
			m_clusNumbers = m_info.m_clusNumbers;
			m_continual = m_info.m_continual;
		}
		else {
			if (m_clusCount != 0) {
				m_clusNumbers = new int[m_clusCount];
				if ((null == m_clusNumbers))
				{
					close();
					return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
				}
			}
			else
				m_clusNumbers = null;
			// follow the cluster chain and note whether it is physically contiguous
			int cluster = m_info.m_StartClusterNumber;
			int expectedCluster = cluster;
			m_continual = true;
			// For the chain 10, 11, 13, the expected value goes 10, then 11, then 12. Cluster 13
			// does not match 12, so m_continual becomes false.
			for (int i = 0; i < m_clusCount; i++)
			{
				if (!m_fs.isValidClusterNumber(cluster)) {
					close();
					return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
				}
				m_clusNumbers[i] = cluster;
				if (false == (cluster == expectedCluster))
					m_continual = false;
				else
					expectedCluster++;
				cluster = m_fs.getNextClusterNumber(cluster);
			}
			// After exactly m_clusCount links, the chain must end. If it continues, it is longer
			// than the size says, and the open fails.
			if (m_fs.isValidClusterNumber(cluster)) {
				close();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
			}
		}
		m_bufferClus = -1;
		m_curPos = 0;
		m_isOpened = true;
		m_isUpdated = false;
		m_sequentialPos = 0;
		// The open count lets close drop the shared table only when the last handle on the entry
		// goes away.
		m_info.m_open++;
		// The first handle to open the entry publishes its table, so later handles skip walking
		// the chain again.
		if (m_info.m_clusNumbers == null) {
			m_info.m_clusNumbers = m_clusNumbers;
			m_info.m_continual = m_continual;
		}
		ScsiFsStatus stat = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		stat.setFatFile(this);
		return stat;
	}

	public void flush() {
		if (isOpened() && m_isUpdated) {
			m_info.m_UpdateDateTime = new DateTimeInfo(true);
			m_info.m_AccessDateTime = new DateTimeInfo(true);
			m_dir.setEntry(m_info);
			// Clearing the flag stops close from stamping the update time a second time, unless
			// more writes follow.
			m_isUpdated = false;
		}
	}

	/**
	 * When no file is open, close only resets the fields. For an open file, the access time is
	 * always stamped, and the update time only if it was written since the last flush.
	 */
	public void close() {
		if (isOpened()) {
			if (m_isUpdated)
				m_info.m_UpdateDateTime = new DateTimeInfo(true);
			m_info.m_AccessDateTime = new DateTimeInfo(true);
			m_dir.setEntry(m_info);
			m_info.m_open--;
			// Once the last handle closes, the table is dropped, so the next open rebuilds it from
			// the FAT.
			if (m_info.m_open == 0) {
				m_info.m_clusNumbers = null;
			}
		}
		m_isOpened = false;
		m_isUpdated = false;
		m_buffer = null;
		m_clusNumbers = null;
		m_clusCount = 0;
		m_info = null;
	}

	public long getFileSize() {
		return (isOpened() ? m_info.m_FileSize : -1);
	}

	/**
	 * The offset is not checked here. read reports END_OF_FILE at or past the size, and write
	 * extends the file up to the new end.
	 */
	public void seek(long offset) {
		m_curPos = offset;
	}

	public long getCurrentPos() {
		return m_curPos;
	}

	public ScsiFsStatus read(byte[] buffer, int count) {
		return read(buffer, 0, count);
	}

	public ScsiFsStatus read(byte[] buffer, int offset, int count) {
		
		if (!isOpened())
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_HANDLE);
		if (m_curPos >= m_info.m_FileSize)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_END_OF_FILE);
		// another handle may have grown the file and its cluster table
		m_clusNumbers = m_info.m_clusNumbers;
		// The count is cut to the bytes left in the file. For example, size 10000, position 9000
		// and count 4096 give a count of 1000.
		if ((m_curPos + count) > m_info.m_FileSize)
			count = (int)(m_info.m_FileSize - m_curPos);
		ScsiFsStatus stat = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		int clusterSize = m_fs.getClusterSize();

		BytePtr buffer1 = new BytePtr(buffer, offset);
		// With 4096-byte clusters, position 5000 gives array index 1 at byte offset 904.
		int clusOffset = (int)(m_curPos / clusterSize);
		int offClus = (int)(m_curPos % clusterSize);
		int readCount = count;
		int n = 0;
		for (; n < count;) {
			int cluster = m_clusNumbers[clusOffset];
			int clusLen;
			// When the position is cluster-aligned and at least one full cluster is left, data
			// goes straight into the caller's buffer and m_buffer is not used.
			if (offClus == 0 && readCount >= clusterSize) {
				// merge physically contiguous clusters into one request (up to 1MB)
				int cluster2 = cluster + 1;
				int i = clusOffset + 1;
				if (m_clusCount > i && clusterSize < 0x100000 && clusterSize < readCount)
				{
					clusLen = clusterSize;
					// With 4096-byte clusters, 16384 bytes requested and table entries 20, 21, 22,
					// 23, the run grows to 4 clusters, and clusLen reaches 16384. That stops the
					// loop, and a single readCluster call covers all four.
					while (i < m_clusCount && m_clusNumbers[i] == cluster2) {
						if (readCount - clusLen >= clusterSize) {
							cluster2++;
							clusLen += clusterSize;
							if (clusLen < 0x100000 && clusLen < readCount) {
								i++;
							}
							else
								break;
						}
						else
							break;
					}
				}
				else
					clusLen = clusterSize;
				int clusCount = cluster2 - cluster;
				if (clusCount == 1) {
					stat = m_fs.readCluster(cluster, buffer1);
				}
				else {
					stat = m_fs.readCluster(cluster, clusCount, buffer1);
				}
				if (!stat.isSuccess()) {
					stat.setReturnValue(0);
					return stat;
				}
				// The index moves forward by the run length minus one, because the shared step at
				// the end of the loop adds the last one.
				clusCount--;
				clusOffset += clusCount;
			}
			else {
				// A partial cluster is read from the device only if m_buffer does not already hold
				// it. Several small reads inside one cluster therefore cost one device read.
				if (m_bufferClus != cluster) {
					stat = m_fs.readCluster(cluster, m_buffer);
					if (!stat.isSuccess()) {
						stat.setReturnValue(0);
						return stat;
					}
					m_bufferClus = cluster;
				}
				// Copies up to the end of this cluster or up to the bytes still requested,
				// whichever is smaller. Later clusters start at offset 0.
				if (offClus + readCount < clusterSize)
					clusLen = readCount;
				else
					clusLen = clusterSize - offClus;
				ByteArray.memcpy(buffer1, m_buffer, offClus, clusLen);
			}
			buffer1.add(clusLen);
			n += clusLen;
			readCount -= clusLen;
			clusOffset++;
			offClus = 0;
		}
		// The position only moves when every chunk succeeds. If any readCluster call fails, the
		// return value is 0 and the position stays where it was.
		m_curPos += n;
		stat.setReturnValue(n);
		return stat;
	}

	public ScsiFsStatus write(byte[] buffer, int count) {
		return write(buffer, 0, count);
	}

	public ScsiFsStatus write(byte[] buffer, int offset, int count) {
		
		if (!isOpened())
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_HANDLE);
		if (m_info.m_IsReadOnly)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
		ScsiFsStatus stat = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		int clusterSize = m_fs.getClusterSize();
		BytePtr buffer1 = new BytePtr(buffer, offset);
		int clusOffset = (int)(m_curPos / clusterSize);
		int offClus = (int)(m_curPos % clusterSize);
		long pos = m_curPos + count;
		// FAT limits a file to under 4 GiB, so the end position must fit in 32 bits.
		if (pos >= 0x100000000L)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
		// The number of clusters the new end needs. For example, an end at 9000 with 4096-byte
		// clusters needs 3.
		int newClusCount = (int)((pos + clusterSize - 1) / clusterSize);
		if (newClusCount > m_clusCount) {
			int clusterCount = newClusCount - m_clusCount;

			int cluster = 0;
			if (m_clusNumbers != null) {
				// The array is reallocated with 256 spare slots, so a run of small appends does
				// not copy it each time.
				if (m_clusNumbers.length < newClusCount) {
					int[] clusNumbers = new int[newClusCount + 256];
					System.arraycopy(m_clusNumbers, 0, clusNumbers, 0, m_clusCount);
					m_clusNumbers = clusNumbers;
				}
				// The last existing cluster, or 0 when the file has none, is passed to
				// allocateClusters together with the array and the old count. The loop below reads
				// the new numbers from index oldClusCount onward.
				cluster = m_clusNumbers[m_clusCount - 1];
			}
			else {
				m_clusNumbers = new int[newClusCount + 256];
			}
			int oldClusCount = m_clusCount;
			m_clusCount = newClusCount;
			stat = m_fs.allocateClusters(clusterCount, cluster, m_clusNumbers, oldClusCount);
			if (!stat.isSuccess()) {
				// If allocation fails, the count is restored and the allocator's status is
				// returned unchanged.
				m_clusCount = oldClusCount;
				return stat;
			}
			// The start cluster is updated because a file that was empty had no first cluster
			// before this write.
			m_info.m_StartClusterNumber = m_clusNumbers[0];
			// other handles on this entry take the grown table from here
			m_info.m_clusNumbers = m_clusNumbers;
		}

		// the cached cluster in m_buffer may be overwritten below
		m_bufferClus = -1;
		int writeCount = count;
		int n;
		for (n = 0; n < count;) {
			int cluster = m_clusNumbers[clusOffset];
			int clusLen;
			if (offClus == 0 && writeCount >= clusterSize) {
				// merge physically contiguous clusters into one request (up to 128KB)
				int cluster2 = cluster + 1;
				int n2 = clusOffset + 1;
				if (m_clusCount > n2 && clusterSize < 0x20000 && clusterSize < writeCount)
				{
					clusLen = clusterSize;
					while (n2 < m_clusCount && m_clusNumbers[n2] == cluster2) {
						if (writeCount - clusLen >= clusterSize) {
							cluster2++;
							clusLen += clusterSize;
							if (clusLen < 0x20000 && clusLen < writeCount) {
								n2++;
							}
							else
								break;
						}
						else
							break;
					}
				}
				else
					clusLen = clusterSize;
				// n2 is reused here to hold the length of the run, measured in clusters.
				n2 = cluster2 - cluster;
				if (n2 == 1) {
					stat = m_fs.writeCluster(cluster, buffer1);
				}
				else {
					stat = m_fs.writeCluster(cluster, n2, buffer1);
				}
				if (!stat.isSuccess()) {
					stat.setReturnValue(0);
					return stat;
				}
				n2--;
				clusOffset += n2;
			}
			else {
				// A partial cluster is read, modified and written back, so bytes outside the
				// written range keep what is on disk. m_bufferClus stays -1, so the next read
				// loads the cluster again.
				stat = m_fs.readCluster(cluster, m_buffer);
				if (!stat.isSuccess()) {
					stat.setReturnValue(0);
					return stat;
				}
				if (offClus + writeCount < clusterSize) {
					clusLen = writeCount;
				}
				else
					clusLen = clusterSize - offClus;
				ByteArray.memcpy(m_buffer, offClus, buffer1, clusLen);
				stat = m_fs.writeCluster(cluster, m_buffer);
				if (!stat.isSuccess()) {
					stat.setReturnValue(0);
					return stat;
				}
			}
			buffer1.add(clusLen);
			n += clusLen;
			writeCount -= clusLen;
			clusOffset++;
			offClus = 0;
		}
		// The size only grows. Overwriting bytes inside the file leaves it unchanged.
		if (pos > m_info.m_FileSize)
			m_info.m_FileSize = pos;
		// Marking the file as changed makes flush or close stamp the update time and store the new
		// size.
		m_isUpdated = true;
		m_curPos += n;
		stat.setReturnValue(n);
		return stat;
	}
}
