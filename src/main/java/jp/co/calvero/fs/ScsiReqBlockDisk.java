/*
 * Adds block-device commands to ScsiReqBlock: cache flushes, a 16-byte capacity read, 16-byte read
 * and write, and ATA pass-through. The pass-through builder works out the data length from its
 * arguments and allocates a buffer of that size only when none exists. Each builder also sets the
 * data direction.
 */
package jp.co.calvero.fs;

/**
 *  SBC command
 */

/* (jfs)
 * (jfs)    Filesystem access library
 * (jfs)
 */
public class ScsiReqBlockDisk extends ScsiReqBlock
{

    public ScsiReqBlockDisk()
    {
        super();
    }

    public ScsiReqBlockDisk(int len)
    {
        super(len);
    }

    public void synchronizeCache10(){
        setCDB(ScsiCmd.SCSI_CMD_SYNCHRONIZE_CACHE_10, 0, 0, 0, 0, 0, 0,0,0,0);
        fDataDirectionOut=false;
        nDataLength=0;
    }

    public void synchronizeCache16(){
        setCDB(ScsiCmd.SCSI_CMD_SYNCHRONIZE_CACHE_16, 0, 0, 0, 0, 0, 0,0,0,0,  0, 0, 0,0,0,0);
        fDataDirectionOut=false;
        nDataLength=0;
    }

    public void readCapacity16( ){
        // Byte 1 carries 0x10 and byte 13 carries 0x20, an allocation length of 32 that matches
        // the buffer and nDataLength below.
        setCDB(ScsiCmd.SCSI_CMD_SERVICE_ACTION_IN_16,0x10,0,0,0,0, 0,0,0,0,   0,0,0,0x20,0,0);
        if(pbDataBuffer==null) this.pbDataBuffer = new byte[32];
        fDataDirectionOut=false;
        nDataLength=32;
    }

    @Override
    public void read16(long block, int cnt ){
        setCDB(ScsiCmd.SCSI_CMD_READ_16,0,
                (byte)(0xFF & (block >>56)),
                (byte)(0xFF & (block >>48)),
                (byte)(0xFF & (block >>40)),
                (byte)(0xFF & (block >>32)),
                (byte)(0xFF & (block >>24)),
                    (byte)(0xFF & (block >>16)),
                    (byte)(0xFF & (block >>8 )),
                    (byte)(0xFF & (block >>0 )),
                  (cnt>>24)&0xff,
                  (cnt>>16)&0xff,
                  (cnt>>8)&0xff,
                  (cnt>>0)&0xff,
                  0,
                  0);
        fDataDirectionOut=false;
    }

    @Override
    public void write16(long block, int cnt ){
        setCDB(ScsiCmd.SCSI_CMD_WRITE_16,0,
                (byte)(0xFF & (block >>56)),
                (byte)(0xFF & (block >>48)),
                (byte)(0xFF & (block >>40)),
                (byte)(0xFF & (block >>32)),
                (byte)(0xFF & (block >>24)),
                    (byte)(0xFF & (block >>16)),
                    (byte)(0xFF & (block >>8 )),
                    (byte)(0xFF & (block >>0 )),
                  (cnt>>24)&0xff,
                  (cnt>>16)&0xff,
                  (cnt>>8)&0xff,
                  (cnt>>0)&0xff,
                  0,
                  0);
        fDataDirectionOut=true;
    }

    public void ataPassThrough12( int protocol, boolean req, boolean len, int t, int features,
            int cnt, int block1, int block2, int block3, int device, int command){
        /**
         * t:
         * 01b          Feature register
         * 10b          Sector Cnt register
         * bit 3 req
         * bit 2 len
         * bit 0-1 t
         * */
        int trans_len=0;
        // protocol is shifted into bits 1 and up of byte 1, and t goes into byte 2 before the req
        // and len flags are OR-ed in.
        setCDB( ScsiCmd.SCSI_CMD_ATA_PASS_THROUGH_12, (protocol<<1), t, features,
                cnt, block1, block2, block3, device, command, 0, 0 );
        // req marks a read from the device; without it the request is marked data-out even when no
        // data moves.
        if(req) { pbCDB[2]|=0x08; fDataDirectionOut=false; }
        else fDataDirectionOut=true;
        if(len) pbCDB[2]|=0x04;
        // t 1 takes the count from features and t 2 from cnt; any other t leaves 0, so no buffer
        // is allocated.
        switch(t){
        case 1:
            trans_len=features;
            break;
        case 2:
            trans_len=cnt;
            break;
        }
        // With len set the count is taken in 512-byte units, so cnt 1 becomes 512 bytes.
        if(len) trans_len*=512;
        if(trans_len!=0 && pbDataBuffer==null)
            pbDataBuffer = new byte[trans_len];
        nDataLength=trans_len;
    }

    public void ataPassThroughIdentifyDevice(){
        // Gives byte 1 = 0x08, byte 2 = 2|0x08|0x04 = 0x0E and a 512-byte data-in buffer (t 2, cnt
        // 1, len set).
        ataPassThrough12(4,true,true,2,   0,1,   0,0,0,  0xA0, 0xEC);

    }
    public void ataPassThroughSmartReadData(){
        ataPassThrough12(4,true,true,2,   0xd0,1,   0,0x4f,  0xc2, 0xA0,0xb0);

    }
}
