package jp.co.calvero.fs;

import java.util.ArrayList;
import java.util.zip.CRC32;

import jp.co.calvero.io.File;

public class ScsiPartition {
	public static final int unsupportFs_FAT	 = 1;		// unsupports FAT12, FAT16 and FAT32
	public static final int unsupportFs_exFAT= 2;		// unsupports exFAT
	public static final int unsupportFs_NTFS = 4;		// unsupports NTFS
	/**
	 * Masks are bit flags. _FAT/_exFAT/_NTFS and _UDF/_JOLIET combine into these groups.
	 */
	public static final int unsupportFs_MSFS = (unsupportFs_FAT|unsupportFs_exFAT|unsupportFs_NTFS); // = 7;
	public static final int unsupportFs_UDF  = 8;		// unsupports UDFS
	public static final int unsupportFs_JOLIET = 16;	// unsupports JOLIET
	public static final int unsupportFs_CDFS = (unsupportFs_UDF|unsupportFs_JOLIET); // = 24

	protected ScsiDisk		m_dev;
	protected ScsiFs[]		m_fs;

	//===
	public  static boolean	g_unknownAvailable = false;
	public  static int		g_unsupportFs = 0;
	private static int		__default_unsupportFs = 0;
	public  static boolean	g_use_ntfs3g = false;

	final long GPT_HEADER_SIGNATURE =  6075990659671082565L;
	final long GPT_PRIMARY_LBA = 1L;
	final int  GPT_MBR_OS_TYPE = 0xee; //238/0xEE; MBR OS Type for protective MBR record to identify GPT (Protected MBR)
	final byte GPT_WINDOWS_BASIC_GUID[] = {
	     (byte)0xa2, (byte)0xa0, (byte)0xd0, (byte)0xeb,	//uint  Data1;
	     (byte)0xe5, (byte)0xb9, 		 (byte)0x33, (byte)0x44,		//ushort Data2, Data3;
	     (byte)0x87, (byte)0xc0, (byte)0x68, (byte)0xb6, (byte)0xb7, (byte)0x26, (byte)0x99, (byte)0xc7 //byte  Data4[8];  
	};//EBD0A0A2-B9E5-4433-87C0-68B6B72699C7 (Basic data partition)

	//===
	public ScsiPartition(ScsiDisk dev) {
		m_dev = dev;
		m_fs = null;
	}

	/**
	 * Null before init(), and after init() on a non-removable device where nothing was found.
	 */
	public ScsiFs[] list() { return m_fs; }

	public ScsiFsStatus init() {
		ScsiFsStatus status = _init();

		if (m_fs != null) {
			// A removable device exposes at most its first file system.
			if (m_dev.isRMB()) {
				if (m_fs.length > 1) {
					m_fs = new ScsiFs[] { m_fs[0] };
				}
			}
			for(ScsiFs fs: m_fs)
				fs.setScsiPartition(this);
		} else {
			// An unrecognized removable medium still yields one EmptyFs and reports success.
			if (m_dev.isRMB()) {
				ScsiFs fs = new EmptyFs(m_dev);
				fs.setScsiPartition(this);
				m_fs = new ScsiFs[1];
				m_fs[0] = fs;
				status.setStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
			}
		}
		// This class only ever sets the flag to true, so it stays set once any device reports an
		// unknown volume.
		if (status.getStatus() == ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM) {
			g_unknownAvailable = true;
		}

		return status;
	}

	private ScsiFsStatus _init() {
		boolean fat12_16 = false;
		boolean exfat = false;
		boolean ntfs = false;
		boolean udf = false;
		boolean joliet = false;
		// Flags are combined on every call, so changes to g_unsupportFs apply to the next init().
		int unsupportFs = (__default_unsupportFs | g_unsupportFs);

		ArrayList<ScsiFs> Fs = new ArrayList<ScsiFs>();

		Fs.clear();
		// m_fs stays null on every failure return.
		m_fs = null;		

		ScsiFsStatus status = checkReady();
		if (status.isSuccess() == false) return status;

		// Optical disc: try UDF first, then Joliet
		if ((m_dev.isODD()) && ((unsupportFs & unsupportFs_CDFS) != unsupportFs_CDFS)) {
			int ls_number = 0;
			File.ScsiCmdLun scsiCmdLun = m_dev.getScsiCmdLun();
			if (scsiCmdLun != null) {
				if (scsiCmdLun.cmd instanceof VolFileCmd) {
					ls_number = 0;
				} else {
					final int toc_len = 12;
					byte toc[] = new byte [toc_len];
					ScsiReqBlockCd srb = new ScsiReqBlockCd();
					srb.setCDB(ScsiCmd.SCSI_CMD_READ_TOC,0,1,0,0,0,0,0,toc.length,0); // TOC SESSION + 01/04 -> TOC FORMAT
					srb.setDataBuffer(toc, toc.length);
					srb.setLun(scsiCmdLun.lun);
					// ls_number stays 0 unless the full 12-byte TOC response arrived.
					if ((scsiCmdLun.cmd.execScsiCommand(srb) == true) && (srb.nStatus == ScsiCmd.SCSI_STAT_GOOD) && (srb.nDataTransferedLength==toc_len)) {
						// start address of the last session
						ls_number = Endian.getDwordAsBE(toc, 8);
					}
				}
				if (((unsupportFs & unsupportFs_UDF) == 0)) {
					// UDF on a disc is probed from offset 0, before Joliet.
					UdfFs cdfs = new UdfFs(m_dev, 0L/*fsOfs*/, 1L/*fsSiz*/);
					ScsiFsStatus sts = cdfs.init();
					if ((sts.isSuccess()) && (cdfs.isUDF())) {
						Fs.add(cdfs);
						m_fs = Fs.toArray(new ScsiFs[Fs.size()]);
						sts.setStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
						return sts;
					}
				}
				if (((unsupportFs & unsupportFs_JOLIET) == 0)) {
					JolietFs jolietFs = new JolietFs(m_dev, ls_number, 1L);
					// Only a nonzero last-session start marks the offset clearable.
					if (ls_number > 0L) jolietFs.setOffsetClearable();
					ScsiFsStatus sts = jolietFs.init();
					if ((sts.isSuccess()) && (jolietFs.isJOLIET())) {
						Fs.add(jolietFs);
						m_fs = Fs.toArray(new ScsiFs[Fs.size()]);
						sts.setStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
						return sts;
					}
				}
			}
		}

		byte[] sb = new byte[m_dev.getSectorSize()];
		status = readSector(0, 1, sb);
		if (status.isSuccess() == false) return status;

		// Without the 0xAA55 signature, Fs stays empty and the whole device is probed below.
		if (Endian.getWordAsLE(sb, 0x1FE) != 0xAA55) {
			// Not found MBR/DBR

		} else {
			// Found MBR/DBR
			// Check if this is a protective MBR
			boolean is_gpt = false;
			// A protective type 0xEE in any of the four entries makes the disk GPT.
			for (int i = 0; i < 4; i++) { // =>GPT Partition Record <= 4 partitions + offset 0x01BE
				if (Endian.getByteAsLE(sb, (0x01BE + (i * 16) + 4)) == GPT_MBR_OS_TYPE) {
					is_gpt = true;
					break;
				}
			}

			if (!is_gpt) {
				long ofs_diff = 0L;	// start of the first extended partition
				long ofs = 0L;		// LBA of the current partition table
				long next = 0L;		// LBA of the next extended table, read into eb
				byte[] eb = new byte[sb.length];
				do {
					boolean found = false;
					for (int i = 0; i < 4; i++) {
						int p = 0x01BE + (i * 16);
						long fsOfs = Endian.getDwordAsLE_(sb, p + 0x00000008);
						long fsSiz = Endian.getDwordAsLE_(sb, p + 0x0000000C);
						if (fsOfs == 0) {
							// derive the start from the CHS fields
							fsOfs = ((Endian.getByteAsLE(sb, p + 0x00000005) & 0x000000FF) *
									 (Endian.getByteAsLE(sb, p + 0x00000006) & 0x0000003F) *
									 ((Endian.getByteAsLE(sb, p + 0x00000003) & 0x000000FF) |
									  ((Endian.getByteAsLE(sb, p + 0x00000002) & 0x000000C0) << 2)));
						}
						// Types 0x05 and 0x0F mark extended-partition links.
						byte partType = (byte)(Endian.getByteAsLE(sb, p + 0x00000004));
						if (partType == 0x05 || partType == 0x0F) {
							// Extended Partition
							if (fsOfs > 0 && !found) {
								// Extended-partition links are relative to the start of the first
								// extended partition (ofs_diff), while logical partitions below
								// are relative to the current table (ofs).
								fsOfs += ofs_diff;
								if (fsOfs < m_dev.getTotalSectorCount()) {
									status = readSector(fsOfs, 1, eb);
									if ((status.isSuccess()) && (Endian.getWordAsLE(eb, 0x1FE) == 0xAA55)) {
										if (ofs_diff == 0) {
											ofs_diff = fsOfs;
										}
										next = fsOfs;
										found = true;
									}
									// The linked table is read into eb, so the entries after the
									// link in this table are still examined with sb and ofs.
								}
							}
							continue;
						}
						// Empty entries and those starting past the disk end are skipped.
						if (fsOfs <= 0)	continue;
						if ((fsOfs + ofs) >= m_dev.getTotalSectorCount()) continue;
						fsOfs += ofs;
						// Reset per partition. Otherwise an earlier partition's match would
						// suppress every probe for this one.
						fat12_16 = exfat = ntfs = udf = false;
						if ((unsupportFs & unsupportFs_FAT) == 0) {
							FatFs fatFs = new FatFs(m_dev, fsOfs, fsSiz);
							status = fatFs.init();
							fat12_16 = ((status.isSuccess()) && (fatFs.isFAT()));
							if (fat12_16) {
								// Found fat and append to the list
								Fs.add(fatFs);
							}
						}
						if ((!fat12_16) && ((unsupportFs & unsupportFs_exFAT) == 0)) {
							ExFatFs exFatFs = new ExFatFs(m_dev, fsOfs, fsSiz);
							status = exFatFs.init();
							exfat = ((status.isSuccess()) && (exFatFs.isEXFAT()));
							if (exfat) {
								// Found EXFAT and append to the list
								Fs.add(exFatFs);
							}
						}
						if ((!fat12_16) && (!exfat) && ((unsupportFs & unsupportFs_NTFS) == 0)) {
							if (g_use_ntfs3g) {
								Ntfs3gFs ntfs3gFs = new Ntfs3gFs(m_dev, fsOfs, fsSiz);
								status = ntfs3gFs.init();
								ntfs = ((status.isSuccess()) && (ntfs3gFs.isNTFS()));
								if (ntfs) {
									// Found NTFS and append to the list
									Fs.add(ntfs3gFs);
								}
							} else {
								NtfsFs ntfsFs = new NtfsFs(m_dev, fsOfs, fsSiz);
								status = ntfsFs.init();
								ntfs = ((status.isSuccess()) && (ntfsFs.isNTFS()));
								if (ntfs) {
									// Found NTFS and append to the list
									Fs.add(ntfsFs);
								}
							}
						}
						if ((!fat12_16) && (!exfat) && (!ntfs) && ((unsupportFs & unsupportFs_UDF) == 0)) {
							UdfFs udfs = new UdfFs(m_dev, fsOfs, fsSiz);
							status = udfs.init();
							udf = ((status.isSuccess()) && (udfs.isUDF()));
							if (udf) {
								// Found UDF and append to the list
								Fs.add(udfs);
							}
						}
						if ((!fat12_16) && (!exfat) && (!ntfs) && (!udf) && ((unsupportFs & unsupportFs_JOLIET) == 0)) {
							JolietFs jolietFs = new JolietFs(m_dev, fsOfs, fsSiz);
							status = jolietFs.init();
							joliet = ((status.isSuccess()) && (jolietFs.isJOLIET()));
							if (joliet) {
								// Found JOLIET and append to the list
								Fs.add(jolietFs);
							}
						}
					}
					// Walk into the next extended table, with sb holding it and ofs its LBA.
					if (found) {
						ofs = next;
						byte[] t = sb; sb = eb; eb = t;
						continue;
					}
					break;
				} while (true);
			} else {
				// GPT
				/*
				 * GPT
				 * Logical Block Address	Contents
				 * 0	                    Protective MBR
				 * 1                        Partition table header (GPT)
				 * 2-33                     Partition table (128 entries)
				 * -33–-2	                Partition table (128 entries)
				 * -1	                    Partition table header (backup GPT)
				 */
				CRC32 crc = new CRC32();

				// Load partition table header
				byte[] buf = new byte[m_dev.getSectorSize()];
				status = readSector(GPT_PRIMARY_LBA, 1, buf);
				if (status.isSuccess() == false) return status;
				// From here on, every early return reports 16 (unknown volume) rather than the
				// read status.
				status.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);

				// Check if partition table header signature "EFI PART"
				if ((Endian.getQwordAsLE(buf, 0)) != GPT_HEADER_SIGNATURE) {
					return status;
				}
				
				/* Verify the partition table header checksum */
				crc.reset();
				int uRecordedCrc32 = Endian.getDwordAsLE(buf, 0x10);
				int uPtHeaderSize = Endian.getDwordAsLE(buf, 0x0c);
				if (uPtHeaderSize <= 0 || uPtHeaderSize > buf.length) {
					return status;
				}
				// The header CRC is computed with its own field zeroed. Offset 24, read below, is
				// outside that field.
				Endian.setDwordAsLE(buf, 0x10, 0);
				crc.update(buf, 0, uPtHeaderSize);

				// The header field is signed, so it is masked to compare as unsigned against
				// CRC32.getValue().
				if ((uRecordedCrc32 & 0xffffffffL) != crc.getValue()) {
					return status;
				}

				/* The header's own LBA must be 1 (primary header) */
				if (Endian.getQwordAsLE(buf, 24) != GPT_PRIMARY_LBA) {
					return status;
				}

				// GPT partition entries
				long startLBA = Endian.getQwordAsLE(buf, 72);
				int arNum = Endian.getDwordAsLE(buf, 80); // Number of Partition Entries
				int entrySize = Endian.getDwordAsLE(buf, 84);
				int uEntriesCrc32 = Endian.getDwordAsLE(buf, 88); // CRC32 of the partition entry array
				// Each entry is read through byte 47 (type GUID 0-15, first LBA 32, last LBA 40),
				// so smaller entries are rejected.
				if (arNum < 0 || entrySize < 48) {
					return status;
				}
				long aSizeL = (long)arNum * entrySize;
				// Caps the array size so that aSize + sectorSize - 1 below cannot overflow int.
				// For example, 128 entries × 128 bytes = 16384 bytes, which is 32 sectors of 512
				// bytes.
				if (aSizeL > (long)Integer.MAX_VALUE - m_dev.getSectorSize()) {
					return status;
				}
				int aSize = (int)aSizeL;
				int iread = (aSize + m_dev.getSectorSize() - 1) / m_dev.getSectorSize();
				// The end check is written as a subtraction so startLBA + iread cannot overflow.
				if (startLBA <= 0 || startLBA >= m_dev.getTotalSectorCount()
						|| iread > m_dev.getTotalSectorCount() - startLBA) {
					return status;
				}
				buf = new byte[m_dev.getSectorSize() * iread];
				status = readSector(startLBA, iread, buf);
				if (status.isSuccess() == false) return status;
				// readSector replaced status, so the unknown-volume code is set again for the
				// returns below.
				status.setStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);

				// Calc partition entry crc
				crc.reset();
				crc.update(buf, 0, aSize);
				if ((uEntriesCrc32 & 0xffffffffL) != crc.getValue()) {
					return status;
				}

				// Only entries with the Basic data partition type GUID are probed.
				for (int i = 0; i < arNum; i++) {					int p = i * entrySize;
					if (ByteArray.memcmp(buf, p+0, GPT_WINDOWS_BASIC_GUID, 16) != 0) {
						continue;
					}
					long fsOfs = Endian.getQwordAsLE(buf, p+32);
					// The last LBA is inclusive. For example, first 2048 and last 4095 give 2048
					// sectors.
					long fsSiz = Endian.getQwordAsLE(buf, p+40) - fsOfs + 1;
					if (fsOfs <= 0 || fsOfs >= m_dev.getTotalSectorCount()) {
						continue;
					}
					fat12_16 = exfat = ntfs = udf = false;
					if ((unsupportFs & unsupportFs_FAT) == 0) {
						FatFs fatFs = new FatFs(m_dev, fsOfs, fsSiz);
						status = fatFs.init();
						fat12_16 = (status.isSuccess()) && (fatFs.isFAT());
						if (fat12_16) {
							// Found fat and append to the list
							Fs.add(fatFs);
						}
					}
					if ((!fat12_16) && ((unsupportFs & unsupportFs_exFAT) == 0)) {
						ExFatFs exFatFs = new ExFatFs(m_dev, fsOfs, fsSiz);
						status = exFatFs.init();
						exfat = (status.isSuccess()) && (exFatFs.isEXFAT());
						if (exfat) {
							// Found EXFAT and append to the list
							Fs.add(exFatFs);
						}
					}
					if ((!fat12_16) && (!exfat) && ((unsupportFs & unsupportFs_NTFS) == 0)) {
						if (g_use_ntfs3g) {
							Ntfs3gFs ntfs3gFs = new Ntfs3gFs(m_dev, fsOfs, fsSiz);
							status = ntfs3gFs.init();
							ntfs = ((status.isSuccess()) && (ntfs3gFs.isNTFS()));
							if (ntfs) {
								// Found NTFS and append to the list
								Fs.add(ntfs3gFs);
							}
						} else {
							NtfsFs ntfsFs = new NtfsFs(m_dev, fsOfs, fsSiz);
							status = ntfsFs.init();
							ntfs = ((status.isSuccess()) && (ntfsFs.isNTFS()));
							if (ntfs) {
								// Found NTFS and append to the list
								Fs.add(ntfsFs);
							}
						}
					}
					if ((!fat12_16) && (!exfat) && (!ntfs) && ((unsupportFs & unsupportFs_UDF) == 0)) {
						UdfFs udfs = new UdfFs(m_dev, fsOfs, fsSiz);
						status = udfs.init();
						udf = (status.isSuccess()) && (udfs.isUDF());
						if (udf) {
							// Found UDF and append to the list
							Fs.add(udfs);
						}
					}
					if ((!fat12_16) && (!exfat) && (!ntfs) && (!udf) && ((unsupportFs & unsupportFs_JOLIET) == 0)) {
						JolietFs jolietFs = new JolietFs(m_dev, fsOfs, fsSiz);
						status = jolietFs.init();
						joliet = (status.isSuccess()) && (jolietFs.isJOLIET());
						if (joliet) {
							// Found JOLIET and append to the list
							Fs.add(jolietFs);
						}
					}
				}
				// GPT disks are not probed as a whole
				if (Fs.size() == 0) return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
			}
		}

		// When the device has no partition table
		if (Fs.size() == 0) {
			if ((unsupportFs & unsupportFs_FAT) == 0) {
				FatFs fatFs = new FatFs(m_dev);
				status = fatFs.init();
				fat12_16 = (status.isSuccess()) && (fatFs.isFAT());
				if (fat12_16) {
					// Found fat and append to the list
					Fs.add(fatFs);
				}
			}
			if ((!fat12_16) && ((unsupportFs & unsupportFs_exFAT) == 0)) {
				ExFatFs exFatFs = new ExFatFs(m_dev);
				status = exFatFs.init();
				exfat = (status.isSuccess()) && (exFatFs.isEXFAT());
				if (exfat) {
					// Found exFAT and append to the list
					Fs.add(exFatFs);
				}
			}
			if ((!fat12_16) && (!exfat) && ((unsupportFs & unsupportFs_NTFS) == 0)) {
				if (g_use_ntfs3g) {
					Ntfs3gFs ntfs3gFs = new Ntfs3gFs(m_dev);
					status = ntfs3gFs.init();
					ntfs = (status.isSuccess()) && (ntfs3gFs.isNTFS());
					if (ntfs) {
						// Found NTFS and append to the list
						Fs.add(ntfs3gFs);
					}
				} else {
					NtfsFs ntfsFs = new NtfsFs(m_dev);
					status = ntfsFs.init();
					ntfs = (status.isSuccess()) && (ntfsFs.isNTFS());
					if (ntfs) {
						// Found NTFS and append to the list
						Fs.add(ntfsFs);
					}
				}
			}
			if ((!fat12_16) && (!exfat) && (!ntfs) && ((unsupportFs & unsupportFs_UDF) == 0)) {
				UdfFs udfs = new UdfFs(m_dev);
				status = udfs.init();
				udf = (status.isSuccess()) && (udfs.isUDF());
				if (udf) {
					// Found UDF and append to the list
					Fs.add(udfs);
				}
			}
			if ((!fat12_16) && (!exfat) && (!ntfs) && (!udf) && ((unsupportFs & unsupportFs_JOLIET) == 0)) {
				JolietFs jolietFs = new JolietFs(m_dev);
				status = jolietFs.init();
				joliet = (status.isSuccess()) && (jolietFs.isJOLIET());
				if (joliet) {
					// Found JOLIET and append to the list
					Fs.add(jolietFs);
				}
			}
		}

		// status is the last probe's result, forced to success once anything was found.
		if (Fs.size() == 0) return new ScsiFsStatus(ScsiFsStatus.FS_STATUS_UNKNOWN_FILE_SYSTEM);
		m_fs = Fs.toArray(new ScsiFs[Fs.size()]);
		status.setStatus(ScsiFsStatus.FS_STATUS_SUCCESS);
		return status;	
	}

	public ScsiFsStatus readSector(long sector, int c, BytePtr data) { return readSector(sector, c, data.m_base, data.m_ofs); }
	public ScsiFsStatus readSector(long sector, int c, byte[] data) { return readSector(sector, c, data, 0); }
	/**
	 * c is a sector count and ofs the start offset in data.
	 */
	public ScsiFsStatus readSector(long sector, int c, byte[] data, int ofs) {
		return new ScsiFsStatus(m_dev.read(sector, c, data, ofs));
	}

	public ScsiFsStatus writeSector(long sector, int c, BytePtr data) { return writeSector(sector, c, data.m_base, data.m_ofs); }
	public ScsiFsStatus writeSector(long sector, int c, byte[] data) { return writeSector(sector, c, data, 0); }
	public ScsiFsStatus writeSector(long sector, int c, byte[] data, int ofs) {
		return new ScsiFsStatus(m_dev.write(sector, c, data, ofs));
	}

	public ScsiFsStatus checkReady() {
		int retry = 60;
		ScsiResult status;

		while (retry > 0) {
			status = m_dev.testUnitReady();
			if (status.getStatusCode() == 0) break;
			// UNIT ATTENTION is retried at once and does not use up a retry.
			if (status.getSenseKey() == ScsiCmd.SCSI_SNSKEY_UNIT_ATTENTION) continue;
			else {
				if (status.getSenseKey() != ScsiCmd.SCSI_SNSKEY_NOT_READY) break;
				else {
					if (status.getASC() == 58 /* medium not present */) break;
					// Only "logical unit not ready" consumes a retry, with a 1 s pause, so this
					// waits about 60 s at most.
					if (status.getASC() == 4 /* logical unit not ready */) {
						retry--;
						try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
						continue;
					}
					break;
				}
			}
		}
		// After the loop, two more TEST UNIT READY calls must both succeed, or that failure is
		// returned.
		status = m_dev.testUnitReady();
		ScsiFsStatus ste = new ScsiFsStatus(status);
		if (ste.isSuccess() == false) return ste;
		status = m_dev.testUnitReady();
		ste = new ScsiFsStatus(status);
		if (ste.isSuccess() == false) return ste;

		status = m_dev.checkDeviceType();
		ste = new ScsiFsStatus(status);
		if (ste.isSuccess() == false) return ste;

		// Get Total Sector Count
		status = m_dev.readCapacity10();
		ste = new ScsiFsStatus(status);
		// A count of 2^32 means READ CAPACITY(10) reported its maximum last LBA, so the size needs
		// READ CAPACITY(16).
		if (m_dev.getTotalSectorCount() == 0x100000000L) {
			// use ReadCapacity16
			status = m_dev.readCapacity16();
			ste = new ScsiFsStatus(status);
		}
		return ste;
	}
}
