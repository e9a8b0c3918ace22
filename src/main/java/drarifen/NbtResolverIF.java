package drarifen;

/*
NbtResolverIF is a thin I/F for retrieving NetBIOS private information.
*/
public	interface	NbtResolverIF
{
	/**
	 * Every method takes an opaque context object supplied by the caller.
	 */
	public	 String	getLocalHostIP(Object ctx);
	public	 NbtGroup[]	getNbtGroups(Object ctx)	throws Exception;
	public	 NbtGroup[]	toNbtGroups(Object ctx,String grps_text);
	public	 String	toString(Object ctx,NbtGroup[]	grps);
	
}
