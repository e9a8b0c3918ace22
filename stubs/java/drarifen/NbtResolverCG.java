// Stand-in for the jcifs plug-in's resolver bridge (on a device it comes in drarifen.dex): browses the
// workgroups and their hosts through jcifs' master browser lists and resolves each host's address by NetBIOS.
// Text form: one line per group, the group name then host name and address pairs, tab separated.
package drarifen;

import java.util.ArrayList;
import jcifs.netbios.NbtAddress;
import jcifs.smb.SmbFile;

public	class	NbtResolverCG	implements	NbtResolverIF
{
	public	String	getLocalHostIP(Object	ctx)
	{
		try	{
			return	NbtAddress.getLocalHost().getHostAddress();
		}
		catch(Exception	e)	{
			return	null;
		}
	}

	public	NbtGroup[]	getNbtGroups(Object	ctx)	throws	Exception
	{
		NbtResolver	res=(NbtResolver)ctx;
		ArrayList<NbtGroup>	grps=new	ArrayList<NbtGroup>();
		for(SmbFile	wg	:	new	SmbFile("smb://",res.m_auth).listFiles())	{
			NbtGroup	grp=new	NbtGroup(trim(wg.getName()));
			for(SmbFile	host	:	wg.listFiles())	{
				String	name=trim(host.getName());
				try	{
					grp.getNdtHostList().add(new	NbtHost(name,NbtAddress.getByName(name).getHostAddress()));
				}
				catch(java.net.UnknownHostException	e)	{
					// 名前解決できないホストは除く
				}
			}
			grps.add(grp);
		}
		return	grps.toArray(new	NbtGroup[0]);
	}

	public	NbtGroup[]	toNbtGroups(Object	ctx,String	grps_text)
	{
		ArrayList<NbtGroup>	grps=new	ArrayList<NbtGroup>();
		for(String	line	:	grps_text.split("\n"))	{
			if(line.length()==0)
				continue;
			String[]	f=line.split("\t");
			NbtGroup	grp=new	NbtGroup(f[0]);
			for(int	i=1;i+1<f.length;i+=2)
				grp.getNdtHostList().add(new	NbtHost(f[i],f[i+1]));
			grps.add(grp);
		}
		return	grps.toArray(new	NbtGroup[0]);
	}

	public	String	toString(Object	ctx,NbtGroup[]	grps)
	{
		StringBuilder	sb=new	StringBuilder();
		for(NbtGroup	grp	:	grps)	{
			sb.append(grp.getGroupName());
			for(NbtHost	host	:	grp.getNbtHosts())
				sb.append('\t').append(host.getHostName()).append('\t').append(host.getHostAddress());
			sb.append('\n');
		}
		return	sb.toString();
	}

	// jcifs names workgroups and servers "NAME/"
	private	static	String	trim(String	name)
	{
		return	name.endsWith("/")	?	name.substring(0,name.length()-1)	:	name;
	}
}
