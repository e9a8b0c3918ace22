/*
 * Static helpers that copy, clear, fill, compare and log byte ranges in the manner of C, with
 * overloads taking either an array plus offset or a BytePtr whose base array and offset stand in
 * for them.
 */
package jp.co.calvero.fs;

import android.util.Log;

// C風のメモリ操作（memcpy/memclr/memset/memcmp）を byte[] と BytePtr で行うユーティリティ
public final class ByteArray {
	private ByteArray() {}

	public static void memcpy(byte[] dst, int dstOfs, byte[] src, int srcOfs, int len) {
		// A zero or negative length copies nothing, so arraycopy never sees a negative length.
		if (len > 0) System.arraycopy(src, srcOfs, dst, dstOfs, len);
	}
	public static void memcpy(byte[] dst, int dstOfs, byte[] src, int len) {
		memcpy(dst, dstOfs, src, 0, len);
	}
	public static void memcpy(byte[] dst, int dstOfs, BytePtr src, int len) {
		memcpy(dst, dstOfs, src.m_base, src.m_ofs, len);
	}
	public static void memcpy(byte[] dst, BytePtr src, int len) {
		memcpy(dst, 0, src.m_base, src.m_ofs, len);
	}
	public static void memcpy(BytePtr dst, byte[] src, int srcOfs, int len) {
		memcpy(dst.m_base, dst.m_ofs, src, srcOfs, len);
	}
	public static void memcpy(BytePtr dst, byte[] src, int len) {
		memcpy(dst.m_base, dst.m_ofs, src, 0, len);
	}
	public static void memcpy(BytePtr dst, BytePtr src, int len) {
		memcpy(dst.m_base, dst.m_ofs, src.m_base, src.m_ofs, len);
	}

	public static void memclr(byte[] b) {
		java.util.Arrays.fill(b, (byte)0);
	}
	public static void memclr(byte[] b, int ofs, int len) {
		java.util.Arrays.fill(b, ofs, ofs + len, (byte)0);
	}
	public static void memclr(BytePtr p, int len) {
		memclr(p.m_base, p.m_ofs, len);
	}

	public static void memset(byte[] b, int ofs, byte val, int len) {
		java.util.Arrays.fill(b, ofs, ofs + len, val);
	}

	// 0 = 一致（Cと同じく最初の不一致バイトの差を返す）
	public static int memcmp(byte[] a, int ofs, String s, int len) {
		for (int i = 0; i < len; i++) {
			// Each char is cast to byte, so only its low 8 bits are compared; stored 0x43 against
			// 'A' (0x41) gives 0x43 - 0x41 = 2.
			int d = (a[ofs + i] & 0xff) - ((byte)s.charAt(i) & 0xff);
			if (d != 0) return d;
		}
		return 0;
	}
	public static int memcmp(byte[] a, int ofs, byte[] b, int len) {
		for (int i = 0; i < len; i++) {
			// Both bytes are masked to 0..255 so 0x80 sorts above 0x7f as in C's unsigned
			// comparison; unmasked, 0x80 would read as -128.
			int d = (a[ofs + i] & 0xff) - (b[i] & 0xff);
			if (d != 0) return d;
		}
		return 0;
	}

	public static void dump(byte[] b, int ofs, int len) {
		StringBuilder sb = new StringBuilder();
		// Formatter prints a negative Byte as its unsigned value, so byte -1 comes out as "ff".
		for (int i = 0; i < len; i++) sb.append(String.format("%02x ", b[ofs + i]));
		Log.d("ByteArray", sb.toString());
	}
}
