/*
 * Adapts an NTFS library wrapper (ntfs3g) to this package's SCSI file-system interfaces.
 * Ntfs3gTransactor is handed to ntfs3g.initfs and serves its byte-level reads, writes and queries
 * with sector I/O on the underlying device. Ntfs3gDirectory keeps an in-memory doubly linked list
 * of Ntfs3gDirEntryInfo nodes, loaded from readdir and getattr when it is opened. It edits that
 * list as entries are created, deleted or moved. Ntfs3gFile reads and writes through an
 * ntfs3g.file handle at its own cursor. init must run before any other call, because it creates
 * m_ntfs3g and opens the root directory that every path starts from.
 */
package jp.co.calvero.fs;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import jp.co.calvero.io.File;

public class Ntfs3gFs extends ScsiFs{

    /**
     * Block device callbacks for the NTFS library. open must run first, because it sets the sector
     * geometry and the 64 KiB bounce buffer that pread and pwrite use for partial sectors and
     * large transfers.
     */
    public class Ntfs3gTransactor implements ntfs3g.Transactor{

        byte[] m_tmp;

        /**
         * Sector length in bytes, its low-bit mask and its log2 shift, used to split byte offsets
         * into sector numbers and in-sector remainders.
         */
        int m_sectorLen;
        int m_sectorMask;
        int m_sectorShift;

        File.ScsiCmdLun scl = m_dev.getScsiCmdLun();

        @Override
        public int open() {

            // The loop counts the trailing one bits of the mask. For a power-of-two sector size
            // that count is log2 of the size: 512 gives mask 511 and shift 9.
            m_sectorLen = getSectorSize();
            m_sectorMask = (m_sectorLen - 1) & 0xffff;

            m_sectorShift = 0;
            for( ;m_sectorShift < 32 && (m_sectorMask & (1 << m_sectorShift)) != 0 ;m_sectorShift += 1 );

            // Bounce buffer for partial sectors and chunked transfers. Its length caps each
            // middle-chunk transfer in pread and pwrite at 65536 bytes.
            m_tmp = new byte[ 65536 ];
            return 0;
        }

        @Override
        public int close() {

            m_tmp = null;
            return 0;
        }

        @Override
        public long seek(long offset, int origin) {

            return 0;
        }

        @Override
        public long pread(byte[] buf, long size, long offset) {

            if( size > Integer.MAX_VALUE )
                return 0;

            long t = ntfs3g.stmeasure();

            // Only the low bits survive the mask, so truncating the long offset to int does not
            // change the in-sector remainder.
            int offLo = ((int)offset) & m_sectorMask;
            int sizeLo = ((int)size) & m_sectorMask;

            //オフセット、サイズともセクタ境界の場合は一気に読み込み
            if( offLo == 0 && sizeLo == 0 ){

                // Aligned case: whole sectors go straight into the caller's buffer with no copy
                // through m_tmp.
                ScsiFsStatus st = readSector( offset >> m_sectorShift, (int)(size >> m_sectorShift), buf );
                m_ntfs3g.enmeasure(t, "read_noofs", size);
                return st.isSuccess()? size: 0;
            }

            //セクタ単位で読み込み

            int loc = 0;

            // Unaligned start: read the whole first sector and copy only its tail, capped at size
            // when the request ends inside that same sector.
            if( offLo != 0 ){

                int szTmp = m_sectorLen - offLo;
                if( szTmp > size )
                    szTmp = (int)size;

                ScsiFsStatus st = readSector( offset >> m_sectorShift, 1, m_tmp );
                if( !st.isSuccess() )
                    return 0;

                ByteArray.memcpy(buf, loc, m_tmp, offLo, szTmp);
                loc += szTmp;
                offset += szTmp;

                size -= szTmp;
                // The remainder is recomputed because the head consumed bytes. The rest now starts
                // on a sector boundary, so only its length can leave a partial tail.
                sizeLo = (int)size & m_sectorMask;
            }

            // Whole-sector byte count between the head and the tail, read in chunks no larger than
            // m_tmp.
            long i = size - sizeLo;

            for( ;i > 0; ){

                int sz = 0;
                if( i > m_tmp.length )
                    sz = m_tmp.length;
                else
                    sz = (int)i;

                ScsiFsStatus st = readSector( offset >> m_sectorShift, sz >> m_sectorShift, m_tmp );
                if( !st.isSuccess() )
                    return loc;

                ByteArray.memcpy(buf, loc, m_tmp, 0, sz);
                loc += sz;
                offset += sz;
                i -= sz;
            }

            // Tail: read one full sector and keep only its first sizeLo bytes.
            if( sizeLo > 0 ){

                ScsiFsStatus st = readSector( offset >> m_sectorShift, 1, m_tmp );
                if( !st.isSuccess() )
                    return loc;

                ByteArray.memcpy(buf, loc, m_tmp, 0, sizeLo);
                loc += sizeLo;
            }

            m_ntfs3g.enmeasure(t, "read_ofs", loc );

            return loc;
        }

        @Override
        public long pwrite(byte[] buf, long size, long offset) {

            if( size > Integer.MAX_VALUE ){
                return 0;
            }

            long t = ntfs3g.stmeasure();

            int offLo = ((int)offset) & m_sectorMask;
            int sizeLo = ((int)size) & m_sectorMask;

            //オフセット、サイズとも、セクタの境界の場合、いっきに書き込み
            if( offLo == 0 && sizeLo == 0 ){

                ScsiFsStatus st = writeSector( offset >> m_sectorShift, (int)(size >> m_sectorShift), buf );
                m_ntfs3g.enmeasure(t, "write_noofs", size );
                return st.isSuccess()? size: 0;
            }

            int loc = 0;
            // Head sector: read it, overlay the caller's bytes from offLo onward, then write the
            // whole sector back.
            if( offLo != 0 ){

                int i = m_sectorLen - offLo;

                if( i > size )
                    i = (int)size;

                ScsiFsStatus st = readSector( offset >> m_sectorShift, 1, m_tmp );
                if( !st.isSuccess() )
                    return 0;

                ByteArray.memcpy( m_tmp, offLo, buf, loc, i);

                st = writeSector( offset >> m_sectorShift, 1, m_tmp );
                if( !st.isSuccess() )
                    return 0;

                offset += i;
                loc += i;

                size -= i;
                sizeLo = (int)size & m_sectorMask;
            }

            long i = size - sizeLo;

            for( ;i > 0; ){

                int sz = 0;
                if( i > m_tmp.length ){
                    sz = m_tmp.length;
                }else{
                    sz = (int)i;
                }

                // Whole sectors are staged in m_tmp before writing, so the caller's buffer is sent
                // from index loc rather than from 0.
                ByteArray.memcpy( m_tmp, 0, buf, loc, sz);
                ScsiFsStatus st = writeSector( offset >> m_sectorShift, sz >> m_sectorShift, m_tmp );
                if( !st.isSuccess() )
                    return loc;

                loc += sz;
                offset += sz;
                i -= sz;
            }

            // Tail sector: read it, replace its first sizeLo bytes, then write it back, so the
            // rest of the sector keeps its old contents.
            if( sizeLo > 0 ){

                ScsiFsStatus st = readSector( offset >> m_sectorShift, 1, m_tmp );
                if( !st.isSuccess() )
                    return loc;

                ByteArray.memcpy( m_tmp, 0, buf, loc, sizeLo);

                st = writeSector( offset >> m_sectorShift, 1, m_tmp );
                if( !st.isSuccess() )
                    return loc;

                loc += sizeLo;
            }

            m_ntfs3g.enmeasure(t, "write_ofs", loc );

            return loc;
        }

        @Override
        public int sync() {

            ScsiFsStatus st = flush();
            if( !st.isSuccess() )
                return -1;

            return 0;
        }

        @Override
        public long get(String key) {

            if( m_dev.isVolFileCmd() || scl == null || !( scl.cmd instanceof UsbBotDev ) )
                return -1;

            if( key.equalsIgnoreCase("fd") ||
                key.equalsIgnoreCase("epin") ||
                key.equalsIgnoreCase("epout") ){
                return ((UsbBotDev)scl.cmd).get(key);
            }
            if( key.equalsIgnoreCase("lun") )
                return scl.lun;
            if( key.equalsIgnoreCase("bps") )
                return getSectorSize();
            if( key.equalsIgnoreCase("offset") )
                return m_lba;
            if( key.equalsIgnoreCase("capacity") )
                return m_nVolumeSectorCount;
            return -1;
        }

        @Override
        public Semaphore getSemaphore() {

            if( scl.cmd instanceof UsbBotDev )
                return ((UsbBotDev)scl.cmd).getSemaphore();
            return null;
        }
    }

    /**
     * Cached directory entry and node of the owning directory's doubly linked list. A null stat
     * stands for the root entry that init creates.
     */
    public class Ntfs3gDirEntryInfo implements BaseDirEntryInfo {

        private String m_name;
        private ntfs3g.stat m_stat;
        protected Ntfs3gDirEntryInfo m_next;
        protected Ntfs3gDirEntryInfo m_prev;

        public Ntfs3gDirEntryInfo(String name, ntfs3g.stat stat) {

            m_name = name;
            m_stat = stat;
        }

        /**
         * Drops every reference. Any getter that dereferences m_stat will fail on the node after
         * this, so removeInfo and removeAllInfo must be the last users of it.
         */
        public void free() {

            m_name = null;
            m_stat = null;
            m_prev = null;
            m_next = null;
        }

        public String getName() { return m_name; }
        public boolean isReadOnly() {

            if( m_stat == null )
                return false;
            return m_stat.isReadOnly();
        }
        public boolean isDirectory() {

            // Treats a stat-less entry, such as the root, as a directory.
            if( m_stat == null )
                return true;
            return m_stat.isDirectory();
        }
        public boolean isHidden() {

            if( m_stat == null )
                return false;
            return m_stat.isHidden();
        }
        public DateTimeInfo getDateTimeLastModified() {

            return new DateTimeInfo() {
                {
                    // The stat holds modification time in seconds, and DateTimeInfo takes Java
                    // milliseconds, hence the factor of 1000.
                    setJavaTime(m_stat.mtime() * 1000L);
                }
            };
        }
        public void setDateTimeLastModified(DateTimeInfo lastModified) {

            // Changes only the cached stat. moveEntry then pushes the value to disk with utime.
            m_stat.m_mtime = lastModified.getJavaTime() / 1000;
        }
        public long getFileSize() { return m_stat.length(); }
        /**
         * Adjusts only the cached size. Ntfs3gFile.write uses it to track growth past the old end
         * of file.
         */
        public void addFileSize(long add) { m_stat.m_size += add; }
        /**
         * Keeps the low 28 mode bits and packs the four attribute flags into bits 28 to 31. For
         * example, ReadOnly plus Hidden gives flag 3, which ORs 0x30000000 into the mode.
         */
        public void setAttribute( FileAttribute attr ) {

            int mode = m_stat.m_mode & 0x0fffffff;
            int flag = 0;

            flag |=( attr.m_ReadOnly? 1: 0 );
            flag |=( attr.m_Hidden? 2: 0 );
            flag |=( attr.m_System? 4: 0 );
            flag |=( attr.m_Archive? 8: 0 );

            m_stat.m_mode = mode | (flag << 28);
        }
        public boolean isDotOnly() { return false; }
        public boolean isVolumeLabel() { return false; }

    }

    /**
     * Directory view that loads its entries once in open and afterwards answers lookups from that
     * in-memory list. Create, delete and move keep the list in step with the changes they make on
     * disk.
     */
    public class Ntfs3gDirectory implements BaseDirectory {

        private Ntfs3gFs m_fs;
        private Ntfs3gDirectory m_parent;
        /**
         * Cache of the last subdirectory opened from this one, keyed by its name ignoring case. It
         * is cleared when that entry is deleted or moved.
         */
        private Ntfs3gDirectory m_prevDir;
        private String m_prevDirName;
        private String m_fullPath;
        private Ntfs3gDirEntryInfo m_info;
        private Ntfs3gDirEntryInfo m_head;
        private Ntfs3gDirEntryInfo m_tail;
        private Semaphore m_sem;

        public Ntfs3gDirectory(Ntfs3gFs fs, Ntfs3gDirectory parent) {

            m_fs = fs;
            m_parent = parent;
            m_fullPath = null;
            m_info = null;
            m_tail = m_head = null;
            // Binary semaphore that serializes createFile, deleteFile, deleteSubDirectory and
            // createSubDirectory on this directory.
            m_sem = new Semaphore(1);
        }

        public Ntfs3gFs getFileSystem() { return m_fs; }
        public boolean isRoot() { return m_parent == null; }
        public int getClusterSize() { return m_fs.getClusterSize(); }
        public String getFullPath() { return m_fullPath; }
        /**
         * Child path for a name. The root yields "/name" and other directories yield their own
         * full path plus "/name".
         */
        public String getFullPath( String name ) { return (isRoot()? "": m_fullPath) + "/" + name; }
        public Ntfs3gDirEntryInfo getDirEntryInfo() { return m_info; }
        public Ntfs3gDirEntryInfo getHead() { return m_head; }
        public Ntfs3gDirEntryInfo getNext( BaseDirEntryInfo entry ) {

            if( entry != null )
                return ((Ntfs3gDirEntryInfo)entry).m_next;
            return null;
        }

        /**
         * Appends at the tail. The node's links are reset first, so a node taken from another list
         * cannot bring stale neighbours with it.
         */
        private void addInfo( Ntfs3gDirEntryInfo info ) {

            info.m_prev = info.m_next = null;

            if( m_tail == null )
                m_head = m_tail = info;
            else{
                m_tail.m_next = info;
                info.m_prev = m_tail;
                m_tail = info;
            }
        }

        /**
         * Unlinks the node, moving head or tail when it sat at an end, and then frees the node.
         */
        private void removeInfo( Ntfs3gDirEntryInfo info ) {

            Ntfs3gDirEntryInfo p = info.m_prev;
            Ntfs3gDirEntryInfo n = info.m_next;

            if( p != null )
                p.m_next = n;
            else
                m_head = n;
            if( n != null )
                n.m_prev = p;
            else
                m_tail = p;

            info.free();
        }

        private void removeAllInfo() {

            // Each next link is read before free clears it, so the walk can go on.
            Ntfs3gDirEntryInfo p = m_head, n;

            for(; p != null; p = n ){

                n = p.m_next;

                p.free();
            }

            p = m_head = m_tail = null;
        }

        /**
         * Matches by object identity, so only a node that belongs to this list is found.
         */
        protected Ntfs3gDirEntryInfo searchInfo( Ntfs3gDirEntryInfo info ){

            for( Ntfs3gDirEntryInfo p = m_head; p != null; p = p.m_next ){

                if( info == p )
                    return p;
            }
            return null;
        }

        /**
         * Matches names ignoring case. The first match in list order wins.
         */
        protected Ntfs3gDirEntryInfo searchInfo( String name ){

            for( Ntfs3gDirEntryInfo p = m_head; p != null; p = p.m_next ){

                if( name.equalsIgnoreCase(p.m_name) )
                    return p;
            }
            return null;
        }

        public void close() { removeAllInfo(); }

        @Override
        public void acquire() throws InterruptedException {
            m_sem.acquire();
        }

        @Override
        public void release() {
            m_sem.release();
        }

        /**
         * Replaces the cached list with a fresh listing of the entry's path. The path is "/" for
         * the root, "/name" under the root, and the parent's path plus "/name" deeper down. "."
         * and "..", entries with no attributes, and entries that are neither file nor directory
         * are all skipped. A null listing gives READ_ERROR.
         */
        public ScsiFsStatus open( Ntfs3gDirEntryInfo info ) {

            if( info == null )
                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND );

            close();
            m_info = info;

            m_fullPath = isRoot()? "/" :
                (m_parent.isRoot()? "": m_parent.getFullPath() ) + "/" + m_info.getName();

            try{

                String[] names = m_ntfs3g.readdir(m_fullPath);
                if( names == null )
                    throw new IOException();

                for( String name: names ){

                    if( name.equalsIgnoreCase(".") ||
                        name.equalsIgnoreCase("..") )
                        continue;

                    String fullPath = getFullPath( name );
                    ntfs3g.stat stat = m_ntfs3g.getattr(fullPath);
                    if( stat != null ){
                        if( !stat.isDirectory() && !stat.isFile() )
                            continue;

                        addInfo( new Ntfs3gDirEntryInfo( name, stat ) );
                    }
                }
            }catch( IOException e ){
                e.printStackTrace();
                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_READ_ERROR );
            }

            return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_SUCCESS );
        }

        @Override
        public ScsiFsStatus getSubDirectory(String name) {

            if( name == null )
                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND );

            if( name.equalsIgnoreCase( m_prevDirName ) ){
                ScsiFsStatus status = new ScsiFsStatus( ScsiFsStatus.FS_STATUS_SUCCESS );
                status.setNtfs3gDirectory(m_prevDir);
                return status;
            }

            return getSubDirectory(searchInfo( name ));
        }

        @Override
        public ScsiFsStatus getSubDirectory(BaseDirEntryInfo baseInfo) {

            Ntfs3gDirectory dir = null;
            Ntfs3gDirEntryInfo info = (Ntfs3gDirEntryInfo)baseInfo;

            if( info == null )
                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND );
            if( !info.isDirectory() )
                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER );

            if( info.m_name.equalsIgnoreCase( m_prevDirName ) ){
                ScsiFsStatus status = new ScsiFsStatus( ScsiFsStatus.FS_STATUS_SUCCESS );
                status.setNtfs3gDirectory(m_prevDir);
                return status;
            }

            // A new child directory is opened for every miss. Only a successful open is remembered
            // in the cache, and a failure clears it.
            dir = new Ntfs3gDirectory( m_fs, this );
            ScsiFsStatus status = dir.open(info);

            if( !status.isSuccess() )
                dir = null;

            status.setNtfs3gDirectory( dir );
            m_prevDir = dir;
            m_prevDirName = dir == null? null: info.m_name;

            return status;
        }

        @Override
        public ScsiFsStatus openFile(BaseDirEntryInfo baseInfo) {

            Ntfs3gDirEntryInfo info = (Ntfs3gDirEntryInfo)baseInfo;

            info = searchInfo(info);

            if( info == null )
                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND );
            if( info.isDirectory() )
                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER );

            Ntfs3gFile file = new Ntfs3gFile();
            ScsiFsStatus status = file.open(this, info);
            if( status.isSuccess() )
                status.setNtfs3gFile(file);

            return status;
        }

        @Override
        public ScsiFsStatus createFile(String fileName, long size, boolean readOnly, boolean archive, boolean hidden, boolean system) {

            // Every exit taken after acquire succeeds calls release. If acquire itself is
            // interrupted, the code falls through to ERROR without releasing.
            try {
                acquire();
                String fname = FatDirectory.trimFileName(fileName);

                // Duplicate names are rejected ignoring case, which matches the lookup rule of
                // searchInfo.
                if( searchInfo(fname) != null ){
                    release();
                    return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME);
                }

                Ntfs3gFile file = new Ntfs3gFile();
                ScsiFsStatus status = file.create(this, fname);

                if( status.isSuccess() ){
                    status.setNtfs3gFile(file);
                    // The list takes the entry that the file built from a fresh getattr, so the
                    // file and the directory share that one node and its size updates.
                    addInfo(file.m_info);
                }

                release();
                return status;

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
        }

        @Override
        public ScsiFsStatus deleteFile(String fileName) {

            try{

                acquire();
                String fname = FatDirectory.trimFileName(fileName);

                Ntfs3gDirEntryInfo info = searchInfo(fname);
                if( info == null ){
                    release();
                    return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
                }

                String fullPath = getFullPath(fname);
                // A nonzero unlink result is turned into IOException so that one handler both
                // releases the semaphore and reports ERROR.
                if( m_ntfs3g.unlink(fullPath) != 0 ){
                    throw new IOException();
                }
                removeInfo(info);
                release();

                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_SUCCESS );
            }catch(InterruptedException e){
                e.printStackTrace();
            }catch(IOException e){
                release();
                e.printStackTrace();
            }
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
        }

        @Override
        public ScsiFsStatus deleteSubDirectory(String dirName) {

            try{

                acquire();
                String fname = FatDirectory.trimFileName(dirName);

                Ntfs3gDirEntryInfo info = searchInfo(fname);
                if( info == null ){
                    release();
                    return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
                }

                String fullPath = getFullPath(fname);
                // The directory is removed on disk before the list changes. A failure leaves the
                // cached list untouched.
                if( m_ntfs3g.rmdir(fullPath) != 0 ){
                    throw new IOException();
                }

                // When the removed directory is the cached subdirectory, that object is closed and
                // the cache is cleared, so a later lookup of the same name cannot return it.
                if( info.m_name.equalsIgnoreCase(m_prevDirName) ){
                    m_prevDirName = null;
                    m_prevDir.close();
                    m_prevDir = null;
                }
                removeInfo(info);
                release();

                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_SUCCESS );
            }catch(InterruptedException e){
                e.printStackTrace();
            }catch(IOException e){
                release();
                e.printStackTrace();
            }
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
        }

        @Override
        public ScsiFsStatus createSubDirectory(String dirName, boolean readOnly, boolean hidden, boolean system) {

            try{

                acquire();
                String fname = FatDirectory.trimFileName(dirName);

                if( searchInfo( fname ) != null ){
                    release();
                    return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME);
                }

                String path = getFullPath( fname );
                // After mkdir, attributes are read back so that the new list entry carries real
                // stat data.
                if( m_ntfs3g.mkdir( path ) != 0 ){
                    throw new IOException();
                }

                ntfs3g.stat stat = m_ntfs3g.getattr( path );
                if( stat == null ){
                    throw new IOException();
                }

                // The new directory is opened at once and its entry node is added here, so the
                // returned directory and this list share that node.
                Ntfs3gDirectory dir = new Ntfs3gDirectory( m_fs, this);
                ScsiFsStatus status = dir.open( new Ntfs3gDirEntryInfo( fname, stat ) );
                if( status.isSuccess() ){
                    status.setNtfs3gDirectory( dir );
                    addInfo( dir.m_info );
                }
                release();
                return status;

            }catch(InterruptedException e){
                e.printStackTrace();
            }catch(IOException e){
                release();
                e.printStackTrace();
            }
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
        }

        @Override
        public ScsiFsStatus moveEntry(String fileName, BaseDirectory dir, String newName) {

            return moveEntry(fileName, dir, newName, null, null);
        }

        @Override
        public ScsiFsStatus moveEntry(String fileName, BaseDirectory dirArg, String newName, FileAttribute fa, DateTimeInfo lastModified) {

            // A null directory means this one; another directory moves the entry there.
            Ntfs3gDirectory dir = dirArg == null? this: (Ntfs3gDirectory)dirArg;

            // Unlike create and delete, this path does not take the directory semaphore.
            String fname = FatDirectory.trimFileName(fileName);
            Ntfs3gDirEntryInfo info = searchInfo(fname);
            if( info == null )
                return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);

            // A null new name keeps the old one (setLastModified).
            String fnewName = newName == null? info.m_name: FatDirectory.trimFileName(newName);
            // A name clash is checked only when renaming. With a null newName the entry stays
            // under its own name, and only the time update and list refresh take place.
            if( newName != null && dir.searchInfo(fnewName) != null )
                return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME);

            try{
                String path = getFullPath(fname);
                String newpath = dir.getFullPath(fnewName);
                // The rename is skipped when newName is null. In that case the target directory
                // and name equal the source only when dirArg is null or this directory.
                if( newName != null && m_ntfs3g.rename(path, newpath) != 0 )
                    throw new IOException();

                // A new entry is built from fresh attributes rather than reusing the old node,
                // because removeInfo frees the old one.
                ntfs3g.stat stat = m_ntfs3g.getattr(newpath);
                if( stat == null )
                    throw new IOException();

                Ntfs3gDirEntryInfo newInfo = new Ntfs3gDirEntryInfo(fnewName, stat);

                if( lastModified != null ){
                    newInfo.setDateTimeLastModified(lastModified);
                    // Writes the new mtime to disk while keeping the current access time.
                    if( m_ntfs3g.utime(newpath, newInfo.m_stat.atime(), newInfo.m_stat.mtime()) != 0 )
                        throw new IOException();
                }

                if( info.m_name.equalsIgnoreCase(m_prevDirName) ){
                    m_prevDirName = null;
                    m_prevDir.close();
                    m_prevDir = null;
                }
                // The old node leaves this list and the new one is appended to the target list,
                // which is this same list when no directory was given.
                removeInfo( info );
                dir.addInfo( newInfo );

                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_SUCCESS ) { { setNtfs3gDirEntryInfo(newInfo); } };

            }catch(IOException e){
                e.printStackTrace();
            }
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
        }
    }

    /**
     * Open file with its own byte cursor. It shares its Ntfs3gDirEntryInfo with the directory
     * list, so the directory sees size growth from write.
     */
    public class Ntfs3gFile implements BaseFile {

        private Ntfs3gDirectory m_dir;
        private Ntfs3gFs m_fs;
        private Ntfs3gDirEntryInfo m_info;
        private ntfs3g.file m_file;
        private long m_curPos;

        /**
         * A handle counts as open only when it exists and its native file pointer is nonzero.
         */
        private boolean isOpened() {

            if( m_file == null )
                return false;
            return m_file.m_fip == 0? false: true;
        }

        /**
         * Releases the native handle if it is open and drops every reference. Read and write
         * afterwards return INVALID_HANDLE.
         */
        public void close() {

            try{

                if( isOpened() )
                    m_file.release();
                m_file = null;

                m_dir = null;
                m_fs = null;
                m_info = null;

            }catch(IOException e){
                e.printStackTrace();
            }
        }

        @Override
        public ScsiFsStatus read(byte[] b, int offset, int len) {

            if( !isOpened() )
                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_INVALID_HANDLE );

            if( m_curPos >= m_info.getFileSize() )
                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_END_OF_FILE );

            try{

                long rd = 0;

                // With a nonzero offset the read goes through a temporary array and is copied in,
                // since the library call fills an array from index 0.
                if( offset != 0 ){

                    byte[] p = new byte[len];
                    rd = m_file.read(p, len, m_curPos);
                    if( rd > 0 )
                        ByteArray.memcpy(b, offset, p, 0, (int)rd);
                }else
                    rd = m_file.read(b, len, m_curPos);

                if( rd > 0 ){

                    m_curPos += rd;
                }else
                    throw new IOException();

                long bytesRead = rd;

                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_SUCCESS ) { { setReturnValue( bytesRead ); } };
            }catch(IOException e){
                e.printStackTrace();
            }

            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_READ_ERROR) { { setReturnValue(0); } };
        }

        @Override
        public ScsiFsStatus write(byte[] b, int offset, int len) {

            if( !isOpened() )
                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_INVALID_HANDLE );

            try{

                long wr = 0;
                if( offset != 0 ){

                    byte[] p = new byte[len];
                    ByteArray.memcpy(p, 0, b, offset, len);
                    wr = m_file.write(p, len, m_curPos);
                }else
                    wr = m_file.write(b, len, m_curPos);

                if( wr > 0 )
                    m_curPos += wr;
                else
                    throw new IOException();

                // Grows the cached size only by how far the cursor passed it. Size 100 with cursor
                // 90 and 20 bytes written moves the cursor to 110 and adds 10.
                m_info.addFileSize( Math.max( 0, m_curPos - m_info.getFileSize() ) );
                long bytesWritten = wr;
                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_SUCCESS ) { { setReturnValue(bytesWritten); } };
            }catch(IOException e){
                e.printStackTrace();
            }
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_WRITE_ERROR) { { setReturnValue(0); } };
        }

        @Override
        public void flush() {

            //フラッシュなくてもおｋ
        }

        @Override
        public long getFileSize() { return m_info.getFileSize(); }
        @Override
        public void seek(long offset) {

            if( offset < m_info.getFileSize() )
                m_curPos = offset;
        }

        @Override
        public long getCurrentPos() { return m_curPos; }

        /**
         * Opens the entry's path under the directory, with the cursor at 0. Any IOException from
         * the library is reported as FILE_NOT_FOUND.
         */
        public ScsiFsStatus open(Ntfs3gDirectory dir, Ntfs3gDirEntryInfo info) {

            m_dir = dir;
            m_fs = m_dir.getFileSystem();
            m_info = info;

            try {
                m_file = m_ntfs3g.open( m_dir.getFullPath( m_info.getName() ) );
                m_curPos = 0;

            } catch (IOException e) {
                e.printStackTrace();
                return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
            }

            return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_SUCCESS ) { { setNtfs3gFile(Ntfs3gFile.this); } };
        }

        /**
         * Creates the file on disk, then builds its entry from getattr. If getattr fails, the new
         * handle is closed and FILE_NOT_FOUND is returned, while the file stays on disk.
         */
        public ScsiFsStatus create(Ntfs3gDirectory dir, String fname) {

            m_dir = dir;
            m_fs = m_dir.getFileSystem();

            try {

                String fullPath = m_dir.getFullPath(fname);

                m_file = m_ntfs3g.create( fullPath );
                if( m_file == null )
                    throw new IOException();
                m_curPos = 0;

                ntfs3g.stat stat = m_ntfs3g.getattr(fullPath);
                if( stat == null ) {
                    close();
                    throw new IOException();
                }

                m_info = new Ntfs3gDirEntryInfo( fname, stat );

            } catch (IOException e) {
                e.printStackTrace();
                return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND ) { { setNtfs3gFile(null); } };
            }

            return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_SUCCESS ) { { setNtfs3gFile(Ntfs3gFile.this); } };
        }
    }

    ntfs3g m_ntfs3g;
    Ntfs3gDirectory m_root;

    /**
     * Cached statfs result. It is filled lazily by updateSfs and refreshed only on forced calls.
     */
    ntfs3g.statvfs m_sfs = null;

    public Ntfs3gFs( ScsiDisk dev ) { super(dev); }
    public Ntfs3gFs( ScsiDisk dev, long offset, long capacity ) { super(dev, offset, capacity); }

    @Override
    public ScsiFsStatus init() {

        m_ntfs3g = new ntfs3g();

        if( m_ntfs3g.initfs(new Ntfs3gTransactor()) ){

            m_FsMode = FSMODE_NTFS;
            m_root = new Ntfs3gDirectory( this, null );
            m_root.open( new Ntfs3gDirEntryInfo( "/", null ) );
            return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_SUCCESS );
        }
        return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM );
    }

    @Override
    public Ntfs3gDirectory getRootDirectory() { return m_root; }

    /**
     * Fetches statfs when nothing is cached yet or when forced. A failure leaves the earlier
     * value, or null, in place.
     */
    private void updateSfs( boolean force ) {

        if( m_sfs == null || force ){
            try {
                m_sfs = m_ntfs3g.statfs();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public ScsiFsStatus getTotalClusters() {

        // Total blocks change rarely, so the cached statistics are enough here.
        updateSfs(false);
        if( m_sfs != null ){
            return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_SUCCESS ) { { setReturnValue( m_sfs.blocks() ); } };
        }
        return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_ERROR );
    }
    @Override
    public ScsiFsStatus getFreeClusters(boolean rescan) {

        // Free space can change after any write, so statistics are always refreshed here whatever
        // rescan is.
        updateSfs( true );
        if( m_sfs != null ){
            return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_SUCCESS ) { { setReturnValue( m_sfs.bavail() ); } };
        }
        return new ScsiFsStatus( ScsiFsStatus.FS_STATUS_ERROR );
    }
    @Override
    public int getClusterSize() {

        updateSfs(false);
        // Uses the fragment size as the cluster size, and 0 when statistics cannot be read.
        return m_sfs != null? (int)m_sfs.frsize(): 0;
    }
    @Override
    public ScsiFsStatus getVolumeLabel() {

        try{
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS) { { setString(m_ntfs3g.volname()); } };
        }catch(IOException e){
        }
        return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
    }
    @Override
    public ScsiFsStatus flush() { return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS); }
    @Override
    public void purge() {

        try {
            m_ntfs3g.termfs();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.purge();
    }
    @Override
    public void close() {

        try {
            m_ntfs3g.termfs();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.close();
    }
}
