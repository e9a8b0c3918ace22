/*
 * Filesystem whose every operation fails: status calls report FS_STATUS_ERROR, the label lookup
 * reports FS_STATUS_FILE_NOT_FOUND, the cluster size is 0 and the root directory is null. Callers
 * must check status before using anything else.
 */
package jp.co.calvero.fs;

public class EmptyFs extends ScsiFs
{
	public EmptyFs(ScsiDisk dsk)
	{
		super(dsk);
	}
	public EmptyFs(ScsiDisk dsk,long start,long size)
	{
		super(dsk,start,size);
	}
	public ScsiFsStatus flush()
	{
		return	new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
	}
	public ScsiFsStatus init()
	{
		return	new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
	}
    public ScsiFsStatus getTotalClusters()
    {
		return	new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
    }
    public ScsiFsStatus getFreeClusters(boolean allken_scan)
    {
		return	new ScsiFsStatus(ScsiFsStatus.FS_STATUS_ERROR);
    }
    public ScsiFsStatus getVolumeLabel()
    {
		return	new ScsiFsStatus(ScsiFsStatus.FS_STATUS_FILE_NOT_FOUND);
    }
    public int getClusterSize()
    {
		return	0;
    }
    public BaseDirectory getRootDirectory()
    {
		return	null;
    }
};
