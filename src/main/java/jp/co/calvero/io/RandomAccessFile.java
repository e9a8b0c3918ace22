package jp.co.calvero.io;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Read-only access on top of FileInputStream. Only mode "r", in any case, is accepted, and every
 * write or setLength throws. m_pos tracks the position.
 */
public class RandomAccessFile {
	File m_fi = null;
	FileInputStream m_is = null;
	long m_pos = -1;
	
	public RandomAccessFile(File file, String mode) throws FileNotFoundException {
		if (!mode.equalsIgnoreCase("r")) {
			throw new FileNotFoundException();
		}
		m_fi = file;
		m_is = new FileInputStream(m_fi);
		m_pos = 0;
	}

	public RandomAccessFile(String name, String mode) throws FileNotFoundException {
		this(new File(name), mode);
	}

	public final FileChannel getChannel() {
		return null;
	}

	public final FileDescriptor getFD() throws IOException {
		throw new IOException();
	}

	public int read(byte[] bytes, int start, int count) throws IOException {
		int ret = -1;
		// What is left, up to count, is read; -1 once nothing is left, also after a seek at or
		// past length(), which does not move the stream. What is left comes from length(), as an
		// SMB stream's available() is 0.
		long left = m_fi.length() - m_pos;
		if (left > 0) {
			ret = m_is.read(bytes, start, (int) Math.min(count, left));
			m_pos += ret;
		}
		return ret;
	}

	public int read(byte[] bytes) throws IOException {
		return read(bytes, 0, bytes.length);
	}

	public int readFully(byte[] bytes, int start, int count) throws IOException {
		// Reads repeat until count bytes are in; the end of the file first throws.
		for (int n = 0, r; n < count; n += r) {
			if ((r = read(bytes, start + n, count - n)) < 0) {
				throw new EOFException();
			}
		}
		return count;
	}

	public int readFully(byte[] bytes) throws IOException {
		return readFully(bytes, 0, bytes.length);
	}

	public int skipBytes(int count) throws IOException {
		int result = 0;
		// A negative count or one beyond what is left skips nothing and returns 0.
		if (count < 0 || count > m_fi.length() - m_pos) {
			;
		} else {
			result = (int) m_is.skip(count);
			m_pos += result;
		}
		return result;
	}

	public void write(int oneByte) throws IOException {
		throw new IOException();
	}

	public void write(byte[] buffer) throws IOException {
		throw new IOException();
	}

	public void write(byte[] buffer, int offset, int count) throws IOException {
		throw new IOException();
	}

	public long getFilePointer() {
		return m_pos;
	}
	
	public void seek(long pos) throws IOException {
		//out of range to pos?
		if (pos < 0) {
			throw new IOException();
		}
		if (pos < m_fi.length()) {
			// The stream cannot move backward, so a backward seek reopens it at 0 and skips
			// forward. A seek at or past length() only updates m_pos.
			if (m_pos > pos) {
				m_is.close();
				m_is = new FileInputStream(m_fi);
				m_pos = 0;
			}
			if (pos > m_pos) {
				m_is.skip(pos - m_pos);
			}
		}
		m_pos = pos;
	}

	public long length() throws IOException {
		return m_fi.length();
	}

	public void setLength(long newLength) throws IOException {
		throw new IOException();
	}

	public void close() throws IOException {
		m_is.close();
	}
}
