// Stand-in for the jcifs plug-in's bridge class (on a device it comes in drarifen.dex):
// each call casts ctx to jcifs.smb.SmbFileOutputStream and runs its method of the same name.
package drarifen;

import java.io.IOException;
import jcifs.smb.SmbFileOutputStream;

public	class	SmbFileOutputStreamCG	implements	SmbFileOutputStreamIF
{
	public	void	close(Object	ctx)	throws	IOException	{ ((SmbFileOutputStream)ctx).close(); }
	public	void	flush(Object	ctx)	throws	IOException	{ ((SmbFileOutputStream)ctx).flush(); }
	public	void	write(Object	ctx,int	b)	throws	IOException	{ ((SmbFileOutputStream)ctx).write(b); }
	public	void	write(Object	ctx,byte[]	buf)	throws	IOException	{ ((SmbFileOutputStream)ctx).write(buf); }
	public	void	write(Object	ctx,byte[]	buf,int	off,int	len)	throws	IOException	{ ((SmbFileOutputStream)ctx).write(buf,off,len); }
}
