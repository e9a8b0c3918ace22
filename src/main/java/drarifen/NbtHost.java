package drarifen;

/*
NbtHost provides a NetBIOS host private infomation
*/
public	class	NbtHost
{
	private	String	m_name=null;
	private	String	m_ip=null;
	
	/**
	 * Name and address are stored as passed, null included, and never changed.
	 */
	public	NbtHost(String	nm,String	ip)
	{
		m_name=nm;
		m_ip=ip;
	}
	
	public	String	getHostName()
	{
		return	m_name;
	}
	
	public	String	getHostAddress()
	{
		return	m_ip;
	}
	
}
