/*
 * Read-only NTFS volume reader. init checks the boot sector, takes the geometry and a one-record
 * run for $MFT, replaces that run with $MFT's full run list, reads $Volume and opens the root
 * directory. Higher-level reads go down the chain readMftRecord → readRuns → readBytes →
 * readSectors, which turns stream offsets into clusters and then into device sectors; runs at
 * cluster 0 read as zeros. findAttributes follows $ATTRIBUTE_LIST into extension records, so
 * callers get every extent of an attribute in VCN order. init must succeed before the other
 * methods are used, because they all rely on the geometry and run fields it sets.
 */
package jp.co.calvero.fs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * NTFS（読み込み専用）
 */
public class NtfsFs extends ScsiFs {
	static final int NTFS_MFT_RECORD_MAGIC_NUMBER = 0x454c4946;	// 'FILE'
	static final int NTFS_MFT_RECORD_IN_USE = 0x0001;
	static final int NTFS_MFT_RECORD_IS_DIRECTORY = 0x0002;

	// メタファイルのレコード番号
	static final long NTFS_MFT_VOLUME = 3;
	static final long NTFS_MFT_ROOT = 5;
	static final long NTFS_MFT_BITMAP = 6;
	static final long NTFS_MFT_FIRST_USER = 16;

	private int     m_bytesPerCluster;
	private int     m_mftRecordSize;
	private int     m_indexRecordSize;
	private long    m_volumeSize;			// バイト
	private long    m_totalClusters;
	private long    m_freeClusters;
	private NtfsDataRun[] m_mftRuns;		// $MFT の $DATA
	private String  m_volumeLabel;

	private NtfsDirectory m_root;

	// readIndexHeader 用: 直近のディレクトリの $INDEX_ALLOCATION:$I30
	private long m_idxRecNo;
	private NtfsDataRun[] m_idxRuns;

	public NtfsFs(ScsiDisk dev) {
		super(dev);
	}
	public NtfsFs(ScsiDisk dev, long lba, long sectors) {
		super(dev, lba, sectors);
	}

	public ScsiFsStatus init() {
		// Reset first so that a failed init leaves the mode unknown, and the free-cluster count
		// and the index-run cache are rebuilt on demand.
		m_FsMode = FSMODE_UNKNOWN;
		m_freeClusters = -1;
		m_idxRecNo = -1;
		m_idxRuns = null;
		m_volumeLabel = "";
		if (getSectorSize() <= 0)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);

		// Must be set before readBytes, which rejects any range ending past m_volumeSize.
		m_volumeSize = m_nVolumeSectorCount * getSectorSize();
		byte[] boot = new byte[512];
		ScsiFsStatus status = readBytes(0, boot, 0, boot.length, false);
		if (!status.isSuccess()) {
			close();
			return status;
		}
		// Order matters: readMft needs the temporary m_mftRuns from readBootSector to read record
		// 0, and readVolume needs the full $MFT run list.
		if (!readBootSector(boot) || !readMft() || !readVolume()) {
			close();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
		}

		// ルートディレクトリ
		NtfsDirEntryInfo info = new NtfsDirEntryInfo();
		info.m_name = "";
		info.m_mftRef = NTFS_MFT_ROOT;
		info.m_isDirectory = true;
		// fillInfo's status is not checked here; the root's open below decides whether init
		// succeeds.
		fillInfo(info);
		m_root = new NtfsDirectory(this);
		status = m_root.open(info);
		if (!status.isSuccess()) {
			m_root = null;
			close();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
		}
		m_FsMode = FSMODE_NTFS;
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}

	// ブートセクタの検査とジオメトリの取得
	private boolean readBootSector(byte[] b) {
		if (ByteArray.memcmp(b, 3, "NTFS    ", 8) != 0 || Endian.getWordAsLE(b, 0x1fe) != 0xaa55)
			return false;
		int bps = Endian.getWordAsLE(b, 0x0b);
		// Bytes per sector must be a power of two from 256 to 4096.
		if (bps < 256 || bps > 4096 || (bps & (bps - 1)) != 0)
			return false;
		int spc = Endian.getByteAsLE(b, 0x0d);
		// Values above 0x80 encode a power of two; e.g. 0xF4 gives 1 << (256 - 244) = 4096 sectors
		// per cluster.
		if (spc > 0x80)
			spc = 1 << (256 - spc);
		if (spc == 0 || (spc & (spc - 1)) != 0)
			return false;
		m_bytesPerCluster = bps * spc;
		long totalSectors = Endian.getQwordAsLE(b, 0x28);
		// The start of the last sector must lie within the volume's byte size.
		if (totalSectors <= 0 || (totalSectors - 1) * bps > m_volumeSize)
			return false;
		m_totalClusters = totalSectors / spc;
		m_mftRecordSize = getRecordSize(b[0x40]);
		m_indexRecordSize = getRecordSize(b[0x44]);
		if (m_mftRecordSize < 512 || m_indexRecordSize < 512)
			return false;
		long mftLcn = Endian.getQwordAsLE(b, 0x30);
		if (mftLcn <= 0 || mftLcn >= m_totalClusters)
			return false;
		// Temporary run covering only the clusters of one record at the $MFT location, enough for
		// readMft to read $MFT's own record 0.
		m_mftRuns = new NtfsDataRun[] { new NtfsDataRun(mftLcn, (m_mftRecordSize + m_bytesPerCluster - 1) / m_bytesPerCluster) };
		return true;
	}

	// 正: クラスタ数 / 負: 2 の累乗バイト
	private int getRecordSize(byte v) {
		// A positive value is a cluster count, e.g. 1 with 4096-byte clusters gives 4096; -10 to
		// -16 give 2^-v bytes, e.g. -10 gives 1024; anything else gives 0, which readBootSector
		// rejects.
		if (v > 0)
			return v * m_bytesPerCluster;
		if (v < -9 && v > -17)
			return 1 << -v;
		return 0;
	}

	// $MFT 自身の $DATA のランリスト
	private boolean readMft() {
		// Passing null makes findAttributes read record 0 through the temporary run; a resident
		// $MFT $DATA is rejected.
		NtfsAttribute[] data = findAttributes(0, null, NtfsAttribute.NTFS_ATTRIBUTE_TYPE_DATA, "");
		if (data == null || data.length == 0 || !data[0].isNonResident())
			return false;
		m_mftRuns = getRuns(data);
		return true;
	}

	// $Volume: ラベルとバージョン
	private boolean readVolume() {
		byte[] rec = new byte[m_mftRecordSize];
		if (!readMftRecord(NTFS_MFT_VOLUME, rec).isSuccess())
			return false;
		NtfsAttribute[] info = findAttributes(NTFS_MFT_VOLUME, rec, NtfsAttribute.NTFS_ATTRIBUTE_TYPE_VOLUME_INFORMATION, "");
		if (info == null || info.length == 0) {
			return false;
		}
		byte[] v = getResidentValue(info[0]);
		// Requires at least 10 bytes and a byte at offset 8 between 1 and 3.
		if (v == null || v.length < 10 || v[8] < 1 || v[8] > 3)
			return false;
		NtfsAttribute[] name = findAttributes(NTFS_MFT_VOLUME, rec, NtfsAttribute.NTFS_ATTRIBUTE_TYPE_VOLUME_NAME, "");
		// Without a volume name the label stays the empty string set by init.
		if (name != null && name.length != 0)
			m_volumeLabel = name[0].getVolumeName();
		return true;
	}

	public ScsiFsStatus flush() {
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}
	public BaseDirectory getRootDirectory() {
		return m_root;
	}
	public ScsiFsStatus getVolumeLabel() {
		ScsiFsStatus ret = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		ret.setString(m_volumeLabel);
		return ret;
	}
	public ScsiFsStatus getTotalClusters() {
		ScsiFsStatus ret = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		ret.setReturnValue(m_totalClusters);
		return ret;
	}
	// $Bitmap の 0 のビットを数える（読み込み専用なので結果は保持）
	public ScsiFsStatus getFreeClusters(boolean rescan) {
		// The count is computed once and then cached; rescan forces a new pass over $Bitmap.
		if (m_freeClusters < 0 || rescan) {
			NtfsAttribute[] data = findAttributes(NTFS_MFT_BITMAP, null, NtfsAttribute.NTFS_ATTRIBUTE_TYPE_DATA, "");
			if (data == null || data.length == 0 || !data[0].isNonResident())
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			NtfsDataRun[] runs = getRuns(data);
			// One bit per cluster, rounded up to whole bytes, read in 64 KiB chunks.
			long bytes = (m_totalClusters + 7) / 8;
			byte[] buf = new byte[65536];
			long free = 0;
			for (long pos = 0; pos < bytes; pos += buf.length) {
				int n = (int)Math.min(buf.length, bytes - pos);
				ScsiFsStatus status = readRuns(runs, pos, buf, 0, n, false);
				if (!status.isSuccess())
					return status;
				for (int i = 0; i < n; i++) {
					int b = buf[i] & 0xff;
					long bit = (pos + i) * 8;
					// In the last partial byte, bits past m_totalClusters are forced to 1; e.g. 13
					// clusters leave 5 valid bits at bit 8, so 0xff << 5 marks the top 3 as used.
					if (bit + 8 > m_totalClusters)
						b |= 0xff << (int)(m_totalClusters - bit);	// 末尾の余りビットは使用中扱い
					free += 8 - Integer.bitCount(b & 0xff);
				}
			}
			m_freeClusters = free;
		}
		ScsiFsStatus ret = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		ret.setReturnValue(m_freeClusters);
		return ret;
	}
	public int getClusterSize() {
		return m_bytesPerCluster;
	}
	public boolean isWP() {
		return true;
	}
	public int getIndexBufferSize() {
		return m_indexRecordSize;
	}
	public int getMftRecordSize() {
		return m_mftRecordSize;
	}

	/**
	 * クラスタ群読み込み。LCN 0 はスパースランとしてゼロで埋める。
	 */
	public ScsiFsStatus readCluster(long lcn, int count, BytePtr dst) {
		// Rejects ranges outside the volume's clusters; lcn 0 is treated as sparse and
		// zero-filled, so cluster 0 is never read here.
		if (lcn < 0 || count < 0 || lcn + count > m_totalClusters)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_PARAMETER);
		int len = count * m_bytesPerCluster;
		if (lcn == 0) {
			Arrays.fill(dst.m_base, dst.m_ofs, dst.m_ofs + len, (byte)0);
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		}
		return readBytes(lcn * m_bytesPerCluster, dst.m_base, dst.m_ofs, len, false);
	}

	/**
	 * インデックスブロック読み込み（フィックスアップ前のまま）
	 * @param parent ディレクトリの MFT レコード番号
	 * @param block $INDEX_ALLOCATION:$I30 内のブロック番号
	 */
	public synchronized ScsiFsStatus readIndexHeader(long parent, int block, byte[] buf) {
		// Only the most recent parent's run list is kept, so switching directories costs a new MFT
		// lookup; synchronized keeps m_idxRecNo and m_idxRuns in step across threads.
		if (parent != m_idxRecNo) {
			NtfsAttribute[] alloc = findAttributes(parent, null, NtfsAttribute.NTFS_ATTRIBUTE_TYPE_INDEX_ALLOCATION, "$I30");
			if (alloc == null || alloc.length == 0 || !alloc[0].isNonResident())
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			m_idxRuns = getRuns(alloc);
			m_idxRecNo = parent;
		}
		// Block numbers count in units of buf.length, so callers pass an index-record-sized
		// buffer; e.g. block 3 with 4096 bytes reads from stream offset 12288 through the cache.
		return readRuns(m_idxRuns, (long)block * buf.length, buf, 0, buf.length, true);
	}

	/**
	 * ボリューム先頭からのバイト位置で読み込む（デバイスのセクタ境界に揃っていなくてよい）
	 * @param cache true:ScsiFs のキャッシュ経由（メタデータ用）
	 */
	ScsiFsStatus readBytes(long pos, byte[] dst, int ofs, int len, boolean cache) {
		if (pos < 0 || pos + len > m_volumeSize)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_PARAMETER);
		int ss = getSectorSize();
		long lba = pos / ss;
		// Splits the range into a partial head sector, whole sectors read straight into dst, and a
		// partial tail; e.g. 512-byte sectors, pos 1000, len 1200: 24 bytes from LBA 1, then LBA
		// 2-3 (1024 bytes), then 152 bytes from LBA 4.
		int skip = (int)(pos % ss);
		ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		byte[] temp = null;
		if (skip > 0) {
			temp = new byte[ss];
			status = readSectors(lba, 1, temp, 0, cache);
			if (!status.isSuccess())
				return status;
			// A range inside one sector is finished here, leaving len 0 for the later steps.
			int n = Math.min(ss - skip, len);
			ByteArray.memcpy(dst, ofs, temp, skip, n);
			lba++;
			ofs += n;
			len -= n;
		}
		int cnt = len / ss;
		if (cnt > 0) {
			status = readSectors(lba, cnt, dst, ofs, cache);
			if (!status.isSuccess())
				return status;
			lba += cnt;
			ofs += cnt * ss;
			len -= cnt * ss;
		}
		if (len > 0) {
			if (temp == null)
				temp = new byte[ss];
			status = readSectors(lba, 1, temp, 0, cache);
			if (!status.isSuccess())
				return status;
			ByteArray.memcpy(dst, ofs, temp, 0, len);
		}
		return status;
	}

	private ScsiFsStatus readSectors(long lba, int cnt, byte[] buf, int ofs, boolean cache) {
		ScsiFsStatus status = readSector(lba, cnt, buf, ofs, cache);
		// キャッシュ窓がボリューム終端を越えて失敗したときは直接読む
		if (cache && (status == null || !status.isSuccess()))
			status = readSector(lba, cnt, buf, ofs, false);
		// A null status from readSector becomes a read error, so callers can always call
		// isSuccess.
		return (status != null ? status : new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR));
	}

	/**
	 * ランリストで表されるストリームの pos から len バイトを読む。スパースはゼロ。
	 */
	ScsiFsStatus readRuns(NtfsDataRun[] runs, long pos, byte[] dst, int ofs, int len, boolean cache) {
		int run = 0;
		while (len > 0) {
			// Each pass finds the run that holds the current VCN and reads up to that run's end;
			// run only moves forward, so runs must be sorted by m_vcn.
			long vcn = pos / m_bytesPerCluster;
			while (run < runs.length && runs[run].m_vcn + runs[run].m_length <= vcn)
				run++;
			// A gap in VCN coverage, or a position past the last run, fails the whole read.
			if (run >= runs.length || runs[run].m_vcn > vcn)
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			NtfsDataRun r = runs[run];
			// E.g. 4096-byte clusters, a run at VCN 10 of length 5, pos 45000: vcn 10, inRun 4040,
			// and at most 20480 - 4040 = 16440 bytes are read from this run.
			long inRun = pos - r.m_vcn * m_bytesPerCluster;
			int n = (int)Math.min(len, (long)r.m_length * m_bytesPerCluster - inRun);
			// An m_offset of 0 marks a sparse run, which is filled with zeros.
			if (r.m_offset == 0) {
				Arrays.fill(dst, ofs, ofs + n, (byte)0);
			} else {
				ScsiFsStatus status = readBytes(r.m_offset * m_bytesPerCluster + inRun, dst, ofs, n, cache);
				if (!status.isSuccess())
					return status;
			}
			pos += n;
			ofs += n;
			len -= n;
		}
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}

	/**
	 * 属性の各エクステントのランリストを VCN 順に連結する
	 */
	NtfsDataRun[] getRuns(NtfsAttribute[] extents) {
		ArrayList<NtfsDataRun> v = new ArrayList<NtfsDataRun>();
		for (NtfsAttribute a : extents) {
			// Each extent numbers its runs from its own starting VCN, so the extents must arrive
			// sorted, as findAttributes returns them.
			long vcn = a.getStartingVCN();
			for (NtfsDataRun r : a.getDataRunList()) {
				r.m_vcn = vcn;
				vcn += r.m_length;
				v.add(r);
			}
		}
		return v.toArray(new NtfsDataRun[v.size()]);
	}

	/**
	 * 常駐属性の値
	 */
	byte[] getResidentValue(NtfsAttribute a) {
		BytePtr p = a.getPtr();
		int ofs = p.m_ofs + a.getAttributeOffset();
		int len = a.getAttributeLength();
		// Returns null for a non-resident attribute, a negative length, or a value that would run
		// past the record buffer.
		if (a.isNonResident() || len < 0 || ofs + len > p.m_base.length)
			return null;
		return Arrays.copyOfRange(p.m_base, ofs, ofs + len);
	}

	/**
	 * MFT レコード読み込み（'FILE' の確認とフィックスアップ、使用中のみ）
	 */
	ScsiFsStatus readMftRecord(long recNo, byte[] buf) {
		// Record n starts at byte n * record size of the $MFT stream; e.g. record 5 with 1024-byte
		// records starts at 5120.
		ScsiFsStatus status = readRuns(m_mftRuns, recNo * m_mftRecordSize, buf, 0, m_mftRecordSize, true);
		if (!status.isSuccess())
			return status;
		if (Endian.getDwordAsLE(buf, 0x00) != NTFS_MFT_RECORD_MAGIC_NUMBER || !fixup(buf, m_mftRecordSize))
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
		// Checked after fixup; a record that is not in use is reported as not found rather than as
		// a read error.
		if ((Endian.getWordAsLE(buf, 0x16) & NTFS_MFT_RECORD_IN_USE) == 0)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		return status;
	}

	// 各 512 バイトの末尾ワードを更新シーケンス配列から戻す。不一致は破損レコード。
	private boolean fixup(byte[] b, int size) {
		// cnt counts the sequence number plus one saved word per 512-byte sector; e.g. a 1024-byte
		// record has cnt 3, and the words at 510 and 1022 must equal the number and are replaced
		// by the second and third array words.
		int usa = Endian.getWordAsLE(b, 0x04);
		int cnt = Endian.getWordAsLE(b, 0x06);
		// The array must fit inside the record, and the last patched sector end must not pass
		// size.
		if (cnt < 1 || usa + cnt * 2 > size || (cnt - 1) * 512 > size)
			return false;
		int usn = Endian.getWordAsLE(b, usa);
		for (int i = 1; i < cnt; i++) {
			if (Endian.getWordAsLE(b, i * 512 - 2) != usn)
				return false;
			Endian.setWordAsLE(b, i * 512 - 2, Endian.getWordAsLE(b, usa + i * 2));
		}
		return true;
	}

	// レコード内の属性を並べる
	private ArrayList<NtfsAttribute> getAttributes(byte[] rec) {
		ArrayList<NtfsAttribute> v = new ArrayList<NtfsAttribute>();
		// Walks from the first-attribute offset at 0x14 up to the bytes-in-use value at 0x18,
		// capped by the buffer length.
		int used = Math.min(Endian.getDwordAsLE(rec, 0x18), rec.length);
		int ofs = Endian.getWordAsLE(rec, 0x14);
		while (ofs + 8 <= used) {
			NtfsAttribute a = new NtfsAttribute(rec, ofs);
			if (a.getAttributeType() == NtfsAttribute.NTFS_ATTRIBUTE_TYPE_END_MARKER)
				break;
			int len = a.getTotalLength();
			// A length under 0x18, not a multiple of 8, or running past used stops the walk,
			// keeping the attributes already parsed.
			if (len < 0x18 || (len & 7) != 0 || ofs + len > used)
				break;
			v.add(a);
			ofs += len;
		}
		return v;
	}

	/**
	 * 属性（種類と名前が一致するもの）を集める。$ATTRIBUTE_LIST があれば拡張レコードも辿り、
	 * 非常駐属性のエクステントは VCN 順に返す。読み込みエラーは null。
	 * @param rec 読み込み済みのベースレコード（null なら読む）
	 */
	NtfsAttribute[] findAttributes(long recNo, byte[] rec, int type, String name) {
		if (rec == null) {
			rec = new byte[m_mftRecordSize];
			if (!readMftRecord(recNo, rec).isSuccess())
				return null;
		}
		ArrayList<NtfsAttribute> ret = new ArrayList<NtfsAttribute>();
		NtfsAttribute list = null;
		// The first pass collects matches from the base record and remembers an $ATTRIBUTE_LIST if
		// one is present.
		for (NtfsAttribute a : getAttributes(rec)) {
			if (a.getAttributeType() == NtfsAttribute.NTFS_ATTRIBUTE_TYPE_ATTRIBUTE_LIST)
				list = a;
			else if (a.getAttributeType() == type && a.getName().equals(name))
				ret.add(a);
		}
		if (list != null) {
			// With a list, the base-record matches are discarded and rebuilt from the list, which
			// names every extent, including those in the base record.
			ret.clear();
			for (NtfsAttributeList e : list.getAttributeList(this)) {
				if (e.getAttributeType() != type || !e.getName().equals(name))
					continue;
				// Entries in the base record reuse rec, others read their extension record; any
				// failed read makes the whole lookup return null.
				byte[] r = rec;
				if (e.getMftRecordNumber() != recNo) {
					r = new byte[m_mftRecordSize];
					if (!readMftRecord(e.getMftRecordNumber(), r).isSuccess())
						return null;
				}
				for (NtfsAttribute a : getAttributes(r)) {
					// Matching the attribute ID as well picks the single extent that the list
					// entry names.
					if (a.getAttributeType() == type && a.getAttributeId() == e.getAttributeId() && a.getName().equals(name)) {
						ret.add(a);
						break;
					}
				}
			}
			// Sorted by starting VCN so that getRuns can concatenate the extents; resident
			// attributes sort as VCN 0.
			Collections.sort(ret, new Comparator<NtfsAttribute>() {
				public int compare(NtfsAttribute a, NtfsAttribute b) {
					long va = a.isNonResident() ? a.getStartingVCN() : 0;
					long vb = b.isNonResident() ? b.getStartingVCN() : 0;
					return va < vb ? -1 : (va > vb ? 1 : 0);
				}
			});
		}
		return ret.toArray(new NtfsAttribute[ret.size()]);
	}

	/**
	 * MFT レコードから時刻（$STANDARD_INFORMATION）、属性、サイズ（無名 $DATA）を反映する
	 */
	ScsiFsStatus fillInfo(NtfsDirEntryInfo info) {
		byte[] rec = new byte[m_mftRecordSize];
		ScsiFsStatus status = readMftRecord(info.m_mftRef, rec);
		if (!status.isSuccess())
			return status;
		// Same stale-reference check as in NtfsFile.open.
		if (info.m_seq != 0 && Endian.getWordAsLE(rec, 0x10) != info.m_seq)
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		info.m_isDirectory = (Endian.getWordAsLE(rec, 0x16) & NTFS_MFT_RECORD_IS_DIRECTORY) != 0;
		NtfsAttribute[] si = findAttributes(info.m_mftRef, rec, NtfsAttribute.NTFS_ATTRIBUTE_TYPE_STANDARD_INFORMATION, "");
		byte[] v = (si != null && si.length != 0 ? getResidentValue(si[0]) : null);
		// Needs at least 0x24 bytes for the modification time at 0x08 and the attribute flags at
		// 0x20; a shorter or missing value leaves those fields unchanged.
		if (v != null && v.length >= 0x24) {
			info.m_dateTimeLastModified = DateTimeInfo.fromNtfsDateTime(Endian.getQwordAsLE(v, 0x08));
			info.setAttributes(Endian.getDwordAsLE(v, 0x20));
		}
		info.m_fileSize = 0;
		if (!info.m_isDirectory) {
			NtfsAttribute[] data = findAttributes(info.m_mftRef, rec, NtfsAttribute.NTFS_ATTRIBUTE_TYPE_DATA, "");
			if (data == null)
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
			if (data.length != 0)
				info.m_fileSize = data[0].isNonResident() ? data[0].getAttributeRealSize() : data[0].getAttributeLength();
		}
		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
	}
}
