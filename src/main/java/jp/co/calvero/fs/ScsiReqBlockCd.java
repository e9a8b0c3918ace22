/*
 * Adds CD commands to ScsiReqBlock: the readCd forms build a 12-byte READ CD block, and readToc
 * builds a 10-byte table-of-contents request that sizes its own buffer.
 */
package jp.co.calvero.fs;

public class ScsiReqBlockCd extends ScsiReqBlock
{

	public static final int CDDA_BLOCK_LEN = 2352;

	public ScsiReqBlockCd()
	{
		super();
	}

	public ScsiReqBlockCd(int len)
	{
		super(len);
	}

	/**
	 * The start address goes big-endian in bytes 2-5 and len takes 16 bits in bytes 7-8; byte 9 is
	 * 0x10 unless the four-argument form passes mode. The data buffer and length are left to the
	 * caller.
	 */
	public void readCd( int sa, int len ){
		setCDB( ScsiCmd.SCSI_CMD_READ_CD, 0, // unspecified
				(sa>>24) &0xFF, (sa>>16) & 0xFF, (sa>> 8) & 0xFF, (sa>> 0) & 0xFF,
				        0,
				    (len>> 8) & 0xFF, (len>>0) & 0xFF,
				    0x10, 0, 0 );
		fDataDirectionOut=false;
	}

	public void readCd( int type, int sa, int len ){
		setCDB( ScsiCmd.SCSI_CMD_READ_CD, type,
				(sa>>24) &0xFF, (sa>>16) & 0xFF, (sa>> 8) & 0xFF, (sa>> 0) & 0xFF,
				        0,
				    (len>> 8) & 0xFF, (len>>0) & 0xFF,
				    0x10, 0, 0 );
		fDataDirectionOut=false;
	}

	public void readCd( int type, int sa, int len, int mode ){
		setCDB( ScsiCmd.SCSI_CMD_READ_CD, type,
				(sa>>24) &0xFF, (sa>>16) & 0xFF, (sa>> 8) & 0xFF, (sa>> 0) & 0xFF,
				        0,
				    (len>> 8) & 0xFF, (len>>0) & 0xFF,
				    mode, 0, 0 );
		fDataDirectionOut=false;
	}


	/**format=0:TOC 1:session info 2:FULL TOC 3:PMA 4:ATIP 5:CDTEXT */
	public void readToc( int len, int format ){
		// format goes in byte 2, byte 6 is 1, and len is big-endian in bytes 7-8. An existing
		// buffer is kept.
		setCDB(ScsiCmd.SCSI_CMD_READ_TOC, 0, format, 0,0,0, 1, (len>>8) & 0xFF,len & 0xFF, 0);
		if(pbDataBuffer==null) pbDataBuffer = new byte[len];
		fDataDirectionOut=false;
		nDataLength=len;
	}
}
