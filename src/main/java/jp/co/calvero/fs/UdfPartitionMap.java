package jp.co.calvero.fs;

/**
 * Cursor over the partition maps of a Logical Volume Descriptor.
 */
public class UdfPartitionMap
{
    private byte[] m_raw;
    private int    m_ofs;

    public UdfPartitionMap(byte[] raw, int ofs)
    {
        m_raw = raw;
        m_ofs = ofs;
    }

    public void toward(int bytes)
    {
        m_ofs += bytes;
    }

    public int getPartitionMapType()
    {
        return Endian.getByteAsLE(m_raw, m_ofs);
    }

    public int getPartitionMapLength()
    {
        return Endian.getByteAsLE(m_raw, m_ofs + 1);
    }

    // Absolute index of the Partition Type Identifier (EntityID) of a type 2 map
    public int getType2PartitionTypeIDOffset()
    {
        return m_ofs + 4;
    }

    // Metadata partition map: block of the metadata file's File Entry in the physical partition
    public int getType2MetadataFileLocation()
    {
        return Endian.getDwordAsLE(m_raw, m_ofs + 40);
    }
}
