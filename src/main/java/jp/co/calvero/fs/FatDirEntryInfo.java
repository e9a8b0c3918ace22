/*
 * Holds one FAT directory entry set: its names, attributes, times, size, start cluster, and where
 * the set lies in its directory. Entries form a doubly linked list through m_Prev and m_Next. Open
 * files share m_open and m_clusNumbers, which are kept in the entry rather than in each file.
 */
package jp.co.calvero.fs;

// FAT のディレクトリエントリ 1 組（LFN 部 + 8.3 エントリ）。FatDirectory の双方向リストの要素で、
// 開いている FatFile どうしで共有するクラスタチェーンもここに持つ。
public class FatDirEntryInfo implements BaseDirEntryInfo, Cloneable {

	public String m_Name;			// 長い名前（無ければ 8.3 名）。ボリュームラベルの文字列にも使う
	public String m_AlternateName;	// 8.3 名（例 "LONGFI~1.TXT"）
	public boolean m_IsReadOnly;
	public boolean m_IsHidden;
	public boolean m_IsSystem;
	public boolean m_IsVolumeLabel;
	public boolean m_IsDirectory;
	public boolean m_IsArchive;
	public boolean m_IsDotOnly;
	public long m_FileSize;
	public int m_StartClusterNumber;
	public DateTimeInfo m_CreateDateTime;
	public DateTimeInfo m_UpdateDateTime;
	public DateTimeInfo m_AccessDateTime;
	public int m_CreateTime10ms;

	// 組の先頭エントリの位置（クラスタ 0 は FAT12/16 の固定ルート領域）
	public int m_DirEntryIndex;
	public int m_DirEntryCluster;
	public int m_DirEntryClusterNext;
	public int m_UsedDirEntries;
	public boolean m_includeSpaceInShortFileName;

	public FatDirEntryInfo m_Prev;
	public FatDirEntryInfo m_Next;

	// 開いている FatFile の数と、それらが共有するクラスタ番号の並び
	public int m_open;
	public int[] m_clusNumbers;
	public boolean m_continual;

	/**
	 * Shallow copy. The class implements Cloneable, so the catch branch cannot run in practice.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	// 日時は複製し、リストのつながりと開いている状態は引き継がない
	public FatDirEntryInfo dup() {
		// The clone would share m_clusNumbers and the date objects with the original; copying the
		// dates and clearing the array keeps changes to the copy away from the source.
		FatDirEntryInfo info = (FatDirEntryInfo)clone();
		info.m_CreateDateTime = (info.m_CreateDateTime != null ? info.m_CreateDateTime.dup() : null);
		info.m_UpdateDateTime = (info.m_UpdateDateTime != null ? info.m_UpdateDateTime.dup() : null);
		info.m_AccessDateTime = (info.m_AccessDateTime != null ? info.m_AccessDateTime.dup() : null);
		info.m_Prev = null;
		info.m_Next = null;
		info.m_open = 0;
		info.m_clusNumbers = null;
		return info;
	}

	public String getName() {
		return m_Name;
	}

	public boolean isDirectory() {
		return m_IsDirectory;
	}

	public boolean isVolumeLabel() {
		return m_IsVolumeLabel;
	}

	public boolean isHidden() {
		return m_IsHidden;
	}

	public boolean isReadOnly() {
		return m_IsReadOnly;
	}

	public boolean isDotOnly() {
		return m_IsDotOnly;
	}

	public long getFileSize() {
		return m_FileSize;
	}

	public DateTimeInfo getDateTimeLastModified() {
		return m_UpdateDateTime;
	}
}
