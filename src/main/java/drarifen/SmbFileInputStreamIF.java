/*
 * Mirrors input stream calls for reading, skipping, checking availability and closing, with the
 * stream object passed as an untyped first argument; every call may throw IOException.
 */
package drarifen;

import java.io.IOException;

/*
SmbFileInputStreamIF is a thin I/F for SmbFileInputStream's method.
*/
public	interface	SmbFileInputStreamIF
{
	public	int	available(Object	ctx)	throws	IOException;
	public	void	close(Object	ctx)	throws	IOException;
	public	int	read(Object	ctx)	throws	IOException;
	public	int	read(Object	ctx,byte[]	buf)	throws	IOException;
	public	int	read(Object	ctx,byte[]	buf,int	off,int	len)	throws	IOException;
	public	long	skip(Object	ctx,long	n)	throws	IOException;
}
