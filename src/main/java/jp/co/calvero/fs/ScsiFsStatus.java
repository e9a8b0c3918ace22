/*
 * Result object for file system calls, holding an integer status code, optionally the SCSI result
 * it was derived from, a long return value and one untyped object slot. Building it from a
 * ScsiResult maps the sense ASC/ASCQ pair to a status code, and building it from an int uses the
 * code directly. The no-argument form starts as success with zero and nulls. The typed setters all
 * store into the same object slot, so only the last one set is kept, and the matching getter casts
 * it back; getStatusString turns the code into its constant name for logs.
 */
package jp.co.calvero.fs;

public class ScsiFsStatus {

    /**
     * isSuccess() compares against this value alone, so every other code counts as failure.
     */
    public static final int FS_STATUS_SUCCESS = 0;                          // 成功
    public static final int FS_STATUS_ERROR = 1;                            // その他のエラー
    public static final int FS_STATUS_MEDIA_NOT_PRESENT = 2;                // メディア無し

    public static final int FS_STATUS_FILE_NOT_FOUND = 3;                   // ファイル無し
    public static final int FS_STATUS_ALREADY_SAME_FILENAME = 4;            // 同名ファイル有り
    public static final int FS_STATUS_DISK_FULL = 5;                        // ディスク容量不足
    public static final int FS_STATUS_INVALID_HANDLE = 6;                   // オブジェクト破棄済
    public static final int FS_STATUS_INVALID_FILE_CHAR = 7;                // ファイル名に不正文字
    public static final int FS_STATUS_INVALID_FILE_PARAMETER = 8;           // ファイル操作パラメータが不正

    public static final int FS_STATUS_CREATE_ERROR = 9;                     // ネイティブオブジェクト作成に失敗
    public static final int FS_STATUS_READ_ERROR = 10;                      // リードエラー
    public static final int FS_STATUS_WRITE_ERROR = 11;                     // ライトエラー
    public static final int FS_STATUS_END_OF_FILE = 12;                     // ファイル終端
    public static final int FS_STATUS_NOT_EMPTY_SUB_DIRECTORY = 13;         // 下位ディレクトリ有り
    public static final int FS_STATUS_INVALID_PARAMETER = 14;               // 不正パラメータ
    public static final int FS_STATUS_INVALID_VOLUME_FILE = 15;             // 対応不可な論理ボリュームファイル
    public static final int FS_STATUS_UNKNOWN_FILE_SYSTEM = 16;             // 対応不可な論理ボリューム ﾌｧｲﾙｼｽﾃﾑ
    public static final int FS_STATUS_NOT_ENOUGH_MEMORY = 17;               // メモリ領域不足
    public static final int FS_STATUS_SCSI_ERROR = 18;                      // SCSIエラー
    public static final int FS_STATUS_INVALID_ENCMODE = 19;                 // 暗号モード異常
    public static final int FS_STATUS_INVALID_PASSWORD = 20;                // パスワード異常
    public static final int FS_STATUS_NOT_FOUND_DRIVER = 21;                // マウント用ドライバが無い
    public static final int FS_STATUS_TOO_LARGE_STRING = 22;                // 処理対象文字列が超過
    public static final int FS_STATUS_TOO_LARGE_VOLUME = 23;                // 論理ボリューム容量超過
    public static final int FS_STATUS_TOO_SMALL_VOLUME = 24;                // 領域不足
    public static final int FS_STATUS_OVER_MAX_MOUNT_COUNT = 25;            // 多重マウント不可
    public static final int FS_STATUS_NOT_MOUNTED = 26;                     // アンマウント済
    public static final int FS_STATUS_SET_PASSWORD_FAILURE = 27;            // パスワードセット失敗
    public static final int FS_STATUS_SET_HINT_FAILURE = 28;                // パスワードヒントセット失敗
    public static final int FS_STATUS_MOUNT_ERROR = 29;                     // マウントエラー
    public static final int FS_STATUS_REMOVAL_PREVENTED = 30;               // アンマウント不可
    public static final int FS_STATUS_WRITE_PROTECTED = 31;                 // ライト禁止エラー
    /**
     * 0x5B is 91, outside the run 0 to 31 of the other codes; getStatusString still gives it a
     * name.
     */
    public static final int FS_STATUS_NOT_IMPLEMENTED = 0x5B;               // 未実装

    /**
     * Normally one of the FS_STATUS_ constants, though setStatus and the int constructor accept
     * any value.
     */
    private int m_stat;
    /**
     * Set only when the object is built from or given a ScsiResult; null otherwise.
     */
    private ScsiResult m_res;
    /**
     * Held as a long; getReturnValue() and getClusterNumber() truncate it to int, so 0x100000005
     * comes back as 5, while getReturnValueLong() returns it whole.
     */
    private long m_ret;
    /**
     * Single slot shared by all typed setters; each call replaces whatever object was stored
     * before.
     */
    private Object m_obj;

    public String getStatusString() {

        String ret;

        // Codes without a case, such as 40, fall to the default and print as
        // FS_STATUS_UNKNOWN(00000028), in eight uppercase hex digits.
        switch(m_stat){
            case FS_STATUS_SUCCESS:
                ret="FS_STATUS_SUCCESS";
                break;

            case FS_STATUS_ERROR:
                ret="FS_STATUS_ERROR";
                break;

            case FS_STATUS_MEDIA_NOT_PRESENT:
                ret="FS_STATUS_MEDIA_NOT_PRESENT";
                break;

            case FS_STATUS_FILE_NOT_FOUND:
                ret="FS_STATUS_FILE_NOT_FOUND";
                break;

            case FS_STATUS_ALREADY_SAME_FILENAME:
                ret="FS_STATUS_ALREADY_SAME_FILENAME";
                break;

            case FS_STATUS_DISK_FULL:
                ret="FS_STATUS_DISK_FULL";
                break;

            case FS_STATUS_INVALID_HANDLE:
                ret="FS_STATUS_INVALID_HANDLE";
                break;

            case FS_STATUS_INVALID_FILE_CHAR:
                ret="FS_STATUS_INVALID_FILE_CHAR";
                break;

            case FS_STATUS_INVALID_FILE_PARAMETER:
                ret="FS_STATUS_INVALID_FILE_PARAMETER";
                break;

            case FS_STATUS_CREATE_ERROR:
                ret="FS_STATUS_CREATE_ERROR";
                break;

            case FS_STATUS_READ_ERROR:
                ret="FS_STATUS_READ_ERROR";
                break;

            case FS_STATUS_WRITE_ERROR:
                ret="FS_STATUS_WRITE_ERROR";
                break;

            case FS_STATUS_END_OF_FILE:
                ret="FS_STATUS_END_OF_FILE";
                break;

            case FS_STATUS_NOT_EMPTY_SUB_DIRECTORY:
                ret="FS_STATUS_NOT_EMPTY_SUB_DIRECTORY";
                break;

            case FS_STATUS_INVALID_PARAMETER:
                ret="FS_STATUS_INVALID_PARAMETER";
                break;

            case FS_STATUS_INVALID_VOLUME_FILE:
                ret="FS_STATUS_INVALID_VOLUME_FILE";
                break;

            case FS_STATUS_UNKNOWN_FILE_SYSTEM:
                ret="FS_STATUS_UNKNOWN_FILE_SYSTEM";
                break;

            case FS_STATUS_NOT_ENOUGH_MEMORY:
                ret="FS_STATUS_NOT_ENOUGH_MEMORY";
                break;

            case FS_STATUS_SCSI_ERROR:
                ret="FS_STATUS_SCSI_ERROR";
                break;

            case FS_STATUS_INVALID_ENCMODE:
                ret="FS_STATUS_INVALID_ENCMODE";
                break;

            case FS_STATUS_INVALID_PASSWORD:
                ret="FS_STATUS_INVALID_PASSWORD";
                break;

            case FS_STATUS_NOT_FOUND_DRIVER:
                ret="FS_STATUS_NOT_FOUND_DRIVER";
                break;

            case FS_STATUS_TOO_LARGE_STRING:
                ret="FS_STATUS_TOO_LARGE_STRING";
                break;

            case FS_STATUS_TOO_LARGE_VOLUME:
                ret="FS_STATUS_TOO_LARGE_VOLUME";
                break;

            case FS_STATUS_TOO_SMALL_VOLUME:
                ret="FS_STATUS_TOO_SMALL_VOLUME";
                break;

            case FS_STATUS_OVER_MAX_MOUNT_COUNT:
                ret="FS_STATUS_OVER_MAX_MOUNT_COUNT";
                break;

            case FS_STATUS_NOT_MOUNTED:
                ret="FS_STATUS_NOT_MOUNTED";
                break;

            case FS_STATUS_SET_PASSWORD_FAILURE:
                ret="FS_STATUS_SET_PASSWORD_FAILURE";
                break;

            case FS_STATUS_SET_HINT_FAILURE:
                ret="FS_STATUS_SET_HINT_FAILURE";
                break;

            case FS_STATUS_MOUNT_ERROR:
                ret="FS_STATUS_MOUNT_ERROR";
                break;

            case FS_STATUS_REMOVAL_PREVENTED:
                ret="FS_STATUS_REMOVAL_PREVENTED";
                break;

            case FS_STATUS_WRITE_PROTECTED:
                ret="FS_STATUS_WRITE_PROTECTED";
                break;

            case FS_STATUS_NOT_IMPLEMENTED:
                ret="FS_STATUS_NOT_IMPLEMENTED";
                break;

            default:
                ret=String.format("FS_STATUS_UNKNOWN(%08X)", m_stat);
                break;
        }

        return ret;
    }

    // SCSIのASC/ASCQからファイルシステムステータスへ変換
    private int getStatusFromScsiResult() {

        int ret = FS_STATUS_ERROR;
        // ASC goes into the high byte and ASCQ into the low byte, and masking with 0xFF keeps any
        // sign extension out of the other byte. For example, ASC 0x3A with ASCQ 0x00 gives 0x3A00
        // and so FS_STATUS_MEDIA_NOT_PRESENT.
        int asc_ascq = ((m_res.getASC() & 0xFF) << 8);
        asc_ascq |= ((m_res.getASQ() & 0xFF) << 0);

        // Only these sense pairs get their own status. Any other non-zero pair becomes
        // FS_STATUS_SCSI_ERROR, and a zero pair counts as success, since nothing else in the
        // result is read here.
        switch( asc_ascq )
        {
            case 0:             ///< 適用可能な Sense コードなし
                ret = FS_STATUS_SUCCESS;
                break;

            case 0x1100:        ///< Unrecovered Read Error
                ret = FS_STATUS_READ_ERROR;
                break;

            case 0x0C02:        ///< Write Error - Auto Reallocation Failed
                ret = FS_STATUS_WRITE_ERROR;
                break;

            // A medium change report is treated the same as no medium, so callers see
            // FS_STATUS_MEDIA_NOT_PRESENT for both.
            case 0x2800:        ///< Not Ready to Ready Change, Medium May Have Changed
            case 0x3a00:        ///< Medium not present
                ret = FS_STATUS_MEDIA_NOT_PRESENT;
                break;

            case 0x8001:        ///< ワークメモリの不十分
                ret = FS_STATUS_NOT_ENOUGH_MEMORY;
                break;

            default:
                ret = FS_STATUS_SCSI_ERROR;
                break;
        }

        return ret;
    }

    /**
     * Starting state that the other constructors build on: success, no SCSI result, zero and no
     * object.
     */
    public ScsiFsStatus() {
        this.m_stat = FS_STATUS_SUCCESS;
        this.m_res = null;
        this.m_ret = 0;
        this.m_obj = null;
    }

    public ScsiFsStatus(int stat) {
        // Calling this() first resets the other fields before the code is set.
        this();
        this.m_stat = stat;
    }

    public ScsiFsStatus(ScsiResult res) {
        this();
        // The status comes from the result's sense data alone, so a device call that reports no
        // sense pair yields success.
        this.setScsiResult(res);
    }

    public boolean isSuccess() {
        return (m_stat == FS_STATUS_SUCCESS) ? true : false;
    }

    public void setStatus(int stat){
        // Replaces only the code; a ScsiResult stored earlier is kept as it was.
        this.m_stat = stat;
    }

    public void setScsiResult(ScsiResult res){
        // Needs a non-null result, because the mapping below reads its ASC and ASCQ.
        this.m_res = res;
        this.m_stat = getStatusFromScsiResult();
    }

    public void setReturnValue(int ret){
        // Widened to long, so negative values stay negative.
        this.m_ret = ret;
    }

    public void setClusterNumber(int clus){
        // Alias of setReturnValue(int), so a cluster number shares the field with every other
        // return value.
        this.setReturnValue(clus);
    }

    public void setReturnValue(long ret){
        this.m_ret = ret;
    }

    public void setString(String str){
        // Like every setter below, this overwrites m_obj.
        this.m_obj = str;
    }

    public void setFatDirEntryInfot(FatDirEntryInfo info)
    {
        this.m_obj = info;
    }

    public void setVfatDirEnt(VfatDirEnt vlentry)
    {
        this.m_obj = vlentry;
    }

    public void setFatFile(FatFile fatFile)
    {
        this.m_obj = fatFile;
    }

    public void setFatDirectory(FatDirectory fatDir)
    {
        this.m_obj = fatDir;
    }

    public void setExFatDirEntryInfo(ExFatDirEntryInfo info)
    {
        this.m_obj = info;
    }

    public void setExFatDirEnt(ExFatDirEnt vlentry)
    {
        this.m_obj = vlentry;
    }

    public void setExFatFile(ExFatFile exFatFile)
    {
        this.m_obj = exFatFile;
    }

    public void setExFatDirectory(ExFatDirectory exFatDir)
    {
        this.m_obj = exFatDir;
    }

    public void setNtfsDirEntryInfo(NtfsDirEntryInfo info)
    {
        this.m_obj = info;
    }

    public void setNtfsFile(NtfsFile ntfsFile)
    {
        this.m_obj = ntfsFile;
    }

    public void setNtfsDirectory(NtfsDirectory ntfsDir)
    {
        this.m_obj = ntfsDir;
    }

    public void setUdfDirEntryInfo(UdfDirEntryInfo info)
    {
        this.m_obj = info;
    }

    public void setUdfFile(UdfFile udfFile)
    {
        this.m_obj = udfFile;
    }

    public  void setUdfDirectory(UdfDirectory udfDir)
    {
        this.m_obj = udfDir;
    }

    public void setJolietDirEntryInfo(JolietDirEntryInfo info)
    {
        this.m_obj = info;
    }

    public void setJolietFile(JolietFile jolietFile)
    {
        this.m_obj = jolietFile;
    }

    public void setJolietDirectory(JolietDirectory jolietDir)
    {
        this.m_obj = jolietDir;
    }

    public void setNtfs3gDirEntryInfo(Ntfs3gFs.Ntfs3gDirEntryInfo info)
    {
        this.m_obj = info;
    }

    public void setNtfs3gFile(Ntfs3gFs.Ntfs3gFile ntfs3gFile)
    {
        this.m_obj = ntfs3gFile;
    }

    public void setNtfs3gDirectory(Ntfs3gFs.Ntfs3gDirectory ntfs3gDir)
    {
        this.m_obj = ntfs3gDir;
    }

    public int getStatus(){
        return this.m_stat;
    }

    public ScsiResult getScsiResult(){
        return this.m_res;
    }

    public int getReturnValue(){
        // The narrowing cast keeps only the low 32 bits.
        return (int)this.m_ret;
    }

    public int getClusterNumber(){
        return this.getReturnValue();
    }

    public long getReturnValueLong(){
        return this.m_ret;
    }

    public String getString(){
        // Casts the shared slot; if a setter of another type wrote it last this throws
        // ClassCastException, and with nothing stored it returns null.
        return (String)this.m_obj;
    }

    // BaseDirEntryInfo
    public BaseDirEntryInfo getBaseDirEntryInfo()
    {
        // Casts to the base type, so it succeeds for any stored object whose class is
        // BaseDirEntryInfo or a subtype of it.
        return (BaseDirEntryInfo)this.m_obj;
    }

    public BaseFile getBaseFile()
    {
        // Same cast rule, for stored objects of BaseFile or any subtype.
        return (BaseFile)this.m_obj;
    }

    public BaseDirectory getBaseDirectory()
    {
        // Same cast rule, for stored objects of BaseDirectory or any subtype.
        return (BaseDirectory)this.m_obj;
    }

    public FatDirEntryInfo getFatDirEntryInfo()
    {
        return (FatDirEntryInfo)this.m_obj;
    }

    public VfatDirEnt getVfatDirEnt()
    {
        return (VfatDirEnt)this.m_obj;
    }

    public FatFile getFatFile()
    {
        return (FatFile)this.m_obj;
    }

    public FatDirectory getFatDirectory()
    {
        return (FatDirectory)this.m_obj;
    }

    public ExFatDirEntryInfo getExFatDirEntryInfo()
    {
        return (ExFatDirEntryInfo)this.m_obj;
    }

    public ExFatDirEnt getExFatDirEnt()
    {
        return (ExFatDirEnt)this.m_obj;
    }

    public ExFatFile getExFatFile()
    {
        return (ExFatFile)this.m_obj;
    }

    public ExFatDirectory getExFatDirectory()
    {
        return (ExFatDirectory)this.m_obj;
    }

    public NtfsDirEntryInfo getNtfsDirEntryInfo()
    {
        return (NtfsDirEntryInfo)this.m_obj;
    }

    public NtfsFile getNtfsFile()
    {
        return (NtfsFile)this.m_obj;
    }

    public NtfsDirectory getNtfsDirectory()
    {
        return (NtfsDirectory)this.m_obj;
    }

    public  UdfDirEntryInfo getUdfDirEntryInfo()
    {
        return (UdfDirEntryInfo)this.m_obj;
    }

    public JolietDirEntryInfo getJolietDirEntryInfo()
    {
        return (JolietDirEntryInfo)this.m_obj;
    }

    public UdfFile getUdfFile()
    {
        return (UdfFile)this.m_obj;
    }

    public UdfDirectory getUdfDirectory()
    {
        return (UdfDirectory)this.m_obj;
    }

    public JolietFile getJolietFile()
    {
        return (JolietFile)this.m_obj;
    }

    public JolietDirectory getJolietDirectory()
    {
        return (JolietDirectory)this.m_obj;
    }

    public Ntfs3gFs.Ntfs3gDirEntryInfo getNtfs3gDirEntryInfo()
    {
        // The nested types of Ntfs3gFs are stored and read back through the same shared slot as
        // all the others.
        return (Ntfs3gFs.Ntfs3gDirEntryInfo)this.m_obj;
    }

    public Ntfs3gFs.Ntfs3gFile getNtfs3gFile()
    {
        return (Ntfs3gFs.Ntfs3gFile)this.m_obj;
    }

    public Ntfs3gFs.Ntfs3gDirectory getNtfs3gDirectory()
    {
        return (Ntfs3gFs.Ntfs3gDirectory)this.m_obj;
    }

}
