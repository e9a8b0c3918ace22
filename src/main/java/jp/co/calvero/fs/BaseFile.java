/*
 * Common open-file interface: read and write work at the current position, which seek sets and
 * getCurrentPos reports.
 */
package jp.co.calvero.fs;

// ファイルシステム共通のファイル
public interface BaseFile {
	public ScsiFsStatus read(byte[] b, int ofs, int len);
	public ScsiFsStatus write(byte[] b, int ofs, int len);
	public void flush();
	public long getFileSize();
	public void seek(long pos);
	public long getCurrentPos();
}
