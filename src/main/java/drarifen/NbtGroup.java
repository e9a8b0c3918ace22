/*
 * Holds a group name and its hosts. The mutable host list is reachable only from this package or
 * subclasses through getNdtHostList, while getNbtHosts returns a new array built from it.
 */
package drarifen;

import java.util.ArrayList;

/*
NbtGroup provides a NetBIOS group private infomation
*/
public	class	NbtGroup
{
	private	String	m_name=null;
	private	ArrayList<NbtHost>	m_hosts=null;
	
	public	NbtGroup(String	nm)
	{
		m_name=nm;
		m_hosts=new	ArrayList<NbtHost>();
	}
	
	public	String	getGroupName()
	{
		return	m_name;
	}				

	protected	ArrayList<NbtHost>	getNdtHostList()
	{
		return	m_hosts;
	}
	
	public NbtHost[]	getNbtHosts()
	{
		return	m_hosts.toArray(new NbtHost[0]);
	}
	
}
