/*
 * Assembles one exFAT entry set in a private buffer sized for the name, then stamps the set
 * checksum and copies the set into a directory buffer. Calls go init, setFileName, setParameters,
 * setDirEntry: init fixes the entry count that setFileName checks against and that setParameters
 * writes as SecondaryCount, and setDirEntry sums whatever the buffer holds at that moment.
 */
package jp.co.calvero.fs;

/**
 * Builds one exFAT entry set (0x85 file, 0xC0 stream extension, 0xC1 names) in its own buffer and
 * copies it into a directory buffer with the set checksum filled in (mirror of VfatDirEntMaker).
 */
public class ExFatDirEntMaker {
	static final int NAME_CHARS_PER_ENTRY = 15;
	static final int NAME_LENGTH_MAX = 255;

	private byte[] m_buffer;
	private int m_used;

	public ExFatDirEntMaker() {
	}

	/**
	 * Fifteen characters fit in each 0xC1 entry, rounded up: a 16-character name needs (16 + 14) /
	 * 15 = 2 entries.
	 */
	private static int nameEntries(String name) {
		return (name == null) ? 0 : (name.length() + NAME_CHARS_PER_ENTRY - 1) / NAME_CHARS_PER_ENTRY;
	}

	//=========================================================================
	// 説明	ファイル名からエントリ数を決めてバッファを確保する
	// 引数	name …… ファイル名(nullの場合は確保できるかだけを確認する)
	// 戻値	確保できた場合はtrue
	//=========================================================================
	public boolean init(String name) {
		if (name != null && (name.length() == 0 || name.length() > NAME_LENGTH_MAX))
			return false;
		// One 0x85 file entry, one 0xC0 stream entry, then the name entries; with a null name the
		// set is 2 entries, and setFileName refuses every name against that count.
		m_used = 2 + nameEntries(name);
		m_buffer = new byte[m_used * ExFatDirEnt.EXFAT_DIRENT_SIZE];
		return true;
	}

	public int getDirEntUsed() {
		return m_used;
	}

	//=========================================================================
	// 説明	ファイル名エントリと名前の長さ・ハッシュを設定する
	// 引数	name …… ファイル名
	// 戻値	initで確保したエントリ数に収まらない場合や無効な文字がある場合はfalse
	//=========================================================================
	public boolean setFileName(String name) {
		if (name == null || name.length() == 0 || name.length() > NAME_LENGTH_MAX)
			return false;
		// The name must need exactly as many entries as init reserved: after init("report.txt") (1
		// name entry) a 20-character name needs 2 and is refused.
		if (2 + nameEntries(name) != m_used)
			return false;
		for (int i = 0; i < name.length(); i++) {
			if (!ExFatDirEnt.isValidFileNameChar(name.charAt(i)))
				return false;
		}
		// Index 1 is the stream extension, which carries the name length and hash ahead of the
		// name entries.
		ExFatDirEnt stream = new ExFatDirEnt(m_buffer, 1);
		stream.setNameLength(name.length());
		stream.setNameHash(ExFatDirEnt.getNameHash(name));
		ExFatDirEnt dirEnt = stream.dup();
		for (int i = 0; i < name.length(); i++) {
			// Every 15th character opens a new 0xC1 entry, cleared first so unused character slots
			// of the last entry stay zero.
			if (i % NAME_CHARS_PER_ENTRY == 0) {
				dirEnt.inc();
				ByteArray.memclr(dirEnt.getBytePtr(), ExFatDirEnt.EXFAT_DIRENT_SIZE);
				dirEnt.setEntryType((byte)0xc1);
			}
			dirEnt.setFileName(i % NAME_CHARS_PER_ENTRY, name.charAt(i));
		}
		return true;
	}

	//=========================================================================
	// 説明	属性・日時・クラスタ・サイズを設定する(名前は変えない)
	// 引数	info …… ディレクトリエントリ情報
	//=========================================================================
	public void setParameters(ExFatDirEntryInfo info) {
		ExFatDirEnt file = new ExFatDirEnt(m_buffer, 0);
		file.setEntryType((byte)0x85);
		// SecondaryCount counts every entry after the file entry, so a 3-entry set stores 2.
		file.setSecondaryCount(m_used - 1);
		int attribute = 0;
		if (info.m_isReadOnly) attribute |= 0x01;
		if (info.m_isHidden) attribute |= 0x02;
		if (info.m_isSystem) attribute |= 0x04;
		if (info.m_isDirectory) attribute |= 0x10;
		if (info.m_isArchive) attribute |= 0x20;
		file.setFileAttribute(attribute);

		// One-element arrays serve as out-parameters for the 10 ms increment and UTC offset that
		// getDateTime fills.
		byte[] ten = new byte[1];
		byte[] utc = new byte[1];
		file.setCreateTimestamp(getDateTime(info.m_dateTimeCreate, ten, utc));
		file.setCreate10msIncrement(ten[0]);
		file.setCreateUtcOffset(utc[0]);
		file.setLastModifiedTimestamp(getDateTime(info.m_dateTimeLastModified, ten, utc));
		file.setLastModified10msIncrement(ten[0]);
		file.setLastModifiedUtcOffset(utc[0]);
		// The last-accessed time has no 10 ms field, so only its UTC offset is copied.
		file.setLastAccessedTimestamp(getDateTime(info.m_dateTimeLastAccessed, ten, utc));
		file.setLastAccessedUtcOffset(utc[0]);

		ExFatDirEnt stream = new ExFatDirEnt(m_buffer, 1);
		stream.setEntryType((byte)0xc0);
		// AllocationPossible is always set; NoFatChain only means something with a cluster.
		int flags = 0x01;
		if (info.m_clusterFirst != 0)
			flags |= (info.m_generalSecondaryFlags & 0x02);
		stream.setGeneralSecondaryFlags(flags);
		stream.setFirstCluster(info.m_clusterFirst);
		stream.setValidDataLength(info.m_fileSize);
		stream.setDataLength(info.m_fileSize);
	}

	/**
	 * The arrays are reset first so a value from the previous call never carries over; a null time
	 * gives timestamp, increment and offset all 0.
	 */
	private static int getDateTime(DateTimeInfo dt, byte[] ten, byte[] utc) {
		ten[0] = 0;
		utc[0] = 0;
		return (dt != null) ? dt.getExFatDateTime(ten, utc) : 0;
	}

	//=========================================================================
	// 説明	チェックサムを計算してディレクトリバッファにコピーする
	// 引数	dst …… コピー先
	//=========================================================================
	public void setDirEntry(BytePtr dst) {
		ExFatDirEnt file = new ExFatDirEnt(m_buffer, 0);
		// The checksum covers all (SecondaryCount + 1) * 32 bytes, so it is computed only after
		// every field is set and just before the copy.
		file.setSetCheckSum(file.getEntrySetCheckSum());
		ByteArray.memcpy(dst, m_buffer, m_used * ExFatDirEnt.EXFAT_DIRENT_SIZE);
	}
}
