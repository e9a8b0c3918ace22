package jp.co.calvero.fs;

/**
 * NTFS のデータラン1個。m_offset は絶対 LCN（0 はスパース）、m_length はクラスタ数。
 */
public class NtfsDataRun {
	public long m_offset;			// LCN (0:スパース)
	public int m_length;			// クラスタ数
	public long m_vcn;				// 先頭 VCN（ストリーム内の位置）

	public NtfsDataRun(long lcn, int clusters) {
		m_offset = lcn;
		m_length = clusters;
	}
}
