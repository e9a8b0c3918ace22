/*
 * Reads a File through one of four backends chosen in the constructor: a plain local file when
 * isOrg is set, a WebDAV stream, an SMB stream, or otherwise a block-level BaseFile read through a
 * buffer of its own. Each read, available, skip and close first tries m_stream (local or WebDAV),
 * then m_smbStream, then the buffered BaseFile path. The SMB classes come from a separate class
 * loader, so the stream is built by reflection and driven through an SmbFileInputStreamIF proxy
 * whose class and constructor are cached in static fields shared by all instances. On the buffered
 * path a one-permit semaphore is taken when the stream opens and given back on close.
 */
package jp.co.calvero.io;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.channels.FileChannel;
import java.util.concurrent.Semaphore;

import drarifen.SmbFileInputStreamIF;

import jp.co.calvero.fs.BaseFile;
import jp.co.calvero.fs.ByteArray;
import jp.co.calvero.fs.Ntfs3gFs;
import jp.co.calvero.fs.ScsiFsStatus;

public class FileInputStream extends java.io.InputStream
{
    /**
     * Local or WebDAV stream; null for the SMB and buffered backends.
     */
    File m_file;
    InputStream m_stream;

    FileSystem m_fs;
    /**
     * Position in the WebDAV stream, counted by the reads and moved by skip.
     */
    long m_pos;
    boolean m_local_webdav;

    /**
     * The SMB stream instance, typed as Object because its class lives in the SMB class loader.
     */
    Object m_smbStream;

    /**
     * Block buffer for the BaseFile path: m_ofs is the next unread index, m_inbuf the count of
     * valid bytes from the last refill.
     */
    byte m_buffer[];
    int m_ofs;
    int m_inbuf;

    BaseFile m_base;
    
    private Semaphore m_semaphore;


    /**
     * SmbFileInputStreamのClassを動的に取得します.
     *  
     * @return SmbFileInputStreamクラス。取得出来ない場合はnull
     */
    private Class<?> getClassSmbFileInputStream() {
        try {
        	// Loaded once and kept in a static field; on failure the error is printed and whatever
        	// is cached, null at first, is returned.
        	if ((g_clSmbFileInputStream == null)) {
                g_clSmbFileInputStream = File.getSmbFileClassLoader().loadClass("jcifs.smb.SmbFileInputStream");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return g_clSmbFileInputStream;
    }
    private static Class g_clSmbFileInputStream;

    /**
     * 分割されたSmbFileInputStreamのクラスローダーでプロキシのSmbFileInputStreamCGをインスタンス化して呼び出す.
     *  
     * @return SmbFileInputStreamCGのインスタンス
     */
    protected SmbFileInputStreamIF getSmbFileInputStreamCG() {
        try {
        	if (g_cgSmbFileInputStream == null) {
                // The cast needs that loader to resolve SmbFileInputStreamIF to the same interface
                // class this code sees.
                g_cgSmbFileInputStream = (SmbFileInputStreamIF)File.getSmbFileClassLoader().loadClass("drarifen.SmbFileInputStreamCG").newInstance();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return g_cgSmbFileInputStream;
    }
    private static SmbFileInputStreamIF g_cgSmbFileInputStream;

    /**
     * SmbFileInputStream( SmbFile file )のコンストラクタを動的に取得して、SmbFileInputStream を生成します.
     *  
     * @param  smbFile SmbFileオブジェクト
     * @return SmbFileInputStreamオブジェクト
     */
    private Object SmbFileInputStream(Object smbFile) {
        try {
            if (g_const == null) {
                g_const = getClassSmbFileInputStream().getConstructor(File.getSmbFileClass());
            }
            // Any failure, such as the class not loading, gives null, which the constructor turns
            // into FileNotFoundException.
            return g_const.newInstance(smbFile);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    private static Constructor g_const;


    /**
     * コンストラクタ.
     *  
     * @param  file File オブジェクト
     */
    public FileInputStream( File file )
        throws FileNotFoundException
    {
        m_file = file;
        if ( m_file == null )
            throw new FileNotFoundException();
        if ( m_file.isOrg() ) {
            m_stream = new java.io.FileInputStream( m_file.m_org );
            if ( m_stream == null )
                throw new FileNotFoundException();
        } else if ( m_file.m_fs.isWEBDAV() ) {
            m_fs = m_file.m_fs;
            m_pos = 0;
            m_local_webdav = m_file.m_web.isLocalHost();
            m_stream = m_file.m_web.getInputStream( 0L );
            if ( m_stream == null )
                throw new FileNotFoundException();
        } else if ( m_file.m_fs.isSMB() ) {
            m_fs = m_file.m_fs;
            m_smbStream = null;
            m_smbStream = SmbFileInputStream(m_file.m_smb);
            if ( m_smbStream == null )
                throw new FileNotFoundException();
        } else {
            int n = m_file.getClusterSize();
            // The buffer is the cluster size but at least 128 KiB: a 4096-byte cluster gives
            // 131072 bytes, a 262144-byte cluster gives 262144.
            m_buffer = new byte[n < 131072 ? 131072 : n];
            if ( m_buffer == null )
                throw new FileNotFoundException();
            m_ofs = 0;
            m_inbuf = 0;

            m_file.exists();

            m_file.load();
            m_fs = m_file.m_fs;
            // m_base is set only for a known file system; for others the reads below find no
            // BaseFile and report end of data or an error.
            if ( m_fs.isKNOWN() ) {
                m_base = m_file.m_file;
                if ( m_base == null )
                    throw new FileNotFoundException();
            }
            // The permit taken here is given back in close; an interrupt while waiting fails the
            // open.
            m_semaphore = new Semaphore(1);
    		try
    		{
    			m_semaphore.acquire();
    		}
    		catch (InterruptedException e)
    		{
                throw new FileNotFoundException();
    		}
        }
    }

    public int read( byte b[] )
        throws IOException
    {
        if ( m_stream != null ) {
            // The WebDAV stream goes through the three-argument read so that m_pos is kept up to
            // date.
            if ( m_stream instanceof java.io.FileInputStream )
                return m_stream.read( b );
            else
                return read(b, 0, b.length);
            }

        if ( m_smbStream != null ) {
            try {
                return getSmbFileInputStreamCG().read(m_smbStream, b);
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new IOException();
            }
        }

        return read(b, 0, b.length);
    }

    public int read( byte b[], int o, int l )
        throws IOException
    {
        if ( m_stream != null ) {
            if ( m_stream instanceof java.io.FileInputStream )
                return m_stream.read( b, o, l );

            int n;
            n = 0;
            // Keeps reading until l bytes arrive or the stream ends, since one WebDAV read can
            // return fewer; -1 is returned only when the end comes before any byte.
            while ( l > 0 ) {
                int r = m_stream.read( b, o + n, l );
                if ( r < 0 )
                    if ( n == 0 )
                        return -1;
                    else 
                        break;
                else {
                    n += r;
                    l -= r;
                    }
                }
            // m_pos tracks the position in the WebDAV file, and available and skip use it.
            m_pos += n;
            return n;
            }

        if ( m_smbStream != null ) {
            try {
                return getSmbFileInputStreamCG().read(m_smbStream, b, o, l );
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new IOException();
            }
        }

        // An offset at the buffer's end means it was fully used, so it is set to zero to force a
        // refill.
        if ( m_ofs >= m_buffer.length )
            m_ofs = 0;

        int n;
        n = 0;
        // Requests that start mid-buffer or are smaller than the buffer are served from it; a
        // request at least one buffer long with nothing buffered is read straight into the
        // caller's array. With a 131072-byte buffer, 65536 bytes go through the buffer, while
        // 131072 bytes at offset 0 go direct.
        if ((m_ofs != 0) || (l < m_buffer.length)) {
            while ( l > 0 ) {
                int n1;
                if ( m_ofs >= m_buffer.length )
                    m_ofs = 0;
                if ( m_ofs == 0 ) {
                    readbuff();
                    if ( m_inbuf == 0 )
                        break;
                    }

                // A short buffer holds the last data of the file, so once it is drained later
                // calls return -1 here without reading again.
                if ( m_ofs >= m_inbuf )
                    return -1;

                n1 = m_inbuf - m_ofs;
                if ( n1 > l )
                    n1 = l;
                ByteArray.memcpy(b, o, m_buffer, m_ofs, n1);
                m_ofs = m_ofs + n1;
                o = o + n1;
                n = n + n1;
                // A refill shorter than the buffer means the end of the file, so the loop stops
                // instead of refilling: with m_inbuf 1000, m_ofs 0 and l 4000, 1000 bytes are
                // copied and returned.
                if ( ( m_inbuf != m_buffer.length ) && ( l != n1 ) )
                    break;
                l = l - n1;
                }
            } else {
                // The buffer, if any, was used up, so it holds nothing for available and skip.
                m_inbuf = 0;
                ScsiFsStatus stat = null;
                if ( m_fs.isKNOWN() ) {
                    if ( m_base == null )
                        throw new IOException();
                    stat = m_base.read(b, o, l);
                }

                // On an unknown file system stat stays null, n stays 0 and the result becomes -1.
                if ( stat != null )
                    if ( ! stat.isSuccess() )
                        if ( stat.getStatus() == ScsiFsStatus.FS_STATUS_END_OF_FILE )
                            return -1;
                        else
                            throw new IOException();
                    else
                        n = stat.getReturnValue();
            }

        // A zero count is reported as end of stream.
        if ( n == 0 )
            n = -1;
        return n;
    }

    public int available()
        throws IOException
    {
        if ( m_stream != null ) {
            if ( m_stream instanceof java.io.FileInputStream )
                return m_stream.available();
            // File length less the WebDAV position read or skipped so far.
            return (int)(m_file.length() - m_pos);
        }

        if ( m_smbStream != null ) {
            try {
                return getSmbFileInputStreamCG().available(m_smbStream);
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new IOException();
            }
        }

        long l1, l2;
        l1 = 0;
        l2 = 0;
        if ( m_fs.isKNOWN() ) {
            if ( m_base == null )
                throw new IOException();
            l1 = m_base.getCurrentPos();
            l2 = m_base.getFileSize();
        }
        // Bytes after the BaseFile position plus unread buffered bytes: size 1,000,000, position
        // 262144, m_inbuf 131072 and m_ofs 100000 give 737856 + 31072 = 768928; the result is
        // capped at Integer.MAX_VALUE.
        l2 = l2 - l1 + ( m_ofs >= m_inbuf ? 0 : (m_inbuf - m_ofs));
        if ( l2 > Integer.MAX_VALUE )
            return Integer.MAX_VALUE;
        return (int)l2;
    }

    public long skip( long off )
        throws IOException
    {
        if ( m_stream != null ) {
            if ( m_stream instanceof java.io.FileInputStream )
                return m_stream.skip( off );

            // Only a positive skip within the bytes still available is done; anything else returns
            // 0.
            if ((off > 0) && (off <= available())) {
                m_stream.close();
                // First tries to reopen the stream directly at the new position.
                m_stream = m_file.m_web.getInputStream( m_pos + off );
                if ( m_stream != null ) {
                    m_pos += off;
                    return off;
                    }
                m_stream = m_file.m_web.getInputStream( 0L );
                if ( m_stream == null )
                    throw new IOException();

                byte b[] = new byte[4096];

                long old_time;
                long skip_length;
                old_time = System.currentTimeMillis();
                // The re-read starts from 0, so the count starts at minus the old position: with
                // m_pos 1000 and off 500, 1500 bytes are read and 500 is returned.
                skip_length = -m_pos;
                off += m_pos;
                m_pos = 0;
                // As a fallback, the data up to the wanted offset is read again from the start and
                // thrown away in 4096-byte chunks, stopping after 5 s for localhost or 10 s
                // otherwise, and the count actually skipped is returned.
                while ( off > 0 ) {
                    int l = b.length;
                    if ( off < l )
                        l = (int)off;
                    read(b, 0, l);
                    off -= l;
                    skip_length += l;
                    if ( System.currentTimeMillis() - old_time > (m_local_webdav ? 5000 : 10000) ) {
                        break;
                        }
                    }
                return skip_length;
            }

            return 0;
            }

        if ( m_smbStream != null ) {
            try {
                return getSmbFileInputStreamCG().skip(m_smbStream, off);
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new IOException();
            }
        }

        if ( off < 0 )
            throw new IOException();
        if ( m_ofs > m_inbuf )
            return -1;
        if ( m_fs.isKNOWN() ) {
            if ( m_base == null )
                throw new IOException();
            long l1, l2, l3;
            l1 = m_base.getCurrentPos();
            l2 = m_base.getFileSize();
            // The logical position is the BaseFile position less the unread buffered bytes, since
            // those were read ahead but not handed out.
            l3 = l1 - (m_inbuf - m_ofs);
            // The skip is clamped to the end of the file: at logical position 162144 in a
            // 200000-byte file, a skip of 50000 becomes 37856 and the seek goes to 200000.
            if ((l2 - l3) < off)
                off = l2 - l3;
            m_base.seek(l3 + off);
            // After the seek the buffered bytes no longer match the position, so the buffer is
            // emptied.
            m_ofs = 0;
            m_inbuf = 0;
            return off;
        }
        return 0;
    }

    private void readbuff()
        throws IOException
    {
        ScsiFsStatus stat = null;
        if ( m_fs.isKNOWN() ) {
            if ( m_base == null )
                throw new IOException();
            stat = m_base.read( m_buffer, 0, m_buffer.length );
            }

        // Cleared first so that end of file leaves an empty buffer; with no BaseFile the final
        // throw is reached.
        m_inbuf = 0;
        if ( stat != null )
            if ( ! stat.isSuccess() )
                if ( stat.getStatus() == ScsiFsStatus.FS_STATUS_END_OF_FILE )
                    return;
                else
                    throw new IOException();
            else {
                m_inbuf = stat.getReturnValue();
                return;
            }
        throw new IOException();
    }

    public int read()
        throws IOException
    {
        if ( m_stream != null ) {
            if ( m_stream instanceof java.io.FileInputStream )
                return m_stream.read();
            m_pos += 1;
            return m_stream.read();
            }

        if ( m_smbStream != null ) {
            try {
                return getSmbFileInputStreamCG().read(m_smbStream);
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new IOException();
            }
        }

        if ( m_ofs >= m_buffer.length )
            m_ofs = 0;
        if ( m_ofs == 0 ) {
            readbuff();
            if ( m_inbuf == 0 )
                return -1;
            }

        if ( m_ofs >= m_inbuf )
            return -1;

        // Masking gives 0 to 255, so a data byte can never be mistaken for the -1 end marker.
        return m_buffer[m_ofs++] & 0xff;
    }

    /**
     * Close the file input stream.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    public void close()
        throws IOException
    {
        if ( m_stream != null ) {
            m_stream.close();
            }
        else if ( m_smbStream != null ) {
            try {
                getSmbFileInputStreamCG().close(m_smbStream);
                return;
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new IOException();
            }
        } else {
    		// The permit taken in the constructor is given back before the BaseFile is closed;
    		// only Ntfs3gFs files have a close here.
    		m_semaphore.release();
            if ( m_fs.isKNOWN() ) {
                if ( m_base == null )
                    throw new IOException();
                if ( m_base instanceof Ntfs3gFs.Ntfs3gFile )
                    ((Ntfs3gFs.Ntfs3gFile)m_base).close();
                }
            }
    }

    public FileChannel getChannel()
    {
        // A channel and a descriptor exist only for the local-file backend; the others return
        // null.
        if ((m_stream != null) && (m_stream instanceof java.io.FileInputStream))
            return ((java.io.FileInputStream)m_stream).getChannel();
        return null;
    }

    public FileDescriptor getFD()
        throws IOException
    {
        if ((m_stream != null) && (m_stream instanceof java.io.FileInputStream))
            return ((java.io.FileInputStream)m_stream).getFD();
        return null;
    }

}
