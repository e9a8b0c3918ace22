package jp.co.calvero.fs;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Cursor over one UDF (ECMA-167) descriptor in a byte array. Every getter reads relative to the
 * cursor; all integers are little-endian.
 */
public class UdfDescriptor
{
    protected byte[] m_raw;
    protected int    m_ofs;

    public UdfDescriptor(byte[] raw)
    {
        this(raw, 0);
    }

    public UdfDescriptor(byte[] raw, int ofs)
    {
        m_raw = raw;
        m_ofs = ofs;
    }

    public void toward(int bytes)
    {
        m_ofs += bytes;
    }

    // Tag Identifier, or -1 when the tag does not fit or its checksum is wrong
    public int getTagID()
    {
        if(m_ofs < 0 || m_ofs + 16 > m_raw.length) {
            return -1;
        }
        int sum = 0;
        for(int i = 0; i < 16; i++) {
            if(i != 4) {
                sum += m_raw[m_ofs + i] & 0xff;
            }
        }
        if((sum & 0xff) != (m_raw[m_ofs + 4] & 0xff)) {
            return -1;
        }
        return Endian.getWordAsLE(m_raw, m_ofs);
    }

    /* Anchor Volume Descriptor Pointer */
    public long getMainVolumeExtLocation()
    {
        return Endian.getDwordAsLE_(m_raw, m_ofs + 20);
    }

    public int getMainVolumeExtLength()
    {
        return Endian.getDwordAsLE(m_raw, m_ofs + 16);
    }

    /* Primary Volume Descriptor */
    public String getVolumeIdentifier()
    {
        return getDString(m_raw, m_ofs + 24, 32);
    }

    /* Partition Descriptor */
    public int getPartitionFlags()
    {
        return Endian.getWordAsLE(m_raw, m_ofs + 20);
    }

    public int getPartitionNumber()
    {
        return Endian.getWordAsLE(m_raw, m_ofs + 22);
    }

    public long getPartitionLBA()
    {
        return Endian.getDwordAsLE_(m_raw, m_ofs + 188);
    }

    public int getPartitionLength()
    {
        return Endian.getDwordAsLE(m_raw, m_ofs + 192);
    }

    /* Logical Volume Descriptor */
    public int getLogicalBlockSize()
    {
        return Endian.getDwordAsLE(m_raw, m_ofs + 212);
    }

    // Logical Volume Contents Use: long_ad of the File Set Descriptor
    public int getFSDExtLength()
    {
        return Endian.getDwordAsLE(m_raw, m_ofs + 248) & 0x3FFFFFFF;
    }

    public long getFSDExtLocation()
    {
        return Endian.getDwordAsLE_(m_raw, m_ofs + 252);
    }

    public int getFSDExtPartRefNumber()
    {
        return Endian.getWordAsLE(m_raw, m_ofs + 256);
    }

    public int getNumOfPartitionMaps()
    {
        return Endian.getDwordAsLE(m_raw, m_ofs + 268);
    }

    // Absolute index of the first partition map
    public int getPartMapOffset()
    {
        return m_ofs + 440;
    }

    /* File Set Descriptor (or Logical Volume Descriptor) */
    public String getLogicalVolumeIdentifier()
    {
        return getDString(m_raw, m_ofs + (getTagID() == 6 ? 84 : 112), 128);
    }

    // Root Directory ICB long_ad of the File Set Descriptor
    public int getRootDirExtLength()
    {
        return Endian.getDwordAsLE(m_raw, m_ofs + 400) & 0x3FFFFFFF;
    }

    public long getRootDirExtLocation()
    {
        return Endian.getDwordAsLE_(m_raw, m_ofs + 404);
    }

    public int getRootDirPartRefNumber()
    {
        return Endian.getWordAsLE(m_raw, m_ofs + 408);
    }

    // ========================================================================
    // Character sets and timestamps

    /**
     * OSTA CS0 compressed Unicode of len bytes (compression ID first): 8 gives one byte per
     * character (U+0000..U+00FF), 16 gives UTF-16BE. Any other ID gives "". Trailing NULs are cut.
     */
    static String decodeCS0(byte[] b, int ofs, int len)
    {
        if(len < 1 || ofs + len > b.length) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int id = b[ofs] & 0xff;
        if(id == 8) {
            for(int i = 1; i < len; i++) {
                sb.append((char)(b[ofs + i] & 0xff));
            }
        } else if(id == 16) {
            for(int i = 1; i + 1 < len; i += 2) {
                sb.append((char)(((b[ofs + i] & 0xff) << 8) | (b[ofs + i + 1] & 0xff)));
            }
        } else {
            return "";
        }
        int n = sb.length();
        while(n > 0 && sb.charAt(n - 1) == 0) {
            n--;
        }
        return sb.substring(0, n);
    }

    /**
     * dstring of a fixed field of size bytes: the last byte holds the used length. Never null;
     * trailing spaces are cut.
     */
    static String getDString(byte[] b, int ofs, int size)
    {
        int len = b[ofs + size - 1] & 0xff;
        if(len > size - 1) {
            len = size - 1;
        }
        return decodeCS0(b, ofs, len).trim();
    }

    /**
     * timestamp (12 bytes). Type 1 with a given zone offset is converted from that zone; otherwise
     * the fields are taken as local time. A zero date gives null.
     */
    static DateTimeInfo getTimestamp(byte[] b, int ofs)
    {
        int typeAndZone = Endian.getWordAsLE(b, ofs);
        int year = (short)Endian.getWordAsLE(b, ofs + 2);
        int month = b[ofs + 4] & 0xff;
        int day = b[ofs + 5] & 0xff;
        if(year == 0 || month == 0 || day == 0) {
            return null;
        }
        int zone = typeAndZone & 0xfff;
        if(zone >= 0x800) {
            zone -= 0x1000;
        }
        boolean utc = (typeAndZone >> 12) == 1 && zone != -2047;
        Calendar cal = utc ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, b[ofs + 6] & 0xff, b[ofs + 7] & 0xff, b[ofs + 8] & 0xff);
        long time = cal.getTimeInMillis() + (b[ofs + 9] & 0xff) * 10 + (b[ofs + 10] & 0xff) / 10;
        if(utc) {
            time -= zone * 60000L;
        }
        DateTimeInfo ti = new DateTimeInfo();
        ti.setJavaTime(time);
        return ti;
    }
}
