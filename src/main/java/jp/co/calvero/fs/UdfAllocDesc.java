package jp.co.calvero.fs;

/**
 * One UDF extent (short_ad / long_ad / embedded data of a File Entry).
 */
public class UdfAllocDesc
{
    public long m_Location;         // Logical block, relative to partition m_PartRefNumber
    public int  m_Length;           // Extent length in bytes (extent type bits stripped)
    public int  m_StartOffset;      // Byte offset of the data inside block m_Location (embedded data only)
    public int  m_PartRefNumber;    // Partition reference number
    public int  m_Type;             // Extent type: 0 recorded, 1 allocated only, 2 not allocated, 3 continuation

    public UdfAllocDesc(int lengthAndType, long location, int partRefNumber, int startOffset)
    {
        m_Type = (lengthAndType >>> 30) & 3;
        m_Length = lengthAndType & 0x3FFFFFFF;
        m_Location = location;
        m_PartRefNumber = partRefNumber;
        m_StartOffset = startOffset;
    }
}
