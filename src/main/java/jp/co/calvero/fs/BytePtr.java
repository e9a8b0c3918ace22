package jp.co.calvero.fs;

// C の byte* に相当する（配列, オフセット）の組。配列はコピーしない。
public class BytePtr {
	public byte[] m_base;
	public int m_ofs;

	public BytePtr(byte[] base, int ofs) {
		m_base = base;
		m_ofs = ofs;
	}

	// バイト単位で進める
	public void add(int n) {
		m_ofs += n;
	}
}
