// Stand-in for the jcifs plug-in's bridge class (on a device it comes in drarifen.dex):
// each call casts ctx to jcifs.smb.SmbFileInputStream and runs its method of the same name.
package drarifen;

import java.io.IOException;
import jcifs.smb.SmbFileInputStream;

public	class	SmbFileInputStreamCG	implements	SmbFileInputStreamIF
{
	public	int	available(Object	ctx)	throws	IOException	{ return	((SmbFileInputStream)ctx).available(); }
	public	void	close(Object	ctx)	throws	IOException	{ ((SmbFileInputStream)ctx).close(); }
	public	int	read(Object	ctx)	throws	IOException	{ return	((SmbFileInputStream)ctx).read(); }
	public	int	read(Object	ctx,byte[]	buf)	throws	IOException	{ return	((SmbFileInputStream)ctx).read(buf); }
	public	int	read(Object	ctx,byte[]	buf,int	off,int	len)	throws	IOException	{ return	((SmbFileInputStream)ctx).read(buf,off,len); }
	public	long	skip(Object	ctx,long	n)	throws	IOException	{ return	((SmbFileInputStream)ctx).skip(n); }
}
