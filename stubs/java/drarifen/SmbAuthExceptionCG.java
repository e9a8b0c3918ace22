// Stand-in for the jcifs plug-in's bridge class (on a device it comes in drarifen.dex):
// the NT status that the server sent with a jcifs.smb.SmbAuthException.
package drarifen;

import jcifs.smb.SmbException;

public	class	SmbAuthExceptionCG	implements	SmbAuthExceptionIF
{
	public	int	getNtStatus(Object	e)
	{
		return	((SmbException)e).getNtStatus();
	}
}
