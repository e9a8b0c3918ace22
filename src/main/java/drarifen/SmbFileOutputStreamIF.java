/*
 * Mirrors output stream calls for writing, flushing and closing, with the stream object passed as
 * an untyped first argument; every call may throw IOException.
 */
package drarifen;

import java.io.IOException;

/*
SmbFileOutputStreamIF is a thin I/F for SmbFileOutputStream's method.
*/
public	interface	SmbFileOutputStreamIF
{
	public	void	close(Object	ctx)	throws	IOException;
	public	void	flush(Object	ctx)	throws	IOException;
	public	void	write(Object	ctx,int	b)	throws	IOException;
	public	void	write(Object	ctx,byte[]	buf)	throws	IOException;
	public	void	write(Object	ctx,byte[]	buf,int	off,int	len)	throws	IOException;
}
