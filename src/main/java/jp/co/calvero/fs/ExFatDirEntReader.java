package jp.co.calvero.fs;

/**
 * Walks the entries of an ExFatDirectory through its two-cluster buffer (mirror of
 * VfatDirEntReader). A primary entry is always handed out from the first half, while the
 * secondaries of its set may run into the second half; the window only moves on before a primary
 * or unused entry, so a set is never split by a move.
 */
public class ExFatDirEntReader {
	private ExFatDirectory m_dir;
	private ExFatFs m_fs;
	private int m_entriesPerCluster;
	private int m_cursor;
	private int m_shifts;

	public ExFatDirEntReader(ExFatDirectory dir) {
		m_dir = dir;
		m_fs = dir.getFileSystem();
		m_entriesPerCluster = dir.getClusterSize() / ExFatDirEnt.EXFAT_DIRENT_SIZE;
	}

	//=========================================================================
	// 説明	先頭クラスタを読み込む
	// 引数	clusterFirst …… ディレクトリの先頭クラスタ
	// 戻値	ステータスコード
	//=========================================================================
	public ScsiFsStatus init(int clusterFirst) {
		if (!m_fs.isValidClusterNumber(clusterFirst))
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
		m_cursor = 0;
		m_shifts = 0;
		return m_dir.readCluster(clusterFirst);
	}

	public int getCluster() {
		return m_dir.getClusterCurrent();
	}

	public int getClusterNext() {
		return m_dir.getClusterNext();
	}

	//=========================================================================
	// 説明	窓を次のクラスタへ進める(後半のクラスタを前半にする)
	// 戻値	ステータスコード(次のクラスタが無い場合は3)
	//=========================================================================
	private ScsiFsStatus shift() {
		int next = m_dir.getClusterNext();
		// A chain longer than the volume has a loop.
		if (next == 0 || ++m_shifts > m_fs.getClusterCount())
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		ScsiFsStatus status = m_dir.readCluster(next);
		if (status.isSuccess())
			m_cursor -= m_entriesPerCluster;
		return status;
	}

	//=========================================================================
	// 説明	次のディレクトリエントリを取得する
	// 引数	status …… 読み込みエラーの場合にステータスが設定される
	// 戻値	ディレクトリエントリ(終端の場合はnull)
	//=========================================================================
	public ExFatDirEnt getExFatDirEnt(ScsiFsStatus status) {
		byte[] buffer = m_dir.getBuffer();
		while (m_cursor >= m_entriesPerCluster) {
			if (m_cursor < m_entriesPerCluster * 2 && m_dir.getClusterNext() != 0
					&& (buffer[m_cursor * ExFatDirEnt.EXFAT_DIRENT_SIZE] & 0x40) != 0)
				break;
			ScsiFsStatus st = shift();
			if (!st.isSuccess()) {
				if (st.getStatus() != ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND)
					status.setStatus(st.getStatus());
				return null;
			}
		}
		return new ExFatDirEnt(buffer, m_cursor++);
	}

	private boolean isFree(int index) {
		return (m_dir.getBuffer()[index * ExFatDirEnt.EXFAT_DIRENT_SIZE] & 0x80) == 0;
	}

	//=========================================================================
	// 説明	連続した空きディレクトリエントリを探す(無ければディレクトリを伸ばす)
	// 引数	count …… 必要なエントリ数
	// 引数	info …… 見つかった位置が設定される
	// 戻値	ステータスコード(空きエントリはgetExFatDirEntで返す)
	//=========================================================================
	public ScsiFsStatus searchFreeEntry(int count, ExFatDirEntryInfo info) {
		ScsiFsStatus status;
		while (true) {
			boolean hasNext = (m_dir.getClusterNext() != 0);
			for (int start = 0; start < m_entriesPerCluster; start++) {
				int n = 0;
				while (n < count && (start + n < m_entriesPerCluster || (hasNext && start + n < m_entriesPerCluster * 2)) && isFree(start + n))
					n++;
				if (n == count) {
					info.m_ExFatDirEntCluster = getCluster();
					info.m_ExFatDirEntIndex = start;
					info.m_ExFatDirEntClusterNext = (start + count > m_entriesPerCluster) ? getClusterNext() : 0;
					status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
					status.setExFatDirEnt(new ExFatDirEnt(m_dir.getBuffer(), start));
					return status;
				}
				start += n;
			}
			if (hasNext) {
				m_cursor = m_entriesPerCluster;
				status = shift();
				if (!status.isSuccess())
					return status;
				continue;
			}
			// The directory is full: add a zeroed cluster after the current one.
			status = grow();
			if (!status.isSuccess())
				return status;
		}
	}

	private ScsiFsStatus grow() {
		ExFatDirEntryInfo dirInfo = m_dir.getDirEntryInfo();
		// A directory may not be larger than 256 MiB.
		if (dirInfo.m_fileSize + m_dir.getClusterSize() > 256L * 1024 * 1024)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_CREATE_ERROR);
		int last = getCluster();
		ScsiFsStatus status = m_dir.allocateClusterNext(last);
		if (!status.isSuccess())
			return status;
		int next = status.getClusterNumber();
		if ((dirInfo.m_generalSecondaryFlags & 0x02) != 0 && next != last + 1) {
			// The contiguous run cannot continue, so the directory becomes a FAT chain.
			int count = last - dirInfo.m_clusterFirst + 1;
			status = m_fs.setFatChain(dirInfo.m_clusterFirst, count, next);
			if (!status.isSuccess())
				return status;
			dirInfo.m_generalSecondaryFlags &= ~0x02;
		}
		// A new directory cluster must be all zero on disk, whatever is written into it later.
		status = m_dir.writeCluster(true);
		if (!status.isSuccess())
			return status;
		if (m_dir.getIsRoot()) {
			dirInfo.m_fileSize += m_dir.getClusterSize();
			return status;
		}
		return m_dir.expandOwnFileSize();
	}

	//=========================================================================
	// 説明	ディレクトリバッファを書き込む
	// 引数	withNext …… 後半のクラスタも書き込む場合はtrue
	// 戻値	ステータスコード
	//=========================================================================
	public ScsiFsStatus save(boolean withNext) {
		return m_dir.writeCluster(withNext);
	}
}
