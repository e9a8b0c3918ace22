/*
 * Holds one SCSI request: a command block (CDB) of up to 16 bytes, a data buffer with its length
 * and direction, and result fields (status, 18-byte sense, transferred length). Every constructor
 * first runs the no-argument one, so the CDB and sense arrays exist before any setter writes into
 * them. Command helpers such as inquiry, read and write fill the CDB through the setCDB overloads,
 * which set the length and then the bytes, and they set the direction. The read, write and verify
 * helpers leave the data buffer and length to the caller. clearResults resets the result fields so
 * one block can be sent again.
 */
package jp.co.calvero.fs;

import java.io.Serializable;

/* (jfs)
 * (jfs)    Filesystem access library
 * (jfs)
 */
public class ScsiReqBlock implements Serializable {

	public static final int MAX_CDB_LEN      = 16; // 6,10,12,16
	public static final int SCSI_SENSE_LEN  = 18; //MAX:252

	/**
	 * Taken as 0 unless setLun changes it.
	 */
	public int  nLun;

	public byte[] pbCDB;
	/**
	 * Count of valid bytes at the start of pbCDB (6, 10, 12 or 16 in the helpers); bytes past it
	 * may hold leftovers from an earlier, longer command.
	 */
	public int  nCdbLength;

	public  byte[] pbDataBuffer;
	/**
	 * Bytes to transfer, set apart from the buffer, so it may be smaller than pbDataBuffer.length.
	 */
	public int    nDataLength;

	public boolean fDataDirectionOut;

	/**
	 * Starts as SCSI_STAT_CMD_NOT_COMPLETED and is reset to it by clearResults.
	 */
	public int             nStatus;
	/**
	 * Fixed at SCSI_SENSE_LEN bytes; ScsiResult reads its bytes 2, 12 and 13.
	 */
	public byte[] pbSense;

	public int nDataTransferedLength;

	public ScsiReqBlock(){
		nLun		= 0;//valid LUN =0
		pbCDB		= new byte [MAX_CDB_LEN];
		nCdbLength  = MAX_CDB_LEN;
		pbDataBuffer = null;
		nDataLength=0;
		nStatus=ScsiCmd.SCSI_STAT_CMD_NOT_COMPLETED;
		pbSense = new byte[SCSI_SENSE_LEN];
		nDataTransferedLength=0;
	}

	/**
	 * Allocates a zeroed data buffer of len bytes and sets nDataLength to match.
	 */
	public ScsiReqBlock(int len){
		this();
		this.pbDataBuffer = new byte[len];
		this.nDataLength = len;
	}

	/**
	 * cdb must be at most MAX_CDB_LEN bytes, or the copy in setCDB throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public ScsiReqBlock(byte[] cdb){
		this();
		setCDB(cdb, cdb.length);
	}

	/**
	 * b is stored as given, so the request and the caller share one array.
	 */
	public ScsiReqBlock(byte[] cdb, boolean fOut, int len, byte[] b){
		this();
		setCDB(cdb, cdb.length);
		setDataDirection(fOut);
		setDataBuffer( b, len );
	}

	public ScsiReqBlock(byte[] cdb, boolean fOut, int len){
		this(len);
		setCDB(cdb, cdb.length);
		setDataDirection(fOut);
		return;
	}

	public void setLun(int lun){
		nLun=lun;
	}

	/**
	 * Copies len bytes into the existing 16-byte array rather than replacing it.
	 */
	public void setCDB( byte[] cdb, int len){
		for( int i=0;i<len; i++){
			pbCDB[i]=cdb[i];
		}
		nCdbLength=len;
	}
	public void setCDBLength(int len){
		nCdbLength=len;
	}
	public void setDataDirection( boolean fOut ){
		fDataDirectionOut = fOut;
	}

	public void setDataBuffer( byte[] b, int len){
		pbDataBuffer = b;
		nDataLength = len;
	}
	public void setDataLength( int len){
		nDataLength = len;
	}

	public byte[] getCDBBuffer( ){
		return pbCDB;
	}

	public byte[] getDataBuffer(){
		return pbDataBuffer;
	}

	public byte[] getSenseBuffer(){
		return pbSense;
	}

	public int getScsiStatus(){
		return nStatus;
	}

	public int getTransferedDataLength(){
		return nDataTransferedLength;
	}

	public void clearResults()
	{
		nStatus = ScsiCmd.SCSI_STAT_CMD_NOT_COMPLETED;
		for(int i=0;i<SCSI_SENSE_LEN; i++) pbSense[i] = 0;
		nDataTransferedLength=0;
	}

	public void setCDB( int code, int b1, int b2, int b3, int b4, int b5)
	{
		setCDBLength( 6 );
		pbCDB[0] = (byte)code;
		pbCDB[1] = (byte)b1;
		pbCDB[2] = (byte)b2;
		pbCDB[3] = (byte)b3;
		pbCDB[4] = (byte)b4;
		pbCDB[5] = (byte)b5;
	}

	public void setCDB( int code, int b1, int b2, int b3, int b4, int b5, int b6,
			int b7, int b8, int b9)
	{
		setCDBLength( 10 );
		pbCDB[0] = (byte)code;
		pbCDB[1] = (byte)b1;
		pbCDB[2] = (byte)b2;
		pbCDB[3] = (byte)b3;
		pbCDB[4] = (byte)b4;
		pbCDB[5] = (byte)b5;
		pbCDB[6] = (byte)b6;
		pbCDB[7] = (byte)b7;
		pbCDB[8] = (byte)b8;
		pbCDB[9] = (byte)b9;
	}

	public void setCDB( int code, int b1, int b2, int b3, int b4, int b5, int b6,
			int b7, int b8, int b9, int b10, int b11)
	{
		setCDBLength( 12 );
		pbCDB[0] = (byte)code;
		pbCDB[1] = (byte)b1;
		pbCDB[2] = (byte)b2;
		pbCDB[3] = (byte)b3;
		pbCDB[4] = (byte)b4;
		pbCDB[5] = (byte)b5;
		pbCDB[6] = (byte)b6;
		pbCDB[7] = (byte)b7;
		pbCDB[8] = (byte)b8;
		pbCDB[9] = (byte)b9;
		pbCDB[10] = (byte)b10;
		pbCDB[11] = (byte)b11;
	}

	public void setCDB( int code, int b1, int b2, int b3, int b4, int b5, int b6,
			int b7, int b8, int b9, int b10, int b11, int b12, int b13, int b14, int b15)
	{
		setCDBLength( 16 );
		pbCDB[0] = (byte)code;
		pbCDB[1] = (byte)b1;
		pbCDB[2] = (byte)b2;
		pbCDB[3] = (byte)b3;
		pbCDB[4] = (byte)b4;
		pbCDB[5] = (byte)b5;
		pbCDB[6] = (byte)b6;
		pbCDB[7] = (byte)b7;
		pbCDB[8] = (byte)b8;
		pbCDB[9] = (byte)b9;
		pbCDB[10] = (byte)b10;
		pbCDB[11] = (byte)b11;
		pbCDB[12] = (byte)b12;
		pbCDB[13] = (byte)b13;
		pbCDB[14] = (byte)b14;
		pbCDB[15] = (byte)b15;
	}
	/**
	 * Writes the low 32 bits of lba big-endian in bytes 2-5 and len as 16 bits in bytes 7-8, with
	 * g in byte 6; unlike the 12- and 16-byte forms, g comes before len here. For example, lba
	 * 0x12345678 with len 8 gives bytes 2-5 = 12 34 56 78 and bytes 7-8 = 00 08.
	 */
	public void setCDB_10_LBA( int op, int op2, long lba, int g, int len, int control )
	{
		setCDBLength( 10 );
		pbCDB[0] = (byte)op;
		pbCDB[1] = (byte)op2;
		pbCDB[2] = (byte)(0xFF & (lba >>24));
		pbCDB[3] = (byte)(0xFF & (lba >>16));
		pbCDB[4] = (byte)(0xFF & (lba >>8 ));
		pbCDB[5] = (byte)(0xFF & (lba >> 0));
		pbCDB[6] = (byte)g;
		pbCDB[7] = (byte)(0xFF & (len>>8));
		pbCDB[8] = (byte)(0xFF & (len>>0));
		pbCDB[9] = (byte)control;
	}

	/**
	 * Same as the 10-byte form but len takes 32 bits in bytes 6-9 and g moves to byte 10.
	 */
	public void setCDB_12_LBA( int op, int op2, long lba,int len, int g, int control )
	{
		setCDBLength( 12 );
		pbCDB[0] = (byte)op;
		pbCDB[1] = (byte)op2;
		pbCDB[2] = (byte)(0xFF & (lba >>24));
		pbCDB[3] = (byte)(0xFF & (lba >>16));
		pbCDB[4] = (byte)(0xFF & (lba >>8 ));
		pbCDB[5] = (byte)(0xFF & (lba >>0 ));
		pbCDB[6] = (byte)(0xFF & (len>>24));
		pbCDB[7] = (byte)(0xFF & (len>>16));
		pbCDB[8] = (byte)(0xFF & (len>>8));
		pbCDB[9] = (byte)(0xFF & (len>>0));
		pbCDB[10]=(byte)g;
		pbCDB[11] = (byte)control;
	}

	/**
	 * All 64 bits of lba go big-endian into bytes 2-9, len into bytes 10-13 and g into byte 14.
	 */
	public void setCDB_16_LBA( int op, int op2, long lba, int len, int g, int control)
	{
		setCDBLength( 16 );
		pbCDB[0] = (byte)op;
		pbCDB[1] = (byte)op2;
		pbCDB[2] = (byte)(0xFF & (lba >>56));
		pbCDB[3] = (byte)(0xFF & (lba >>48));
		pbCDB[4] = (byte)(0xFF & (lba >>40));
		pbCDB[5] = (byte)(0xFF & (lba >>32));
		pbCDB[6] = (byte)(0xFF & (lba >>24));
		pbCDB[7] = (byte)(0xFF & (lba >>16));
		pbCDB[8] = (byte)(0xFF & (lba >>8 ));
		pbCDB[9] = (byte)(0xFF & (lba >>0 ));
		pbCDB[10] = (byte)(0xFF & (len>>24));
		pbCDB[11] = (byte)(0xFF & (len>>16));
		pbCDB[12] = (byte)(0xFF & (len>>8));
		pbCDB[13] = (byte)(0xFF & (len>>0));
		pbCDB[14] = (byte)g;
		pbCDB[15] = (byte)control;
	}

	/**
	 * The allocation length sits in byte 4, so the (byte) cast keeps only its low 8 bits; an
	 * existing buffer is kept even if it is shorter than len.
	 */
	public void inquiry(int len ){
		setCDB(ScsiCmd.SCSI_CMD_INQUIRY,0,0,0,len,0);
		if(pbDataBuffer==null) this.pbDataBuffer = new byte[len];
		fDataDirectionOut=false;
		nDataLength=len;
	}

	public void inquiryVPD(int page ,int len ){
		// Byte 1 set to 0x01 with the page in byte 2 asks for a page instead of the standard
		// reply.
		setCDB(ScsiCmd.SCSI_CMD_INQUIRY,0x01,page,0,len,0);
		if(pbDataBuffer==null) this.pbDataBuffer = new byte[len];
		fDataDirectionOut=false;
		nDataLength=len;
	}

	public void testUnitReady( ){
		setCDB(ScsiCmd.SCSI_CMD_TEST_UNIT_READY,0,0,0,0,0);
		fDataDirectionOut=false;
		nDataLength=0;
	}
	/** start(true)/stop(false) unit; loej requests load/eject. */
	public void startStopUnit(boolean imm,boolean loej, boolean start){
		// imm goes into bit 0 of byte 1; loej and start are OR-ed into bits 1 and 0 of byte 4.
		setCDB(ScsiCmd.SCSI_CMD_START_STOP_UNIT, imm?1:0, 0,0,0,0);
		if(loej) pbCDB[4]|=0x02;
		if(start) pbCDB[4]|=0x01;
		fDataDirectionOut=false;
		nDataLength=0;
	}

	public void readCapacity10( ){
		// Expects an 8-byte reply, so it allocates 8 bytes only when no buffer exists yet.
		setCDB(ScsiCmd.SCSI_CMD_READ_CAPACITY_10,0,0,0,0,0,0,0,0,0);
		if(pbDataBuffer==null) this.pbDataBuffer = new byte[8];
		fDataDirectionOut=false;
		nDataLength=8;
	}

	/**
	 * Only the low 32 bits of block and the low 16 bits of cnt fit this form; read picks the
	 * 16-byte form when they would not.
	 */
	public void read10(long block, int cnt ){
		setCDB_10_LBA(ScsiCmd.SCSI_CMD_READ_10,0,block,0,cnt,0);
		fDataDirectionOut=false;
	}

	public void write10(long block, int cnt ){
		setCDB_10_LBA(ScsiCmd.SCSI_CMD_WRITE_10,0,block,0,cnt,0);
		fDataDirectionOut=true;
	}
	public void verify10(long block, int cnt ){
		setCDB_10_LBA(ScsiCmd.SCSI_CMD_VERIFY_10,0,block,0,cnt,0);
		fDataDirectionOut=false;
	}

	public void read16(long block, int cnt ){
		setCDB_16_LBA(ScsiCmd.SCSI_CMD_READ_16,0,block,cnt,0,0);
		fDataDirectionOut=false;
	}

	public void write16(long block, int cnt ){
		setCDB_16_LBA(ScsiCmd.SCSI_CMD_WRITE_16,0,block,cnt,0,0);
		fDataDirectionOut=true;
	}
	public void verify16(long block, int cnt ){
		setCDB_16_LBA(ScsiCmd.SCSI_CMD_VERIFY_16,0,block,cnt,0,0);
		fDataDirectionOut=false;
	}

	public void read(long block, int cnt ){
		// The 10-byte form is used only when the whole range stays below 2^32 and cnt fits its 16
		// bits. For example, block 0xFFFFFFF0 with cnt 0x20, or cnt 0x10000, takes the 16-byte form.
		if( (block+cnt) < (1L<<32) && cnt <= 0xFFFF){
			setCDB_10_LBA(ScsiCmd.SCSI_CMD_READ_10,0,block,0,cnt,0);
		} else {
			setCDB_16_LBA(ScsiCmd.SCSI_CMD_READ_16,0,block,cnt,0,0);
		}
		fDataDirectionOut=false;
	}

	public void write(long block, int cnt ){
		// Same rule as read for choosing between the 10-byte and 16-byte forms.
		if( (block+cnt) < (1L<<32) && cnt <= 0xFFFF){
			setCDB_10_LBA(ScsiCmd.SCSI_CMD_WRITE_10,0,block,0,cnt,0);
		} else {
			setCDB_16_LBA(ScsiCmd.SCSI_CMD_WRITE_16,0,block,cnt,0,0);
		}
		fDataDirectionOut=true;
	}
	public void verify(long block, int cnt ){
		if( (block+cnt) < (1L<<32) && cnt <= 0xFFFF){
			setCDB_10_LBA(ScsiCmd.SCSI_CMD_VERIFY_10,0,block,0,cnt,0);
		} else {
			setCDB_16_LBA(ScsiCmd.SCSI_CMD_VERIFY_16,0,block,cnt,0,0);
		}
		fDataDirectionOut=false;
	}


	/**
	 * Sets the status and writes sense key, ASC and ASCQ at bytes 2, 12 and 13, where
	 * ScsiResult.evalScsiReqBlock reads them; the other sense bytes keep their values.
	 */
	public void setForceError( int sstatus, byte key,byte asc, byte ascq){
		nStatus = sstatus;
		pbSense[0]=(byte)0x70;
		pbSense[2]=key;
		pbSense[12]=asc;
		pbSense[13]=ascq;
	}
}
