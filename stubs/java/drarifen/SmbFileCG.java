// Stand-in for the jcifs plug-in's bridge class (on a device it comes in drarifen.dex): each call
// casts ctx to jcifs.smb.SmbFile and runs the jcifs method of the same name; jcifs exceptions pass unwrapped.
package drarifen;

import jcifs.smb.SmbFile;

public	class	SmbFileCG	implements	SmbFileIF
{
	public	boolean	canRead(Object	ctx)	throws	Exception	{ return	((SmbFile)ctx).canRead(); }
	public	boolean	canWrite(Object	ctx)	throws	Exception	{ return	((SmbFile)ctx).canWrite(); }
	public	void	createNewFile(Object	ctx)	throws	Exception	{ ((SmbFile)ctx).createNewFile(); }
	public	void	delete(Object	ctx)	throws	Exception	{ ((SmbFile)ctx).delete(); }
	public	boolean	exists(Object	ctx)	throws	Exception	{ return	((SmbFile)ctx).exists(); }
	public	boolean	isDirectory(Object	ctx)	throws	Exception	{ return	((SmbFile)ctx).isDirectory(); }
	public	boolean	isFile(Object	ctx)	throws	Exception	{ return	((SmbFile)ctx).isFile(); }
	public	boolean	isHidden(Object	ctx)	throws	Exception	{ return	((SmbFile)ctx).isHidden(); }
	public	long	lastModified(Object	ctx)	throws	Exception	{ return	((SmbFile)ctx).lastModified(); }
	public	long	length(Object	ctx)	throws	Exception	{ return	((SmbFile)ctx).length(); }
	public	String[]	list(Object	ctx)	throws	Exception	{ return	((SmbFile)ctx).list(); }
	public	void	mkdir(Object	ctx)	throws	Exception	{ ((SmbFile)ctx).mkdir(); }
	public	void	setLastModified(Object	ctx,long	time)	throws	Exception	{ ((SmbFile)ctx).setLastModified(time); }

	/**
	 * dest is the caller's own file object: its public field m_smb holds the SmbFile.
	 */
	public	void	renameTo(Object	ctx,Object	dest)	throws	Exception
	{
		Object	smb=dest	instanceof	SmbFile	?	dest	:	dest.getClass().getField("m_smb").get(dest);
		((SmbFile)ctx).renameTo((SmbFile)smb);
	}
}
