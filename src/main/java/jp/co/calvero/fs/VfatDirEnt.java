/*
 * Cursor over 32-byte FAT directory entries inside a shared byte array: m_ofs is the current entry
 * index times 32, moved by the step methods, and every accessor reads or writes a field at a fixed
 * byte offset within that entry. Short-name and long-name views overlay the same bytes, so for
 * example offset 11 is both the SFN and the LFN attribute, and offset 13 is both the create-time
 * 10 ms byte and the LFN checksum. Multi-byte fields go through Endian as little-endian; writes
 * change the caller's array directly.
 */
package jp.co.calvero.fs;

public class VfatDirEnt {
    final static int VFAT_DIRENT_SIZE = 32;

    private int get_dirent_ofs(int field_ofs) {
        return m_ofs + field_ofs;
    }

    public void dump() {
        ByteArray.dump(m_base, m_ofs, VFAT_DIRENT_SIZE);
    }

    public VfatDirEnt dup() {
        // Converts the byte offset back to an entry index, so the copy shares the array and points
        // at the same entry.
        return new VfatDirEnt(m_base, m_ofs/VFAT_DIRENT_SIZE);
    }
    private byte[] m_base;
    private int    m_ofs;

    public VfatDirEnt(byte[] base) { m_base = base; m_ofs = 0; }
    public VfatDirEnt(byte[] base, int ents) { m_base = base; m_ofs = ents * VFAT_DIRENT_SIZE; }

    public void setEntryOffset(int ents) { m_ofs = ents * VFAT_DIRENT_SIZE; }
    public void inc() { m_ofs += VFAT_DIRENT_SIZE; }
    public void dec() { m_ofs -= VFAT_DIRENT_SIZE; }
    public void add(int ents) { m_ofs += ents * VFAT_DIRENT_SIZE; }
    public void sub(int ents) { m_ofs -= ents * VFAT_DIRENT_SIZE; }

    public BytePtr getBytePtr() {
        return new BytePtr(m_base, m_ofs);
    }
    public BytePtr getBytePtr(int ents) {
        return new BytePtr(m_base, m_ofs + ((ents) * VFAT_DIRENT_SIZE));
    }

    public int getIndex() { return m_ofs / VFAT_DIRENT_SIZE; }

    public void setSfnFileName(int i, byte c)  { m_base[get_dirent_ofs(i)] = c; }
    public byte getSfnFileName(int i) { return m_base[get_dirent_ofs(i)]; }
    public byte getSfnAttribute() { return m_base[get_dirent_ofs(11)]; }
    public void setSfnAttribute(byte a) { m_base[get_dirent_ofs(11)] = a; }

    public byte getCaseFlag() { return m_base[get_dirent_ofs(0x0c)]; }
    public void setCaseFlag(byte v) { m_base[get_dirent_ofs(0x0c)] = v; }

    public byte getCreateTime10ms() { return m_base[get_dirent_ofs(13)]; }
    public void setCreateTime10ms(byte v) { m_base[get_dirent_ofs(13)] = v; }

    public int getCreateDateTime() {
        // Word at 14 becomes the high half and word at 16 the low half: 0x1234 and 0xABCD give
        // 0x1234ABCD.
        return (Endian.getWordAsLE(m_base, get_dirent_ofs(14)    ) << 16) & 0xffff0000 |
                Endian.getWordAsLE(m_base, get_dirent_ofs(16));
    }
    public void setCreateDateTime(int v) {
        Endian.setWordAsLE(m_base, get_dirent_ofs(16), (v >> 0) & 0xffff);
        Endian.setWordAsLE(m_base, get_dirent_ofs(14), (v >> 16) & 0xffff);
    }

    /**
     * Only one 16-bit word, at offset 18, is read and written.
     */
    public int getAccessDateTime() { return Endian.getWordAsLE(m_base, get_dirent_ofs(18)); }
    public void setAccessDateTime(int v) { Endian.setWordAsLE(m_base, get_dirent_ofs(18), v); }

    public int getUpdateDateTime() {
        return (Endian.getWordAsLE(m_base, get_dirent_ofs(22    ) ) << 16) & 0xffff0000 |
                Endian.getWordAsLE(m_base, get_dirent_ofs(24));
    }
    public void setUpdateDateTime(int v) {
        Endian.setWordAsLE(m_base, get_dirent_ofs(24), (v >> 0) & 0xffff);
        Endian.setWordAsLE(m_base, get_dirent_ofs(22), (v >> 16) & 0xffff);
    }
    public int getStartClusterNumber() {
        // The high 16 bits of the cluster number live at offset 20 and the low 16 bits at offset
        // 26.
        return (Endian.getWordAsLE(m_base, get_dirent_ofs(20)    ) << 16) & 0xffff0000 |
                Endian.getWordAsLE(m_base, get_dirent_ofs(26));
    }
    public void setStartClusterNumber(int v) {
        Endian.setWordAsLE(m_base, get_dirent_ofs(26), (v >> 0) & 0xffff);
        Endian.setWordAsLE(m_base, get_dirent_ofs(20), (v >> 16) & 0xffff);
    }

    /**
     * Masks to an unsigned value: a stored 0xFFFFFFFF reads as 4294967295 instead of -1.
     */
    public long getFileSize() { return Endian.getDwordAsLE(m_base, get_dirent_ofs(28)) & 0xffffffffL; }
    /**
     * Only the low 32 bits of v are stored.
     */
    public void setFileSize(long v) { Endian.setDwordAsLE(m_base, get_dirent_ofs(28), (int)v); }

    ///////// LFN 13(Checksum) ////////////////////////////////
    public byte getSfnCheckSum() { return m_base[get_dirent_ofs(13)]; }
    public void setSfnCheckSum(byte v) { m_base[get_dirent_ofs(13)] = v; }

    ///////// LFN ////////////////////////////////
    public byte getSequence() { return m_base[get_dirent_ofs(0)]; }
    public void setSequence(byte v) { m_base[get_dirent_ofs(0)] = v; }

    public byte getLfnAttribute() { return m_base[get_dirent_ofs(11)]; }
    public void setLfnAttribute(byte v) { m_base[get_dirent_ofs(11)] = v; }

    public byte getLfnEntryType() { return m_base[get_dirent_ofs(12)]; }
    public void setLfnEntryType(byte v) { m_base[get_dirent_ofs(12)] = v; }

    /**
     * Name characters are UTF-16 units two bytes apart; i = 0 reads bytes 1 and 2, and the other
     * two groups start at offsets 14 and 28.
     */
    public char getLfnFileName0(int i) { return (char)Endian.getWordAsLE(m_base, get_dirent_ofs(1 + i*2)); }
    public void setLfnFileName0(int i, char c) { Endian.setWordAsLE(m_base, get_dirent_ofs(1 + i*2), c); }

    public char getLfnFileName1(int i) { return (char)Endian.getWordAsLE(m_base, get_dirent_ofs(14 + i*2)); }
    public void setLfnFileName1(int i, char c) { Endian.setWordAsLE(m_base, get_dirent_ofs(14 + i*2), c); }

    public char getLfnFileName2(int i) { return (char)Endian.getWordAsLE(m_base, get_dirent_ofs(28 + i*2)); }
    public void setLfnFileName2(int i, char c) { Endian.setWordAsLE(m_base, get_dirent_ofs(28 + i*2), c); }

    public char getLfnReserved() { return (char)Endian.getWordAsLE(m_base, get_dirent_ofs(26)); }
    public void setLfnReserved(char c) { Endian.setWordAsLE(m_base, get_dirent_ofs(26), c); }

    /**
     * Sets all 11 short-name bytes to 0x20.
     */
    public void fillSfnFileNameBySpace() { ByteArray.memset(m_base, get_dirent_ofs(0), (byte)0x20, 11); }

    public byte getSfnFileNameSum() {
        byte c = 0;
        for(int i = 0; i < 11; i++) {
            // Rotates c right by one bit and adds the next name byte: from 0 the first byte 'A'
            // (0x41) gives 0x41, which rotates to 0xA0 before the second byte is added.
            c = (byte)((((c & 0x1  ) << 7) & 0x80) + (((c & 0xfe) >> 1) & 0x7f) + getSfnFileName(i));
        }
        return c;
    }
    public static boolean isValidSfnChar(byte b) {
        // 00-1F is Invalid
        // " * + , . / : ; < = > ? [ \ ] | is Invalid
        if(b >= 0 && b <= 31 || "\"*+,./:;<=>?[\\]|".indexOf(b) != -1) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isValidLfnChar(char c) {
        // 00-1F is Invalid
        // " * / : < > ? \ | is Invalid
        if(c >= 0 && c <= 31 || "\"*/:<>?\\|".indexOf(c) != -1) {
            return false;
        } else {
            return true;
        }
    }
}
