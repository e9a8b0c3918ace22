package jp.co.calvero.fs;

import java.util.ArrayList;
import java.util.List;

/**
 * File Entry (tag 261) or Extended File Entry (tag 266) at the cursor.
 */
public class UdfFileEntry extends UdfDescriptor
{
    private long         m_location;       // Logical block of this entry
    private int          m_partRefNumber;  // Partition of this entry (short_ad extents are in it)
    private UdfAllocDesc m_nextExtent;     // Continuation (Allocation Extent Descriptor) of the list

    public UdfFileEntry(byte[] raw)
    {
        super(raw);
    }

    public void setFileEntryLocation(long lb)
    {
        m_location = lb;
    }

    public void setPartRefNumber(int partRefNumber)
    {
        m_partRefNumber = partRefNumber;
    }

    public boolean isExtended()
    {
        return getTagID() == 266;
    }

    // ICB tag file type (4 directory, 5 file, 250 metadata file, ...)
    public int getICDTagFileType()
    {
        return Endian.getByteAsLE(m_raw, m_ofs + 27);
    }

    // ICB tag flags & 7: 0 short_ad, 1 long_ad, 2 ext_ad, 3 data embedded in the entry
    public int getAllocDescType()
    {
        return Endian.getWordAsLE(m_raw, m_ofs + 34) & 7;
    }

    public long getInformationLength()
    {
        return Endian.getQwordAsLE(m_raw, m_ofs + 56);
    }

    public DateTimeInfo getModificationTime()
    {
        return getTimestamp(m_raw, m_ofs + (isExtended() ? 92 : 84));
    }

    /**
     * Extents of the entry's data, without the continuation (see getNextAllocExtent). Embedded
     * data is one extent inside the entry's own block.
     */
    public UdfAllocDesc[] getAllocDescList()
    {
        boolean ext = isExtended();
        int lengthOfEA = Endian.getDwordAsLE(m_raw, m_ofs + (ext ? 208 : 168));
        int lengthOfAD = Endian.getDwordAsLE(m_raw, m_ofs + (ext ? 212 : 172));
        int adOfs = (ext ? 216 : 176) + lengthOfEA;
        List<UdfAllocDesc> list = new ArrayList<UdfAllocDesc>();
        m_nextExtent = null;
        if(lengthOfEA >= 0 && lengthOfAD >= 0 && m_ofs + adOfs + lengthOfAD <= m_raw.length && lengthOfAD <= m_raw.length) {
            if(getAllocDescType() == 3) {
                list.add(new UdfAllocDesc(lengthOfAD, m_location, m_partRefNumber, adOfs));
            } else {
                m_nextExtent = parseAllocDescs(m_raw, m_ofs + adOfs, lengthOfAD, getAllocDescType(), m_partRefNumber, list);
            }
        }
        return list.toArray(new UdfAllocDesc[list.size()]);
    }

    public UdfAllocDesc getNextAllocExtent()
    {
        return m_nextExtent;
    }

    /**
     * Appends the short_ad (kind 0) or long_ad (kind 1) extents of len bytes at ofs to out, up to
     * a zero length. Returns the continuation extent, or null.
     */
    static UdfAllocDesc parseAllocDescs(byte[] b, int ofs, int len, int kind, int partRefNumber, List<UdfAllocDesc> out)
    {
        int size = (kind == 0 ? 8 : kind == 1 ? 16 : 0);
        for(int p = 0; size > 0 && p + size <= len; p += size) {
            int lengthAndType = Endian.getDwordAsLE(b, ofs + p);
            if((lengthAndType & 0x3FFFFFFF) == 0) {
                break;
            }
            int ref = (kind == 0 ? partRefNumber : Endian.getWordAsLE(b, ofs + p + 8));
            UdfAllocDesc ad = new UdfAllocDesc(lengthAndType, Endian.getDwordAsLE_(b, ofs + p + 4), ref, 0);
            if(ad.m_Type == 3) {
                return ad;
            }
            out.add(ad);
        }
        return null;
    }
}
