/*
 * Reads one ScsiDisk's partition table and wraps each ScsiFs it lists in a FileSystem tagged with
 * the disk's array index, LUN, its own position and the inquiry data; list() gives null when none
 * are found.
 */
package jp.co.calvero.io;

import jp.co.calvero.fs.ScsiDisk;
import jp.co.calvero.fs.ScsiFs;
import jp.co.calvero.fs.ScsiFsStatus;
import jp.co.calvero.fs.ScsiPartition;

public class Partition {
	protected FileSystem[] m_fs;
	
	public Partition(ScsiDisk disk, int num, int lun, byte[] inquiry) {
		ScsiPartition pa = new ScsiPartition(disk);
		ScsiFsStatus st = pa.init();
		if (!st.isSuccess()) {
			m_fs = null;
		}
		ScsiFs[] scsiFs = pa.list();
		if (scsiFs != null && scsiFs.length > 0) {
			m_fs = new FileSystem[scsiFs.length];
			for (int i = 0; i < scsiFs.length; i++) {
				m_fs[i] = new FileSystem(scsiFs[i], num, lun, i, inquiry);
			}
		}
	}
	
	public FileSystem[] list() {
		return m_fs;
	}
	
}
