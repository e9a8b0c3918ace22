package drarifen;

/*
SmbAuthExceptionIF is a thin I/F for handling with SmbAuthException.
*/
public	interface	SmbAuthExceptionIF
{
	/**
	 * Takes the exception as a plain Object and returns its NT status.
	 */
	public	int	getNtStatus(Object e);
}
