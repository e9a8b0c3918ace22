// Stand-in for the jcifs plug-in's resolver context (on a device it comes in drarifen.dex):
// the credentials NbtResolverCG browses the network with.
package drarifen;

import jcifs.smb.NtlmPasswordAuthentication;

public	class	NbtResolver
{
	public	NtlmPasswordAuthentication	m_auth=NtlmPasswordAuthentication.ANONYMOUS;
}
