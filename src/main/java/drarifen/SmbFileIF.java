/*
 * Declares file operations that receive the file object as an untyped ctx argument, so calling
 * code need not name the concrete file type; every method may throw any Exception.
 */
package drarifen;

/*
SmbFileIF is a thin I/F for SmbFile's method.
*/
public	interface	SmbFileIF
{
	public	boolean	canRead(Object	ctx)	throws	Exception;
	public	boolean	canWrite(Object	ctx)	throws	Exception;
	public	void	createNewFile(Object	ctx)	throws	Exception;
	public	void	delete(Object	ctx)	throws	Exception;
	public	boolean	exists(Object	ctx)	throws	Exception;
	public	boolean	isDirectory(Object	ctx)	throws	Exception;
	public	boolean	isFile(Object	ctx)	throws	Exception;
	public	boolean	isHidden(Object	ctx)	throws	Exception;
	public	long	lastModified(Object	ctx)	throws	Exception;
	public	long	length(Object	ctx)	throws	Exception;
	public	String[]	list(Object	ctx)	throws	Exception;
	public	void	mkdir(Object	ctx)	throws	Exception;
	/**
	 * Both the file being renamed and its destination are passed as untyped objects.
	 */
	public	void	renameTo(Object	ctx,Object	dest)	throws	Exception;
	public	void	setLastModified(Object	ctx,long	time)	throws	Exception;
}
