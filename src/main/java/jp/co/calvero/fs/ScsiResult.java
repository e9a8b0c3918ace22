/*
 * Holds one command's outcome as status, sense key, ASC and ASCQ bytes, filled from a ScsiReqBlock
 * or from a packed int. A new object has all four set to 0xFF.
 */
package jp.co.calvero.fs;

public class ScsiResult
{
    private byte    m_ScsiStatus;
    private byte    m_SenseKey;
    private byte    m_ASC;
    private byte    m_ASQ;

    public ScsiResult() {
        m_ScsiStatus = (byte) 0xFF;
        m_SenseKey = (byte) 0xFF;
        m_ASC = (byte) 0xFF;
        m_ASQ = (byte) 0xFF;
    }

    public ScsiResult(ScsiReqBlock srb) {
        evalScsiReqBlock(srb);
    }

    public byte getScsiStatus() {
        return m_ScsiStatus;
    }

    public byte getSenseKey() {
        return m_SenseKey;
    }

    public byte getASC() {
        return m_ASC;
    }

    public byte getASQ() {
        return m_ASQ;
    }

    public int getStatusCode() {
        // Each field is taken as 0 to 255, so the default object's 0xFF fields yield -1.
        return ((m_ScsiStatus & 0xFF)<<24) | ((m_SenseKey & 0xFF)<<16) | ((m_ASC & 0xFF)<<8) | (m_ASQ & 0xFF);
    }

    /**
     * Reverses getStatusCode: 0x02052400 gives status 2, key 5, ASC 0x24 and ASCQ 0.
     */
    public void setResult(int sc) {
        m_ScsiStatus = (byte)(sc>>24);
        m_SenseKey = (byte) (sc>>16);
        m_ASC = (byte) (sc>>8);
        m_ASQ = (byte) (sc>>0);
    }

    /**
     * Sense bytes are read for any status other than GOOD, with the key masked to its low 4 bits;
     * a GOOD status zeroes all three.
     */
    public void evalScsiReqBlock(ScsiReqBlock srb) {
        byte[] pbSense;

        pbSense = srb.getSenseBuffer();

        m_ScsiStatus = (byte) srb.getScsiStatus();

        //CHECK CONDITION
        if ( m_ScsiStatus != ScsiCmd.SCSI_STAT_GOOD ) {
            m_SenseKey  = (byte)(pbSense[2] & 0x0F);
            m_ASC       = pbSense[12];
            m_ASQ       = pbSense[13];
        } else {
            m_SenseKey      = 0;
            m_ASC           = 0;
            m_ASQ           = 0;
        }
    }

    /**
     * -1 in any argument matches any value; any status other than CHECK CONDITION returns false.
     */
    public boolean compSenseCode(int sense_key, int asc, int asq ) {

        //CHECK CONDITION
        if ( m_ScsiStatus != ScsiCmd.SCSI_STAT_CHECK_CONDITION ) return false;

        if ( sense_key!=-1 && m_SenseKey != sense_key ) return false;
        if ( asc!=-1 && m_ASC != asc ) return false;
        if ( asq!=-1 && m_ASQ != asq ) return false;

        return true;
    }

    public boolean compSenseCode(int asc, int asq ) {
        return compSenseCode(-1,asc,asq);
    }
}
