/*
 * Mounts a UDF volume read-only on top of the sector access that ScsiFs provides. init() resets
 * the volume state and calls findUdfRootDirectory(), which reads the on-disc descriptors in turn:
 * volume recognition area, anchor, main volume descriptor sequence, metadata file and file set
 * descriptor. It stores the partition and root-extent fields, which init() then uses to open
 * m_root as a UdfDirectory. getLBA() turns partition-relative block numbers into absolute sectors
 * using those fields, so it gives usable results only after the probe has set them. Free clusters
 * stay 0, flush() does nothing and isWP() always reports write protection.
 */
package jp.co.calvero.fs;

public class UdfFs extends ScsiFs
{
    // ========================================================================
    // UDF Structures

    // Anchors
    static final int MAX_BLOCK_COUNT = 32; // Maximum sectors per read request
    /**
     * Byte offset where volume recognition descriptors begin; divided by the sector size, it gives
     * the first sector to scan.
     */
    static final long VOLUME_RECOGNITION_AREA_BYTE_OFFSET = 32 * 1024;
    /**
     * Fixed sector of the Anchor Volume Descriptor Pointer; it also bounds the recognition scan,
     * which stops just before it.
     */
    static final long ANCHOR_VOLUME_LBA = 256;

    // For disk image mounter
    static final int VIRTUAL_PART_NUM_FOR_DISC_IMAGE = -2; 

    // ========================================================================
    // File system infomation

    private int           m_bytesPerCluster;
    /**
     * Set from the partition length of the chosen Partition Descriptor once the root directory is
     * found.
     */
    private long          m_totalClusters;
    /**
     * Never assigned after init(), so getFreeClusters() reports 0.
     */
    private long          m_freeClusters;

    /**
     * Starts as the Primary Volume Descriptor identifier and may be replaced by the File Set
     * Descriptor's logical volume identifier.
     */
    private String        m_volumeLabel;

    /* Partition Info */
    private long          m_partitionLBA;
    /**
     * Partition space set number from the chosen Partition Descriptor; the shown code only stores
     * it.
     */
    private int           m_partitionNumber;
    /**
     * Index of the type 1 partition map in the Logical Volume Descriptor; getLBA() compares
     * reference numbers against it.
     */
    private int           m_partitionRefNumber;

    /* Metadata Partition Info */
    private int           m_metadataPartRefNumber;
    /**
     * Extents of the metadata file; stays null when no metadata partition map or metadata file
     * entry is found, and getLBA() then rejects metadata-partition references.
     */
    private UdfAllocDesc[] m_metadataFileAllocDescList;

    /* Root directory */
    private int           m_rootDirExtPartRefNumber;
    /**
     * Root directory location, in blocks relative to the partition named by
     * m_rootDirExtPartRefNumber.
     */
    private long          m_rootDirExtLocation;
    private int           m_rootDirExtLength;
    private UdfDirectory  m_root;

    public UdfFs(ScsiDisk disk)
    {
        super(disk);
    }

    public UdfFs(ScsiDisk disk, long offsetInLBA, long mediaSizeInLBA)
    {
        super(disk, offsetInLBA, mediaSizeInLBA);
    }

    @Override
    public ScsiFsStatus init()
    {
        // Stays FSMODE_UNKNOWN when the probe fails, so callers see no UDF mode on a rejected
        // disc.
        m_FsMode = FSMODE_UNKNOWN;
        // Cluster size equals sector size because findUdfRootDirectory() rejects any logical block
        // size other than the sector size.
        m_bytesPerCluster = getSectorSize();
        m_totalClusters = 0;
        m_freeClusters = 0;
        m_volumeLabel = "";

        // Any failure to reach the root directory closes the disk and returns FS_STATUS_UNKNOWN_FILE_SYSTEM.
        if(!findUdfRootDirectory()) {
            close();
            return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
        }

        m_FsMode = FSMODE_UDF;

        // The root has no parent, given as null; open() reads the root extent and its status
        // becomes init()'s result.
        m_root = new UdfDirectory(this, null);

        UdfDirEntryInfo ei = new UdfDirEntryInfo();
        ei.m_ExtPartRefNumber = m_rootDirExtPartRefNumber;
        ei.m_ExtLocation = m_rootDirExtLocation;
        ei.m_ExtLength = m_rootDirExtLength;
        return m_root.open(ei);
    }

    @Override
    public void close()
    {
        super.close();
    }

    @Override
    public ScsiFsStatus flush()
    {
        return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
    }

    @Override
    public UdfDirectory getRootDirectory()
    {
        return m_root;
    }

    @Override
    public int getClusterSize()
    {
        return m_bytesPerCluster;
    }

    @Override
    public ScsiFsStatus getFreeClusters(boolean refresh)
    {
        ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        status.setReturnValue(m_freeClusters);
        return status;
    }

    @Override
    public ScsiFsStatus getTotalClusters()
    {
        ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        status.setReturnValue(m_totalClusters);
        return status;
    }

    @Override
    public boolean isWP()
    {
        return true;
    }

    // ========================================================================
    // UDF routines

    public long getLBA(int partRefNumber, long logicalBlockAddress)
    {
        // The physical partition maps directly: a block number is added to the partition's first
        // sector.
        if(partRefNumber == m_partitionRefNumber) {
            return m_partitionLBA + logicalBlockAddress;
        } else if(partRefNumber == m_metadataPartRefNumber && m_metadataFileAllocDescList != null) {
            // Blocks covered by the extents already passed; the metadata partition is the
            // concatenation of the metadata file's extents in list order.
            long totalBlockNum = 0;

            // Traverse extents of Metadata File
            for(UdfAllocDesc e : m_metadataFileAllocDescList) {
                long metaFileOfsInBlock = e.m_Location;
                int metaExtLengthInByte = e.m_Length;

                // Extents with a start offset are not supported
                if(e.m_StartOffset != 0) {
                    return -1;
                }

                // Rounds the extent's byte length up to whole sectors, so 5000 bytes at 2048 per
                // sector counts as 3 blocks.
                long blockInExt = (metaExtLengthInByte + getSectorSize() - 1) / getSectorSize();

                // With extents of 2 and 1 blocks, block 2 misses the first (0 < 2 fails as 2 < 2
                // is false) and lands at offset 0 of the second extent.
                if(logicalBlockAddress < (totalBlockNum + blockInExt)) {
                    return m_partitionLBA + metaFileOfsInBlock + logicalBlockAddress - totalBlockNum;
                }
                totalBlockNum += blockInExt;
            }
        } else if(partRefNumber == VIRTUAL_PART_NUM_FOR_DISC_IMAGE) {
            // Disc-image reference numbers are already absolute and pass through unchanged.
            return logicalBlockAddress;
        }
        // -1 marks an unknown reference number or a block beyond every metadata extent; callers
        // check for it.
        return -1;
    }

    // Locates the root directory:
    // 1. Scan the volume recognition sequence for an NSR02/NSR03 descriptor.
    // 2. Read the Anchor Volume Descriptor Pointer at sector 256.
    // 3. Walk the Main Volume Descriptor Sequence for the partition and logical volume.
    // 4. Read the File Set Descriptor to get the root directory ICB.
    private boolean findUdfRootDirectory()
    {
        // One buffer serves all reads below; it holds MAX_BLOCK_COUNT sectors, so no read may
        // request more.
        byte[] rawBytes = new byte[getSectorSize() * MAX_BLOCK_COUNT];

        // Scan the volume recognition sequence, at most MAX_BLOCK_COUNT sectors per read
        boolean isNSRFound = false;
        int readed = 0;
        // Example: 32768 / 2048 gives recognitionLBA = 16 and remain = 240, read as seven 32-sector chunks and
        // one of 16.
        long recognitionLBA = VOLUME_RECOGNITION_AREA_BYTE_OFFSET / getSectorSize();
        long remain = ANCHOR_VOLUME_LBA - recognitionLBA;
        while(readed < remain && !isNSRFound) {
            int tryRead = (int)(remain - readed);
            if(tryRead > MAX_BLOCK_COUNT) {
                tryRead = MAX_BLOCK_COUNT;
            }
            if(!readSector(recognitionLBA + readed, tryRead, rawBytes).isSuccess()) {
                break; // Error or EOM
            }
            for(int i = 0; i < tryRead; i++) {
                // Each recognition descriptor's identifier starts at byte 1 of its sector; TEA01
                // stops checking the rest of the current chunk only, and scanning goes on with the
                // next chunk.
                if(ByteArray.memcmp(rawBytes, 1 + i * getSectorSize(), "TEA01", 5) == 0) {
                    break;
                } else if(ByteArray.memcmp(rawBytes, 1 + i * getSectorSize(), "NSR02", 5) == 0 ||
                          ByteArray.memcmp(rawBytes, 1 + i * getSectorSize(), "NSR03", 5) == 0)
                {
                    isNSRFound = true;
                    break;
                }
            }
            if(isNSRFound) {
                break;
            }
            readed += tryRead;
        }
        if(!isNSRFound) {
            return false;
        }
        if(!readSector(ANCHOR_VOLUME_LBA, 1, rawBytes).isSuccess()) {
            return false;
        }
        // Rebuilt from the single anchor sector just read into the start of the buffer.
        UdfDescriptor udf_AVDP = new UdfDescriptor(rawBytes);
        // Anchor Volume Descriptor Pointer
        if(udf_AVDP.getTagID() != 2) {
            return false;
        }

        /* Main Volume Descriptor Sequence */
        long mvdsExtLocation = udf_AVDP.getMainVolumeExtLocation();
        int mvdsExtLength = udf_AVDP.getMainVolumeExtLength();
        if(mvdsExtLength == 0) {
            return false;
        }
        // Rounds the sequence length up to whole sectors for the chunked reads.
        int totalSectors = (mvdsExtLength + getSectorSize() - 1) / getSectorSize();

        int partitionRefNumber = -1;
        int partitionSpaceSetNumber = -1;
        long partitionLBA = 0;
        int partitionLength = 0;
        int blockSize = 0;

        boolean isMetaExist = false;
        int metaPartRefNumber = -1;
        int metaFileOfsInSectors = 0;

        int partNumOfLVConList = 0;
        long lvConListExtLocation = 0;
        int lvConListExtLength = 0;

        readed = 0;
        while(readed < totalSectors) {
            int tryRead = totalSectors - readed;
            if(tryRead > MAX_BLOCK_COUNT) {
                tryRead = MAX_BLOCK_COUNT;
            }
            if(!readSector(mvdsExtLocation + readed, tryRead, rawBytes).isSuccess()) {
                break; // Error or EOM
            }
            // The descriptor view starts at the chunk's first sector; toward(getSectorSize()) at
            // the end of each pass moves it one sector, so pass i reads sector i.
            UdfDescriptor udf_MVDS = new UdfDescriptor(rawBytes);
            for(int i = 0; i < tryRead; i++) {
                int tagID = udf_MVDS.getTagID();
                if(tagID == 8) {        // Terminating Descriptor
                    break;
                } else if(tagID == 1) { // Primary Volume Descriptor
                    m_volumeLabel = udf_MVDS.getVolumeIdentifier();
                } else if(tagID == 5) { // Partition Descriptor
                    // Take the first allocated partition
                    if(partitionLength == 0 && (udf_MVDS.getPartitionFlags() & 1) != 0) {
                        partitionSpaceSetNumber = udf_MVDS.getPartitionNumber();
                        partitionLBA = udf_MVDS.getPartitionLBA();
                        partitionLength = udf_MVDS.getPartitionLength();
                    }
                } else if(tagID == 6) { // Logical Volume Descriptor
                    blockSize = udf_MVDS.getLogicalBlockSize();

                    partNumOfLVConList = udf_MVDS.getFSDExtPartRefNumber();
                    lvConListExtLocation = udf_MVDS.getFSDExtLocation();
                    lvConListExtLength = udf_MVDS.getFSDExtLength();

                    int partitionMapCount = udf_MVDS.getNumOfPartitionMaps();

                    int partMapOfs = udf_MVDS.getPartMapOffset();
                    UdfPartitionMap udf_PM = new UdfPartitionMap(rawBytes, partMapOfs);
                    for(int j = 0; j < partitionMapCount; j++) {
                        // Each partition map must lie within the read buffer
                        if(partMapOfs < 0 || partMapOfs + 2 > rawBytes.length) {
                            break;
                        }
                        int partMapLength = udf_PM.getPartitionMapLength();
                        if(partMapLength <= 0 || partMapOfs + partMapLength > rawBytes.length) {
                            break;
                        }
                        int partMapType = udf_PM.getPartitionMapType();
                        if(partMapType == 1) {
                            // A partition reference number is the map's index in the list; when
                            // several type 1 maps exist, the last one wins.
                            partitionRefNumber = j;
                        } else if(partMapType == 2 && partMapLength == 64 &&
                                  ByteArray.memcmp(rawBytes, udf_PM.getType2PartitionTypeIDOffset() + 1, "*UDF Metadata Partition", 23) == 0)
                        {
                            metaFileOfsInSectors = udf_PM.getType2MetadataFileLocation();
                            metaPartRefNumber = j;
                            isMetaExist = true;
                        }
                        udf_PM.toward(partMapLength);
                        partMapOfs += partMapLength;
                    }
                }
                udf_MVDS.toward(getSectorSize());
            }
            readed += tryRead;
        }

        // blockSize stays 0 when no Logical Volume Descriptor was read, so this also rejects
        // sequences without one.
        if(blockSize != getSectorSize()) {
            return false;
        }
        // Fails only when both the partition and the file set extent are missing.
        if(partitionLength == 0 && lvConListExtLength == 0) {
            return false;
        }

        m_partitionLBA = partitionLBA;
        m_partitionNumber = partitionSpaceSetNumber;
        m_partitionRefNumber = partitionRefNumber;

        if(isMetaExist) {
            // The metadata file location is a block offset inside the physical partition, hence
            // the addition to partitionLBA.
            long metaFileLocation = metaFileOfsInSectors;
            if(readSector(partitionLBA + metaFileLocation, 1, rawBytes).isSuccess()) {
                UdfFileEntry metaFileEntry = new UdfFileEntry(rawBytes);
                metaFileEntry.setFileEntryLocation(metaFileLocation);
                int tagID = metaFileEntry.getTagID();
                // (Extended) File Entry of the Metadata File
                if((tagID == 266 || tagID == 261) && metaFileEntry.getICDTagFileType() == 250) {
                    m_metadataPartRefNumber = metaPartRefNumber;
                    m_metadataFileAllocDescList = metaFileEntry.getAllocDescList();
                }
            }
        }

        /* File Set Descriptor */
        long fsdLBA = getLBA(partNumOfLVConList, lvConListExtLocation);
        if(fsdLBA == -1) {
            return false;
        }
        // blockSize equals the sector size here, so this counts sectors to read.
        int fsdSectors = (lvConListExtLength + blockSize - 1) / blockSize;

        int rootDirPartRefNumber = 0;
        int rootDirExtLength = 0;
        long rootDirExtLocation = 0;

        readed = 0;
        while(readed < fsdSectors) {
            int tryRead = fsdSectors - readed;
            if(tryRead > MAX_BLOCK_COUNT) {
                tryRead = MAX_BLOCK_COUNT;
            }
            if(!readSector(fsdLBA + readed, tryRead, rawBytes).isSuccess()) {
                break; // Error or EOM
            }
            UdfDescriptor udf_FSD = new UdfDescriptor(rawBytes);
            for(int i = 0; i < tryRead; i++) {
                int tagID = udf_FSD.getTagID();
                if(tagID == 8) {          // Terminating Descriptor
                    break;
                }
                if(tagID != 256) {        // not a File Set Descriptor
                    udf_FSD.toward(blockSize);
                    continue;
                }
                String logicalVolumeIdentifier = udf_FSD.getLogicalVolumeIdentifier();
                // Always true when the PVD gave an empty label; otherwise the longer identifier,
                // or the FSD one on a tie, is kept.
                if(logicalVolumeIdentifier.length() >= m_volumeLabel.length()) {
                    m_volumeLabel = logicalVolumeIdentifier;
                }
                rootDirPartRefNumber = udf_FSD.getRootDirPartRefNumber();
                rootDirExtLocation = udf_FSD.getRootDirExtLocation();
                rootDirExtLength = udf_FSD.getRootDirExtLength();
                break;
            }
            // The inner break leaves only the current chunk; a non-zero length means an FSD was
            // found, so no more chunks are read.
            if(rootDirExtLength != 0) {
                break;
            }
            readed += tryRead;
        }
        if(rootDirExtLength == 0) {
            return false;
        }

        m_rootDirExtPartRefNumber = rootDirPartRefNumber;
        m_rootDirExtLocation = rootDirExtLocation;
        m_rootDirExtLength = rootDirExtLength;
        m_totalClusters = partitionLength;
        return true;
    }

    @Override
    public ScsiFsStatus getVolumeLabel()
    {
        ScsiFsStatus status = new ScsiFsStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
        status.setString(m_volumeLabel);
        return status;
    }

}
