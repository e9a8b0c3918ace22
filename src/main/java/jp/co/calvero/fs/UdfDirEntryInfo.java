/*
 * Holds one entry of a read-only UDF directory listing. UdfDirectory.open fills it from a File
 * Identifier Descriptor and the File Entry that descriptor points to, and chains it into the
 * directory's list through m_next. Every entry reports itself as read-only, and never as a volume
 * label or a dot entry.
 */
package jp.co.calvero.fs;

/**
 * One UDF directory entry (from a File Identifier Descriptor and its File Entry).
 */
public class UdfDirEntryInfo implements BaseDirEntryInfo
{
    public String m_name;
    public boolean m_isDirectory;
    public boolean m_isHidden;
    /**
     * Set only for non-directories by UdfDirectory.open, so it stays 0 for directories and for
     * entries whose File Entry could not be read.
     */
    public long m_fileSize;
    public DateTimeInfo m_dateTimeLastModified;

    // ICB (File Entry) extent of the entry, not its data
    public int m_ExtPartRefNumber;
    /**
     * Logical block within partition m_ExtPartRefNumber; UdfFile.readFileEntry turns the pair into
     * a device LBA.
     */
    public long m_ExtLocation;
    public int m_ExtLength;

    /**
     * Next entry in the owning UdfDirectory's list, in on-disk order; null at the tail.
     */
    public UdfDirEntryInfo m_next;

    public UdfDirEntryInfo()
    {
    }

    /**
     * Clears the references so a closed directory list no longer holds names, times or links.
     */
    public void free()
    {
        m_name = null;
        m_dateTimeLastModified = null;
        m_next = null;
    }

    public String getName()
    {
        return m_name;
    }

    public boolean isDirectory()
    {
        return m_isDirectory;
    }

    public boolean isVolumeLabel()
    {
        return false;
    }

    public boolean isHidden()
    {
        return m_isHidden;
    }

    public boolean isReadOnly()
    {
        return true;
    }

    public boolean isDotOnly()
    {
        return false;
    }

    public long getFileSize()
    {
        return m_fileSize;
    }

    public DateTimeInfo getDateTimeLastModified()
    {
        return m_dateTimeLastModified;
    }
}
