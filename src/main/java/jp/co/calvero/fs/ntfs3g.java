/*
 * Java front end to a native NTFS-3G library: initfs passes a caller-supplied Transactor to native
 * init and keeps the returned handle in m_twp, which every later operation needs. Each path-based
 * method throws IOException when the handle is zero, otherwise forwards to a matching native
 * method. open and create return file objects that keep their parent and path and sit in a doubly
 * linked list on the mounting instance. termfs releases those files before native term, and the
 * static log helpers append timing lines to an optional log file.
 */
package jp.co.calvero.fs;

import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Semaphore;

public class ntfs3g
{
	/**
	 * Ntfs3g/Transactor interface
	 */
	public interface Transactor
	{
		/**
		 * Implemented by the caller and handed to native init through initfs; the Java code here
		 * calls none of these methods itself.
		 */
		long get(String key);
		int open();
		long pread(byte[] buffer, long count, long offset);
		long pwrite(byte[] buffer, long count, long offset);
		long seek(long offset, int whence);
		int sync();
		int close();
        Semaphore getSemaphore();
	}

	/**
	 * Ntfs3g/stat class
	 */
	public class stat
	{
		public stat(int mode, long size, long atime, long mtime)
		{
			m_mode = mode;
			m_size = size;
			m_atime = atime;
			m_mtime = mtime;
		}
		public boolean isDirectory()
		{
			return (m_mode & 0xf000) == 0x4000;	// S_IFDIR 0x4000
		}
		public boolean isFile()
		{
			return (m_mode & 0xf000) == 0x8000;	// S_IFREG 0x8000
		}
		public boolean isReadOnly()
		{
			// The four high bits of the mode carry read-only, hidden, system and archive flags,
			// one bit each, apart from the file-type bits tested above.
			return (m_mode & 0x10000000) != 0;
		}
		public boolean isHidden()
		{
			return (m_mode & 0x20000000) != 0;
		}
		public boolean isSystem()
		{
			return (m_mode & 0x40000000) != 0;
		}
		public boolean isArchive()
		{
			// 0x80000000 is the int sign bit, so the test is != 0 rather than > 0.
			return (m_mode & 0x80000000) != 0;
		}
		public long length()
		{
			return m_size;
		}
		public long atime()
		{
			return m_atime;
		}
		public long mtime()
		{
			return m_mtime;
		}
		protected int  m_mode;
		protected long m_size;
		protected long m_atime;
		protected long m_mtime;
	}

	/**
	 * Ntfs3g/statvfs class
	 */
	public class statvfs
	{
		protected statvfs(long frsize, long blocks, long bavail)
		{
			m_frsize = frsize;
			m_blocks  = blocks;
			m_bavail = bavail;
		}
		public long frsize()
		{
			return m_frsize;
		}
		public long blocks()
		{
			return m_blocks;
		}
		public long bavail()
		{
			return m_bavail;
		}
		protected long	m_frsize;	// file system block size
		protected long	m_blocks;	// size of file system in frsize units
		protected long	m_bavail;	// # free blocks
	}

    /**
     * Holds no handle yet; every wrapper below throws IOException until initfs returns true.
     */
    public ntfs3g()
    {
    }

	/**
	 * Opens the file in append mode for each call and closes it again; does nothing while no log
	 * name is set, and an I/O failure is printed, not thrown.
	 */
	public static void log(String s)
    {
    	if (ntfs3g.logName != null) {
	    	try (FileWriter out = new FileWriter(ntfs3g.logName, true))
	    	{
	    		out.write(s);
	    	}
	    	catch(IOException e)
	    	{
	    		e.printStackTrace();
	    	}
		}
    }

    public static long stmeasure()
    {
    	return System.nanoTime();
    }

    /**
     * Nanoseconds are turned into bytes per millisecond, reported as KB/s: 1,000,000 bytes in
     * 50,000,000 ns gives 1,000,000 * 1,000,000 / 50,000,000 = 20,000. Calls longer than 100 ms
     * get a trailing tab and "***"; zero or negative lengths log nothing.
     */
    public static void enmeasure(long st, String msg, long length)
    {
		if (length > 0) {
			long diff = System.nanoTime() - st;
			ntfs3g.log(
				String.format(
					"$%s %d bytes %d ns - %d KB/s%s\n",
					msg,
					length,
					diff,
					length * 1000 * 1000 / diff,
					((diff / 1000 / 1000) > 100 ? "\t***" : ""))
				);
		}
    }

    /**
     * The name is kept for the Java log above and also handed to the native side.
     */
    public static void setLogFile(String name)
    {
    	ntfs3g.logName = name;
    	ntfs3g.setlog(name);
    }

	/**
	 * A zero handle from native init means failure; m_twp then stays zero and the other operations
	 * keep throwing.
	 */
	public boolean initfs(Transactor transactor)
    {
    	m_twp = init(transactor);
    	return (m_twp != 0);
    }

    public boolean termfs() throws IOException
    {
    	if (m_twp != 0)
    	{
    		// Each listed file is released once; a successful release unlinks it, a failed one stays
    		// listed.
    		for (file f = m_head, n; f != null; f = n)
    		{
    			n = f.m_next;
    			f.release();
    		}
    		// Native term runs only after the open files are released; the handle is cleared only
    		// when it succeeds, so a failed term leaves the instance usable and termfs can be
    		// called again.
    		boolean ret = term(m_twp);
    		if (ret)
            {
    			m_twp = 0;
            }
    		return ret;
    	}
    	else
    	{
    		throw new IOException();
    	}
    }

    public int nop() throws IOException
    {
    	if (m_twp != 0)
    	{
    		return nop(m_twp);
    	}
    	else
    	{
    		throw new IOException();
    	}
    }

    public String[] readdir(String path) throws IOException
    {
    	if (m_twp != 0)
    	{
    		return readdir(m_twp, path);
    	}
    	else
    	{
    		throw new IOException();
    	}
    }

    public stat getattr(String path) throws IOException
    {
    	if (m_twp != 0)
    	{
    		return getattr(m_twp, path);
    	}
    	else
    	{
    		throw new IOException();
    	}
    }

    public file open(String path) throws IOException
    {
    	if (m_twp != 0)
    	{
    		// The native call builds the file; parent and path are filled in here because the
    		// file's own methods route back through them.
    		file f = open(m_twp, path);
    		if (f != null)
    		{
    			f.m_parent = this;
    			f.m_path = path;
    		}
    		return f;
    	}
    	else
    	{
    		throw new IOException();
    	}
    }

    public file create(String path) throws IOException
    {
    	if (m_twp != 0)
    	{
    		file f = create(m_twp, path);
    		if (f != null)
    		{
    			f.m_parent = this;
    			f.m_path = path;
    		}
    		return f;
    	}
    	else
    	{
    		throw new IOException();
    	}
    }

    /**
     * The unlink result is ignored, so a path that does not exist yet does not stop the create.
     */
    public file create(String path, boolean overwriteFlag) throws IOException
    {
    	if (m_twp != 0)
    	{
    		if (overwriteFlag)
    		{
    			unlink(path);
    		}
    		return create(path);
    	}
    	else
    	{
    		throw new IOException();
    	}
    }

    public int unlink(String path) throws IOException
    {
    	if (m_twp != 0)
    	{
    		return unlink(m_twp, path);
    	}
    	else
    	{
    		throw new IOException();
    	}
    }

    public int utime(String path, long atime, long mtime) throws IOException
    {
    	if (m_twp != 0)
    	{
        	return utime(m_twp, path, atime, mtime);
    	}
    	else
    	{
    		throw new IOException();
    	}
    }

    public int rmdir(String path) throws IOException
    {
    	if (m_twp != 0)
    	{
    		return rmdir(m_twp, path);
    	}
    	else
    	{
    		throw new IOException();
    	}
    }

    public int rename(String source, String target) throws IOException
    {
    	if (m_twp != 0)
    	{
    		return rename(m_twp, source, target);
    	}
    	else
    	{
    		throw new IOException();
    	}
    }

    public int mkdir(String path) throws IOException
    {
    	if (m_twp != 0)
    	{
    		return mkdir(m_twp, path);
    	}
    	else
    	{
    		throw new IOException();
    	}
    }

    public String volname() throws IOException
    {
    	if (m_twp != 0)
    	{
    		return volname(m_twp);
    	}
    	else
    	{
    		throw new IOException();
    	}
    }

    public statvfs statfs() throws IOException
    {
    	if (m_twp != 0)
    	{
    		return statfs(m_twp);
    	}
    	else
    	{
    		throw new IOException();
    	}
    }

    /**
     * Ntfs3g/file class
     */
    public class file
    {
    	/**
    	 * Reads and writes need a nonzero file handle; both also pass the parent's file-system
    	 * handle and the path to the native side.
    	 */
    	public int read(byte[] buffer, int size, long offset) throws IOException
    	{
	    	if (m_fip != 0)
	    	{
	    		// The size and offset are passed to the native call in the same order they were
	    		// received.
	    		return m_parent.read(m_parent.m_twp, m_path, buffer, size, offset, m_fip);
	    	}
	    	else
	    	{
	    		throw new IOException();
	    	}
    	}

    	public int write(byte[] buffer, int size, long offset) throws IOException
    	{
	    	if (m_fip != 0)
	    	{
	    		return m_parent.write(m_parent.m_twp, m_path, buffer, size, offset, m_fip);
	    	}
	    	else
	    	{
	    		throw new IOException();
	    	}
    	}

    	/**
    	 * Only a zero return from native release clears the handle and unlinks the file from the
    	 * parent's list; any other result leaves it listed and open, so termfs or the caller can
    	 * try again.
    	 */
    	public int release() throws IOException
    	{
	    	if (m_fip != 0)
	    	{
	    		int ret = m_parent.release(m_parent.m_twp, m_path, m_fip);
	    		if (ret == 0)
	    		{
	        		m_fip = 0;
	        		m_parent = null;
	        		m_path = null;
	        		// A file with no predecessor is the head, so the head moves to its successor;
	        		// the tail is fixed the same way below.
	        		if (m_prev == null)
	        		{
	        			m_head = m_next;
	        		}
	        		else
	        		{
	        			m_prev.m_next = m_next;
	        		}
	        		if (m_next == null)
	        		{
	        			m_tail = m_prev;
	        		}
	        		else
	        		{
	        			m_next.m_prev = m_prev;
	        		}
	    		}
	    		return ret;
	    	}
	    	else
	    	{
	    		throw new IOException();
	    	}
    	}

    	/**
    	 * These path-based helpers go through m_parent, which open and create set and a successful
    	 * release clears, so they belong to the open lifetime of the file.
    	 */
    	public stat getattr() throws IOException
    	{
    		return m_parent.getattr(m_path);
    	}

    	public int unlink() throws IOException
    	{
    		return m_parent.unlink(m_path);
    	}

    	public int utime(long atime, long mtime) throws IOException
    	{
    		return m_parent.utime(m_path, atime, mtime);
    	}

    	public int rename(String target) throws IOException
    	{
    		return m_parent.rename(m_path, target);
    	}

    	/**
    	 * Appends the new file to the enclosing instance's list, making it the head too when the
    	 * list is empty.
    	 */
    	protected file(long fip)
    	{
    		m_fip = fip;
        	if (m_tail == null)
        	{
        		m_head = m_tail = this;
        	}
        	else
        	{
        		m_tail.m_next = this;
        		m_prev = m_tail;
        		m_tail = this;
        	}
    	}

    	protected ntfs3g m_parent;
    	protected String m_path;
    	private file m_prev = null;
    	private file m_next = null;
    	protected long m_fip;
    }

    /**
     * Static, so one log file is shared by every instance and by the static log calls.
     */
    static String logName;

    /**
     * Native file-system handle; zero means not initialised or already terminated.
     */
    private long m_twp = 0;
    /**
     * Head and tail of the list of files that are open and not yet released, in creation order.
     */
    private file m_head = null;
    private file m_tail = null;

	// native methods
	private native	long	init(Transactor transactor);
	private native	boolean	term(long twp);
	private static native	void	setlog(String name);

	private native	int				nop(long twp);
	private native String[]			readdir(long twp, String path);
	private native stat				getattr(long twp, String path);
	private native file				open(long twp, String path);
	private native file				create(long twp, String path);
	private native int				read(long twp, String path, byte[] buf, int size, long offset, long fip);
	private native int				write(long twp, String path, byte[] buf, int size, long offset, long fip);
	private native int				release(long twp, String path, long fip);
	private native int				unlink(long twp, String path);
	private native int				utime(long twp, String path, long accessed, long updated);
	private native int				rmdir(long twp, String path);
	private native int				rename(long twp, String from, String to);
	private native int				mkdir(long twp, String path);
	private native String			volname(long twp);
	private native statvfs			statfs(long twp);

}
