/*
 * Keeps one FAT directory in memory and writes its changes back to disk. On open,
 * readDirectoryEntryVFAT walks every slot through VfatDirEntReader and builds a doubly linked list
 * of FatDirEntryInfo records, plus a count of each short name in m_map. Lookups, file and folder
 * creation, deletion, moves and attribute edits work on that list and rewrite the matching slots.
 * Subdirectory clusters pass through a buffer holding the current cluster and its successor back
 * to back, so a slot set that crosses a cluster boundary is edited in one pass. Entries listed
 * with cluster 0 live in the fixed root area and are written through the file system's root
 * buffer. Before adding, deleting or moving an entry, repairDirEnt gives new "~n" short names to
 * entries whose short name is duplicated or contains spaces.
 */
package jp.co.calvero.fs;

import android.annotation.SuppressLint;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

@SuppressLint("NewApi")
public class FatDirectory implements BaseDirectory
{
	private static final boolean no_charset_modify = false;
	/**
	 * While false, makeShortFileName upper-cases the ASCII letters it places in a generated short
	 * name.
	 */
	private static final boolean no_sfn_modify = false;
	private static final boolean no_sfn_space_modify = false;

	/**
	 * Decodes only the raw 11 bytes of a volume label entry; every other short name is decoded as
	 * US-ASCII.
	 */
	public static Charset m_charSet = Charset.forName("US-ASCII");
	private static final Charset m_usAscii = Charset.forName("US-ASCII");

	/**
	 * Results that addEntry and modifyEntry switch on; isNeedLongFileName produces them.
	 */
	final int INLF_LONG_FILENAME = 0;
	final int INLF_SHORT_FILENAME = 1;
	final int INLF_USE_INVALID_CHAR = 2;

	/**
	 * One permit, taken by createFile, deleteFile, createSubDirectory and deleteSubDirectory and
	 * exposed through acquire and release.
	 */
	private Semaphore m_semaphore; 
	private FatFs m_fs;
	/**
	 * m_clusStart is the directory's first cluster, 0 after close. m_clusCur and m_clusNext name
	 * the clusters held in the first and second halves of m_buffer, and 0 marks a half as holding
	 * nothing.
	 */
	private int m_clusStart, m_clusCur, m_clusNext;
	/**
	 * For a subdirectory this is two clusters long: bytes [0, clusterSize) hold m_clusCur and
	 * [clusterSize, 2*clusterSize) hold m_clusNext. For the fixed root it is the buffer returned
	 * by the file system.
	 */
	private byte[] m_buffer;
	
	/**
	 * Per-directory copies of clusters already read, each with the successor known when it was
	 * stored. The search is linear. writeCluster refreshes these copies so later reads match the
	 * disk, and close leaves them in place.
	 */
	ArrayList<DirectoryClusterCache> m_clusList;
	/**
	 * The entry describing this directory itself. open(int, String) writes into it, so it must
	 * already be set, as open(FatDirEntryInfo) and openRootDirForFat16 do.
	 */
	private FatDirEntryInfo m_dirEntryInfo;
	private String m_dirEntryName;

	/**
	 * Head and tail of the list, kept in the order the entries were read or added.
	 */
	private FatDirEntryInfo m_dirEntryHead;
	private FatDirEntryInfo m_dirEntryTail;

	/**
	 * Set by callers. moveEntry reads it to decide whether a moved folder's ".." gets 0 or this
	 * directory's start cluster.
	 */
	private boolean m_isRoot;
	/**
	 * Location and slot count of the fixed root area, set only by openRootDirForFat16 and passed
	 * to every VfatDirEntReader.init together with m_clusStart.
	 */
	private long m_rootLBA;
	private int m_rootEntries;

	/**
	 * Maps each listed short name (m_AlternateName, exact case) to how many list entries use it. A
	 * count above 1 is a collision. addDirEntryInfo and removeDirEntryInfo keep it in step with
	 * the list.
	 */
	private HashMap<String, Integer> m_map;

	/**
	 * Set when addDirEntryInfo meets a short name that is already counted. repairDirEnt clears it,
	 * then sets it again if a rename fails.
	 */
	private boolean m_duplicated;

	/**
	 * Set when a read entry has a space inside its short name rather than only as padding.
	 * repairDirEnt acts on it.
	 */
	private boolean m_includespace;

	/**
	 * One-slot cache for getSubDirectory. It holds the last subdirectory opened, under the name it
	 * was looked up by, and that name is compared ignoring case.
	 */
	private FatDirectory m_prevDir;

	private String m_prevDirName;

	/**
	 * Nesting level during repairAll. It is 0 where the walk starts and 1 more for each level
	 * down. It feeds m_repairDepth and the log indent.
	 */
	private int m_deepth;
	
	private void Log(String msg)
	{
		// Logs only when the file system's repair_log switch is on.
		if(FatFs.repair_log) {
			Log.d("FatDirectory", msg);
		}
	}
	
	/**
	 * Takes the same permit that the public create and delete methods take. A Semaphore is not
	 * reentrant, so a caller holding it must not call those methods or it waits forever.
	 */
	public void acquire() throws InterruptedException
	{
		m_semaphore.acquire();
	}

	public void release()
	{
		m_semaphore.release();
	}

	private DirectoryClusterCache getDirectoryClusterCache(int cluster)
	{
		// Returns the first copy stored for the cluster, or null if none was kept.
		for (DirectoryClusterCache dcc : m_clusList) {
			if (dcc.m_clusterNumber == cluster)
				return dcc;
		}
		return null;
	}

	private void addDirectoryClusterCache(int cluster, int next, BytePtr buffer, int size)
	{
		// The cache entry gets its own copy of size bytes, so later edits to the shared buffer do
		// not change it. readCluster only adds a cluster after finding no copy for it.
		DirectoryClusterCache dcc = new DirectoryClusterCache(cluster, next, buffer, size);
		m_clusList.add(dcc);
	}

	public FatDirectory(FatFs fs)
	{
		// Nothing is read here. m_buffer stays null until open, openRootDirForFat16 or create
		// runs.
		m_fs = fs;

		m_clusList = new ArrayList<DirectoryClusterCache>();

		m_semaphore = new Semaphore(1);

		m_map = new HashMap<String, Integer>();
		m_duplicated = false;
		m_includespace = false;
		m_deepth = 0;
	}

    public FatFs getFileSystem()
    {
    	return m_fs;
    }

    public void setIsRoot(boolean isRoot) {
		m_isRoot = isRoot;
	}

    public boolean getIsRoot() {
		return m_isRoot;
	}

    public int getClusterStart() {
    	return m_clusStart;
    }

    public int getClusterCurrent() {
        return m_clusCur;
    }

    public int getClusterNext() {
        return m_clusNext;
    }

    public int getClusterSize() {
		return m_fs.getClusterSize();
	}

    public byte[] getBuffer() {
    	return m_buffer;
    }

    public BytePtr getBufferPtr() {
    	return new BytePtr(m_buffer, 0);
    }

    public BytePtr getBufferPtrNext() {
    	return new BytePtr(m_buffer, getClusterSize());
    }

    public VfatDirEnt getVfatDirEnt() {
    	// Both overloads pass the index through unchanged. Callers pass an m_DirEntryIndex value,
    	// and create passes 0 and 1 for the "." and ".." slots.
    	return new VfatDirEnt(m_buffer, 0);
    }

    public VfatDirEnt getVfatDirEnt(int index) {
    	return new VfatDirEnt(m_buffer, index);
    }

    private int isNeedLongFileName(String name)
    {
    	// An empty name, a name over 255 characters, or any character that isValidLfnChar rejects
    	// gives INLF_USE_INVALID_CHAR. Every other name gives INLF_LONG_FILENAME, so addEntry
    	// gives it a long-name set plus a generated short alias.
    	int need = INLF_LONG_FILENAME;

    	if (name.length() == 0 || name.length() > 255) {
    		need = INLF_USE_INVALID_CHAR;
    	} else {
    		for (int i = 0; i < name.length(); i++) {
    			if (!VfatDirEnt.isValidLfnChar(name.charAt(i))) {
    				need = INLF_USE_INVALID_CHAR;
    				break;
    			}
    		}
    	}

    	return need;
    }

    // Builds an 8.3 name whose base ends in "~n"
    @SuppressLint("NewApi")
	private String makeShortFileName(String name, int n)
    {
    	// nLen is how many base characters come before "~n", so the pair fills exactly 8 bytes.
    	// For n = 7 that is 6 + "~7"; for n = 1000 it is 3 + "~1000".
    	int nLen;

        if (n < 10) {
        	nLen = 6;
        } else if (n < 100) {
            nLen = 5;
        } else if (n < 1000) {
        	nLen = 4;
        } else {
        	nLen = 3;
        }

        byte sfn[] = new byte[12];
        // Characters outside ASCII become '?' here and then go through the isValidSfnChar check
        // like any other byte.
        byte[] fn = name.getBytes(m_usAscii);

        String format = String.format("~%d", n);
        int finish = fn.length;
        // Finds the last '.', scanning backward. With no dot the scan stops at 0. A dot at index
        // 0, as in ".profile", also leaves 0, so both cases are treated as having no extension.
        while (finish > 0) {
        	finish--;
        	if (fn[finish] == '.')
        		break;
        }
        if (finish == 0) finish = fn.length;

        byte c;
        int idx = 0, idxFn = 0, idxFmt = 0;
        // Example: "My file.text" with n = 1. The space is skipped, giving "MYFILE", then "~1"
        // fills slots 6 and 7. With "a.b", the base runs out after "A" and is padded with '_' to
        // "A_____~1".
        while (idx < 8) {
        	if (idx >= nLen) {
        		c = (byte) format.charAt(idxFmt++);
        	} else {
        		if (idxFn < finish) {
            		c = fn[idxFn++];
                    // spaces are dropped from the short name
                    if (c == 0x20) continue;
        			if (!VfatDirEnt.isValidSfnChar(c))
        				c = '_';
        		} else {
        			c = '_';
        		}
        	}

        	if (!no_sfn_modify && c >= 'a' && c <= 'z') {
        		// Clearing bit 0x20 maps 'a' to 'z' onto 'A' to 'Z', for example 0x61 becomes
        		// 0x41.
        		c &= 0xDF;
        	}

        	sfn[idx++] = c;
        }

        // The dot sits at slot 8, and slots 9 to 11 take up to three extension bytes, padded with
        // spaces. "My file.text" gives "TEX".
        sfn[idx++] = '.';
        idxFn = finish + 1;
        while (idx < 12) {
        	if (idxFn >= fn.length) {
            	c = 0x20;
        	} else {
        		c = fn[idxFn++];
            	if (c == 0x20) continue;
        		if (!VfatDirEnt.isValidSfnChar(c))
        			c = '_';
        	}

        	if (!no_sfn_modify && c >= 'a' && c <= 'z') {
        		c &= 0xDF;
        	}

        	sfn[idx++] = c;
        }

		// Trimming drops the padding spaces and a bare dot. "README~2.   " becomes "README~2",
		// while "MYFILE~1.TEX" is unchanged.
		return trimFileName(new String(sfn, m_usAscii));
    }

    private boolean isUsedShortFileName(String name)
    {
    	// The match is exact-case against stored short names. Generated names are upper case, and
    	// names read from disk are stored as decoded, after any case-flag lowering.
    	return m_map.containsKey(name);
    }

    private void addDirEntryInfo(FatDirEntryInfo dei)
    {
    	// Appends at the tail and counts the short name. A second use of the same name raises
    	// m_duplicated so that the next repairDirEnt renames one of them.
    	dei.m_Prev = null;
    	dei.m_Next = null;

    	if (m_dirEntryTail == null) {
    		m_dirEntryTail = dei;
    		m_dirEntryHead = dei;
    	} else {
    		m_dirEntryTail.m_Next = dei;
    		dei.m_Prev = m_dirEntryTail;
    		m_dirEntryTail = dei;
    	}

    	Integer i = m_map.get(dei.m_AlternateName);
    	if (i == null) {
    		m_map.put(dei.m_AlternateName, 1);
    	} else {
    		m_map.put(dei.m_AlternateName, i + 1);
    		m_duplicated = true;
    	}
    }

    private FatDirEntryInfo removeDirEntryInfo(FatDirEntryInfo dei)
    {
    	// dei must belong to this list. Its links decide how head and tail are patched, and a
    	// foreign entry with a null m_Prev would replace the head.
    	FatDirEntryInfo prev = dei.m_Prev;
    	FatDirEntryInfo next = dei.m_Next;

    	if (prev != null) {
    		prev.m_Next = next;
    	} else {
    		m_dirEntryHead = next;
    	}
    	if (next != null) {
    		next.m_Prev = prev;
    	} else {
    		m_dirEntryTail = prev;
    	}

    	// Drops one use of the short name and removes the key when the count reaches zero, so
    	// isUsedShortFileName frees the name for reuse.
    	Integer i = m_map.get(dei.m_AlternateName);
    	if (i != null) {
    		if (i <= 1) {
    			m_map.remove(dei.m_AlternateName);
    		} else {
    			m_map.put(dei.m_AlternateName, i - 1);
    		}
    	}

    	// Its fields are cleared only after the links and the short name have been read. The
    	// caller receives the old successor so it can keep walking.
    	deleteDirEntryInfo(dei);

    	return next;
    }

    private void deleteDirEntryInfo(FatDirEntryInfo dei)
    {
    	// Only names and timestamps are cleared. The links are left for the caller to read.
    	dei.m_Name = null;
    	dei.m_AlternateName = null;
    	dei.m_CreateDateTime = null;
    	dei.m_UpdateDateTime = null;
    	dei.m_AccessDateTime = null;
    }

    private void deleteAllDirEntryInfos()
    {
    	FatDirEntryInfo dei, next;

    	// Walks from the head, saving each successor before clearing the entry. This empties the
    	// list but does not touch m_map.
    	dei = m_dirEntryHead;
    	while (dei != null) {
    		next = dei.m_Next;
    		deleteDirEntryInfo(dei);
    		dei = next;
    	}

		m_dirEntryHead = null;
    	m_dirEntryTail = null;
    }

    private ScsiFsStatus addEntry(FatDirEntryInfo dei)
    {
    	// Adds one entry to disk and to the list. The alias is chosen, the slots are built with
    	// VfatDirEntMaker, a free run is found and filled, and the cluster or clusters are saved.
    	// On any failure the list is left unchanged.
    	if (!m_fs.isFAT()) {
    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
    	}

    	// Colliding or space-holding short names are renamed first, so that the map checked below
    	// holds the names actually on disk.
    	repairDirEnt();

    	VfatDirEntMaker dem = new VfatDirEntMaker();
    	int need = isNeedLongFileName(dei.m_Name);
    	int entries;
    	switch (need) {
		case INLF_LONG_FILENAME:
	    	if (!dem.init(dei.m_Name)) {
	    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
	    	}
	    	entries = dem.getLfnEntries();
	    	boolean found = false;
	    	String altname = null;
	    	// Takes the first free alias from n = 1 to 9999. If "REPORT~1.TXT" is already listed,
	    	// "Report.txt" gets "REPORT~2.TXT". If all 9999 are taken, it fails.
	    	for (int n = 1; n < 10000; n++) {
				altname = makeShortFileName(dei.m_Name, n);
				if (!isUsedShortFileName(altname)) {
					found = true;
					break;
				}
	    	}
	    	if (!found) {
	    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_CREATE_ERROR);
	    	} else {
	    		dem.setLongFileName(dei.m_Name);
	    	}
	    	dei.m_AlternateName = altname;
			break;
		case INLF_SHORT_FILENAME:
	    	if (!dem.init(null)) {
	    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
	    	}
	    	entries = dem.getLfnEntries();
	    	dei.m_AlternateName = dei.m_Name;
			break;
		default:
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_CHAR);
		}
    	if (!dem.setFileName(dei.m_AlternateName)) {
    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
    	}

    	dem.setParameters(dei);

    	VfatDirEntReader der = new VfatDirEntReader(this);
    	ScsiFsStatus status = der.init(m_clusStart, m_rootLBA, m_rootEntries);
    	if (!status.isSuccess()) {
    		return status;
    	}

    	// The run must hold every long-name slot plus the closing short entry, hence entries + 1.
    	status = der.searchFreeEntry(entries + 1, dei);
    	if (!status.isSuccess()) {
    		return status;
    	}

    	VfatDirEnt de = status.getVfatDirEnt();
    	if (de == null) {
    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_CREATE_ERROR);
    	}
    	dem.setDirEntry(de.getBytePtr());

    	// dei has just gone through searchFreeEntry. A nonzero m_DirEntryClusterNext tells save to
    	// write the second cluster too.
    	status = der.save(dei.m_DirEntryClusterNext != 0);
    	if (!status.isSuccess()) {
    		return status;
    	}

    	// The list and m_map are updated only after the write succeeds.
    	addDirEntryInfo(dei);
    	return status;
    }

    public ScsiFsStatus allocateCluster(int cluster)
    {
		// The new cluster number becomes current and that half is zeroed. The cached successor of
		// the given cluster is updated so later readCluster calls follow the grown chain.
		ScsiFsStatus status = m_fs.allocateClusterWithWriteBack(cluster);
		if (status.isSuccess()) {
			m_clusCur = status.getClusterNumber();
			ByteArray.memclr(getBufferPtr(), getClusterSize());

			DirectoryClusterCache dcc = getDirectoryClusterCache(cluster);
			if (dcc != null)
				dcc.m_nextClusterNumber = m_clusCur;
		}
		return status;
	}

    public ScsiFsStatus allocateClusterNext(int cluster)
    {
		// Like allocateCluster, but the new cluster fills the second half and becomes m_clusNext.
		ScsiFsStatus status = m_fs.allocateClusterWithWriteBack(cluster);
		if (status.isSuccess()) {
			m_clusNext = status.getClusterNumber();
			ByteArray.memclr(getBufferPtrNext(), getClusterSize());

			DirectoryClusterCache dcc = getDirectoryClusterCache(cluster);
			if (dcc != null)
				dcc.m_nextClusterNumber = m_clusNext;
		}
		return status;
	}

    public ScsiFsStatus readCluster(int cluster)
    {
    	// Makes the given cluster the first half and its successor the second half. Anything
    	// edited in either half is overwritten without being written, so callers must call
    	// writeCluster before moving on. Example: for the chain 5 to 9 to end, readCluster(5)
    	// holds 5 and 9; readCluster(9) then shifts 9 into the first half and clears the second
    	// half.
    	BytePtr bufferCur = getBufferPtr();
    	BytePtr bufferNext = getBufferPtrNext();
		int clusterSize = getClusterSize();


		DirectoryClusterCache cache = getDirectoryClusterCache(cluster);
	    int nextcluster;

		// The successor is taken from the cached copy when there is one. That copy may hold a
		// successor set by allocateCluster that the FAT lookup would also give.
		if (cache != null) {
			nextcluster = cache.m_nextClusterNumber;
		} else {
    		nextcluster = m_fs.getNextClusterNumber(cluster);
		}

	    if (cluster != m_clusCur) {
			// The wanted cluster is already in the second half, so it is copied forward instead of
			// being read again.
			if (cluster == m_clusNext) {
				m_clusCur = m_clusNext;
				ByteArray.memcpy(bufferCur, bufferNext, clusterSize);
			} else {
				m_clusCur = cluster;
				if (cache != null) {
					ByteArray.memcpy(bufferCur, cache.m_buffer, cache.m_buffer.length);
				} else {
					ScsiFsStatus status = m_fs.readCluster(cluster, bufferCur);
    		    	if (!status.isSuccess()) {
    		    		// On a failed read the half is zeroed and its number set to 0, so no later
    		    		// call mistakes the garbage for this cluster.
    		    		m_clusCur = 0;
    		    		ByteArray.memclr(bufferCur, clusterSize);
			    		return status;
			    	}
					addDirectoryClusterCache(cluster, nextcluster, bufferCur, clusterSize);
				}
			}
	    }

	    // An invalid successor means the chain ends here, and the second half is emptied.
	    if (!m_fs.isValidClusterNumber(nextcluster)) {
			m_clusNext = 0;
			ByteArray.memclr(bufferNext, clusterSize);
	    } else if (nextcluster != m_clusNext) {
			m_clusNext = nextcluster;
			cache = getDirectoryClusterCache(nextcluster);
			if (cache != null) {
				ByteArray.memcpy(bufferNext, cache.m_buffer, cache.m_buffer.length);
			} else {
				ScsiFsStatus status = m_fs.readCluster(nextcluster, bufferNext);
    	    	if (!status.isSuccess()) {
    	    		m_clusNext = 0;
    	    		ByteArray.memclr(bufferNext, clusterSize);
		    		return status;
		    	}
				// Caches the successor's own successor from the FAT, so a later shift to this
				// cluster knows where the chain goes next.
				nextcluster = m_fs.getNextClusterNumber(nextcluster);
				addDirectoryClusterCache(m_clusNext, nextcluster, bufferNext, clusterSize);
			}
	    }

	    return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
    }

    public ScsiFsStatus writeCluster(boolean writenext)
    {
    	// A half is written only if its number passes isValidClusterNumber. The cached copy is
    	// refreshed first so that later reads from the cache see these bytes.
    	if (m_fs.isValidClusterNumber(m_clusCur)) {
			DirectoryClusterCache cache = getDirectoryClusterCache(m_clusCur);
			if (cache != null) {
				ByteArray.memcpy(cache.m_buffer, getBufferPtr(), cache.m_buffer.length);
			}
    		ScsiFsStatus status = m_fs.writeCluster(m_clusCur, getBufferPtr());
    		if (!status.isSuccess()) {
    			return status;
    		}
    	}

    	// The second half is written only on request. Callers pass a valid m_DirEntryClusterNext
    	// when the edited slot set spans both halves.
    	if (writenext && m_fs.isValidClusterNumber(m_clusNext)) {
			DirectoryClusterCache cache = getDirectoryClusterCache(m_clusNext);
			if (cache != null) {
				ByteArray.memcpy(cache.m_buffer, getBufferPtrNext(), cache.m_buffer.length);
			}
    		ScsiFsStatus status = m_fs.writeCluster(m_clusNext, getBufferPtrNext());
    		if (!status.isSuccess()) {
    			return status;
    		}
    	}

    	return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
    }

    public ScsiFsStatus openRootDirForFat16()
    {
    	// close sets m_clusStart to 0, and the reader is then given that 0 together with the root
    	// area's LBA and slot count.
    	close();

    	m_dirEntryInfo = new FatDirEntryInfo();

    	m_rootLBA = m_fs.getRootDirEntryLBA();
    	m_rootEntries = m_fs.getRootDirEntries();
    	m_dirEntryInfo.m_IsDirectory = true;
    	// The fixed root is edited in the file system's buffer rather than in a two-cluster
    	// buffer, and writes go back through writeRootDirectoryEntryBuffer.
    	m_buffer = m_fs.getRootDirectoryEntryBuffer();
    	ScsiFsStatus status = readDirectoryEntryVFAT();
    	if (!status.isSuccess()) {
    		close();
    	}
        return status;
    }

    public ScsiFsStatus open(FatDirEntryInfo dei)
    {
    	if (dei == null) {
    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
    	}
	    // dei becomes this directory's own entry, and open(int, String) then fills in its name,
	    // directory flag and start cluster.
	    m_dirEntryInfo = dei;
    	return open(dei.m_StartClusterNumber, dei.m_Name);
    }

    public ScsiFsStatus open(int clusStart, String dirname)
    {
    	close();


    	// Room for the current cluster and its successor. See m_buffer.
    	m_buffer = new byte[getClusterSize() * 2];
    	if (m_buffer == null){
    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
    	}

    	m_dirEntryName = dirname;
    	m_clusStart = clusStart;
    	m_dirEntryInfo.m_Name = m_dirEntryName;
    	m_dirEntryInfo.m_IsDirectory = true;
    	m_dirEntryInfo.m_StartClusterNumber = m_clusStart;

    	ScsiFsStatus status = readDirectoryEntryVFAT();
    	if (!status.isSuccess()) {
    		close();
    	}
        return status;
    }

    public ScsiFsStatus create(FatDirEntryInfo deiParent, FatDirEntryInfo deiVol)
    {
    	// Builds a new, empty directory on disk. One cluster is allocated, "." and ".." are
    	// written into slots 0 and 1 of a zeroed buffer, and the cluster is written. deiParent
    	// receives the new start cluster, and deiVol supplies what ".." points at.
    	close();

    	m_buffer = new byte[getClusterSize() * 2];
    	if (m_buffer == null){
    		close();
    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
    	}

    	ByteArray.memclr(m_buffer);

    	VfatDirEntMaker dem = new VfatDirEntMaker();
    	if (!dem.init(null)) {
    		close();
    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
    	}

    	ScsiFsStatus status = m_fs.allocateClusters(1, 0, null);
		if (!status.isSuccess()) {
			close();
			return status;
		}
		// "." is copied from deiParent after this line, so it points at the new cluster.
		deiParent.m_StartClusterNumber = status.getClusterNumber();

    	m_dirEntryName = deiParent.m_Name;
    	m_clusStart = deiParent.m_StartClusterNumber;
		// The new cluster becomes the current half, so writeCluster(false) below writes it.
		m_clusCur = deiParent.m_StartClusterNumber;

    	m_dirEntryInfo = deiParent;

   		FatDirEntryInfo deiDot = deiParent.dup();

   		deiDot.m_Name = ".";
   		deiDot.m_AlternateName = deiDot.m_Name;
   		deiDot.m_IsDotOnly = true;
   		deiDot.m_UsedDirEntries = 1;
   		deiDot.m_DirEntryIndex = 0;
   		deiDot.m_DirEntryCluster = m_clusStart;
		dem.setDotFileName(1);
		dem.setParameters(deiDot);
		dem.setDirEntry(getVfatDirEnt(0).getBytePtr());
		addDirEntryInfo(deiDot);

		FatDirEntryInfo deiDotDot = deiVol.dup();

		deiDotDot.m_Name = "..";
		deiDotDot.m_AlternateName = deiDotDot.m_Name;
		// ".." copies deiVol's start cluster but takes the new entry's timestamps.
		deiDotDot.m_AccessDateTime = deiParent.m_AccessDateTime;
		deiDotDot.m_CreateDateTime = deiParent.m_CreateDateTime;
		deiDotDot.m_UpdateDateTime = deiParent.m_UpdateDateTime;
		deiDotDot.m_CreateTime10ms = deiParent.m_CreateTime10ms;
		deiDotDot.m_IsDotOnly = true;
		deiDotDot.m_UsedDirEntries = 1;
		deiDotDot.m_DirEntryIndex = 1;

		// On FAT32 the code treats start cluster 2 as the root, and a ".." pointing at the root
		// holds 0.
		if (m_fs.isFAT32() && deiDotDot.m_StartClusterNumber == 2) {
			deiDotDot.m_StartClusterNumber = 0;
		}

		dem.setDotFileName(2);
		dem.setParameters(deiDotDot);
		dem.setDirEntry(getVfatDirEnt(1).getBytePtr());
		addDirEntryInfo(deiDotDot);

    	// If the write fails, the allocated cluster is freed and the object closed, so nothing is
    	// left half-made.
    	status = writeCluster(false);
    	if (!status.isSuccess()) {
    		m_fs.deallocateClusters(m_clusStart);
    		close();
    	}
        return status;
    }

    public void close()
    {
    	// Drops the list, the name and the start cluster. The buffer and the cluster cache are
    	// kept.
    	deleteAllDirEntryInfos();

    	m_dirEntryName = null;
    	m_clusStart = 0;
    }

	public ScsiFsStatus getSubDirectory(String dirname)
	{
		if (dirname == null) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}
		// equalsIgnoreCase(null) is false, so nothing matches until a subdirectory has been
		// opened. A hit returns the very same object given out before.
		if (dirname.equalsIgnoreCase(m_prevDirName)) {
			ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			status.setFatDirectory(m_prevDir);
			return status;
		} else {
	    	return getSubDirectory(searchDirEntryInfo(dirname));
		}
	}

	public ScsiFsStatus getSubDirectory(BaseDirEntryInfo bdei)
	{
		// A hit on the cached name skips the open. A miss opens a new FatDirectory from the entry
		// and caches it.
		FatDirEntryInfo fdei = (FatDirEntryInfo) bdei;

		if (fdei == null) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}
		if (fdei.m_Name.equalsIgnoreCase(m_prevDirName)) {
			ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			status.setFatDirectory(m_prevDir);
			return status;
		} else {
	    	FatDirectory dir = new FatDirectory(m_fs);
	    	ScsiFsStatus status = dir.open(fdei);
			if (!status.isSuccess()) dir = null;
			status.setFatDirectory(dir);

			// A failed open is not remembered, so the name is opened again next time.
			m_prevDir = dir;
			m_prevDirName = (dir != null ? fdei.m_Name : null);

			return status;
		}
	}

    @SuppressLint("NewApi")
	public ScsiFsStatus readDirectoryEntryVFAT()
    {

		// Fills the list from disk. The loop ends when the reader runs out of slots or meets a
		// first byte of 0. Deleted slots are skipped, and each long-name set is folded into its
		// closing short entry.
		VfatDirEntReader der = new VfatDirEntReader(this);
    	ScsiFsStatus status = der.init(m_clusStart, m_rootLBA, m_rootEntries);
		if (!status.isSuccess()) {
			return status;
		}

		while (true) {
			// 8 base bytes, a dot, 3 extension bytes and a terminator fit in 13 of these.
			byte name[] = new byte[14];
			VfatDirEnt de;

			de = der.getDirEnt(status);
			if (de == null) {
				break;
			}

			FatDirEntryInfo dei = new FatDirEntryInfo();
			dei.m_DirEntryIndex = der.getIndex();
			dei.m_DirEntryCluster = der.getCluster();
			dei.m_DirEntryClusterNext = der.getClusterNext();
			dei.m_includeSpaceInShortFileName = false;

			if (de.getSfnFileName(0) == 0) {
				break;
			} else if ((de.getSfnFileName(0) & 0xff) == 0xE5) {
				continue;
			} else if (de.getLfnAttribute() == 0x0F) {
				// getDirEntLfn fills dei with the long name and m_UsedDirEntries. de is then moved
				// forward past the long-name slots to the short entry that ends the set.
				if (!der.getDirEntLfn(dei)) {
					continue;
				}
				de.add(dei.m_UsedDirEntries - 1);
			} else {
				dei.m_UsedDirEntries = 1;
			}

			int oct = 0;
			byte c;
			int i = 0;
			int caseFlag = de.getCaseFlag();
			int attribute = de.getSfnAttribute();

			for (i = 0; i < 8; i++) {
				c = de.getSfnFileName(i);
				// A leading 0x05 stands for a real first byte of 0xE5, because 0xE5 there would
				// mean deleted.
				if (i == 0 && c == 0x05) {
					c = (byte) 0xE5;
				} else if (c == 0x20) {
					while (i < 8 && de.getSfnFileName(i) == 0x20) {
						i++;
					}

					if (i < 8) {
						dei.m_includeSpaceInShortFileName = true;
					}

					break;
				}
				// Case flag bit 0x08 means the base was stored upper case for a lower-case name,
				// and bit 0x10 does the same for the extension.
				if ((caseFlag & 0x08) != 0 && c >= 'A' && c <= 'Z') {
					c += 'a' - 'A';
				}
				name[oct++] = c;
			}

    		// An extension that starts with a space is treated as none. A non-space after that
    		// leading space still marks the name as holding a space.
    		if (de.getSfnFileName(8) == ' ') {
				if (de.getSfnFileName(9) != 0x20 ||
						de.getSfnFileName(10) != 0x20) {
					dei.m_includeSpaceInShortFileName = true;
				}
    		} else {
				// Volume labels get no dot, because all 11 bytes belong to the label.
				if ((attribute & 0x08) == 0) {
					name[oct++] = '.';
				}
				for (i = 0; i < 3; i++) {
					c = de.getSfnFileName(i + 8);
					if (c == 0x20) {
						while (i < 3 && de.getSfnFileName(i + 8) == 0x20) {
							i++;
						}

						if (i < 3) {
							dei.m_includeSpaceInShortFileName = true;
						}

						break;
					}
					if ((caseFlag & 0x10) != 0 && c >= 'A' && c <= 'Z') {
						c += 'a' - 'A';
					}
					name[oct++] = c;
				}
    		}

			// A volume label may hold spaces anywhere; only trailing ones are padding.
			if ((attribute & 0x08) != 0) {
				dei.m_includeSpaceInShortFileName = false;
			}
			if (dei.m_includeSpaceInShortFileName) {
				m_includespace = true;
			}

			// The terminator is not part of sfnLen.
			name[oct++] = 0;

			String sfn;
			int sfnLen = oct - 1;
			if ((attribute & 0x08) != 0) {
				// A label is decoded from its raw 11 bytes with m_charSet and only its trailing
				// padding is trimmed, so inner spaces survive.
				sfn = trimFileName(new String(de.getBytePtr().m_base, de.getBytePtr().m_ofs, 11, m_charSet));
			} else {
				sfn = new String(name, 0, sfnLen, m_usAscii);
			}
			dei.m_AlternateName = sfn;

			if (dei.m_Name == null || dei.m_Name.length() == 0) {
				// Entries without a long name are listed under their short name.
				dei.m_Name = dei.m_AlternateName;
			}

			// m_DirEntryClusterNext is kept only when isAstride accepts the slot just past the
			// set. Callers later pass a valid value as writenext, so clearing it keeps their
			// writes to one cluster.
			if (!der.isAstride(dei.m_DirEntryIndex + dei.m_UsedDirEntries)) {
				dei.m_DirEntryClusterNext = 0;
			}

			if ((attribute & 0x01) != 0) {
				dei.m_IsReadOnly = true;
			}
			if ((attribute & 0x02) != 0) {
				dei.m_IsHidden = true;
			}
			if ((attribute & 0x04) != 0) {
				dei.m_IsSystem = true;
			}
			if ((attribute & 0x08) != 0) {
				dei.m_IsVolumeLabel = true;
			}
			if ((attribute & 0x10) != 0) {
				dei.m_IsDirectory = true;
			}
			if ((attribute & 0x20) != 0) {
				dei.m_IsArchive = true;
			}

			if (dei.m_IsDirectory) {
				if (dei.m_Name.equals(".") || dei.m_Name.equals("..")) {
					dei.m_IsDotOnly = true;
				}
			}

			dei.m_FileSize = de.getFileSize();
			// Keeps the low 32 bits as an unsigned size. A raw value that arrives sign-extended,
			// such as -1, becomes 4294967295.
			dei.m_FileSize &= 0xFFFFFFFFL;

			if (m_fs.isFAT32()) {
				dei.m_StartClusterNumber = de.getStartClusterNumber();
			} else {
				// Only FAT32 uses the high word of the start cluster, so FAT12 and FAT16 keep the
				// low 16 bits.
				dei.m_StartClusterNumber = de.getStartClusterNumber() & 0xFFFF;
			}

			dei.m_CreateDateTime = DateTimeInfo.fromDosDateTime(de.getCreateDateTime());
			dei.m_AccessDateTime = DateTimeInfo.fromDosDateTime(de.getAccessDateTime());
			dei.m_UpdateDateTime = DateTimeInfo.fromDosDateTime(de.getUpdateDateTime());
			dei.m_CreateTime10ms = de.getCreateTime10ms();

			addDirEntryInfo(dei);
		}

		return status;
    }

    public FatDirEntryInfo getDirEntryInfo()
    {
    	return m_dirEntryInfo;
    }

	public FatDirEntryInfo getHead()
	{
		return m_dirEntryHead;
	}

	public FatDirEntryInfo getNext(BaseDirEntryInfo bdei)
	{
		// A null entry yields null rather than an exception.
		if (bdei != null) {
			return ((FatDirEntryInfo)bdei).m_Next;
		} else {
			return null;
		}
	}

	public ScsiFsStatus openFile(BaseDirEntryInfo bdei)
	{
		// The entry is matched by identity first and then by name ignoring case. Directories and
		// volume labels are refused.
		FatDirEntryInfo fdei = searchDirEntryInfo((FatDirEntryInfo)bdei);
		if (fdei == null) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		} else if (fdei.m_IsDirectory || fdei.m_IsVolumeLabel ) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_PARAMETER);
		} else {
			FatFile file = new FatFile();
			ScsiFsStatus status = file.open(this, fdei);
			if (!status.isSuccess()) file = null;
			status.setFatFile(file);
			return status;
		}
	}

	public ScsiFsStatus createFile(String name, long size, FileAttribute attribute)
	{
		return createFile(name, size, attribute.m_ReadOnly, attribute.m_Archive, attribute.m_Hidden, attribute.m_System);
	}

	public ScsiFsStatus createFile(String name, long size,
			boolean bReadOnly, boolean bArchive, boolean bHidden, boolean bSystem)
	{
		try {
			// Every return path below releases the permit. Only an interrupted acquire returns
			// without holding it.
			m_semaphore.acquire();

			// The name is trimmed before the duplicate check, so "a.txt." collides with "a.txt".
			// The check ignores case.
			name = trimFileName(name);

			FatDirEntryInfo deiTest = searchDirEntryInfo(name);
			if (deiTest != null) {
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME);
			}

			int clusterSize = getClusterSize();
			// Rounds up: with 4096-byte clusters, 5000 bytes need (4095 + 5000) / 4096 = 2
			// clusters. The sum is divided as a long, so sizes of 2 GiB and above count right.
			int clusters = (int) ((clusterSize - 1 + size) / clusterSize);

			FatDirEntryInfo dei = new FatDirEntryInfo();
			dei.m_CreateDateTime = new DateTimeInfo(true );
			dei.m_UpdateDateTime = dei.m_CreateDateTime.dup();
			dei.m_AccessDateTime = dei.m_CreateDateTime.dup();
			// Stored in 10 ms units; 470 ms gives 47.
			dei.m_CreateTime10ms = dei.m_CreateDateTime.m_Mili / 10;
			dei.m_Name = name;
			dei.m_IsReadOnly = bReadOnly;
			dei.m_IsHidden = bHidden;
			dei.m_IsArchive = bArchive;
			dei.m_IsSystem = bSystem;
			dei.m_FileSize = size;

			// A zero-size file gets no clusters and keeps start cluster 0.
			if (size != 0) {
				ScsiFsStatus status = m_fs.allocateClusters(clusters, 0, null);
				if (!status.isSuccess()) {
					m_semaphore.release();
					return status;
				}
				dei.m_StartClusterNumber = status.getClusterNumber();
			}

			ScsiFsStatus status = addEntry(dei);
			if (!status.isSuccess()) {
				m_fs.deallocateClusters(dei.m_StartClusterNumber);
				m_semaphore.release();
				return status;
			}

			FatFile file = new FatFile();
			status = file.open(this, dei.m_Name);

			// Rollback: free the data clusters, mark the new slots deleted on disk, and drop the
			// entry from the list.
			if (!status.isSuccess()) {
				m_fs.deallocateClusters(dei.m_StartClusterNumber);
	    		deleteEntry(dei);
	    		removeDirEntryInfo(dei);
			}
			m_semaphore.release();
			return status;
		} catch(InterruptedException e) {
			e.printStackTrace();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
		}
	}

	public ScsiFsStatus deleteFile(String filename)
	{
		try {
			m_semaphore.acquire();


			FatDirEntryInfo dei = searchDirEntryInfo(filename);
			if (dei == null) {
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
			}

			// The slots are marked deleted before the chain is freed. An invalid start cluster, as
			// an empty file has, skips the freeing.
			ScsiFsStatus status = deleteEntry(dei);
			if (!status.isSuccess()) {
				m_semaphore.release();
				return status;
			}

			if (m_fs.isValidClusterNumber(dei.m_StartClusterNumber)) {
				status = m_fs.deallocateClusters(dei.m_StartClusterNumber);
				if (!status.isSuccess()) {
					m_semaphore.release();
					return status;
				}
			}

			removeDirEntryInfo(dei);
			m_semaphore.release();
			return status;
		} catch(InterruptedException e) {
			e.printStackTrace();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
		}
	}

	public ScsiFsStatus createSubDirectory(String name, FileAttribute attribute)
	{
		return createSubDirectory(name, attribute.m_ReadOnly, attribute.m_Hidden, attribute.m_System);
	}

	public ScsiFsStatus createSubDirectory(String name, boolean bReadOnly, boolean bHidden, boolean bSystem)
	{
		try {
			m_semaphore.acquire();

			// Same trimming and case-insensitive duplicate check as createFile.
			name = trimFileName(name);

			FatDirEntryInfo deiTest = searchDirEntryInfo(name);
			if (deiTest != null) {
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME);
			}

			FatDirEntryInfo dei = new FatDirEntryInfo();
			dei.m_CreateDateTime = new DateTimeInfo(true );
			dei.m_UpdateDateTime = dei.m_CreateDateTime.dup();
			dei.m_AccessDateTime = dei.m_CreateDateTime.dup();
			dei.m_CreateTime10ms = dei.m_CreateDateTime.m_Mili / 10;
			dei.m_Name = name;
			// Only a placeholder; addEntry replaces it with the generated alias.
			dei.m_AlternateName = dei.m_Name;
			dei.m_IsReadOnly = bReadOnly;
			dei.m_IsHidden = bHidden;
			dei.m_IsSystem = bSystem;
			dei.m_IsDirectory = true;

			FatDirectory dir = new FatDirectory(m_fs);
			// The child first allocates its cluster and writes "." and "..", using this
			// directory's own entry as the parent. Only then is it linked in here. If linking
			// fails, that cluster is freed.
			ScsiFsStatus status = dir.create(dei, m_dirEntryInfo);

			if (!status.isSuccess()) {
				m_semaphore.release();
				return status;
			}

			status = addEntry(dei);
			if (!status.isSuccess()) {
				m_fs.deallocateClusters(dei.m_StartClusterNumber);
			} else {
				status.setFatDirectory(dir);
			}
			m_semaphore.release();
			return status;
		} catch(InterruptedException e) {
			e.printStackTrace();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
		}
	}

	public ScsiFsStatus deleteSubDirectory(String dirname)
	{
		try {
			m_semaphore.acquire();

			FatDirEntryInfo dei = searchDirEntryInfo(dirname);
			if (dei == null) {
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
			}

			FatDirectory dir = new FatDirectory(m_fs);
			ScsiFsStatus status = dir.open(dei);
			if (!status.isSuccess()) {
				m_semaphore.release();
				return status;
			}

			// Only "." and ".." may remain. Any other entry, even a deleted-looking one left in
			// the list, makes the folder count as not empty.
			FatDirEntryInfo deiSub = dir.getHead();
			while (deiSub != null) {
				if (!deiSub.m_IsDotOnly) {
					break;
				}
				deiSub = dir.getNext(deiSub);
			}
			if (deiSub != null) {
				m_semaphore.release();
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_EMPTY_SUB_DIRECTORY);
			}

			status = deleteEntry(dei);
			if (!status.isSuccess()) {
				m_semaphore.release();
				return status;
			}

			status = m_fs.deallocateClusters(dei.m_StartClusterNumber);
			if (!status.isSuccess()) {
				m_semaphore.release();
				return status;
			}

			// The cached child is closed and forgotten, so getSubDirectory cannot hand out a
			// deleted folder.
			if (dei.m_Name.equalsIgnoreCase(m_prevDirName)) {
				m_prevDirName = null;
				m_prevDir.close();
				m_prevDir = null;
			}

			removeDirEntryInfo(dei);
			m_semaphore.release();
			return status;
		} catch(InterruptedException e) {
			e.printStackTrace();
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
		}
	}

	public ScsiFsStatus moveEntry(String fromname, BaseDirectory newDir, String toname)
	{
		return moveEntry(fromname, newDir, toname, null, null);
	}

	public ScsiFsStatus moveEntry(String fromname, BaseDirectory newDir, String toname, FileAttribute attribute)
	{
		return moveEntry(fromname, newDir, toname, attribute, null);
	}

	public ScsiFsStatus moveEntry(String fromname,
			BaseDirectory bdir, String toname,
			FileAttribute attribute, DateTimeInfo dti)
	{
		// A null target directory means a rename within this directory. This method does not take
		// the semaphore.
		FatDirectory toDir = (FatDirectory) bdir;
		if (toDir == null) toDir = this;

		if (!m_fs.isFAT()) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
		}

		FatDirEntryInfo fromDirEntry = searchDirEntryInfo(trimFileName(fromname));
		if (fromDirEntry == null) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
		}

		toname = trimFileName(toname);
		if (toname != null) {
			// Only a new name equal to the old one ignoring case is checked here. An exact-case
			// match already in the target is refused, so "a.txt" to "A.TXT" goes ahead as a case
			// change, while "a.txt" to "a.txt" fails.
			if (fromDirEntry.m_Name.equalsIgnoreCase(toname)) {
				FatDirEntryInfo existEntry = toDir.searchDirEntryInfo(toname, true);
				if (existEntry != null) {
					return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ALREADY_SAME_FILENAME);
				}
			}
		}

		// The copy keeps the start cluster, so file data is not moved. addEntry in the target
		// gives it a new short alias.
		FatDirEntryInfo toDirEntry = fromDirEntry.dup();
		if (toname != null) {
			toDirEntry.m_Name = toname;
		}

		if (attribute != null) {
			toDirEntry.m_IsReadOnly = attribute.m_ReadOnly;
			toDirEntry.m_IsArchive = attribute.m_Archive;
			toDirEntry.m_IsHidden = attribute.m_Hidden;
			toDirEntry.m_IsSystem = attribute.m_System;
		}

		if (dti != null) {
			toDirEntry.m_UpdateDateTime = dti;
		}

		// The new entry is written before the old one is deleted, so a failure after this point
		// leaves both listed rather than neither.
		ScsiFsStatus status = toDir.addEntry(toDirEntry);
		if (!status.isSuccess()) {
			return status;
		}

		status = deleteEntry(fromDirEntry);
		if (!status.isSuccess()) {
			return status;
		}

		if (fromDirEntry.m_Name.equalsIgnoreCase(m_prevDirName)) {
			m_prevDirName = null;
			m_prevDir.close();
			m_prevDir = null;
		}

		removeDirEntryInfo(fromDirEntry);

		// A folder moved into another folder gets the new parent's first cluster, 0 for the root,
		// in its ".." entry, the second entry of its first cluster.
		if (toDirEntry.m_IsDirectory && toDir.getClusterStart() != m_clusStart) {
			// Opened through the target's getSubDirectory, so the target's one-slot cache now
			// holds the moved folder.
			status = toDir.getSubDirectory(toDirEntry);
			FatDirectory dir = status.getFatDirectory();
			if (dir == null) {
				return status;
			}
			status = dir.readCluster(dir.getClusterStart());
			if (!status.isSuccess()) {
				return status;
			}
			dir.getVfatDirEnt(1).setStartClusterNumber(toDir.getIsRoot() ? 0 : toDir.getClusterStart());
			status = dir.writeCluster(false);
			if (!status.isSuccess()) {
				return status;
			}
		}

		status.setFatDirEntryInfot(toDirEntry);
		return status;
	}

	public ScsiFsStatus deleteEntry(FatDirEntryInfo dei)
	{
		if (!m_fs.isFAT()) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
		}

		repairDirEnt();

		ScsiFsStatus status;
		// Cluster 0 marks a slot in the fixed root area, which is edited in the file system's root
		// buffer.
		if (dei.m_DirEntryCluster == 0) {
			VfatDirEnt de = m_fs.getRootDirectoryEntryBuffer(dei.m_DirEntryIndex);
			// Each slot of the set, long-name slots and short entry alike, gets 0xE5 in its first
			// byte. A set of 3 at index 5 marks slots 5, 6 and 7.
			for (int j = 0; j < dei.m_UsedDirEntries; j++) {
				de.setSfnFileName(0, (byte) 0xE5);
				de.inc();
			}
			status = m_fs.writeRootDirectoryEntryBuffer();
		} else {
			// The halves of m_buffer sit back to back, so a set that starts near the end of this
			// cluster continues into the next one's copy.
			status = readCluster(dei.m_DirEntryCluster);
			if (!status.isSuccess()) {
				return status;
			}
			VfatDirEnt de = getVfatDirEnt(dei.m_DirEntryIndex);
			for (int j = 0; j < dei.m_UsedDirEntries; j++) {
				de.setSfnFileName(0, (byte) 0xE5);
				de.inc();
			}
			status = writeCluster(m_fs.isValidClusterNumber(dei.m_DirEntryClusterNext));
		}

		return status;
	}

	private ScsiFsStatus modifyEntry(FatDirEntryInfo dei)
	{
		if (!m_fs.isFAT()) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
		}

		VfatDirEntMaker dem = new VfatDirEntMaker();
		int need = isNeedLongFileName(dei.m_Name);
	    switch (need) {
		case INLF_LONG_FILENAME:
	    	// A set read without a long name has no room for one, so only its short entry is
	    	// rewritten and the new short name becomes its name.
	    	if (!dem.init(dei.m_UsedDirEntries > 1 ? dei.m_Name : null)) {
	    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
	    	}
	    	if (dei.m_UsedDirEntries > 1) {
	    		dem.setLongFileName(dei.m_Name);
	    	} else {
	    		dei.m_Name = dei.m_AlternateName;
	    	}
			break;
		case INLF_SHORT_FILENAME:
	    	if (!dem.init(null)) {
	    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
	    	}
			break;
		default:
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_CHAR);
		}

		// Alias failures report an invalid character here, where addEntry reports a lack of
		// memory.
		if (!dem.setFileName(dei.m_AlternateName)) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_CHAR);
		}

		dem.setParameters(dei);

		ScsiFsStatus status;
		if (dei.m_DirEntryCluster == 0) {
			dem.setDirEntry(m_fs.getRootDirectoryEntryBuffer(dei.m_DirEntryIndex).getBytePtr());
			status = m_fs.writeRootDirectoryEntryBuffer();
		} else {
			status = readCluster(dei.m_DirEntryCluster);
			if (!status.isSuccess()) {
				return status;
			}
    		dem.setDirEntry(getVfatDirEnt(dei.m_DirEntryIndex).getBytePtr());
    		status = writeCluster(m_fs.isValidClusterNumber(dei.m_DirEntryClusterNext));
		}

		return status;
	}

	// Gives fresh short names to entries whose short name is duplicated or contains spaces
	private boolean repairDirEnt()
	{
    	FatDirEntryInfo dei;
    	ScsiFsStatus status;

		boolean success = true;
		if (m_duplicated) {
			m_duplicated = false;
			// Each entry whose short name still counts above 1 is renamed until the count falls to
			// 1. With two "FOO.TXT", the first is renamed and the second keeps the name.
			for (dei = m_dirEntryHead; dei != null; dei = dei.m_Next) {
				Integer i = m_map.get(dei.m_AlternateName);
				if (i != null && i > 1) {
					String altname = null;
					int n;
					for (n = 1; n < 10000; n++) {
						altname = makeShortFileName(dei.m_Name, n);
						if (!isUsedShortFileName(altname)) {
							break;
						}
					}
					if (n < 10000) {
		    			// The old name loses one use and the new alias is recorded before the disk
		    			// write. If the write fails, the flag is set again so a later call
		    			// retries.
		    			m_map.put(dei.m_AlternateName, i - 1);
		    			dei.m_AlternateName = altname;
		    			dei.m_includeSpaceInShortFileName = false;
		    			m_map.put(dei.m_AlternateName, 1);
		    			status = modifyEntry(dei);
		    			if (status.isSuccess()) {
		    				continue;
		    			}
					}
					m_duplicated = true;
					success = false;
				}
			}
			Log("*** repareDup ***");

		}
		if (m_includespace) {
			m_includespace = false;

			// Entries flagged while reading as having a space inside the short name get a fresh
			// alias, which contains no spaces.
			for (dei = m_dirEntryHead; dei != null; dei = dei.m_Next) {
					if (dei.m_includeSpaceInShortFileName) {
						String altname = null;
						int n;
						for (n = 1; n < 10000; n++) {
							altname = makeShortFileName(dei.m_Name, n);
							if (!isUsedShortFileName(altname)) {
								break;
							}
						}
						if (n < 10000) {
			    			dei.m_AlternateName = altname;
			    			dei.m_includeSpaceInShortFileName = false;
			    			m_map.put(dei.m_AlternateName, 1);
			    			status = modifyEntry(dei);
			    			if (status.isSuccess()) {
			    				continue;
			    			}
						}
						m_includespace = true;
						success = false;
					}
			}
			Log("*** repareIncspc ***");
		}

		return success;
	}

	private String mkspc(int n)
	{
		String spc = "";
		while ((n--) > 0) {
			spc += "  ";
		}
		return spc;
	}

	protected ScsiFsStatus repairAll()
	{
		ScsiFsStatus status = null;

		if (m_fs.m_repairAbort) {
			return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
		}

		// With no permit available the repair is paused. Taking the permit and returning it at
		// once blocks until the pause is lifted.
		if (m_fs.m_repairPause.availablePermits() == 0) {
			try {
				m_fs.m_repairPause.acquire();
				m_fs.m_repairPause.release();
			} catch (InterruptedException e) {
			}
		}

		m_fs.m_repairFolders++;
		if (m_deepth > m_fs.m_repairDepth) {
			m_fs.m_repairDepth = m_deepth;
		}

		status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		// In check-only mode nothing is written, and problems only raise m_repairRequired.
		if (FatFs.m_repairCheckOnly) {
			if (m_duplicated) {
				m_fs.m_repairRequired |= true;
				Log("*** checkDup ***");
			}
			if (m_includespace) {
				m_fs.m_repairRequired |= true;
				Log("*** checkIncspc ***");
			}

		} else {
			if (!repairDirEnt()) {
				return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
			}
		}

    	FatDirectory dir;
    	FatDirEntryInfo dei = m_dirEntryHead;
    	// Walks into every subdirectory except "." and "..", one level deeper each time. It stops
    	// at the first failure or when an abort is requested, and an abort returns an error even
    	// if the last step succeeded.
    	while (dei != null && !m_fs.m_repairAbort) {
			if (!dei.isDotOnly() && dei.isDirectory()) {
        		// Its own object, so the getSubDirectory cache that File's lookups use is left alone.
        		dir = new FatDirectory(m_fs);
        		status = dir.open(dei);
    			if (!status.isSuccess()) {
    				break;
    			}
				dir.m_deepth = m_deepth + 1;
				Log("repairAll " + mkspc(dir.m_deepth) + dir.m_dirEntryName);
				status = dir.repairAll();
				if (!status.isSuccess()) {
					break;
				}
			}
			dei = dei.m_Next;
		}

    	if (m_fs.m_repairAbort) {
    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);

    	}

		return status;
	}

    public FatDirEntryInfo searchDirEntryInfo(FatDirEntryInfo dei)
    {
    	FatDirEntryInfo curDei;
    	// Identity is tried first, so an entry taken from this list is found even if its name has
    	// changed. Otherwise the lookup falls back to the name, ignoring case.
    	for (curDei = m_dirEntryHead; curDei != null; curDei = curDei.m_Next) {
    		if (dei == curDei) {
    			return curDei;
    		}
    	}
    	return searchDirEntryInfo(dei.m_Name);
    }

    public FatDirEntryInfo searchDirEntryInfo(String filename)
    {
    	return searchDirEntryInfo(filename, false);
    }

	public FatDirEntryInfo searchDirEntryInfo(String filename, boolean match)
    {
    	// filename must not be null. The first match in list order wins. match selects an
    	// exact-case comparison instead of one that ignores case.
    	FatDirEntryInfo dei = m_dirEntryHead;
    	if (match) {
	    	while (dei != null) {
	    		if (filename.equals(dei.m_Name)) {
	    			return dei;
	    		}
	    		dei = dei.m_Next;
	    	}
    	} else {
	    	while (dei != null) {
	    		if (filename.equalsIgnoreCase(dei.m_Name)) {
	    			return dei;
	    		}
	    		dei = dei.m_Next;
	    	}
    	}
    	return null;
    }

    public ScsiFsStatus setEntry(FatDirEntryInfo dei)
    {
    	if (!m_fs.isFAT()) {
    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
    	}

    	FatDirEntryInfo fiDst = searchDirEntryInfo(dei);
    	if (fiDst == null) {
    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
    	}

    	VfatDirEntMaker dem = new VfatDirEntMaker();
    	if (!dem.init(null)) {
    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_NOT_ENOUGH_MEMORY);
    	}
    	if (!dem.setFileName(dei.m_AlternateName)) {
    		return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_INVALID_FILE_CHAR);
    	}

    	dem.setParameters(dei);

    	int index = fiDst.m_DirEntryIndex + fiDst.m_UsedDirEntries - 1;

    	ScsiFsStatus status;
    	if (fiDst.m_DirEntryCluster == 0) {
			dem.setDirEntry(m_fs.getRootDirectoryEntryBuffer(index).getBytePtr());
			status = m_fs.writeRootDirectoryEntryBuffer();
			if (!status.isSuccess()) {
				return status;
			}
    	} else {
	    	status = readCluster(fiDst.m_DirEntryCluster);
			if (!status.isSuccess()) {
				return status;
			}

			dem.setDirEntry(getVfatDirEnt(index).getBytePtr());
			status = writeCluster(
					m_fs.isValidClusterNumber(fiDst.m_DirEntryClusterNext));
			if (!status.isSuccess()) {
				return status;
			}
    	}

		// The listed entry takes the values just written.
		if (status.isSuccess()) {
	    	fiDst.m_IsReadOnly = dei.m_IsReadOnly;
	    	fiDst.m_IsHidden = dei.m_IsHidden;
			fiDst.m_IsSystem = dei.m_IsSystem;
			fiDst.m_IsVolumeLabel = dei.m_IsVolumeLabel;
			fiDst.m_IsDirectory = dei.m_IsDirectory;
			fiDst.m_IsArchive = dei.m_IsArchive;
			fiDst.m_IsDotOnly = dei.m_IsDotOnly;
			fiDst.m_FileSize = dei.m_FileSize;
			fiDst.m_StartClusterNumber = dei.m_StartClusterNumber;
			fiDst.m_CreateDateTime = dei.m_CreateDateTime;
			fiDst.m_AccessDateTime = dei.m_AccessDateTime;
			fiDst.m_UpdateDateTime = dei.m_UpdateDateTime;
			fiDst.m_CreateTime10ms = dei.m_CreateTime10ms;
		}

    	return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
    }

	public ScsiFsStatus getVolumeLabel()
	{
		// Returns the first listed volume label. Its m_Name is the trimmed raw label unless a long
		// name was read for it.
		FatDirEntryInfo dei = m_dirEntryHead;
		while (dei != null) {
			if (dei.m_IsVolumeLabel) {
				ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
				status.setString(dei.m_Name);
				return status;
			}
			dei = dei.m_Next;
		}
    	return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
	}

	public static String trimFileName(String name)
	{
		if (name == null) {
			return name;
		}

		int len = name.length();
		if (len <= 0) {
			return name;
		}

		int newlen = len;
		char c;

		for (int i = len; i > 0; i--) {
			c = name.charAt(i - 1);
			if (c <= 0x20 || c == '.') {
				continue;
			} else {
				newlen = i;
				break;
			}
		}

		if (newlen != len && newlen > 0) {
			name = name.substring(0, newlen);
		}

		return name;
	}

	private class DirectoryClusterCache
	{
		public int m_clusterNumber;
		public int m_nextClusterNumber;
		public byte[] m_buffer;

		public DirectoryClusterCache(int cluster, int next, BytePtr buffer, int nlen)
		{
			m_clusterNumber = cluster;
			m_nextClusterNumber = next;

			m_buffer = new byte[nlen];
			ByteArray.memcpy(m_buffer, buffer, nlen);
		}
	}
}
