/*
 * Builds one VFAT entry set in a private buffer: N long-name entries at indexes 0 to N-1, with the
 * 8.3 entry at index N. init must come first to size the buffer. setLongFileName, setFileName or
 * setDotFileName, and setParameters then fill it. setDirEntry comes last: it copies the 8.3 name's
 * checksum into every long-name entry and copies the set out, so the 8.3 name must be final by
 * then.
 */
package jp.co.calvero.fs;

// VFAT のエントリ 1 組（LFN 部 N 個 + 8.3 エントリ）をメモリ上で組み立て、ディレクトリのバッファへ写す。
// 8.3 名は選ばない（FatDirectory が作って setFileName で渡す）。
public class VfatDirEntMaker {

	private byte[] m_buffer;
	private int m_lfnEntries;
	private VfatDirEnt m_sfn;

	public VfatDirEntMaker() {
	}

	// longName が null なら 8.3 エントリだけ。13 文字ごとに LFN エントリ 1 個
	public boolean init(String longName) {
		// Rounds up: 26 characters give 2 entries and 27 give 3; an empty name gives 0.
		m_lfnEntries = (longName == null ? 0 : (longName.length() + 12) / 13);
		// 20 entries hold at most 260 characters; a longer name is rejected before any buffer is
		// made.
		if (m_lfnEntries > 20) {
			return false;
		}
		m_buffer = new byte[(m_lfnEntries + 1) * VfatDirEnt.VFAT_DIRENT_SIZE];
		m_sfn = new VfatDirEnt(m_buffer, m_lfnEntries);
		m_sfn.fillSfnFileNameBySpace();
		return true;
	}

	public int getLfnEntries() {
		return m_lfnEntries;
	}

	// 物理的に先頭のエントリが最後の部分（順序番号 N | 0x40）。名前の後は 0x0000 を 1 つ、残りは 0xFFFF
	public void setLongFileName(String name) {
		int len = name.length();
		for (int p = 0; p < m_lfnEntries; p++) {
			// k is the part this physical entry holds. With 3 entries, p = 0 holds characters 26
			// to 38 and gets sequence 3 | 0x40.
			int k = m_lfnEntries - p;
			VfatDirEnt de = new VfatDirEnt(m_buffer, p);
			de.setSequence((byte)(k | (p == 0 ? 0x40 : 0)));
			de.setLfnAttribute((byte)0x0F);
			de.setLfnEntryType((byte)0);
			de.setLfnReserved((char)0);
			for (int j = 0; j < 13; j++) {
				int idx = (k - 1) * 13 + j;
				// With a 15-character name, part 2 takes indexes 13 and 14, then 0 at 15 and
				// 0xFFFF for 16 to 25. A length that is a multiple of 13 gets no terminator.
				char c = (idx < len ? name.charAt(idx) : (idx == len ? 0 : (char)0xFFFF));
				// The 13 characters are split 5, 6 and 2 over the entry's three name fields.
				if (j < 5) {
					de.setLfnFileName0(j, c);
				} else if (j < 11) {
					de.setLfnFileName1(j - 5, c);
				} else {
					de.setLfnFileName2(j - 11, c);
				}
			}
		}
	}

	// 文字列の 8.3 名を 11 バイトへ。名前部・拡張子部がすべて小文字なら大文字で書いて大小フラグを立てる
	public boolean setFileName(String sfn) {
		if (sfn == null) {
			return false;
		}
		if (sfn.equals(".") || sfn.equals("..")) {
			setDotFileName(sfn.length());
			return true;
		}
		int dot = sfn.lastIndexOf('.');
		String base = (dot < 0 ? sfn : sfn.substring(0, dot));
		String ext = (dot < 0 ? "" : sfn.substring(dot + 1));
		// The base must hold 1 to 8 characters and the extension at most 3.
		if (base.length() == 0 || base.length() > 8 || ext.length() > 3) {
			return false;
		}
		m_sfn.fillSfnFileNameBySpace();
		int flag = 0;
		for (int part = 0; part < 2; part++) {
			String s = (part == 0 ? base : ext);
			boolean lower = false, upper = false;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// Characters of 0x80 or above are rejected before the byte cast, so the cast
				// cannot change a kept character.
				if (c >= 0x80 || !VfatDirEnt.isValidSfnChar((byte)c)) {
					return false;
				}
				if (c >= 'a' && c <= 'z') {
					lower = true;
					c -= 'a' - 'A';
				} else if (c >= 'A' && c <= 'Z') {
					upper = true;
				}
				m_sfn.setSfnFileName((part == 0 ? 0 : 8) + i, (byte)c);
			}
			// The flag is set only when a part holds lowercase letters and no uppercase ones; "Ab"
			// is stored as "AB" with no flag. 0x08 marks the base and 0x10 the extension.
			if (lower && !upper) {
				flag |= (part == 0 ? 0x08 : 0x10);
			}
		}
		m_sfn.setCaseFlag((byte)flag);
		return true;
	}

	// n = 1 で "."、n = 2 で ".."
	public void setDotFileName(int n) {
		m_sfn.fillSfnFileNameBySpace();
		for (int i = 0; i < n; i++) {
			m_sfn.setSfnFileName(i, (byte)'.');
		}
		m_sfn.setCaseFlag((byte)0);
	}

	// 8.3 エントリの名前以外の欄をすべて dei の値で上書きする（大小フラグは setFileName の受け持ち）
	public void setParameters(FatDirEntryInfo dei) {
		int attr = 0;
		if (dei.m_IsReadOnly) attr |= 0x01;
		if (dei.m_IsHidden) attr |= 0x02;
		if (dei.m_IsSystem) attr |= 0x04;
		if (dei.m_IsVolumeLabel) attr |= 0x08;
		if (dei.m_IsDirectory) attr |= 0x10;
		if (dei.m_IsArchive) attr |= 0x20;
		m_sfn.setSfnAttribute((byte)attr);
		m_sfn.setCreateTime10ms((byte)dei.m_CreateTime10ms);
		m_sfn.setCreateDateTime(dei.m_CreateDateTime != null ? dei.m_CreateDateTime.getDosDateTime() : 0);
		m_sfn.setAccessDateTime(dei.m_AccessDateTime != null ? dei.m_AccessDateTime.getDosDateTime() : 0);
		m_sfn.setUpdateDateTime(dei.m_UpdateDateTime != null ? dei.m_UpdateDateTime.getDosDateTime() : 0);
		m_sfn.setStartClusterNumber(dei.m_StartClusterNumber);
		// Directories are always written with size 0.
		m_sfn.setFileSize(dei.m_IsDirectory ? 0 : dei.m_FileSize);
	}

	// LFN 部へチェックサムを入れてから、組全体を dst（組の先頭エントリの位置）へ写す
	public void setDirEntry(BytePtr dst) {
		// The checksum is taken from the 8.3 name as it stands now.
		byte sum = m_sfn.getSfnFileNameSum();
		for (int p = 0; p < m_lfnEntries; p++) {
			new VfatDirEnt(m_buffer, p).setSfnCheckSum(sum);
		}
		// Copies (N + 1) entries' worth of bytes starting at dst.
		ByteArray.memcpy(dst, m_buffer, m_buffer.length);
	}
}
