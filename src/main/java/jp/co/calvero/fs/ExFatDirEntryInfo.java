/*
 * Holds one exFAT file or directory entry decoded into fields, plus where its entry set lies on
 * disk, and exposes it through the common entry interface. dup gives a copy with its own name and
 * time objects and no m_prev/m_next links.
 */
package jp.co.calvero.fs;

public class ExFatDirEntryInfo implements BaseDirEntryInfo {

	public String m_name;
	public boolean m_isDirectory;
	public boolean m_isHidden;
	public boolean m_isReadOnly;
	public boolean m_isArchive;
	public boolean m_isSystem;
	public boolean m_isVolumeLabel;
	/**
	 * Written to the stream entry as both valid data length and data length.
	 */
	public long m_fileSize;
	/**
	 * 0 when no cluster is allocated; ExFatFile.expand then sets it from the first cluster it
	 * allocates.
	 */
	public int m_clusterFirst;
	/** Stream extension flags: bit 0 AllocationPossible, bit 1 NoFatChain. */
	public int m_generalSecondaryFlags;
	public DateTimeInfo m_dateTimeCreate;
	public DateTimeInfo m_dateTimeLastModified;
	public DateTimeInfo m_dateTimeLastAccessed;

	/** Place of the entry set: the directory cluster and the one after it (0 when the set stays in the first), and the index of the 0x85 entry. */
	public int m_ExFatDirEntCluster;
	public int m_ExFatDirEntClusterNext;
	public int m_ExFatDirEntIndex;

	public ExFatDirEntryInfo m_prev;
	public ExFatDirEntryInfo m_next;


	public Object clone() {
		try {
			// Object.clone copies fields one by one, so references are shared until dup replaces
			// them.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// This should never happen
			throw new InternalError(e.toString());
		}
	}

	public ExFatDirEntryInfo dup() {
		ExFatDirEntryInfo info = (ExFatDirEntryInfo)clone();
		info.m_name = (info.m_name != null ? new String(info.m_name) : null);
		info.m_dateTimeCreate = (info.m_dateTimeCreate != null ? info.m_dateTimeCreate.dup() : null);
		info.m_dateTimeLastModified = (info.m_dateTimeLastModified != null ? info.m_dateTimeLastModified.dup() : null);
		info.m_dateTimeLastAccessed = (info.m_dateTimeLastAccessed != null ? info.m_dateTimeLastAccessed.dup() : null);
		// Links are cleared so the copy belongs to no chain of entries.
		info.m_prev = null;
		info.m_next = null;
		return info;
	}

	/**
	 * Drops every reference field; flags, size, cluster and position fields are left as they are.
	 */
	public void free() {
		m_name = null;
		m_dateTimeCreate = null;
		m_dateTimeLastModified = null;
		m_dateTimeLastAccessed = null;
		m_prev = null;
		m_next = null;
	}

	public String getName() {
		return m_name;
	}

	public boolean isDirectory() {
		return m_isDirectory;
	}

	public boolean isVolumeLabel() {
		return m_isVolumeLabel;
	}

	public boolean isHidden() {
		return m_isHidden;
	}

	public DateTimeInfo getDateTimeLastModified() {
		return m_dateTimeLastModified;
	}

	public boolean isDotOnly() {
		// exFAT directories keep no "." or ".." entries, so no entry here is dot-only.
		return false;
	}

	public boolean isReadOnly() {
		return m_isReadOnly;
	}

	public long getFileSize() {
		return m_fileSize;
	}

}
