/*
 * Walks a FAT directory one 32-byte entry at a time through a single VfatDirEnt cursor. init loads
 * the fixed FAT12/16 root area into the file system's root buffer, or the first cluster into
 * FatDirectory's window. getDirEnt advances the cursor and moves the window to the next cluster
 * when the index runs past the current one. m_clusters counts each move, so a looping chain ends.
 * getDirEntLfn reads a long-name set at the cursor, searchFreeEntry finds or adds room for a new
 * set, and save writes the buffer back.
 */
package jp.co.calvero.fs;

// ディレクトリの 32 バイトエントリを 1 つずつ読むカーソル（0x00 / 0xE5 / LFN も飛ばさずに返す）と、
// 空きエントリの検索・書き戻し。FAT12/16 のルートは固定領域のバッファ、それ以外は FatDirectory の
// 2 クラスタ分の窓（現在のクラスタ + 次のクラスタ）を使う。
public class VfatDirEntReader {

	private FatDirectory m_dir;
	private FatFs m_fs;
	private boolean m_isRoot;		// FAT12/16 の固定ルート領域
	private int m_rootEntries;
	private byte[] m_buffer;
	private VfatDirEnt m_de;		// カーソル（getDirEnt が返すのはこのオブジェクト）
	private boolean m_started;
	private int m_clusters;		// 進んだクラスタ数（チェーンの循環よけ）

	public VfatDirEntReader(FatDirectory dir) {
		m_dir = dir;
		m_fs = dir.getFileSystem();
	}

	private int getEntriesPerCluster() {
		return m_dir.getClusterSize() / VfatDirEnt.VFAT_DIRENT_SIZE;
	}

	// ディレクトリの最大エントリ数 65536 を超えるほどクラスタを進んだら打ち切る
	private boolean isTooLong() {
		// Counts this step before comparing. With 4096-byte clusters (128 entries), the walk stops
		// once it passes 513 clusters.
		return ++m_clusters > 65536 / getEntriesPerCluster() + 1;
	}

	// 先頭のクラスタ（またはルート領域）を読み込み、カーソルを先頭エントリの手前に置く
	public ScsiFsStatus init(int clusStart, long rootLBA, int rootEntries) {
		m_started = false;
		m_clusters = 0;
		// A positive rootEntries selects the fixed root area, and clusStart is then unused.
		m_isRoot = (rootEntries > 0);
		if (m_isRoot) {
			m_rootEntries = rootEntries;
			m_buffer = m_fs.getRootDirectoryEntryBuffer();
			int size = m_fs.getSectorSize();
			// Reads whole sectors, rounded up: 512 entries of 32 bytes in 512-byte sectors need 32
			// sectors.
			ScsiFsStatus status = m_fs.readSector(rootLBA, (rootEntries * VfatDirEnt.VFAT_DIRENT_SIZE + size - 1) / size, m_buffer);
			m_de = new VfatDirEnt(m_buffer, 0);
			return status;
		}
		if (!m_fs.isValidClusterNumber(clusStart)) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
		}
		ScsiFsStatus status = m_dir.readCluster(clusStart);
		m_buffer = m_dir.getBuffer();
		m_de = new VfatDirEnt(m_buffer, 0);
		return status;
	}

	// 次のエントリへ進んで返す。ディレクトリの終わりや読み込み失敗では null（失敗は status に入れる）
	public VfatDirEnt getDirEnt(ScsiFsStatus status) {
		// The first call returns entry 0 without advancing.
		if (m_started) {
			m_de.inc();
		}
		m_started = true;
		int index = m_de.getIndex();
		if (m_isRoot) {
			return (index < m_rootEntries ? m_de : null);
		}
		int ents = getEntriesPerCluster();
		// An index past the current cluster loads the next cluster, which becomes the current one,
		// and the index is made relative to it.
		while (index >= ents) {
			int next = m_dir.getClusterNext();
			// The end of the chain returns null without touching status; only a failed read sets
			// it.
			if (!m_fs.isValidClusterNumber(next) || isTooLong()) {
				return null;
			}
			ScsiFsStatus st = m_dir.readCluster(next);
			if (!st.isSuccess()) {
				status.setStatus(st.getStatus());
				return null;
			}
			index -= ents;
		}
		// Puts the cursor back at the relative index in the reloaded window.
		m_de.setEntryOffset(index);
		return m_de;
	}

	public int getIndex() {
		return m_de.getIndex();
	}

	public int getCluster() {
		return (m_isRoot ? 0 : m_dir.getClusterCurrent());
	}

	public int getClusterNext() {
		return (m_isRoot ? 0 : m_dir.getClusterNext());
	}

	// エントリの組が次のクラスタへはみ出すか
	public boolean isAstride(int endIndex) {
		// endIndex is exclusive. With 128 entries per cluster, a set of 3 starting at 126 ends at
		// 129 and so spills into the next cluster.
		return !m_isRoot && endIndex > getEntriesPerCluster();
	}

	// カーソル位置から始まる LFN の組を検査して長い名前を読む（カーソルは動かさない）
	public boolean getDirEntLfn(FatDirEntryInfo dei) {
		int index = m_de.getIndex();
		int seq = m_de.getSequence() & 0xff;
		int n = seq & 0x1F;
		// The cursor must be on the physically first entry of a set (flag 0x40), with 1 to 20
		// parts.
		if ((seq & 0x40) == 0 || n < 1 || n > 20) {
			return false;
		}
		// The set plus its 8.3 entry must fit in the entries loaded: both clusters of the window
		// when a next cluster exists, otherwise one.
		int limit = (m_isRoot ? m_rootEntries : (m_dir.getClusterNext() != 0 ? 2 : 1) * getEntriesPerCluster());
		if (index + n >= limit) {
			return false;
		}
		byte sum = m_de.getSfnCheckSum();
		char[] name = new char[n * 13];
		for (int p = 0; p < n; p++) {
			VfatDirEnt de = new VfatDirEnt(m_buffer, index + p);
			// Each later entry must carry sequence n - p, the long-name attribute and the same
			// checksum.
			if (p > 0 && ((de.getSequence() & 0xff) != n - p || de.getLfnAttribute() != 0x0F
					|| de.getSfnCheckSum() != sum)) {
				return false;
			}
			// Physical entry p holds part n - p, so its 13 characters go to offset (n - p - 1) *
			// 13.
			int ofs = (n - p - 1) * 13;
			for (int j = 0; j < 5; j++) name[ofs + j] = de.getLfnFileName0(j);
			for (int j = 0; j < 6; j++) name[ofs + 5 + j] = de.getLfnFileName1(j);
			for (int j = 0; j < 2; j++) name[ofs + 11 + j] = de.getLfnFileName2(j);
		}
		VfatDirEnt sfn = new VfatDirEnt(m_buffer, index + n);
		int c0 = sfn.getSfnFileName(0) & 0xff;
		// The 8.3 entry after the set must be in use, must not be a long-name entry, and must
		// match the checksum.
		if (c0 == 0 || c0 == 0xE5 || sfn.getSfnAttribute() == 0x0F || sfn.getSfnFileNameSum() != sum) {
			return false;
		}
		int len = 0;
		// The name ends at the first 0. A name without one keeps all n * 13 characters.
		while (len < name.length && name[len] != 0) {
			len++;
		}
		if (len == 0) {
			return false;
		}
		dei.m_Name = new String(name, 0, len);
		// Counts the 8.3 entry as well.
		dei.m_UsedDirEntries = n + 1;
		return true;
	}

	private boolean isFree(int index) {
		int c = new VfatDirEnt(m_buffer, index).getSfnFileName(0) & 0xff;
		// Both the end marker 0x00 and the deleted mark 0xE5 count as free.
		return c == 0 || c == 0xE5;
	}

	// count 個続いた空きエントリを探す。足りなければディレクトリにクラスタを足す（ルート領域は不可）
	public ScsiFsStatus searchFreeEntry(int count, FatDirEntryInfo dei) {
		int index = -1;
		if (m_isRoot) {
			// In the root area, the first run of count free entries is taken; with none, the
			// result is DISK_FULL.
			for (int s = 0, run = 0; s < m_rootEntries; s++) {
				run = (isFree(s) ? run + 1 : 0);
				if (run == count) {
					index = s - count + 1;
					break;
				}
			}
			if (index < 0) {
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_DISK_FULL);
			}
		} else {
			int ents = getEntriesPerCluster();
			while (index < 0) {
				boolean hasNext = m_fs.isValidClusterNumber(m_dir.getClusterNext());
				int run = 0;
				// Scans the whole window but accepts only runs that start in the current cluster;
				// such a run may spill into the next one.
				for (int s = 0; s < (hasNext ? 2 : 1) * ents && index < 0; s++) {
					run = (isFree(s) ? run + 1 : 0);
					if (run == count && s - count + 1 < ents) {
						index = s - count + 1;
					}
				}
				if (index >= 0) {
					break;
				}
				if (hasNext) {
					if (isTooLong()) {
						return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_DISK_FULL);
					}
					// Moves the window on by one cluster and scans again.
					ScsiFsStatus status = m_dir.readCluster(m_dir.getClusterNext());
					if (!status.isSuccess()) {
						return status;
					}
					continue;
				}
				// 最後のクラスタ：末尾の空きに新しいクラスタをつなげて使う。末尾に空きが無ければ新しいクラスタの先頭から
				ScsiFsStatus status;
				// A free run at the end of the last cluster is used if one new cluster completes
				// it. With 128 entries, a run of 3 and count 5, the set starts at 125. Otherwise
				// the set starts at index 0 after allocateCluster, and a second cluster is added
				// when count exceeds one cluster.
				if (run > 0 && run + ents >= count) {
					index = ents - run;
					status = m_dir.allocateClusterNext(m_dir.getClusterCurrent());
				} else {
					index = 0;
					status = m_dir.allocateCluster(m_dir.getClusterCurrent());
					if (status.isSuccess() && count > ents) {
						status = m_dir.allocateClusterNext(m_dir.getClusterCurrent());
					}
				}
				if (!status.isSuccess()) {
					return status;
				}
			}
			// Takes the buffer from FatDirectory again so that index refers to the window as it
			// now stands.
			m_buffer = m_dir.getBuffer();
		}
		dei.m_DirEntryIndex = index;
		dei.m_DirEntryCluster = getCluster();
		// The next cluster is recorded only when the set crosses into it.
		dei.m_DirEntryClusterNext = (isAstride(index + count) ? getClusterNext() : 0);
		dei.m_UsedDirEntries = count;
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		status.setVfatDirEnt(new VfatDirEnt(m_buffer, index));
		return status;
	}

	/**
	 * The root area is written back as a whole; otherwise writeNext is passed to
	 * FatDirectory.writeCluster.
	 */
	public ScsiFsStatus save(boolean writeNext) {
		if (m_isRoot) {
			return m_fs.writeRootDirectoryEntryBuffer();
		}
		return m_dir.writeCluster(writeNext);
	}
}
