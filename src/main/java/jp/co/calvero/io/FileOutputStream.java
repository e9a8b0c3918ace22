/*
 * Writes bytes to a File along one of three routes the constructor picks: a platform stream when
 * the file is org, a jcifs SmbFileOutputStream built by reflection and driven through the
 * SmbFileOutputStreamIF helper for SMB, or a buffer at least 128 KiB long that is written to the
 * BaseFile of a known file system. Every write, flush and close checks m_stream first, then
 * m_smbStream, and uses the buffered path when both are null. On the buffered path, writes fill
 * m_buffer and writebuff empties it when it is full. close writes what is left, flushes the
 * BaseFile and releases the semaphore the constructor took. WebDAV files are refused.
 */
package jp.co.calvero.io;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.channels.FileChannel;
import java.util.concurrent.Semaphore;

import drarifen.SmbFileOutputStreamIF;

import jp.co.calvero.fs.BaseFile;
import jp.co.calvero.fs.ByteArray;
import jp.co.calvero.fs.Ntfs3gFs;
import jp.co.calvero.fs.ScsiFsStatus;

public class FileOutputStream extends java.io.OutputStream {

	/**
	 * m_fs is set only on the SMB and buffered paths; m_ofs counts the bytes held in m_buffer that
	 * are not yet written.
	 */
	File m_file;
	OutputStream m_stream;
	FileSystem m_fs;
	Object m_smbStream;
	byte[] m_buffer;
	int m_ofs;
	private Semaphore m_semaphore;
	BaseFile m_base;

	/**
	 * Reflection results are cached in statics shared by all instances; a failed load leaves the
	 * cache null, so the next call tries again.
	 */
	private static Class<?> g_clSmbFileOutputStream = null;
	private static SmbFileOutputStreamIF g_cgSmbFileOutputStream = null;
	private static Constructor g_const = null;

	private Class<?> getClassSmbFileOutputStream() {
		try {
			if (g_clSmbFileOutputStream == null) {
				g_clSmbFileOutputStream = File.getSmbFileClassLoader().loadClass("jcifs.smb.SmbFileOutputStream");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return g_clSmbFileOutputStream;
	}

	/**
	 * Returns null if the helper cannot be loaded; the write, flush and close calls then fail
	 * inside their try and surface as IOException.
	 */
	protected SmbFileOutputStreamIF getSmbFileOutputStreamCG() {
		try {
			if (g_cgSmbFileOutputStream == null) {
				g_cgSmbFileOutputStream = (SmbFileOutputStreamIF)File.getSmbFileClassLoader().loadClass("drarifen.SmbFileOutputStreamCG").newInstance();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return g_cgSmbFileOutputStream;
	}
	
	/**
	 * Looks up the jcifs constructor that takes File.getSmbFileClass() and caches it; any failure
	 * returns null, which the constructor turns into FileNotFoundException.
	 */
	private Object SmbFileOutputStream(Object file) {
		try {
			if (g_const == null) {
				g_const = this.getClassSmbFileOutputStream().getConstructor(File.getSmbFileClass());
			}
			return g_const.newInstance(file);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public FileOutputStream(File file) throws FileNotFoundException {
		m_file = file;
		if (m_file == null) {
			throw new FileNotFoundException();
		}
		if (m_file.isOrg()) {
			if (m_file.byDocApi()) {
				m_stream = m_file.getDocumentOutputStream();
			} else {
				m_stream = new java.io.FileOutputStream(m_file.m_org);
			}
			if (m_stream == null) {
				throw new FileNotFoundException();
			}
		} else if (m_file.m_fs.isWEBDAV()) {
			throw new FileNotFoundException();
		} else if (m_file.m_fs.isSMB()) {
			m_fs = m_file.m_fs;
			m_smbStream = null;
			m_smbStream = SmbFileOutputStream(m_file.m_smb);
			if (m_smbStream == null) {
				throw new FileNotFoundException();
			}
		} else {
			//file data write
			int s = m_file.getClusterSize();
			// Buffer length is the cluster size, but never below 128 KiB: a 4096-byte cluster
			// gives 131072, a 262144-byte cluster gives 262144.
			m_buffer = new byte[(s < 128 * 1024 ? 128 * 1024 : s)];
			if (m_buffer == null) {
				throw new FileNotFoundException();
			}
			m_ofs = 0;
			// An existing file is deleted and created again, so output always starts empty;
			// read-only files and directories are refused instead.
			if (m_file.exists()) {
				if (m_file.isReadOnly()) {
					throw new FileNotFoundException();
				}
				if (m_file.isDirectory()) {
					throw new FileNotFoundException();
				}
				m_file.delete();
			}
			//ファイル作成とオープン
			m_semaphore = new Semaphore(1);
			try {
				if (!m_file.createNewFile()) {
					throw new FileNotFoundException();
				}
				m_fs = m_file.m_fs;
				// m_base stays null for unknown file systems, so every buffered write there ends
				// in IOException.
				if (m_fs.isKNOWN()) {
					m_base = m_file.m_file;
				}
			} catch (IOException ex) {
				throw new FileNotFoundException();
			}
			try {
				m_semaphore.acquire();
			} catch (InterruptedException ex) {
				throw new FileNotFoundException();
			}
		}
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		if (m_stream != null) {
			m_stream.write(buffer);
		} else if (m_smbStream != null) {
			try {
				this.getSmbFileOutputStreamCG().write(m_smbStream, buffer);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new IOException();
			}
		} else {
			// The buffered path goes through the three-argument write.
			this.write(buffer, 0, buffer.length);
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int size) throws IOException {
		if (m_stream != null) {
			m_stream.write(buffer, offset, size);
		} else if (m_smbStream != null) {
			try {
				this.getSmbFileOutputStreamCG().write(m_smbStream, buffer, offset, size);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new IOException();
			}
		} else {
			// An empty buffer and a chunk of at least one buffer length go straight to the
			// BaseFile in one write. With a 131072-byte buffer, m_ofs 0 and size 200000, one write
			// of 200000 is made. With m_ofs 10, 131062 bytes fill the buffer, which is written,
			// and the other 68938 stay buffered.
			if (m_ofs == 0 && size >= m_buffer.length) {
				ScsiFsStatus st = null;
				if (m_fs.isKNOWN()) {
					if (m_base == null) {
						throw new IOException();
					}
					st = m_base.write(buffer, offset, size);
				}
				// st stays null when the file system is not known, so that case also throws.
				if (st == null || !st.isSuccess()) {
					throw new IOException();
				}
			} else {
				//data write to buffer
				int l;
				while (size > 0) {
					l = m_buffer.length - m_ofs;
					if (l > size) {
						l = size;
					}
					ByteArray.memcpy(m_buffer, m_ofs, buffer, offset, l);
					m_ofs += l;
					offset += l;
					if (m_ofs >= m_buffer.length) {
						writebuff();
					}
					size -= l;
				}
			}
		}
	}

	/**
	 * Writes m_buffer[0, m_ofs) and does nothing when it is empty; m_ofs goes back to 0 only after
	 * a successful write, so failed bytes stay buffered.
	 */
	private void writebuff() throws IOException {
		if (m_ofs > 0) {
			ScsiFsStatus st = null;
			if (m_fs.isKNOWN()) {
				if (m_base == null) {
					throw new IOException();
				}
				st = m_base.write(m_buffer, 0, m_ofs);
			}
			if (st == null || !st.isSuccess()) {
				throw new IOException();
			}
			m_ofs = 0;
		}
	}

	@Override
	public void write(int oneByte) throws IOException {
		if (m_stream != null) {
			m_stream.write(oneByte);
		} else if (m_smbStream != null) {
			try {
				this.getSmbFileOutputStreamCG().write(m_smbStream, oneByte);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new IOException();
			}
		} else {
			//data write to buffer
			m_buffer[m_ofs++] = (byte) oneByte;
			//buffer full?
			if (m_ofs >= m_buffer.length) {
				// The buffer is written the moment its last slot fills, so m_ofs is always below
				// its length when the next byte arrives.
				writebuff();
			}
		}
	}

	@Override
	public void flush() throws IOException {
		if (m_stream != null) {
			m_stream.flush();
		} else if (m_smbStream != null) {
			try {
				this.getSmbFileOutputStreamCG().flush(m_smbStream);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new IOException();
			}
		} else {
			// Only moves buffered bytes to the BaseFile; m_base.flush is called in close alone.
			writebuff();
		}
	}

	@Override
	public void close() throws IOException {
		if (m_stream != null) {
			m_stream.close();
		} else if (m_smbStream != null) {
			try {
				this.getSmbFileOutputStreamCG().close(m_smbStream);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new IOException();
			}
		} else {
			// Buffered bytes must reach the BaseFile before it is flushed and closed; it is closed
			// also when they cannot be written.
			try {
				flush();
			} finally {
				// An IOException thrown in this finally block replaces any exception that came
				// from flush.
				if (m_fs.isKNOWN()) {
					if (m_base == null) {
						throw new IOException();
					}
					m_base.flush();
					//Ntfs3gFileのストリームクローズ
					if (m_base instanceof Ntfs3gFs.Ntfs3gFile) {
						((Ntfs3gFs.Ntfs3gFile) m_base).close();
					}
					m_semaphore.release();
				}
			}
		}
	}

	/**
	 * Only a plain java.io.FileOutputStream has a channel; document, SMB and buffered streams
	 * return null.
	 */
	public FileChannel getChannel() {
		if (m_stream != null && m_stream instanceof java.io.FileOutputStream) {
			return ((java.io.FileOutputStream) m_stream).getChannel();
		}
		return null;
	}

	public FileDescriptor getFD() throws IOException {
		if (m_stream != null && m_stream instanceof java.io.FileOutputStream) {
			return ((java.io.FileOutputStream) m_stream).getFD();
		}
		return null;
	}
}
