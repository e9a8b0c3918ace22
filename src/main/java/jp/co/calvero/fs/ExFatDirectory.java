/*
 * Keeps one exFAT directory in memory and changes it on disk: it parses the directory's entry sets
 * into a doubly linked list of ExFatDirEntryInfo nodes, and it creates, deletes, renames, moves
 * and updates files and subdirectories by rewriting those entry sets. All disk access for entries
 * goes through readCluster and writeCluster. These hold the current cluster in the first half of a
 * two-cluster buffer and the following cluster in the second half, so an entry set that crosses a
 * cluster boundary can be edited as one span. A per-directory list of cluster copies is checked
 * before the file system is read. open or create must run first, because they allocate the buffer
 * and fill the list, and the file and subdirectory create and delete methods hold a one-permit
 * semaphore for their whole body.
 */
package jp.co.calvero.fs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class ExFatDirectory implements BaseDirectory {
	/**
	 * File system used for cluster allocation and release, FAT lookups, raw cluster reads and
	 * writes, and flushes.
	 */
	private ExFatFs m_fs;

	/**
	 * This directory's own entry as seen from its parent. It supplies the first cluster, the size
	 * and the flags that readCluster and getNextContiguous use, and it is null until open or
	 * create has run.
	 */
	private ExFatDirEntryInfo m_info;
	/**
	 * Parent directory, used by expandOwnFileSize to rewrite this directory's stream entry; the
	 * constructor accepts null.
	 */
	private ExFatDirectory m_parent;
	/**
	 * Copies of directory clusters that have been read, with their successors. This class only
	 * ever adds to the list, and lookups scan it in order by cluster number.
	 */
	ArrayList<DirectoryClusterCache> m_clusList;
	/**
	 * Two clusters long after open or create: bytes [0, clusterSize) hold m_clusterCurrent and
	 * bytes [clusterSize, 2*clusterSize) hold m_clusterNext.
	 */
	private byte[] m_buffer;

	/**
	 * Cluster numbers of the data in the two halves of m_buffer; readCluster sets a half's number
	 * to 0 when that half is cleared after a failed read or when there is no next cluster.
	 */
	private int m_clusterCurrent;
	private int m_clusterNext;
	/**
	 * First cluster of this directory's chain; every ExFatDirEntReader in this class starts its
	 * walk here.
	 */
	private int m_clusterFirst;

	/**
	 * One-slot cache of the most recently opened subdirectory, keyed by a name compared without
	 * regard to case; deleteSubDirectory and moveEntry clear it when the cached name leaves this
	 * directory.
	 */
	private String m_prevDirName;
	private ExFatDirectory m_prevDir;

	/**
	 * Marks the root; expandOwnFileSize does nothing for it, because the root has no stream entry
	 * in a parent to rewrite.
	 */
	private boolean m_isRoot;
	/**
	 * Ends of the entry list; addInfo appends at m_tail and removeInfo keeps both ends correct.
	 */
	private ExFatDirEntryInfo m_head;
	private ExFatDirEntryInfo m_tail;

	/**
	 * Single permit shared by acquire/release and the create/delete methods below.
	 */
	private Semaphore m_semaphore;

	@Override
	public void acquire() throws InterruptedException {
		m_semaphore.acquire();
	}

	@Override
	public void release() {
		m_semaphore.release();
	}

	/**
	 * Returns the first cached copy whose cluster number matches, or null when that cluster has
	 * never been cached.
	 */
	private DirectoryClusterCache getDirectoryClusterCache(int clusterNumber){
		for(DirectoryClusterCache tmp : m_clusList){
			if(tmp.m_clusterNumber == clusterNumber)
				return tmp;
		}
		return null;
	}

	/**
	 * The bytes are copied, so later edits to m_buffer do not reach the cache until writeCluster
	 * copies them back.
	 */
	private void addDirectoryClusterCache(int clusterNumber, int nextClusterNumber, BytePtr buffer, int bufferLength){
		m_clusList.add( new DirectoryClusterCache(clusterNumber, nextClusterNumber, buffer, bufferLength) );
	}

	/**
	 * Snapshot of one directory cluster together with the cluster that follows it, so revisiting
	 * the cluster needs neither a disk read nor a FAT lookup.
	 */
	private class DirectoryClusterCache{
		public int m_clusterNumber;
		public int m_nextClusterNumber;
		public byte[] m_buffer;

		/**
		 * Allocates its own array of bufferLength bytes and copies that many bytes from buffer.
		 */
		public DirectoryClusterCache(int clusterNumber, int nextClusterNumber, BytePtr buffer, int bufferLength){
			m_clusterNumber = clusterNumber;
			m_nextClusterNumber = nextClusterNumber;

			m_buffer = new byte[bufferLength];
			ByteArray.memcpy(m_buffer,  buffer, bufferLength);
		}
	}

	//=========================================================================
	// 説明	コンストラクタ
	// 引数	fs …… ExFatFs
	// 引数	parent …… ExFatDirectory(親ディレクトリ)
	//=========================================================================
	public ExFatDirectory(ExFatFs fs, ExFatDirectory parent) {
		// Only the cache list and the semaphore are set up here; m_buffer and m_info stay null
		// until open or create.
		m_fs = fs;
		m_parent = parent;
		m_clusList = new ArrayList<DirectoryClusterCache>();
		m_semaphore = new Semaphore(1);
	}

	public ExFatFs getFileSystem() {
		return (m_fs);
	}

	//=========================================================================
	// 説明	ルートディレクトリかどうかを設定する
	// 引数	isRoot …… ルートディレクトリの場合はtrue
	//=========================================================================
	public void setIsRoot(boolean isRoot) {
		m_isRoot = isRoot;
	}

	//=========================================================================
	// 説明	ルートディレクトリかどうかを取得する
	// 戻値	ルートディレクトリの場合はtrue
	//=========================================================================
	public boolean getIsRoot() {
		return (m_isRoot);
	}

	//=========================================================================
	// 説明	現在のクラスタ番号を取得する
	// 戻値	現在のクラスタ番号
	//=========================================================================
	public int getClusterCurrent() {
		return (m_clusterCurrent);
	}

	//=========================================================================
	// 説明	次のクラスタ番号を取得する
	// 戻値	次のクラスタ番号
	//=========================================================================
	public int getClusterNext() {
		return (m_clusterNext);
	}

	//=========================================================================
	// 説明	クラスタサイズを取得する
	// 戻値	クラスタサイズ
	//=========================================================================
	public int getClusterSize() {
		return (m_fs.getClusterSize());
	}

	/**
	 * Returns the working array itself, not a copy, so ExFatDirEnt views built on it change the
	 * bytes that writeCluster later stores.
	 */
	public byte[] getBuffer() {
		return (m_buffer);
	}

	//=========================================================================
	// 説明	バッファポインタを取得する
	// 戻値	バッファポインタ
	//=========================================================================
	public BytePtr getBufferPtr() {
		// View of the first half, the data of m_clusterCurrent.
		return (new BytePtr(m_buffer, 0));
	}

	//=========================================================================
	// 説明	次のクラスタのバッファポインタを取得する
	// 戻値	バッファポインタ
	//=========================================================================
	public BytePtr getBufferPtrNext() {
		// View starting one cluster into m_buffer, the data of m_clusterNext.
		return (new BytePtr(m_buffer, getClusterSize()));
	}

	//=========================================================================
	// 説明	ディレクトリエントリを取得する
	// 戻値	ディレクトリエントリ
	//=========================================================================
	public ExFatDirEnt getExFatDirEnt() {
		// Entry view at index 0 of the working buffer.
		return (new ExFatDirEnt(m_buffer, 0));
	}

	//=========================================================================
	// 説明	ディレクトリエントリを取得する
	// 引数	index …… インデックス
	// 戻値	ディレクトリエントリ
	//=========================================================================
	public ExFatDirEnt getExFatDirEnt(int index) {
		// index is passed through unchanged; deleteEntry and setEntry use the values that
		// readDirectoryEntryEXFAT recorded from dirEnt.getIndex().
		return (new ExFatDirEnt(m_buffer, index));
	}

	@Override
	public ExFatDirEntryInfo getDirEntryInfo() {
		return (m_info);
	}

	@Override
	public ExFatDirEntryInfo getHead() {
		return (m_head);
	}

	@Override
	public ExFatDirEntryInfo getNext(BaseDirEntryInfo prev) {
		// Returns null for a null argument; otherwise the cast requires a node of this list type,
		// and null is returned at the tail.
		if (prev != null)
			return (((ExFatDirEntryInfo)prev).m_next);
		return (null);
	}

	//=========================================================================
	// 説明	連結リストにディレクトリエントリ情報を追加する
	// 引数	info …… ディレクトリエントリ情報
	//=========================================================================
	private void addInfo(ExFatDirEntryInfo info) {
		// Links are cleared first so that a node carrying neighbours from an earlier list starts
		// clean before it is appended at the tail.
		info.m_prev = null;
		info.m_next = null;
		if (m_tail == null)
			m_tail = m_head = info;
		else {
			m_tail.m_next = info;
			info.m_prev = m_tail;
			m_tail = info;
		}
	}

	//=========================================================================
	// 説明	連結リストからディレクトリエントリ情報を削除する
	// 引数	info …… ディレクトリエントリ情報
	//=========================================================================
	private ExFatDirEntryInfo removeInfo(ExFatDirEntryInfo info) {
		// Unlinks the node, moving m_head or m_tail when it sat at an end, frees it, and returns
		// its successor so a caller can keep walking.
		ExFatDirEntryInfo prev = info.m_prev;
		ExFatDirEntryInfo next = info.m_next;
		if (prev != null)
			prev.m_next = next;
		else
			m_head = next;
		if (next != null)
			next.m_prev = prev;
		else
			m_tail = prev;
		info.free();
		return (next);
	}

	//=========================================================================
	// 説明	連結リストからディレクトリエントリ情報を全て削除する
	//=========================================================================
	private void removeAllInfo() {
		ExFatDirEntryInfo info;
		ExFatDirEntryInfo next;
		// The successor is read before free() so the walk never relies on a node after it has been
		// freed; both ends are reset afterwards.
		for (info=m_head; info!=null; info=next) {
			next = info.m_next;
			info.free();
		}
		m_head = null;
		m_tail = null;
	}

	//=========================================================================
	// 説明	ディレクトリにディレクトリエントリを追加する
	// 引数	info …… ディレクトリエントリ情報
	//=========================================================================
	private ScsiFsStatus addEntry(ExFatDirEntryInfo info) {
		// Adds an entry set for info to this directory. It rejects names with invalid characters,
		// builds the set with ExFatDirEntMaker, asks the reader for enough free slots, writes the
		// set into the buffer, saves it to disk and only then appends info to the in-memory list.
		// The result is the status of the final flush.
		ScsiFsStatus status;

		// ディレクトリエントリメーカーを生成する
		ExFatDirEntMaker maker = new ExFatDirEntMaker();

		// ファイル名に無効な文字が含まれているかをチェックする
		for (int i=0; i<info.m_name.length(); i++) {
			if (!ExFatDirEnt.isValidFileNameChar(info.m_name.charAt(i)))
				return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_CHAR));
		}

		// init sizes the entry set from the name; when it fails, nothing has been read or written
		// yet.
		if (!maker.init(info.m_name))
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY));

		maker.setFileName(info.m_name);
		maker.setParameters(info);

		// ディレクトリエントリリーダーを生成する
		ExFatDirEntReader reader = new ExFatDirEntReader(this);
		// The search for free slots always starts again from the first cluster of the directory.
		status = reader.init(m_clusterFirst);
		if (!status.isSuccess())
			return (status);

		// 空きディレクトリエントリを取得する
		status = reader.searchFreeEntry(maker.getDirEntUsed(), info);
		if (!status.isSuccess())
			return (status);

		// ディレクトリエントリを取得する
		ExFatDirEnt dirEnt = status.getExFatDirEnt();
		if (dirEnt == null)
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_CREATE_ERROR));

		// 空きディレクトリエントリにセットする
		maker.setDirEntry(dirEnt.getBytePtr());

		// ディレクトリエントリを保存する
		status = reader.save(info.m_ExFatDirEntClusterNext != 0);
		if (!status.isSuccess())
			return (status);

		// 連結リストにディレクトリエントリ情報を追加する
		addInfo(info);

		return (m_fs.flush());
	}

	//=========================================================================
	// 説明	自ファイルサイズを変更する
	// 戻値	ステータスコード
	//=========================================================================
	public ScsiFsStatus expandOwnFileSize() {
		// Grows this directory's recorded size by exactly one cluster and stores it in both length
		// fields of its stream entry in the parent, then recomputes the set checksum. With
		// 4096-byte clusters, a size of 8192 becomes 12288. A root directory or one with no parent
		// returns success without any change.
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		if (m_isRoot || m_parent == null)
			return (status);
		
		// Loads the parent cluster that holds this directory's file entry; the parent's buffer
		// then holds the entry set, spilling into its second half if the set crosses a cluster.
		status = m_parent.readCluster(m_info.m_ExFatDirEntCluster);
		if (!status.isSuccess())
			return (status);
		
		// The file entry sits at the recorded index, and the stream extension is the entry right
		// after it, reached by one inc().
		ExFatDirEnt dirEnt = new ExFatDirEnt(m_parent.getBuffer(), m_info.m_ExFatDirEntIndex);
		ExFatDirEnt streamEnt = dirEnt.dup();
		streamEnt.inc();
		
		m_info.m_fileSize += getClusterSize();
		
		streamEnt.setDataLength(m_info.m_fileSize);
		streamEnt.setValidDataLength(m_info.m_fileSize);
		// The flags too: NoFatChain is cleared when the directory could not grow contiguously.
		streamEnt.setGeneralSecondaryFlags(m_info.m_generalSecondaryFlags);
		// The checksum covers the whole entry set, so it must be recomputed after every field
		// change above and before the write.
		dirEnt.setSetCheckSum(dirEnt.getEntrySetCheckSum());
		
		// Written through the parent so its cached copies of the clusters get the new size too; the
		// next half is written when the entry set spans the parent's next cluster.
		status = m_parent.writeCluster(m_info.m_ExFatDirEntClusterNext != 0);
		if (!status.isSuccess())
			return (status);

		status = m_fs.flush();
		
		return (status);
	}

	//=========================================================================
	// 説明	クラスタを割り当てる
	// 引数	prevCluster …… 前のクラスタ
	// 戻値	ステータスコード
	//=========================================================================
	public ScsiFsStatus allocateCluster(int prevCluster) {
		// Allocates a cluster after prevCluster, makes it the current cluster and zeroes the first
		// half of the buffer; type 0x00 is what readDirectoryEntryEXFAT treats as the end of
		// entries. A cached copy of prevCluster gets its successor updated, so readCluster follows
		// the new link without asking the FAT.
		ScsiFsStatus status = m_fs.allocateClusterWithWriteBack(prevCluster);
		if (status.isSuccess()) {
			m_clusterCurrent = status.getClusterNumber();
			ByteArray.memclr(getBufferPtr(), getClusterSize());
			
			DirectoryClusterCache dirClus = getDirectoryClusterCache(prevCluster);
			if(dirClus != null){
				dirClus.m_nextClusterNumber = m_clusterCurrent;
			}
		}
		return (status);
	}

	//=========================================================================
	// 説明	次のクラスタを割り当てる
	// 引数	prevCluster …… 前のクラスタ
	// 戻値	ステータスコード
	//=========================================================================
	public ScsiFsStatus allocateClusterNext(int prevCluster) {
		// Same as allocateCluster, but the new cluster becomes m_clusterNext and the second half
		// of the buffer is zeroed.
		ScsiFsStatus status = m_fs.allocateClusterWithWriteBack(prevCluster);
		if (status.isSuccess()) {
			m_clusterNext = status.getClusterNumber();
			ByteArray.memclr(getBufferPtrNext(), getClusterSize());
			
			DirectoryClusterCache dirClus = getDirectoryClusterCache(prevCluster);
			if(dirClus != null){
				dirClus.m_nextClusterNumber = m_clusterNext;
			}
		}
		return (status);
	}

	//=========================================================================
	// 説明	連続(NoFatChain)ディレクトリの次のクラスタ番号を取得する
	// 引数	clusterNumber …… クラスタ番号
	// 戻値	次のクラスタ番号(最後のクラスタの場合は終端)
	//=========================================================================
	private int getNextContiguous(int clusterNumber) {
		// count is the size rounded up to whole clusters. Cluster numbers are compared as unsigned
		// values through the 0xffffffffL masks. With first cluster 100, size 12288 and 4096-byte
		// clusters, count is 3, so 100 gives 101, 101 gives 102, and 102 gives CLUSTER_NUMBER_END
		// because 103 is not below 103.
		long count = (m_info.m_fileSize + getClusterSize() - 1) / getClusterSize();
		return ((clusterNumber & 0xffffffffL) + 1 < (m_info.m_clusterFirst & 0xffffffffL) + count) ? clusterNumber + 1 : ExFatFs.CLUSTER_NUMBER_END;
	}

	//=========================================================================
	// 説明	クラスタを読み込む
	// 引数	clusterNumber …… クラスタ番号
	// 戻値	ステータスコード
	//=========================================================================
	public ScsiFsStatus readCluster(int clusterNumber) {
		// Loads clusterNumber into the first half and its successor into the second half. The
		// successor comes from the cache entry, the FAT, or the contiguous rule. A request that
		// matches the current cluster leaves the first half alone. A request that matches the held
		// next cluster is shifted down from the second half. Anything else comes from the cache or
		// from disk, and disk reads are added to the cache. A failed read zeroes that half and
		// sets its cluster number to 0, so the stale bytes are not taken as loaded.
		int clusterSize = m_fs.getClusterSize();
		BytePtr buffer = getBufferPtr();
		BytePtr buffer2 = getBufferPtrNext();

		int nextClusterNumber;
		DirectoryClusterCache dirClus = getDirectoryClusterCache(clusterNumber);
		if(dirClus != null){
			nextClusterNumber = dirClus.m_nextClusterNumber;
		}
		else{
			// Bit 0x02 of the general secondary flags is the exFAT NoFatChain flag. When it is
			// set, the data is contiguous, so the next cluster is clusterNumber + 1 (up to the size) and the
			// FAT is not consulted. Without a cache hit, m_info must already be set.
			if ((m_info.m_generalSecondaryFlags & 0x02) == 0) {
				nextClusterNumber = m_fs.getNextClusterNumber(clusterNumber);
			}
			else {
				nextClusterNumber = getNextContiguous(clusterNumber);
			}
		}
		
		// 今のクラスタ番号が取得しようとしているクラスタ番号と等しくない場合
		if (clusterNumber != m_clusterCurrent) {
			// 次のクラスタが取得しようとしているクラスタ番号と等しい場合
			if (clusterNumber == m_clusterNext) {
				// クラスタ番号を設定する
				m_clusterCurrent = m_clusterNext;
				
				// クラスタデータを設定する
				ByteArray.memcpy(buffer, buffer2, clusterSize);
			}
			else {
				// The number is set before the read; the failure branch below resets it to 0.
				m_clusterCurrent = clusterNumber;

				//キャッシュがあればそこから取得し、なければ読み込んでキャッシュする
				if(dirClus != null){
					// Cached arrays are clusterSize bytes long, so this fills exactly the first
					// half.
					ByteArray.memcpy(buffer, dirClus.m_buffer, dirClus.m_buffer.length);
				}
				else{
					ScsiFsStatus status = m_fs.readCluster(clusterNumber, buffer);
					if (!status.isSuccess()) {
						m_clusterCurrent = 0;
						ByteArray.memclr(buffer, clusterSize);
						return (status);
					}
					addDirectoryClusterCache(clusterNumber, nextClusterNumber, buffer, clusterSize );
				}
			}
		}
		
		// The end marker from getNextContiguous or the FAT fails this check, so for the last
		// cluster of a directory the second half is cleared and m_clusterNext becomes 0.
		if (m_fs.isValidClusterNumber(nextClusterNumber)) {
			// 次のクラスタ番号が保持している次のクラスタ番号と異なる場合
			if (nextClusterNumber != m_clusterNext) {
				m_clusterNext = nextClusterNumber;

				//キャッシュがあればそこから取得し、なければ読み込んでキャッシュする
				dirClus = getDirectoryClusterCache(nextClusterNumber);
				if(dirClus != null){
					ByteArray.memcpy(buffer2, dirClus.m_buffer, dirClus.m_buffer.length);
				}
				else{
					ScsiFsStatus status = m_fs.readCluster(nextClusterNumber, buffer2);
					if (!status.isSuccess()) {
						m_clusterNext = 0;
						ByteArray.memclr(buffer2, clusterSize);
						return (status);
					}
					// The new cache entry stores the successor's own successor, worked out now
					// with the same FAT-or-contiguous rule.
					addDirectoryClusterCache(nextClusterNumber, ((m_info.m_generalSecondaryFlags & 0x02) == 0)?m_fs.getNextClusterNumber(nextClusterNumber):getNextContiguous(nextClusterNumber), buffer2, clusterSize );
				}
			}
		}
		else {
			m_clusterNext = 0;
			ByteArray.memclr(buffer2, clusterSize);
		}
		return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS));
	}

	//=========================================================================
	// 説明	クラスタを書き込む
	// 引数	withNext …… 次のクラスタのバッファも一緒に書き込む場合はtrue
	// 戻値	ステータスコード
	//=========================================================================
	public ScsiFsStatus writeCluster(boolean withNext) {
		// Copies each half into its cache entry before writing it to disk, so a later readCluster
		// served from the cache sees the edits. A half whose cluster number is not valid, such as
		// 0, is skipped. The first failing write ends the call, and the second half is written
		// only when withNext is true.
		ScsiFsStatus status;

		// 現在のクラスタが有効な場合はバッファの内容をキャッシュとしてコピーする
		if (m_fs.isValidClusterNumber(m_clusterCurrent)) {
			DirectoryClusterCache dirClus = getDirectoryClusterCache(m_clusterCurrent);
			if(dirClus != null){
				ByteArray.memcpy(dirClus.m_buffer, getBufferPtr(), dirClus.m_buffer.length);
			}
			
			status = m_fs.writeCluster(m_clusterCurrent, getBufferPtr());
			if (!status.isSuccess())
				return (status);
		}

		// 次にも保存する場合
		if (withNext) {
			// 次のクラスタが有効な場合はバッファの内容をキャッシュとしてコピーする
			if (m_fs.isValidClusterNumber(m_clusterNext)) {
				DirectoryClusterCache dirClus = getDirectoryClusterCache(m_clusterNext);
				if(dirClus != null){
					ByteArray.memcpy(dirClus.m_buffer, getBufferPtrNext(), dirClus.m_buffer.length);
				}
				
				status = m_fs.writeCluster(m_clusterNext, getBufferPtrNext());
				if (!status.isSuccess())
					return (status);
			}
		}
		return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS));
	}

	//=========================================================================
	// 説明	ディレクトリエントリを読み込む
	// 戻値	ステータスコード
	//=========================================================================
	public ScsiFsStatus readDirectoryEntryEXFAT() {
		// Rebuilds the entry list by walking the directory from its first cluster, and stops at
		// the first entry of type 0x00. An in-use 0x85 file entry starts a set: its secondary
		// count and location are recorded, and each following entry counts down. When the last
		// secondary entry arrives, the code steps back to the file entry and checks the checksum,
		// the 0xc0 stream entry, the 0xc1 name entries and the name hash. A set with secondary
		// count 0 is never added.
		ScsiFsStatus status;
		int dirEntCluster = 0;
		int dirEntClusterNext = 0;
		int index = 0;
		int count = 0;
		int secondaryCount = 0;
		char[] longFileName = null;
		ExFatDirEnt dirEnt = null;
		ExFatDirEnt fileEnt = null;
		ExFatDirEntryInfo info = null;

		// ディレクトリエントリリーダーを生成する
		ExFatDirEntReader reader = new ExFatDirEntReader(this);
		status = reader.init(m_clusterFirst);
		if (!status.isSuccess())
			return (status);

		// status is the object passed to the reader on every step, so what the reader records in
		// it is what this method returns.
		for (dirEnt=reader.getExFatDirEnt(status); dirEnt!=null; dirEnt=reader.getExFatDirEnt(status)) {
			// 終端(未使用ディレクトリエントリ)の場合
			if ((dirEnt.getEntryType() & 0xff) == 0x00)
				break;

			// Entries inside a pending set are counted whatever their type. For example, with a
			// file entry, a stream entry and one name entry, the count goes from 2 to 1 to 0, and
			// at 0 the name entry stepped back by 2 is the file entry.
			if (count > 0) {
				count--;
				if (count <= 0) {
					// ファイルディレクトリエントリ
					fileEnt = dirEnt.dup();
					fileEnt.sub(secondaryCount);
					if ((fileEnt.getEntryType() & 0xff) == 0x85 && fileEnt.getSetCheckSum() == fileEnt.getEntrySetCheckSum()) {
						// ストリーム拡張ディレクトリエントリ
						ExFatDirEnt streamEnt = fileEnt.dup();
						streamEnt.inc();

						if ((streamEnt.getEntryType() & 0xff) == 0xc0) {
							longFileName = new char[ExFatDirEntMaker.NAME_LENGTH_MAX];
							Arrays.fill(longFileName, '\0');
							ExFatDirEnt nameEnt = streamEnt.dup();
							// i starts at NAME_CHARS_PER_ENTRY so that the first character step
							// moves from the stream entry to the first name entry.
							int i = ExFatDirEntMaker.NAME_CHARS_PER_ENTRY;
							int len = streamEnt.getNameLength() & 0xff;
							int j;
							for (j = 0; j < len; j++) {
								if(i >= ExFatDirEntMaker.NAME_CHARS_PER_ENTRY){
									nameEnt.inc();

									// A type other than 0xc1 before len characters have been read
									// breaks out with j < len, and the set is dropped.
									if((nameEnt.getEntryType() & 0xff) == 0xc1)
										i = 0;
									else
										break;
								}
								longFileName[j] = nameEnt.getFileName(i++);
							}

							// 名前が全て取得でき、ハッシュ値が一致する場合のみ追加する
							if (j >= len) {
								String fileName = new String(longFileName, 0, len);
								if (ExFatDirEnt.getNameHash(fileName) == streamEnt.getNameHash()) {
									info = new ExFatDirEntryInfo();

									info.m_name = fileName;

									int attribute = fileEnt.getFileAttribute();
									if ((attribute & 0x01) != 0)
										info.m_isReadOnly = true;
									if ((attribute & 0x02) != 0)
										info.m_isHidden = true;
									if ((attribute & 0x04) != 0)
										info.m_isSystem = true;
									if ((attribute & 0x10) != 0)
										info.m_isDirectory = true;
									if ((attribute & 0x20) != 0)
										info.m_isArchive = true;
									
									info.m_clusterFirst = streamEnt.getFirstCluster();
									// The size comes from ValidDataLength, not DataLength.
									info.m_fileSize = streamEnt.getValidDataLength();
									info.m_generalSecondaryFlags = streamEnt.getGeneralSecondaryFlags();
									
									info.m_dateTimeCreate = DateTimeInfo.fromExFatDateTime(fileEnt.getCreateTimestamp(), fileEnt.getCreate10msIncrement(), fileEnt.getCreateUtcOffset());
									info.m_dateTimeLastModified = DateTimeInfo.fromExFatDateTime(fileEnt.getLastModifiedTimestamp(), fileEnt.getLastModified10msIncrement(), fileEnt.getLastModifiedUtcOffset());
									// No 10 ms field is read for last access, so 0 is passed.
									info.m_dateTimeLastAccessed = DateTimeInfo.fromExFatDateTime(fileEnt.getLastAccessedTimestamp(), (byte)0, fileEnt.getLastAccessedUtcOffset());

									// The location recorded when the 0x85 entry was seen lets
									// deleteEntry and setEntry reload the exact cluster and index.
									info.m_ExFatDirEntCluster = dirEntCluster;
									info.m_ExFatDirEntClusterNext = dirEntClusterNext;
									info.m_ExFatDirEntIndex = index;
									
									addInfo(info);
								}
							}
						}
					}
				}
			}
			else if ((dirEnt.getEntryType() & 0x80) != 0) {
				if ((dirEnt.getEntryType() & 0xff) == 0x85) {
					count = dirEnt.getSecondaryCount();

					dirEntCluster = reader.getCluster();
					dirEntClusterNext = reader.getClusterNext();
					index = dirEnt.getIndex();
					secondaryCount = count;
				}
				else if((dirEnt.getEntryType() & 0xff) == 0x83) {
					// A label is taken only when its length is at most 11 and the entry's data
					// length is 0; its characters are read one by one with getFileName.
					int vlength = dirEnt.getVolumeLabelLength() & 0xff;
					if(vlength <= 11 && dirEnt.getDataLength() == 0)
					{
						char[] label = new char[11];

						int i = 0;

						for(i=0;i<vlength;i++)
						label[i] = dirEnt.getFileName(i);

						info = new ExFatDirEntryInfo();

						info.m_name = new String(label, 0, vlength);
						info.m_isVolumeLabel = true;

						addInfo(info);
					}
				}
			}
		}

		return (status);
	}

	//=========================================================================
	// 説明	ディレクトリを開く
	// 引数	info …… ディレクトリエントリ情報
	// 戻値	ステータスコード
	//=========================================================================
	public ScsiFsStatus open(ExFatDirEntryInfo info) {
		// Rejects null, empties the list, allocates a fresh two-cluster buffer, marks info as a
		// directory and parses its entries. On failure the list is emptied again, but m_info stays
		// set to info.
		ScsiFsStatus status;

		if (info == null)
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND));

		close();

		m_buffer = new byte[getClusterSize()*2];
		if (m_buffer == null)
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY));

		m_info = info;
		m_info.m_isDirectory = true;
		m_clusterFirst = info.m_clusterFirst;

		status = readDirectoryEntryEXFAT();
		if (!status.isSuccess())
			close();

		return (status);
	}

	//=========================================================================
	// 説明	ディレクトリを作成する
	// 引数	info …… ディレクトリエントリ情報
	// 引数	parentInfo …… ディレクトリエントリ情報(親参照用)
	// 戻値	ステータスコード
	//=========================================================================
	public ScsiFsStatus create(ExFatDirEntryInfo info, ExFatDirEntryInfo parentInfo) {
		// Makes a new empty directory on disk. It allocates one cluster, records it and a size of
		// one cluster on info, and writes a zeroed cluster, whose first entry type 0x00 ends any
		// later parse. If the write fails, the cluster is released. Adding the entry to the parent
		// is left to the caller.
		ScsiFsStatus status;

		close();

		// バッファを確保する
		m_buffer = new byte[getClusterSize()*2];
		if (m_buffer == null) {
			close();
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY));
		}

		// バッファをクリアする
		ByteArray.memclr(m_buffer);

		// ディレクトリエントリメーカーを初期化できるかをチェックする
		ExFatDirEntMaker maker = new ExFatDirEntMaker();
		if (!maker.init(null)) {
			close();
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY));
		}

		// クラスタを割り当てる
		status = m_fs.allocateClusters(1, 0, null);
		if (!status.isSuccess()) {
			close();
			return (status);
		}

		info.m_clusterFirst = status.getClusterNumber();
		info.m_fileSize = getClusterSize();

		m_info = info;
		m_clusterFirst = info.m_clusterFirst;
		// Setting the current cluster lets writeCluster store the zeroed first half in the new
		// cluster.
		m_clusterCurrent = m_clusterFirst;

		status = writeCluster(false);
		if (!status.isSuccess()) {
			m_fs.deallocateClusters(m_clusterFirst, 1);
			close();
		}
		return (status);
	}

	/**
	 * Only the entry list is emptied; the buffer, the cluster cache and m_info are kept.
	 */
	public void close() {
		removeAllInfo();
	}

	//=========================================================================
	// 説明	ファイルを開く
	// 引数	info …… ディレクトリエントリ情報
	// 戻値	ステータスコード
	//=========================================================================
	@Override
	public ScsiFsStatus openFile(BaseDirEntryInfo info) {
		// The lookup is by object identity, so only a node taken from this directory's own list is
		// accepted, and directories and volume labels are refused.
		ExFatFile exFatFile;

		// ディレクトリエントリ情報を取得する
		ExFatDirEntryInfo ExFatInfo = searchInfo((ExFatDirEntryInfo)info);

		// ディレクトリエントリ情報が取得出来なかった場合
		if (ExFatInfo == null)
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND));

		if (ExFatInfo.m_isDirectory || ExFatInfo.m_isVolumeLabel)
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER));

		exFatFile = new ExFatFile();

		ScsiFsStatus status = exFatFile.open(this, ExFatInfo);
		status.setExFatFile(status.isSuccess() ? exFatFile : null);
		return (status);
	}

	//=========================================================================
	// 説明	ファイルを作成する
	// 引数	name …… ファイル名
	// 引数	size …… ファイルサイズ
	// 引数	attribute …… 属性情報
	// 戻値	ExFatFile
	//=========================================================================
	public ScsiFsStatus createFile(String name, long size, FileAttribute attribute) {
		// Passes the four attribute flags through to the boolean overload.
		return (createFile(name, size, attribute.m_ReadOnly, attribute.m_Archive, attribute.m_Hidden, attribute.m_System));
	}

	//=========================================================================
	// 説明	ファイルを作成する
	// 引数	name …… ファイル名
	// 引数	size …… ファイルサイズ
	// 引数	isReadOnly …… 読取専用の場合はtrue
	// 引数	isArchive …… アーカイブ・ビットの場合はtrue
	// 引数	isHidden …… 隠しファイルの場合はtrue
	// 引数	isSystem …… システムファイルの場合はtrue
	// 戻値	ExFatFile
	//=========================================================================
	@Override
	public ScsiFsStatus createFile(String name, long size, boolean isReadOnly, boolean isArchive, boolean isHidden, boolean isSystem) {
		// Under the semaphore, trims the name, refuses a name that already exists in any case,
		// allocates clusters for a non-zero size and writes the entry set. It then opens the new
		// file by name. If that open fails, the clusters are released and the entry set is removed
		// from disk and from the list.
		ScsiFsStatus status;
		ExFatDirEntryInfo info;
		int clusterSize;
		int clusterCount;
		String fileName;

		try{
			m_semaphore.acquire();
	
			// 名前をトリムする
			fileName = FatDirectory.trimFileName(name);
	
			// 名前が同じファイルが存在するかをチェックする
			info = searchInfo(fileName);
			if (info != null) {
				m_semaphore.release();
				return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME));
			}
	
			// クラスタの数を算出する
			clusterSize = getClusterSize();
			// Rounds up to whole clusters: a size of 10000 with 4096-byte clusters gives (4095 +
			// 10000) / 4096 = 3.
			clusterCount = (int)((clusterSize - 1 + size) / clusterSize);
	
			// ディレクトリエントリ情報を生成する
			info = new ExFatDirEntryInfo();
	
			// One timestamp is used for all three times, copied with dup so each field holds its
			// own object.
			info.m_dateTimeCreate = new DateTimeInfo(true);
			info.m_dateTimeLastModified = info.m_dateTimeCreate.dup();
			info.m_dateTimeLastAccessed = info.m_dateTimeCreate.dup();
	
			info.m_name = fileName;
			info.m_isReadOnly = isReadOnly;
			info.m_isHidden = isHidden;
			info.m_isArchive = isArchive;
			info.m_isSystem = isSystem;
			info.m_fileSize = size;
	
			if (size != 0) {
				// クラスタを割り当てる
				status = m_fs.allocateClusters(clusterCount, 0, null);
				if (!status.isSuccess()) {
					m_semaphore.release();
					return (status);
				}
	
				// クラスタ番号を設定する
				info.m_clusterFirst = status.getClusterNumber();
			}
	
			// ディレクトリにディレクトリエントリを追加する
			status = addEntry(info);
			if (!status.isSuccess()) {
				// クラスタを解放する
				m_fs.deallocateClusters(info.m_clusterFirst, 0);
				m_semaphore.release();
				return (status);
			}
	
			ExFatFile exFatFile = new ExFatFile();
			
			// If the file cannot be opened, its clusters and entry are released and the open status
			// is returned.
			status = exFatFile.open(this, info.m_name);
	
			// ファイルを開けなかった場合
			if (!status.isSuccess()) {
				// クラスタを解放する
				m_fs.deallocateClusters(info.m_clusterFirst, 0);
	
				// ディレクトリエントリを削除する
				if (deleteEntry(info).isSuccess())
					removeInfo(info);
			}
		}
		catch (InterruptedException e) {
			// acquire() throws InterruptedException before a permit is taken, and that case
			// returns FS_STATUS_ERROR.
			e.printStackTrace();
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR));
		}

		m_semaphore.release();

		return (status);
	}

	//=========================================================================
	// 説明	ファイルを削除する
	// 引数	name …… ファイル名
	// 戻値	ステータスコード
	//=========================================================================
	@Override
	public ScsiFsStatus deleteFile(String name) {
		// Under the semaphore, finds the name without regard to case and marks its entry set
		// deleted on disk. It then frees its clusters when the first cluster is valid, and unlinks
		// the node last, so the list changes only after both disk steps succeed.
		ScsiFsStatus status;
		ExFatDirEntryInfo info;

		try{
			m_semaphore.acquire();
	
			// ディレクトリエントリ情報を取得する
			info = searchInfo(name);
	
			// ディレクトリエントリ情報が取得出来なかった場合
			if (info == null) {
				m_semaphore.release();
				return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND));
			}
	
			// ファイルを削除する
			status = deleteEntry(info);
			if (!status.isSuccess()) {
				m_semaphore.release();
				return (status);
			}
	
			// クラスタが有効な場合
			if (m_fs.isValidClusterNumber(info.m_clusterFirst)) {
				// クラスタ数を算出する
				int clusterCount = 0;
				// With the NoFatChain flag set there is no chain to follow, so the count comes
				// from the size: 5000 bytes in 4096-byte clusters gives 2. Otherwise 0 is passed,
				// and the extent is left to deallocateClusters.
				if ((info.m_generalSecondaryFlags & 0x02) != 0)
					clusterCount = (int)((info.m_fileSize + getClusterSize() - 1) / getClusterSize());
	
				// クラスタを解放する
				status = m_fs.deallocateClusters(info.m_clusterFirst, clusterCount);
				if (!status.isSuccess()) {
					m_semaphore.release();
					return (status);
				}
			}
	
			// ディレクトリエントリ情報を削除する
			removeInfo(info);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR));
		}

		m_semaphore.release();

		return (status);
	}

	//=========================================================================
	// 説明	ディレクトリを作成する
	// 引数	name …… ディレクトリ名
	// 引数	attribute …… 属性情報
	// 戻値	ExFatDirectory
	//=========================================================================
	public ScsiFsStatus createSubDirectory(String name, FileAttribute attribute) {
		return (createSubDirectory(name, attribute.m_ReadOnly, attribute.m_Hidden, attribute.m_System));
	}

	//=========================================================================
	// 説明	ディレクトリを作成する
	// 引数	name …… ディレクトリ名
	// 引数	isReadOnly …… 読取専用の場合はtrue
	// 引数	isHidden …… 隠しファイルの場合はtrue
	// 引数	isSystem …… システムファイルの場合はtrue
	// 戻値	ExFatDirectory
	//=========================================================================
	@Override
	public ScsiFsStatus createSubDirectory(String name, boolean isReadOnly, boolean isHidden, boolean isSystem) {
		// Under the semaphore, refuses an existing name, creates the new directory's empty
		// cluster, and then adds its entry set here. If adding fails, the one cluster is freed. On
		// success the new directory object is returned in the status; it is not placed in the
		// m_prevDir cache.
		ScsiFsStatus status;
		ExFatDirEntryInfo info;
		String fileName;
		ExFatDirectory directory;

		try{
			m_semaphore.acquire();
	
			// 名前をトリムする
			fileName = FatDirectory.trimFileName(name);
	
			// 名前が同じファイルが存在するかをチェックする
			info = searchInfo(fileName);
			if (info != null) {
				m_semaphore.release();
				return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME));
			}
	
			// ディレクトリエントリ情報を生成する
			info = new ExFatDirEntryInfo();
	
			info.m_dateTimeCreate = new DateTimeInfo(true);
			info.m_dateTimeLastModified = info.m_dateTimeCreate.dup();
			info.m_dateTimeLastAccessed = info.m_dateTimeCreate.dup();
	
			info.m_name = fileName;
			info.m_isReadOnly = isReadOnly;
			info.m_isHidden = isHidden;
			info.m_isSystem = isSystem;
			info.m_isDirectory = true;
	
			// ディレクトリを生成する
			directory = new ExFatDirectory(m_fs, this);
	
			// create fills info.m_clusterFirst and m_fileSize, which addEntry below writes into
			// the stream entry.
			status = directory.create(info, m_info);
			if (!status.isSuccess()) {
				m_semaphore.release();
				return (status);
			}
	
			// ディレクトリにディレクトリエントリを追加する
			status = addEntry(info);
			if (!status.isSuccess()) {
				// クラスタを解放する
				m_fs.deallocateClusters(info.m_clusterFirst, 1);
				m_semaphore.release();
				return (status);
			}
	
			status.setExFatDirectory(directory);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR));
		}

		m_semaphore.release();

		return (status);
	}

	//=========================================================================
	// 説明	ディレクトリを削除する
	// 引数	name …… ディレクトリ名
	// 戻値	ステータスコード
	//=========================================================================
	@Override
	public ScsiFsStatus deleteSubDirectory(String name) {
		// Opens the named subdirectory only to test that it has no entries. Any parsed node, a
		// volume label included, makes it count as not empty. The entry set is then deleted, the
		// clusters freed, the subdirectory cache cleared if it held this name, and the node
		// unlinked.
		ScsiFsStatus status;
		ExFatDirectory subdir;
		ExFatDirEntryInfo info;

		try{
			m_semaphore.acquire();
	
			// ディレクトリエントリ情報を取得する
			info = searchInfo(name);
	
			// ディレクトリエントリ情報が取得出来なかった場合
			if (info == null) {
				m_semaphore.release();
				return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND));
			}
	
			// ディレクトリを開く
			subdir = new ExFatDirectory(m_fs, this);
	
			status = subdir.open(info);
			if (!status.isSuccess()) {
				m_semaphore.release();
				return (status);
			}
	
			// サブディレクトリが空でないかをチェックする
			if (subdir.getHead() != null) {
				m_semaphore.release();
				return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_EMPTY_SUB_DIRECTORY));
			}
	
			// ディレクトリエントリを削除する
			status = deleteEntry(info);
			if (!status.isSuccess()) {
				m_semaphore.release();
				return (status);
			}
	
			// クラスタ数を算出する
			int clusterCount = 0;
			// The cluster count is worked out the same way as in deleteFile.
			if ((info.m_generalSecondaryFlags & 0x02) != 0)
				clusterCount = (int)((info.m_fileSize + getClusterSize() - 1) / getClusterSize());
	
			// クラスタを解放する
			status = m_fs.deallocateClusters(info.m_clusterFirst, clusterCount);
			if (!status.isSuccess()) {
				m_semaphore.release();
				return (status);
			}
	
			// The cache is dropped so getSubDirectory cannot hand back the deleted directory.
			if (info.m_name.equalsIgnoreCase(m_prevDirName)) {
				m_prevDirName = null;
				m_prevDir.close();
				m_prevDir = null;
			}
	
			// ディレクトリエントリ情報を削除する
			removeInfo(info);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR));
		}

		m_semaphore.release();

		return (status);
	}

	//=========================================================================
	// 説明	ディレクトリを取得する
	// 引数	name …… ディレクトリ名
	// 戻値	ExFatDirectory
	//=========================================================================
	@Override
	public ScsiFsStatus getSubDirectory(String name) {
		// 名前が通知されていない場合
		if (name == null)
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND));

		// キャッシュとディレクトリ名が一致する場合
		if (name.equalsIgnoreCase(m_prevDirName)) {
			// On a name match the cached object is returned without reading the disk; otherwise
			// the lookup result goes to the other overload, which gives FILE_NOT_FOUND for null.
			ScsiFsStatus ret = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			ret.setExFatDirectory(m_prevDir);
			return (ret);
		}
		else
			return (getSubDirectory(searchInfo(name)));
	}

	//=========================================================================
	// 説明	ディレクトリを取得する
	// 引数	info …… ディレクトリエントリ情報
	// 戻値	ExFatDirectory
	//=========================================================================
	@Override
	public ScsiFsStatus getSubDirectory(BaseDirEntryInfo info) {
		// The cast requires this type; a null argument gives FILE_NOT_FOUND.
		ExFatDirEntryInfo exFatInfo = (ExFatDirEntryInfo)info;
		ExFatDirectory directory;
		ScsiFsStatus status;

		// ディレクトリエントリ情報が通知されていない場合
		if (exFatInfo == null)
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND));

		// キャッシュとディレクトリ名が一致する場合
		if (exFatInfo.m_name.equalsIgnoreCase(m_prevDirName)) {
			status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			status.setExFatDirectory(m_prevDir);
			return (status);
		}
		else {
			// Each miss builds a new object, and only one that opens successfully replaces the
			// cached directory and name.
			directory = new ExFatDirectory(m_fs, this);
			status = directory.open(exFatInfo);
			if (!status.isSuccess())
				directory = null;
			status.setExFatDirectory(directory);

			// キャッシュに設定する(開けた場合のみ)
			if (directory != null) {
				m_prevDir = directory;
				m_prevDirName = exFatInfo.m_name;
			}
			return (status);
		}
	}

	//=========================================================================
	// 説明	ディレクトリエントリを移動する
	// 引数	name1 …… 移動元ファイル/ディレクトリ名
	// 引数	dir …… 移動先ディレクトリ
	// 引数	name2 …… 新しいファイル/ディレクトリ名
	// 戻値	ステータスコード
	//=========================================================================
	@Override
	public ScsiFsStatus moveEntry(String name1, BaseDirectory dir, String name2) {
		// Delegates with no attribute change and no new modified time.
		return (moveEntry(name1, dir, name2, null, null));
	}

	//=========================================================================
	// 説明	ディレクトリエントリを移動する
	// 引数	name1 …… 移動元ファイル/ディレクトリ名
	// 引数	dir …… 移動先ディレクトリ
	// 引数	name2 …… 新しいファイル/ディレクトリ名
	// 引数	attribute …… 属性情報
	// 戻値	ステータスコード
	//=========================================================================
	public ScsiFsStatus moveEntry(String name1, BaseDirectory dir, String name2, FileAttribute attribute) {
		// Delegates with no new modified time.
		return (moveEntry(name1, dir, name2, attribute, null));
	}

	//=========================================================================
	// 説明	ディレクトリエントリを移動する
	// 引数	name1 …… 移動元ファイル/ディレクトリ名
	// 引数	dir …… 移動先ディレクトリ
	// 引数	name2 …… 新しいファイル/ディレクトリ名
	// 引数	attribute …… 属性情報
	// 引数	dateTimeLastModified …… 更新日時(無い場合はnullを指定)
	// 戻値	ステータスコード
	//=========================================================================
	@Override
	public ScsiFsStatus moveEntry(String name1, BaseDirectory dir, String name2, FileAttribute attribute, DateTimeInfo dateTimeLastModified) {
		// Moves or renames by writing a copy of the entry into the target directory and then
		// marking the source set deleted. The source node is unlinked only after both steps
		// succeed. A null target means this directory, so a rename adds the new set here before
		// the old one is deleted.
		ScsiFsStatus status;
		ExFatDirectory dir2 = (ExFatDirectory)dir;

		// 移動先ディレクトリが指定されていない場合
		if (dir2 == null)
			dir2 = this;

		// ディレクトリエントリ情報を取得する
		ExFatDirEntryInfo info = searchInfo(FatDirectory.trimFileName(name1));
		if (info == null)
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND));

		// 名前をトリムする
		String newName = FatDirectory.trimFileName(name2);

		if (newName != null) {
			// 名前が同じファイルが存在するかをチェックする
			// Case is ignored, as exFAT compares names; only the entry itself may take the name.
			ExFatDirEntryInfo work = dir2.searchInfo(newName);
			// The only existing match allowed is the entry itself, which permits a rename that
			// changes only case.
			if (work != null && work != info)
				return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME));
		}

		// シャローコピー(ディレクトリエントリ情報生成)
		ExFatDirEntryInfo newInfo = info.dup();

		// 名前を設定する
		if (newName != null)
			newInfo.m_name = newName;

		// 属性情報が指定された場合
		if (attribute != null) {
			newInfo.m_isReadOnly = attribute.m_ReadOnly;
			newInfo.m_isArchive = attribute.m_Archive;
			newInfo.m_isHidden = attribute.m_Hidden;
			newInfo.m_isSystem = attribute.m_System;
		}

		// 更新日時が指定された場合
		if (dateTimeLastModified != null)
			newInfo.m_dateTimeLastModified = dateTimeLastModified;

		// 移動先ディレクトリにディレクトリエントリを追加する
		status = dir2.addEntry(newInfo);
		if (!status.isSuccess())
			return (status);

		// ディレクトリエントリを削除する
		status = deleteEntry(info);
		if (!status.isSuccess())
			return (status);

		// A moved subdirectory must no longer be returned from this directory's cache.
		if (info.m_name.equalsIgnoreCase(m_prevDirName)) {
			m_prevDirName = null;
			m_prevDir.close();
			m_prevDir = null;
		}

		// ディレクトリエントリ情報を削除する
		removeInfo(info);

		// ディレクトリエントリ情報を返す
		status.setExFatDirEntryInfo(newInfo);
		return (status);
	}

	//=========================================================================
	// 説明	ディレクトリエントリを削除する
	// 引数	info …… ディレクトリエントリ情報
	// 戻値	ステータスコード
	//=========================================================================
	public ScsiFsStatus deleteEntry(ExFatDirEntryInfo info) {
		// Reloads the cluster holding the file entry and clears bit 0x80 of the type on the file
		// entry and its secondaryCount secondary entries. For example, 0x85 becomes 0x05, 0xc0
		// becomes 0x40 and 0xc1 becomes 0x41. readDirectoryEntryEXFAT skips entries in this state.
		// The second half is written only when the set's recorded next cluster is valid, then the
		// file system is flushed.
		ScsiFsStatus status;

		status = readCluster(info.m_ExFatDirEntCluster);
		if (!status.isSuccess())
			return (status);

		ExFatDirEnt dirEnt = getExFatDirEnt(info.m_ExFatDirEntIndex);

		int count = dirEnt.getSecondaryCount() + 1;
		for (int i=0; i<count; i++) {
			dirEnt.setEntryType((byte)(dirEnt.getEntryType() & 0x7f));
			// Both clusters lie side by side in m_buffer, so stepping past the end of the first
			// half continues into the following cluster's entries.
			dirEnt.inc();
		}

		status = writeCluster(m_fs.isValidClusterNumber(info.m_ExFatDirEntClusterNext));
		if (!status.isSuccess())
			return (status);

		return (m_fs.flush());
	}

	//=========================================================================
	// 説明	ディレクトリエントリ情報を検索する
	// 引数	info …… ディレクトリエントリ情報
	// 戻値	ディレクトリエントリ
	//=========================================================================
	protected ExFatDirEntryInfo searchInfo(ExFatDirEntryInfo info) {
		// Compares references, not names; the result is null when info is not in this list.
		ExFatDirEntryInfo work;

		for (work=m_head; work!=null; work=work.m_next) {
			if (info == work)
				break;
		}
		return (work);
	}

	//=========================================================================
	// 説明	ディレクトリエントリ情報を検索する
	// 引数	name …… ファイル名(大文字小文字を区別しない)
	// 戻値	ディレクトリエントリ
	//=========================================================================
	protected ExFatDirEntryInfo searchInfo(String name) {
		// Compares names without regard to case.
		return (searchInfo(name, false));
	}

	//=========================================================================
	// 説明	ディレクトリエントリ情報を検索する
	// 引数	name …… ファイル名
	// 引数	exactMatch …… 大文字小文字を区別して比較する場合はtrue
	// 戻値	ディレクトリエントリ
	//=========================================================================
	protected ExFatDirEntryInfo searchInfo(String name, boolean exactMatch) {
		// The comparison is called on name, so name must not be null; the first match in list
		// order is returned.
		ExFatDirEntryInfo work;

		work = m_head;
		if (exactMatch) {
			for (; work!=null; work=work.m_next) {
				if (name.equals(work.m_name))
					return(work);
			}
		}
		else {
			for (; work!=null; work=work.m_next) {
				if (name.equalsIgnoreCase(work.m_name))
					return(work);
			}
		}
		return (null);
	}

	//=========================================================================
	// 説明	ディレクトリエントリを設定する
	// 引数	info …… ディレクトリエントリ情報
	// 戻値	ステータスコード
	//=========================================================================
	public ScsiFsStatus setEntry(ExFatDirEntryInfo info) {
		// The lookup is by identity, so dirEntInfo is info itself. The entry set is rebuilt from
		// its current fields and written over its recorded location, and the slot count comes from
		// the name given to init. A name rejected by setFileName gives
		// FS_STATUS_INVALID_FILE_CHAR.
		ScsiFsStatus status;

		ExFatDirEntryInfo dirEntInfo = searchInfo(info);
		if (dirEntInfo == null)
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND));

		// ディレクトリエントリメーカーを生成する
		ExFatDirEntMaker maker = new ExFatDirEntMaker();
		if (!maker.init(dirEntInfo.m_name))
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY));

		if (!maker.setFileName(info.m_name))
			return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_CHAR));

		maker.setParameters(dirEntInfo);

		// クラスタを読み込む
		status = readCluster(dirEntInfo.m_ExFatDirEntCluster);
		if (!status.isSuccess())
			return (status);

		// ディレクトリエントリにセットする
		maker.setDirEntry(new ExFatDirEnt(m_buffer, dirEntInfo.m_ExFatDirEntIndex).getBytePtr());

		// クラスタに書き込む
		status = writeCluster(m_fs.isValidClusterNumber(dirEntInfo.m_ExFatDirEntClusterNext));
		if (!status.isSuccess())
			return (status);

		status = m_fs.flush();
		if (!status.isSuccess())
			return (status);

		return (new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS));
	}

	//=========================================================================
	// 説明	ボリュームラベルを取得する
	// 戻値	ステータスコード(ボリュームラベルを含む)
	//=========================================================================
	public ScsiFsStatus getVolumeLabel() {
		// Returns the first node marked as a volume label; such nodes exist only where
		// readDirectoryEntryEXFAT found a valid 0x83 entry.
		ExFatDirEntryInfo info = m_head;
		while(info != null){
			if(info.m_isVolumeLabel){
				ScsiFsStatus ret = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
				ret.setString(info.m_name);
				return ret;
			}
			info = info.m_next;
		}
		
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
	}
}
