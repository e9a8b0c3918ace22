/*
 * Lists a UDF directory by reading its whole File Identifier Descriptor stream through a UdfFile
 * and parsing each descriptor. Each entry kept becomes a UdfDirEntryInfo appended to a singly
 * linked list (m_head to m_tail), with size and time taken from a File Entry read for that entry.
 * open must succeed before getHead, getNext or openFile find anything, and close drops the list.
 * Subdirectory lookups compare names case-insensitively and reuse the last subdirectory opened.
 * Every change request returns an error status.
 */
package jp.co.calvero.fs;

/**
 * Read-only UDF directory: the entries of its File Identifier Descriptors. Every change returns
 * an error status.
 */
public class UdfDirectory implements BaseDirectory
{
    /**
     * 16 MiB cap on the descriptor stream; a larger or negative size is reported as a read error
     * instead of being allocated.
     */
    static final int MAX_DIRECTORY_SIZE = 16 * 1024 * 1024;

    private UdfFs m_fs;
    private UdfDirEntryInfo m_info;
    /**
     * Ends of the entry list; addInfo appends at m_tail so the list keeps the stream's order.
     */
    private UdfDirEntryInfo m_head, m_tail;
    /**
     * One-slot cache: the name and object of the last subdirectory opened by getSubDirectory.
     */
    private String m_prevDirName;
    private UdfDirectory m_prevDir;

    public UdfDirectory(UdfFs fs, UdfDirectory parent)
    {
        m_fs = fs;
    }

    public ScsiFsStatus open(UdfDirEntryInfo info)
    {
        if(info == null) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
        }
        // Drops any list from an earlier open so a reopened object holds only this directory's
        // entries.
        close();
        m_info = info;
        m_info.m_isDirectory = true;

        // The directory's own stream of File Identifier Descriptors
        UdfFile stream = new UdfFile();
        ScsiFsStatus status = stream.open(this, info);
        if(!status.isSuccess()) {
            return status;
        }
        // Keeps a time already known from the parent listing; otherwise takes it from the
        // directory's own File Entry.
        if(m_info.m_dateTimeLastModified == null) {
            m_info.m_dateTimeLastModified = stream.getModificationTime();
        }
        long size = stream.getFileSize();
        // After this check the size fits an int, so the casts below are exact.
        if(size < 0 || size > MAX_DIRECTORY_SIZE) {
            stream.close();
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
        }
        byte[] data = new byte[(int)size];
        // An empty stream leaves status as open's success and yields an empty list.
        if(size > 0) {
            status = stream.read(data, 0, (int)size);
        }
        stream.close();
        if(!status.isSuccess()) {
            return status;
        }

        // 38 bytes is the fixed part of a File Identifier Descriptor. Parsing stops at the first
        // tag other than 257 or at a descriptor that runs past the data.
        for(int p = 0; p + 38 <= data.length; ) {
            if(new UdfDescriptor(data, p).getTagID() != 257) {
                break;
            }
            // The fixed part holds the characteristics at 18, the length of the file identifier at
            // 19 and the implementation-use length at 36. The name follows the implementation-use
            // area.
            int characteristics = data[p + 18] & 0xff;
            int lengthOfFI = data[p + 19] & 0xff;
            int lengthOfIU = Endian.getWordAsLE(data, p + 36);
            if(p + 38 + lengthOfIU + lengthOfFI > data.length) {
                break;
            }
            // Skip deleted (bit 2) and parent (bit 3) entries
            if((characteristics & 0x0c) == 0 && lengthOfFI > 0) {
                UdfDirEntryInfo e = new UdfDirEntryInfo();
                e.m_name = UdfDescriptor.decodeCS0(data, p + 38 + lengthOfIU, lengthOfFI);
                e.m_isHidden = (characteristics & 1) != 0;
                e.m_isDirectory = (characteristics & 2) != 0;
                // The ICB long_ad starts at 20: the low 30 bits of the first dword are the length,
                // followed by the block at 24 and the partition reference at 28.
                e.m_ExtLength = Endian.getDwordAsLE(data, p + 20) & 0x3FFFFFFF;
                e.m_ExtLocation = Endian.getDwordAsLE_(data, p + 24);
                e.m_ExtPartRefNumber = Endian.getWordAsLE(data, p + 28);
                // One File Entry read per kept entry. If it fails, the entry is still listed, with
                // size 0 and a null time.
                UdfFileEntry fe = UdfFile.readFileEntry(m_fs, e.m_ExtPartRefNumber, e.m_ExtLocation);
                if(fe != null) {
                    if(!e.m_isDirectory) {
                        e.m_fileSize = fe.getInformationLength();
                    }
                    e.m_dateTimeLastModified = fe.getModificationTime();
                }
                // A name that decodes to an empty string is not listed.
                if(e.m_name.length() != 0) {
                    addInfo(e);
                }
            }
            // Descriptors are padded to 4 bytes: 38 + 0 + 11 = 49 rounds up to 52.
            p += (38 + lengthOfIU + lengthOfFI + 3) & ~3;
        }
        return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
    }

    public BaseDirEntryInfo getDirEntryInfo()
    {
        return m_info;
    }

    public BaseDirEntryInfo getHead()
    {
        return m_head;
    }

    public BaseDirEntryInfo getNext(BaseDirEntryInfo info)
    {
        // The cast means info must be a UdfDirEntryInfo.
        return (info != null ? ((UdfDirEntryInfo)info).m_next : null);
    }

    public void close()
    {
        // next is saved before free(), because free() nulls m_next.
        for(UdfDirEntryInfo info = m_head, next; info != null; info = next) {
            next = info.m_next;
            info.free();
        }
        m_head = m_tail = null;
    }

    private void addInfo(UdfDirEntryInfo item)
    {
        item.m_next = null;
        if(m_tail == null) {
            m_head = m_tail = item;
        } else {
            m_tail.m_next = item;
            m_tail = item;
        }
    }

    public UdfFs getFileSystem()
    {
        return m_fs;
    }

    public ScsiFsStatus getSubDirectory(String name)
    {
        if(name == null) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
        }
        // m_prevDirName starts null and equalsIgnoreCase(null) is false, so the first lookup
        // always falls through. A hit returns the same object without rereading.
        if(name.equalsIgnoreCase(m_prevDirName)) {
            ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
            status.setUdfDirectory(m_prevDir);
            return status;
        }
        // An unknown name makes searchInfo return null, which the overload reports as
        // FILE_NOT_FOUND.
        return getSubDirectory(searchInfo(name));
    }

    public ScsiFsStatus getSubDirectory(BaseDirEntryInfo info1)
    {
        UdfDirEntryInfo info = (UdfDirEntryInfo)info1;
        if(info == null) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
        }
        if(!info.m_isDirectory) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
        }
        // The cache is matched by name only, ignoring case.
        if(info.m_name.equalsIgnoreCase(m_prevDirName)) {
            ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
            status.setUdfDirectory(m_prevDir);
            return status;
        }
        // On failure the cache keeps its previous directory.
        UdfDirectory dir = new UdfDirectory(m_fs, this);
        ScsiFsStatus status = dir.open(info);
        if(!status.isSuccess()) {
            return status;
        }
        status.setUdfDirectory(dir);
        m_prevDir = dir;
        m_prevDirName = info.m_name;
        return status;
    }

    public ScsiFsStatus openFile(BaseDirEntryInfo info1)
    {
        // Matches by identity, so only an entry object from this directory's current list is
        // accepted; one from another directory or an earlier open gives FILE_NOT_FOUND.
        UdfDirEntryInfo info = searchInfo((UdfDirEntryInfo)info1);
        if(info == null) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
        }
        if(info.m_isDirectory) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
        }
        UdfFile file = new UdfFile();
        ScsiFsStatus status = file.open(this, info);
        if(status.isSuccess()) {
            status.setUdfFile(file);
        }
        return status;
    }

    public void acquire()
    {
    }

    public void release()
    {
    }

    /**
     * Creation reports CREATE_ERROR; the delete, make and move requests below report WRITE_ERROR.
     */
    public ScsiFsStatus createFile(String name, long size, boolean readOnly, boolean archive, boolean hidden, boolean system)
    {
        return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_CREATE_ERROR);
    }

    public ScsiFsStatus deleteFile(String name)
    {
        return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
    }

    public ScsiFsStatus deleteSubDirectory(String name)
    {
        return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
    }

    public ScsiFsStatus createSubDirectory(String name, boolean readOnly, boolean hidden, boolean system)
    {
        return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
    }

    public ScsiFsStatus moveEntry(String from, BaseDirectory toDir, String toName)
    {
        return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
    }

    public ScsiFsStatus moveEntry(String from, BaseDirectory toDir, String toName, FileAttribute attr, DateTimeInfo mtime)
    {
        return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
    }

    private UdfDirEntryInfo searchInfo(UdfDirEntryInfo item)
    {
        for(UdfDirEntryInfo info = m_head; info != null; info = info.m_next) {
            if(item == info) {
                return info;
            }
        }
        return null;
    }

    private UdfDirEntryInfo searchInfo(String name)
    {
        for(UdfDirEntryInfo info = m_head; info != null; info = info.m_next) {
            // The name must not be null. With duplicate names, the first in list order wins.
            if(name.equalsIgnoreCase(info.m_name)) {
                return info;
            }
        }
        return null;
    }
}
