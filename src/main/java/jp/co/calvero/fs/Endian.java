/*
 * Static helpers that write integers into byte arrays and read them back at a given offset, in
 * little-endian or big-endian order, for fields of 1, 2, 4 and 8 bytes. Writers keep only as many
 * low bits as the field holds. Readers mask each byte with 255 so that sign extension of Java's
 * signed bytes does not spread into higher bits. No method checks bounds, so an offset too close
 * to the end of the array throws ArrayIndexOutOfBoundsException.
 */
package jp.co.calvero.fs;

public class Endian
{
	/**
	 * setByte, setByteAsLE and setByteAsBE all write the same low 8 bits.
	 */
	public	static	void	setByte(byte[] b,int offset,int v)
	{
		b[offset+0]=(byte)((v>>0)&255);
	}
	public	static	void	setByteAsLE(byte[] b,int offset,int v)
	{
		b[offset+0]=(byte)((v>>0)&255);
	}
	/**
	 * 0x1234 is written as 34 12; bits above 16 are dropped, so 0x12345 gives 45 23.
	 */
	public	static	void	setWordAsLE(byte[] b,int offset,int v)
	{
		b[offset+0]=(byte)((v>>0)&255);
		b[offset+1]=(byte)((v>>8)&255);
	}
	public	static	void	setDwordAsLE(byte[] b,int offset,int v)
	{
		b[offset+0]=(byte)((v>>0)&255);
		b[offset+1]=(byte)((v>>8)&255);
		b[offset+2]=(byte)((v>>16)&255);
		b[offset+3]=(byte)((v>>24)&255);
	}
	public	static	void	setQwordAsLE(byte[] b,int offset,long v)
	{
		b[offset+0]=(byte)((v>>0)&255);
		b[offset+1]=(byte)((v>>8)&255);
		b[offset+2]=(byte)((v>>16)&255);
		b[offset+3]=(byte)((v>>24)&255);
		b[offset+4]=(byte)((v>>32)&255);
		b[offset+5]=(byte)((v>>40)&255);
		b[offset+6]=(byte)((v>>48)&255);
		b[offset+7]=(byte)((v>>56)&255);
	}

	public	static	void	setByteAsBE(byte[] b,int offset,int v)
	{
		b[offset+0]=(byte)((v>>0)&255);
	}
	/**
	 * 0x1234 is written as 12 34, with the most significant byte first.
	 */
	public	static	void	setWordAsBE(byte[] b,int offset,int v)
	{
		b[offset+0]=(byte)((v>>8)&255);
		b[offset+1]=(byte)((v>>0)&255);
	}
	public	static	void	setDwordAsBE(byte[] b,int offset,int v)
	{
		b[offset+0]=(byte)((v>>24)&255);
		b[offset+1]=(byte)((v>>16)&255);
		b[offset+2]=(byte)((v>>8)&255);
		b[offset+3]=(byte)((v>>0)&255);
	}
	public	static	void	setQwordAsBE(byte[] b,int offset,long v)
	{
		b[offset+0]=(byte)((v>>56)&255);
		b[offset+1]=(byte)((v>>48)&255);
		b[offset+2]=(byte)((v>>40)&255);
		b[offset+3]=(byte)((v>>32)&255);
		b[offset+4]=(byte)((v>>24)&255);
		b[offset+5]=(byte)((v>>16)&255);
		b[offset+6]=(byte)((v>>8)&255);
		b[offset+7]=(byte)((v>>0)&255);
	}

	public	static	int		getByte(byte[] b,int offset)
	{
		return	(((b[offset+0])&255)<<0);
	}
	public	static	int		getByteAsLE(byte[] b,int offset)
	{
		return	(((b[offset+0])&255)<<0);
	}
	/**
	 * Bytes 34 12 read back as 0x1234, always in the range 0 to 65535.
	 */
	public	static	int		getWordAsLE(byte[] b,int offset)
	{
		int r= (((b[offset+0])&255)<<0)|
			(((b[offset+1])&255)<<8);
		return	r&0x0000ffff;
	}
	/**
	 * Bit 31 becomes the int's sign bit, so FF FF FF FF gives -1 and 00 00 00 80 gives
	 * Integer.MIN_VALUE; the final mask leaves the bits unchanged. Use getDwordAsLE_ when an
	 * unsigned value is needed.
	 */
	public	static	int		getDwordAsLE(byte[] b,int offset)
	{
		int r= (((b[offset+0])&255)<<0)|
			(((b[offset+1])&255)<<8)|
			(((b[offset+2])&255)<<16)|
			(((b[offset+3])&255)<<24);
		return	r&0xffffffff;
	}
	/**
	 * Each byte is widened to long before shifting, so byte 3 never reaches the sign bit and FF FF
	 * FF FF gives 4294967295.
	 */
	public	static	long	getDwordAsLE_(byte[] b,int offset)
	{
		long	r= (((long)b[offset+0])&255)<<0|
			(((long)b[offset+1])&255)<<8|
			(((long)b[offset+2])&255)<<16|
			(((long)b[offset+3])&255)<<24;
		return	r&0xffffffffL;
	}
	/**
	 * All 64 bits are used, so a last byte of 0x80 or more gives a negative long.
	 */
	public	static	long	getQwordAsLE(byte[] b,int offset)
	{
		long	r=(((long)b[offset+0])&255)<<0|
			(((long)b[offset+1])&255)<<8|
			(((long)b[offset+2])&255)<<16|
			(((long)b[offset+3])&255)<<24|
			(((long)b[offset+4])&255)<<32|
			(((long)b[offset+5])&255)<<40|
			(((long)b[offset+6])&255)<<48|
			(((long)b[offset+7])&255)<<56;
		return	r;
	}

	public	static	int		getByteAsBE(byte[] b,int offset)
	{
		return	((b[offset+0])&255);
	}
	public	static	int		getWordAsBE(byte[] b,int offset)
	{
		int	r= ((b[offset+1])&255)<<0|
			((b[offset+0])&255)<<8;
		return	r&0xffff;
	}
	/**
	 * Same as getDwordAsLE with the byte order reversed, so 80 00 00 00 gives Integer.MIN_VALUE.
	 */
	public	static	int		getDwordAsBE(byte[] b,int offset)
	{
		int r= ((b[offset+3])&255)<<0|
			((b[offset+2])&255)<<8|
			((b[offset+1])&255)<<16|
			((b[offset+0])&255)<<24;
		return	r&0xffffffff;
	}
	/**
	 * The unsigned big-endian form: FF FF FF FF gives 4294967295 rather than -1.
	 */
	public	static	long	getDwordAsBE_(byte[] b,int offset)
	{
		long	r= (((long)b[offset+3])&255)<<0L|
			(((long)b[offset+2])&255)<<8L|
			(((long)b[offset+1])&255)<<16L|
			(((long)b[offset+0])&255)<<24L;
		return	r&0xffffffffL;
	}
	public	static	long	getQwordAsBE(byte[] b,int offset)
	{
		long r=(((long)b[offset+7])&255)<<0L|
			(((long)b[offset+6])&255)<<8L|
			(((long)b[offset+5])&255)<<16L|
			(((long)b[offset+4])&255)<<24L|
			(((long)b[offset+3])&255)<<32L|
			(((long)b[offset+2])&255)<<40L|
			(((long)b[offset+1])&255)<<48L|
			(((long)b[offset+0])&255)<<56L;
		return	r;
	}
}
