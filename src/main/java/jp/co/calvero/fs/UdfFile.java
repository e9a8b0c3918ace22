/*
 * Reads a UDF file, or a directory's descriptor stream, through UdfFs. open reads the File Entry
 * and gathers its extents into m_extents, including continuations stored in Allocation Extent
 * Descriptor blocks, then records the size and modification time. read maps m_curPos onto those
 * extents and copies sectors into the caller's buffer. seek only moves m_curPos. close only clears
 * the open flag. Writing always fails.
 */
package jp.co.calvero.fs;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only UDF file (also used to read a directory's stream of File Identifier Descriptors).
 */
public class UdfFile implements BaseFile
{
    private UdfFs m_fs;
    private UdfAllocDesc[] m_extents;
    private DateTimeInfo m_mtime;
    private long m_fileSize;
    private long m_curPos;
    private boolean m_isOpened;

    // Reads the (Extended) File Entry at block loc of partition partRef, or returns null.
    static UdfFileEntry readFileEntry(UdfFs fs, int partRef, long loc)
    {
        // getLBA returns -1 when the partition block cannot be translated.
        long lba = fs.getLBA(partRef, loc);
        if(lba == -1) {
            return null;
        }
        // The entry is read as a single sector.
        byte[] buf = new byte[fs.getSectorSize()];
        // The cached read fails when its window passes the end of the device; read alone then.
        if(!fs.readSector(lba, 1, buf, 0, true).isSuccess() && !fs.readSector(lba, 1, buf).isSuccess()) {
            return null;
        }
        UdfFileEntry fe = new UdfFileEntry(buf);
        int tagID = fe.getTagID();
        if(tagID != 261 && tagID != 266) {
            return null;
        }
        // The location and partition are stored so that embedded data can refer to the entry's own
        // block and short_ad extents take this partition.
        fe.setFileEntryLocation(loc);
        fe.setPartRefNumber(partRef);
        return fe;
    }

    public ScsiFsStatus open(UdfDirectory d, UdfDirEntryInfo info)
    {
        // Marks the object closed first, so an open that fails leaves it unreadable.
        close();
        m_fs = d.getFileSystem();
        UdfFileEntry fe = readFileEntry(m_fs, info.m_ExtPartRefNumber, info.m_ExtLocation);
        if(fe == null) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
        }
        List<UdfAllocDesc> list = new ArrayList<UdfAllocDesc>();
        // getAllocDescList must run before getNextAllocExtent, because it is what sets the
        // continuation.
        for(UdfAllocDesc e : fe.getAllocDescList()) {
            list.add(e);
        }
        // Follow the Allocation Extent Descriptors (tag 258); each fits in one block.
        int kind = fe.getAllocDescType();
        byte[] buf = new byte[m_fs.getSectorSize()];
        // The cap of 0x100000 extents bounds the loop if continuations keep coming.
        for(UdfAllocDesc next = fe.getNextAllocExtent(); next != null && list.size() < 0x100000; ) {
            long lba = m_fs.getLBA(next.m_PartRefNumber, next.m_Location);
            if(lba == -1 || !m_fs.readSector(lba, 1, buf).isSuccess() || new UdfDescriptor(buf).getTagID() != 258) {
                return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
            }
            // The length of the descriptors is at 20 and they start at 24; the length is clamped
            // to the block, so a 2048-byte sector allows at most 2024 bytes.
            int lengthOfAD = Math.min(Endian.getDwordAsLE(buf, 20), buf.length - 24);
            // The descriptor kind comes from the File Entry for every block. short_ad extents take
            // the partition of the continuation extent.
            next = UdfFileEntry.parseAllocDescs(buf, 24, lengthOfAD, kind, next.m_PartRefNumber, list);
        }
        m_extents = list.toArray(new UdfAllocDesc[list.size()]);
        m_fileSize = fe.getInformationLength();
        m_mtime = fe.getModificationTime();
        m_curPos = 0;
        m_isOpened = true;
        ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        status.setUdfFile(this);
        return status;
    }

    public void close()
    {
        m_isOpened = false;
    }

    public ScsiFsStatus read(byte[] buf, int ofs, int count)
    {
        if(!m_isOpened) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_HANDLE);
        }
        // Also covers a seek past the end.
        if(m_curPos >= m_fileSize) {
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_END_OF_FILE);
        }
        // Clipped to what is left: size 1000, position 900 and count 512 give 100.
        if(count > m_fileSize - m_curPos) {
            count = (int)(m_fileSize - m_curPos);
        }
        int sectorSize = m_fs.getSectorSize();
        byte[] temp = new byte[sectorSize];
        int done = 0;
        // File byte offset at which extent i starts; extents are laid out back to back.
        long extStart = 0;
        for(int i = 0; i < m_extents.length && done < count; i++) {
            UdfAllocDesc e = m_extents[i];
            long extEnd = extStart + e.m_Length;
            // Extents that end before the position are skipped; the loop reads from the extent
            // that holds the position.
            while(done < count && m_curPos + done < extEnd) {
                long inExt = m_curPos + done - extStart;
                // Bytes left in this extent or in the request, whichever is smaller.
                int n = (int)Math.min(extEnd - extStart - inExt, count - done);
                if(e.m_Type != 0) {
                    // Allocated but not recorded, or not allocated: reads as zeros
                    ByteArray.memclr(buf, ofs + done, n);
                    done += n;
                    continue;
                }
                // m_StartOffset is the byte offset within the extent's first block (the entry's
                // offset for embedded data).
                long inBlock = e.m_StartOffset + inExt;
                // With 2048-byte sectors, inBlock 5000 reads block Location + 2 and skips 904
                // bytes.
                long lba = m_fs.getLBA(e.m_PartRefNumber, e.m_Location + inBlock / sectorSize);
                if(lba == -1) {
                    return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR);
                }
                int skip = (int)(inBlock % sectorSize);
                ScsiFsStatus status;
                // Fast path when aligned and at least a whole sector is wanted.
                if(skip == 0 && n >= sectorSize) {
                    // Whole sectors straight into the caller's buffer, as long as they are contiguous
                    int cnt = 1;
                    // Extends the run only while the translated LBAs stay consecutive; a gap ends
                    // it and the rest is read on the next pass.
                    while(cnt < n / sectorSize &&
                          m_fs.getLBA(e.m_PartRefNumber, e.m_Location + inBlock / sectorSize + cnt) == lba + cnt) {
                        cnt++;
                    }
                    // Rounds n down to whole sectors; a remaining tail goes through the one-sector
                    // path.
                    n = cnt * sectorSize;
                    status = m_fs.readSector(lba, cnt, buf, ofs + done, false);
                } else {
                    // An unaligned or short piece stops at the end of the sector.
                    n = Math.min(n, sectorSize - skip);
                    status = m_fs.readSector(lba, 1, temp);
                    ByteArray.memcpy(buf, ofs + done, temp, skip, n);
                }
                if(!status.isSuccess()) {
                    return status;
                }
                done += n;
            }
            extStart = extEnd;
        }
        // Past the last extent the data is not recorded
        ByteArray.memclr(buf, ofs + done, count - done);
        // The position moves by the full clipped count, which is also returned.
        m_curPos += count;
        ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        status.setReturnValue(count);
        return status;
    }

    public ScsiFsStatus write(byte[] buf, int ofs, int count)
    {
        return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR);
    }

    public void flush()
    {
    }

    public long getFileSize()
    {
        return m_fileSize;
    }

    public DateTimeInfo getModificationTime()
    {
        return m_mtime;
    }

    /**
     * No bounds check; reading past the size then returns END_OF_FILE.
     */
    public void seek(long pos)
    {
        m_curPos = pos;
    }

    public long getCurrentPos()
    {
        return m_curPos;
    }
}
