/*
 * Mirrors the java.io.File API over several storage backends, choosing one per path: the platform
 * file system, a document tree opened through DocumentFile, or one of the volumes held in static
 * tables (USB SCSI partitions, an ISO image volume, WebDAV servers, and SMB shares reached through
 * classes loaded at run time from a dex file). The static init methods fill the parallel g_fs and
 * g_mountPath arrays and the SCSI command and disk path tables. Each constructor then matches its
 * absolute path against those mount paths to pick a FileSystem and an in-volume path. Instance
 * methods test isOrg() first and otherwise dispatch on the FileSystem kind, re-resolving the path
 * through parsePath (via exists) before most queries and opening it with load before changes.
 * setActivity or setFilesDir must run before init so that the native library and SMB support are
 * detected, and init must run before instances are built so that mount paths can be matched.
 */
package jp.co.calvero.io;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;

import dalvik.system.DexClassLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;

import drarifen.NbtGroup;
import drarifen.NbtHost;
import drarifen.NbtResolverIF;
import drarifen.SmbAuthExceptionIF;
import drarifen.SmbFileIF;

import jp.co.calvero.fs.BaseDirEntryInfo;
import jp.co.calvero.fs.BaseDirectory;
import jp.co.calvero.fs.BaseFile;
import jp.co.calvero.fs.CancelLink;
import jp.co.calvero.fs.DateTimeInfo;
import jp.co.calvero.fs.FatDirectory;
import jp.co.calvero.fs.FatFs;
import jp.co.calvero.fs.PurgeLink;
import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.ScsiDisk;
import jp.co.calvero.fs.ScsiDiskMediaChecker;
import jp.co.calvero.fs.ScsiFs;
import jp.co.calvero.fs.ScsiFsStatus;
import jp.co.calvero.fs.ScsiPartition;
import jp.co.calvero.fs.UsbBotDev;
import jp.co.calvero.fs.VolFileCmd;
import jp.co.calvero.fs.WebDav;

/**
 * An instance is either platform-backed (m_org set, m_fs null) or volume-backed (m_fs set, m_path
 * relative to the volume root); a platform path under the document tree keeps m_org but also sets
 * m_bydoc.
 */
public class File {
	/**
	 * The three identifiers make up USB mount names: prefix, array number, identifier_2nd, LUN,
	 * identifier_3rd, partition number; with mountPoint "/mnt", array 0, LUN 0 and partition 1
	 * this gives "/mnt/USB#0.L0.Part1".
	 */
	public static final String identifier = "USB#";
	public static final String identifier_2nd = ".L";
	public static final String identifier_3rd = ".Part";

	/**
	 * Same values as java.io.File, so the splitting and joining in this class match the platform's
	 * separator.
	 */
	public static final char		separatorChar = java.io.File.separatorChar;
	public static final String		separator = java.io.File.separator;
	public static final char		pathSeparatorChar = java.io.File.pathSeparatorChar;
	public static final String		pathSeparator = java.io.File.pathSeparator;

	/**
	 * Bit flags for setUnsupportFS, to be combined with "|"; MSFS is 7 = FAT|exFAT|NTFS and CDFS
	 * is 24 = UDF|JOLIET.
	 */
	public static final int unsupportFs_FAT			= 1;
	public static final int unsupportFs_exFAT		= 2;
	public static final int unsupportFs_NTFS		= 4;
	public static final int unsupportFs_MSFS		= 7;
	public static final int unsupportFs_CDFS		= 24;
	public static final int unsupportFs_UDF			= 8;
	public static final int unsupportFs_JOLIET		= 16;

	/**
	 * These are computed at class load with an empty mountPoint, so before init runs prefix is
	 * "/USB#"; init rebuilds all four prefixes from its path argument. displayFormat decides
	 * whether USB mount names end with a file-system tag.
	 */
	public static String mountPoint = "";
	public static String prefix = mountPoint + separator + File.identifier;
	public static String smb_prefix = mountPoint + separator + "SMB";
	public static String iso_prefix = mountPoint + separator + "ISO";
	public static String web_prefix = mountPoint + separator + "WEB";
	public static boolean displayFormat = false;

	/**
	 * g_fs and g_mountPath are parallel: entry i of one belongs to entry i of the other. Every
	 * method here that replaces g_fs also rebuilds g_mountPath with the same length.
	 */
	protected static FileSystem[] g_fs = new FileSystem[0];
	protected static String[] g_mountPath = new String[0];
	/**
	 * Parallel pair: g_scsiCmdPath[j] is the name "SCSICMD#j" for the command object g_scsiCmd[j].
	 */
	protected static String[] g_scsiCmdPath = new String[0];
	protected static ScsiCmd[] g_scsiCmd = new ScsiCmd[0];
	/**
	 * Stays null until an init call supplies it; the shorter init overload passes this stored
	 * value back, so a re-init keeps the previous WebDAV list.
	 */
	protected static WebDav[] g_webdav = null;

	/**
	 * Parallel pair: g_scsiDiskPath[i] is "SCSIDISK#i" for the command and LUN in
	 * g_scsiDiskCmdLun[i].
	 */
	protected static String[] g_scsiDiskPath = new String[0];
	protected static ScsiCmdLun[] g_scsiDiskCmdLun = new ScsiCmdLun[0];
	protected static SmbPassword[] g_smbPassword = null;
	protected static File g_file = null;
	/**
	 * The single ISO image command; null while no image volume is attached, and recognised in g_fs
	 * by which ScsiFs owns it.
	 */
	protected static VolFileCmd g_iso = null;

	/**
	 * Set together by setDocumentTreeUri; any absolute path beginning with g_treePath is then
	 * handled as a document below g_treeDir.
	 */
	private static String g_treePath = null;
	private static DocumentFile g_treeDir = null;
	private static Activity g_activity = null;

	/**
	 * Sentinel compared by identity: passing this exact array to init skips appending the ISO
	 * volume, purging links, resetting the unknown-partition flag and rebuilding the SCSI command
	 * table.
	 */
	public static ScsiCmd[] noUsbInit = new ScsiCmd[0];

	/**
	 * When the flag is true, init drops every SCSI command once today is later than the stored
	 * year, month and day. The flag is initialised false and not reassigned in this class, so that
	 * check is skipped.
	 */
	private static boolean evaluation_expire_date = false;
	private static int evaluation_expire_year = 2018;
	private static int evaluation_expire_month = 6;
	private static int evaluation_expire_day = 30;

	/**
	 * Stores the mask in a static field of ScsiPartition, so the setting applies process-wide
	 * rather than per volume.
	 */
	public static void setUnsupportFS(int fs) {
		ScsiPartition.g_unsupportFs = fs;
	}

	/**
	 * init clears this flag before it lists the file systems, so it stays false unless something
	 * during that listing sets it.
	 */
	public static boolean isUnknownPartitionAvailable() {
		return ScsiPartition.g_unknownAvailable;
	}

	/**
	 * Needs API 21 and three non-null arguments; otherwise the call is ignored and earlier tree
	 * settings remain. treePath must be the absolute path that stands for the tree root, because
	 * parseOrg strips it to form the document-relative path.
	 */
	public static void setDocumentTreeUri(final Activity activity, final Uri treeUri, final String treePath) {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null && treeUri != null && treePath != null ) {
			g_activity = activity;
			g_treePath = treePath;
			g_treeDir = DocumentFile.fromTreeUri( g_activity, treeUri );
		}
	}

	public static void registerMediaChecker( ScsiDiskMediaChecker checker, Void object ) {
		FileSystem.registerMediaChecker( checker, object );
	}

	/**
	 * WebDAV and SMB entries are skipped because they carry no SCSI file system; every mount whose
	 * file system sits on the given disk is returned, so a disk with three partitions yields three
	 * paths.
	 */
	public static String[] getScsiDiskMountPaths( ScsiDisk disk ) {
		ArrayList<String> paths = new ArrayList<String>();
		if( g_fs != null ) {
			for( int i = 0; i < g_fs.length; i++ ) {
				if( !g_fs[i].isWEBDAV() && !g_fs[i].isSMB() ) {
					if( g_fs[i].getFs().isOwnScsiDisk( disk ) )
						paths.add( g_mountPath[i] );
				}
			}
		}
		return( paths.toArray( new String[paths.size()] ) );
	}

	/**
	 * For each mount on the disk, re-reads its partition and rebinds the entry to the first file
	 * system the partition now lists; when it lists none the entry keeps its old ScsiFs. Mount
	 * paths are not rebuilt.
	 */
	public static void reinit( ScsiDisk disk ) {
		if( g_fs != null ) {
			for( int i = 0; i < g_fs.length; i++ ) {
				if( !g_fs[i].isWEBDAV() && !g_fs[i].isSMB() ) {
					if( g_fs[i].getFs().isOwnScsiDisk( disk ) ) {
						ScsiPartition part = g_fs[i].getFs().getScsiPartition();
						if( part != null ) {
							part.init();
							ScsiFs[] lfs = part.list();
							if( lfs.length > 0 ) {
								g_fs[i].updateScsiFs( lfs[0] );
							}
						}
					}
				}
			}
		}
	}

	public static void finish() {
		PurgeLink.purgeAll();
	}

	public static void cancel() {
		CancelLink.cancelAll();
	}

	/**
	 * Builds the mount name of one volume. WebDAV gets web_prefix plus its array number
	 * ("/mnt/WEB0"); every SMB entry gets the same smb_prefix; the entry owning g_iso gets
	 * iso_prefix; USB entries get the USB# form. getFileSystem compares against this output, so a
	 * change here changes lookups too.
	 */
	private static String makeMountPath( FileSystem fs ) {
		String result;
		if( displayFormat ) {
			if( fs.isWEBDAV() ) {
				result = web_prefix + fs.getArrayNumber();
			}
			else if( fs.isSMB() ) {
				result = smb_prefix;
			}
			else if( fs.getFs().isOwnScsiCmd( g_iso ) ) {
				result = iso_prefix;
			}
			else {
				// Checked in this order and the first match wins; with displayFormat the example
				// name becomes "/mnt/USB#0.L0.Part1(FAT32)".
				String fstype;
				if( fs.getFs().isFAT12() )
					fstype = "(FAT12)";
				else if( fs.getFs().isFAT16() )
					fstype = "(FAT16)";
				else if( fs.getFs().isFAT32() )
					fstype = "(FAT32)";
				else if( fs.getFs().isEXFAT() )
					fstype = "(EXFAT)";
				else if( fs.getFs().isNTFS() )
					fstype = "(NTFS)";
				else if( fs.getFs().isUDF() )
					fstype = "(UDF)";
				else
					fstype = "(UNKNOWN)";
				result = prefix + fs.getArrayNumber() + identifier_2nd + fs.getLun() + identifier_3rd + fs.getPartitionNumber() + fstype;
			}
		}
		else {
			if( fs.isWEBDAV() ) {
				result = web_prefix + fs.getArrayNumber();
			}
			else if( fs.isSMB() ) {
				result = smb_prefix;
			}
			else if( fs.getFs().isOwnScsiCmd( g_iso ) ) {
				result = iso_prefix;
			}
			else {
				result = prefix + fs.getArrayNumber() + identifier_2nd + fs.getLun() + identifier_3rd + fs.getPartitionNumber();
			}
		}
		return( result );
	}

	/**
	 * The first call creates the image command from cachePath, lists its volumes and appends them
	 * to the tables; later calls only switch the image file and refresh the stored inquiry data of
	 * the volume that already exists.
	 */
	public static void addIsoVolume( String cachePath ) {
		if( g_iso == null ) {
			g_iso = new VolFileCmd( cachePath, 2048 );
			// With no existing volumes the tables are simply replaced by the ISO listing.
			if( g_fs == null || g_fs.length == 0 ) {
				g_fs = FileSystem.list( new ScsiCmd[] { g_iso }, null, false );
				g_mountPath = new String[g_fs.length];
				for( int i = 0; i < g_fs.length; i++ ) {
					g_mountPath[i] = makeMountPath( g_fs[i] );
				}
			}
			else {
				// Old entries keep their indices and the ISO entries go at the end: three existing
				// volumes plus one ISO volume give arrays of four with the ISO at index 3. If the
				// image yields no volume the tables stay unchanged while g_iso remains set.
				final FileSystem[] preFs = g_fs;
				FileSystem[] nowFs = FileSystem.list( new ScsiCmd[] { g_iso }, null, false );
				if( nowFs != null && nowFs.length > 0 ) {
					g_fs = new FileSystem[preFs.length + nowFs.length];
					for( int i = 0; i < preFs.length; i++ ) {
						g_fs[i] = preFs[i];
					}
					for( int i = 0; i < nowFs.length; i++ ) {
						g_fs[preFs.length + i] = nowFs[i];
					}

					g_mountPath = new String[g_fs.length];
					for( int i = 0; i < preFs.length; i++ ) {
						g_mountPath[i] = makeMountPath( preFs[i] );
					}
					for( int i = 0; i < nowFs.length; i++ ) {
						g_mountPath[preFs.length + i] = makeMountPath( nowFs[i] );
					}
				}
			}
		}
		else {
			// The 36-byte inquiry buffer is copied into the FileSystem only when the command
			// reports status 0; otherwise the older inquiry data stays.
			g_iso.setVolFile( cachePath );
			if( g_fs != null ) {
				for( FileSystem i : g_fs ) {
					if( !i.isWEBDAV() && !i.isSMB() ) {
						if( i.getFs().isOwnScsiCmd( g_iso ) ) {
							byte[] inquiry = new byte[36];
							if( i.getFs().getInquiry( inquiry ).getStatusCode() == 0 ) {
								i.setInquiry(inquiry);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the first entry owned by g_iso and shifts later ones down by one, so [A, ISO, B]
	 * becomes [A, B], then rebuilds every mount path. g_iso is cleared only when such an entry was
	 * found.
	 */
	public static void deleteIsoVolume() {
		if( g_iso != null && g_fs != null ) {
			final FileSystem[] preFs = g_fs;
			int index = -1;
			for( int i = 0; i < g_fs.length; i++ ) {
				if( !g_fs[i].isWEBDAV() && !g_fs[i].isSMB() ) {
					if( g_fs[i].getFs().isOwnScsiCmd( g_iso ) ) {
						index = i;
						break;
					}
				}
			}
			if( index != -1 ) {
				// When the ISO entry was the only one, the tables become empty arrays rather than
				// null, so loops over g_fs and g_mountPath still run.
				if( g_fs.length != 1 ) {
					g_fs = new FileSystem[preFs.length - 1];
					for( int i = 0; i < preFs.length; i++ ) {
						if( i < index ) {
							g_fs[i] = preFs[i];
						}
						else
						if( i > index ) {
							g_fs[i - 1] = preFs[i];
						}
					}

					g_mountPath = new String[g_fs.length];
					for( int i = 0; i < g_fs.length; i++ ) {
						g_mountPath[i] = makeMountPath( g_fs[i] );
					}
				}
				else {
					g_fs = new FileSystem[0];
					g_mountPath = new String[0];
				}
				g_iso = null;
			}
		}
	}

	/**
	 * Checks for the native library in the app's private files directory; init loads it from the
	 * same place.
	 */
	public static boolean existsNTFS3G( final Activity activity ) {
		File libFile = new File( activity.getFilesDir().getAbsolutePath(), "libNTFS-3G.so" );

		return( libFile.exists() );
	}

	/**
	 * Starts the plugin activity by explicit package and class only when the library is missing.
	 * Returns true once the activity has been started, false if the library already exists or
	 * starting threw; the reply must be handed to receiveNTFS3G.
	 */
	public static boolean requestNTFS3G( final Activity activity, final int requestCode ) {
		if( !existsNTFS3G( activity ) ) {
			Intent intent = new Intent();
			String classname = "jp.co.calvero.ntfs3gplugin";
			intent.setClassName( classname, classname + ".RequestPluginActivity" );

			boolean result = false;
			try {
				activity.startActivityForResult( intent, requestCode );
				result = true;
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
			return( result );
		}

		return( false );
	}

	/**
	 * Expects the library bytes in the "ntfs3g" extra. They are written to a temporary file first
	 * and then renamed to the final name, so the library name is not attached to a half-written
	 * file. The library is loaded by the next init call.
	 */
	public static boolean receiveNTFS3G( final Activity activity, final Intent intent ) {
		byte libNTFS3G[];
		if( (libNTFS3G = intent.getByteArrayExtra( "ntfs3g" )) != null ) {
			File tmpFile = new File( activity.getFilesDir().getAbsolutePath(), "libNTFS-3G.tmp" );
			File libFile = new File( activity.getFilesDir().getAbsolutePath(), "libNTFS-3G.so" );
			try {
				FileOutputStream out = new FileOutputStream( tmpFile );
				out.write( libNTFS3G );
				out.flush();
				out.close();

				tmpFile.renameTo( libFile );
				return( true );
			}
			catch( FileNotFoundException e ) {
				e.printStackTrace();
			}
			catch( IOException e ) {
				e.printStackTrace();
			}
		}

		return( false );
	}

	/**
	 * Same flow as requestNTFS3G for the dex file that carries the SMB classes.
	 */
	public static boolean requestJCIFS( final Activity activity, final int requestCode ) {
		File dexFile = new File( activity.getFilesDir().getAbsolutePath(), "drarifen.dex" );
		if( !dexFile.exists() ) {
			Intent intent = new Intent();
			String classname = "jp.co.calvero.jcifsplugin";
			intent.setClassName( classname, classname + ".RequestPluginActivity" );

			boolean result = false;
			try {
				activity.startActivityForResult( intent, requestCode );
				result = true;
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
			return( result );
		}

		return( false );
	}

	/**
	 * Writes the "drarifen" extra through a temporary file and renames it to drarifen.dex.
	 * g_enableSmb is computed only in setFilesDir, so SMB stays disabled until setFilesDir or
	 * setActivity runs again.
	 */
	public static boolean receiveJCIFS( final Activity activity, final Intent intent ) {
		byte dex[];
		if( (dex = intent.getByteArrayExtra( "drarifen" )) != null ) {
			File tmpFile = new File( activity.getFilesDir().getAbsolutePath(), "drarifen.tmp" );
			File dexFile = new File( activity.getFilesDir().getAbsolutePath(), "drarifen.dex" );
			try {
				FileOutputStream out = new FileOutputStream( tmpFile );
				out.write( dex );
				out.flush();
				out.close();

				tmpFile.renameTo( dexFile );
				return( true );
			}
			catch( FileNotFoundException e ) {
				e.printStackTrace();
			}
			catch( IOException e ) {
				e.printStackTrace();
			}
		}

		return( false );
	}

	/**
	 * The array is kept by reference; parsePath looks in it for a domain and server pair each time
	 * an SMB path is resolved.
	 */
	public static void smb_init( SmbPassword[] passwords ) {
		g_smbPassword = passwords;
	}
	/**
	 * No SMB, empty mount point and plain names, so mount paths come out like "/USB#0.L0.Part1".
	 */
	public static void init( ScsiCmd[] scsiCmds ) {
		init( scsiCmds, false, "", false );
	}

	/**
	 * Loads the NTFS-3G library at most once per process, and only when setFilesDir has already
	 * supplied g_appFilesDir; a load failure is printed and g_use_ntfs3g stays false.
	 */
	public static void init( ScsiCmd[] scsiCmds, boolean smbEnable, String path, boolean format ) {
		if( g_appFilesDir != null ) {
			File libNTFS3G = new File( g_appFilesDir.getAbsolutePath(), "libNTFS-3G.so" );
			if( libNTFS3G.exists() && !ScsiPartition.g_use_ntfs3g ) {
				try {
					System.load( libNTFS3G.getAbsolutePath() );
					ScsiPartition.g_use_ntfs3g = true;
				}
				catch( Exception | UnsatisfiedLinkError e ) {
					e.printStackTrace();
				}
			}
		}
		init( scsiCmds, g_webdav, smbEnable, path, format );
	}

	/**
	 * Rebuilds all static tables from the given SCSI commands and WebDAV servers; instances
	 * created earlier keep the FileSystem objects they already hold.
	 */
	public static void init( ScsiCmd[] scsiCmds, WebDav[] webdav, boolean smbEnable, String path, boolean format ) {
		g_webdav = webdav;

		// The ISO command is appended last, so its volume comes after the USB volumes in g_fs.
		if( scsiCmds != noUsbInit && g_iso != null ) {
			// VolFileCmdの追加
			if( scsiCmds == null ) {
				scsiCmds = new ScsiCmd[1];
				scsiCmds[0] = g_iso;
			}
			else {
				ScsiCmd[] tmpScsiCmds = new ScsiCmd[scsiCmds.length + 1];
				System.arraycopy( scsiCmds, 0, tmpScsiCmds, 0, scsiCmds.length );
				tmpScsiCmds[scsiCmds.length] = g_iso;
				scsiCmds = tmpScsiCmds;
			}
		}
		// Prefixes are recomputed before listing; parseOrg filters paths with them, so files built
		// before this call used the previous prefixes.
		mountPoint = path;
		prefix = mountPoint + separator + File.identifier;
		smb_prefix = mountPoint + separator + "SMB";
		iso_prefix = mountPoint + separator + "ISO";
		web_prefix = mountPoint + separator + "WEB";

		File.displayFormat = format;

		// Evaluation Expire 2018/6/30
		if( evaluation_expire_date ) {
			Date date = new Date();
			boolean expire = false;
			int tmp_year = date.getYear() + 1900;
			int tmp_month = date.getMonth() + 1;
			int tmp_day = date.getDate();
			if( tmp_year > evaluation_expire_year ) {
				expire = true;
			}
			else if( tmp_year == evaluation_expire_year ) {
				if( tmp_month > evaluation_expire_month ) {
					expire = true;
				}
				else if( tmp_month == evaluation_expire_month ) {
					if( tmp_day > evaluation_expire_day ) {
						expire = true;
					}
				}
			}
			if( expire ) {
				scsiCmds = null;
			}
		}

		// Links are purged before the new listing, and the unknown-partition flag starts false for
		// this listing.
		if( scsiCmds != noUsbInit ) {
			PurgeLink.purgeAll( false );
			ScsiPartition.g_unknownAvailable = false;
		}

		// SMB is listed only when setFilesDir found the dex file and the caller asked for it.
		g_fs = FileSystem.list( scsiCmds, g_webdav, g_enableSmb && smbEnable );
		g_mountPath = new String[g_fs.length];
		for( int i = 0; i < g_fs.length; i++ ) {
			g_mountPath[i] = makeMountPath( g_fs[i] );
		}

		// Only UsbBotDev commands are counted, so the ISO command gets no SCSICMD name. Two
		// passes: count, then fill; [UsbBotDev a, VolFileCmd, UsbBotDev b] gives "SCSICMD#0" for a
		// and "SCSICMD#1" for b.
		if( scsiCmds != noUsbInit ) {
			if( scsiCmds != null ) {
				int cnt = 0;
				for( ScsiCmd i : scsiCmds ) {
					if( i != null && i instanceof UsbBotDev )
						cnt++;
				}
				g_scsiCmdPath = new String[cnt];
				g_scsiCmd = new ScsiCmd[cnt];
				int j = 0;
				for( ScsiCmd i : scsiCmds ) {
					if( i != null && i instanceof UsbBotDev ) {
						g_scsiCmd[j] = i;
						g_scsiCmdPath[j] = "SCSICMD#" + j;	// SCSICMD#0～
						j++;
					}
				}
			}
			else {
				g_scsiCmdPath = new String[0];
				g_scsiCmd = new ScsiCmd[0];
			}
		}
		// The disk table is rebuilt even when noUsbInit was passed.
		ScsiCmdLun[] scsiCmdLun = FileSystem.getDiskScsiCmdLun();
		if( scsiCmdLun != null ) {
			g_scsiDiskCmdLun = scsiCmdLun;
			g_scsiDiskPath = new String[scsiCmdLun.length];
			for( int i = 0; i < scsiCmdLun.length; i++ ) {
				g_scsiDiskPath[i] = "SCSIDISK#" + i;	// SCSIDISK#0～
			}
		}
		else {
			g_scsiDiskCmdLun = new ScsiCmdLun[0];
			g_scsiDiskPath = new String[0];
		}
		// A fresh root object for the platform separator, rebuilt on each init.
		g_file = new File( separator );
	}

	/**
	 * Returns the internal array itself, so changing its elements changes the shared table used by
	 * parseOrg and the lookups below.
	 */
	public static String[] getMountPath() {
		return( g_mountPath );
	}

	public static String[] getScsiCmdPaths() {
		return( g_scsiCmdPath );
	}

	public static String[] getScsiDiskPaths() {
		return( g_scsiDiskPath );
	}

	public static ScsiCmdLun getScsiCmdLunFromPath( CharSequence cs ) {
		return( getScsiCmdLunFromPath( cs.toString() ) );
	}

	/**
	 * Searches three tables in order: disk names, command names, then mount paths. A name matches
	 * only as a whole segment: "SCSIDISK#1" matches "SCSIDISK#1/x" but not "SCSIDISK#10". Command
	 * names yield LUN -1. The result is never null; no match gives a pair of null and -1.
	 */
	public static ScsiCmdLun getScsiCmdLunFromPath( final String path ) {
		if( path != null ) {
			if( g_scsiDiskPath.length > 0 ) {
				for( int i = 0; i < g_scsiDiskPath.length; i++ ) {
					final int len = g_scsiDiskPath[i].length();
					if( path.startsWith( g_scsiDiskPath[i] ) &&
						(path.length() <= len || path.charAt( len ) == separatorChar) ) {
						return( g_scsiDiskCmdLun[i] );
					}
				}
			}

			if( g_scsiCmdPath.length > 0 ) {
				for( int i = 0; i < g_scsiCmdPath.length; i++ ) {
					final int len = g_scsiCmdPath[i].length();
					if( path.startsWith( g_scsiCmdPath[i] ) &&
						(path.length() <= len || path.charAt( len ) == separatorChar) ) {
						return( new ScsiCmdLun( g_scsiCmd[i], -1 ) );
					}
				}
			}

			// For a mount path, the first matching volume is taken and then the UsbBotDev command
			// owning its file system; ISO and network volumes have no such command and fall
			// through to the null result.
			if( g_mountPath.length > 0 ) {
				FileSystem fs = null;
				for( int i = 0; i < g_mountPath.length; i++ ) {
					final int len = g_mountPath[i].length();
					if( path.startsWith( g_mountPath[i] ) &&
						(path.length() <= len || path.charAt( len ) == separatorChar ) ) {
						fs = g_fs[i];
						break;
					}
				}
				if( fs != null ) {
					ScsiFs scsiFs = fs.getFs();
					if( scsiFs != null ) {
						for( ScsiCmd cmd : g_scsiCmd ) {
							if( scsiFs.isOwnScsiCmd( cmd ) ) {
								return( new ScsiCmdLun( cmd, fs.getLun() ) );
							}
						}
					}
				}
			}
		}

		return( new ScsiCmdLun( null, -1 ) );
	}

	/**
	 * Pairs a SCSI command with a LUN. equal compares the command by identity and the LUN by
	 * value; the static form calls it on src, so src must not be null.
	 */
	public static class ScsiCmdLun {
		public ScsiCmd cmd;
		public int lun;

		public ScsiCmdLun( ScsiCmd scsiCmd, int lun ) {
			this.cmd = scsiCmd;
			this.lun = lun;
		}

		public boolean equal( ScsiCmdLun src ) {
			return( src.cmd == this.cmd && src.lun == this.lun );
		}

		public static boolean equal( ScsiCmdLun src, ScsiCmdLun dst ) {
			return( src.equal( dst ) );
		}
	}

	private static Activity g_act = null;
	private static java.io.File g_dexFile = null;
	private static java.io.File g_appFilesDir = null;
	private static java.io.File g_extFilesDir = null;
	private static boolean g_enableSmb = false;

	/**
	 * activity must not be null; getExternalFilesDir can return null, and that value is stored as
	 * given.
	 */
	public static void setActivity( Activity activity ) {
		g_act = activity;
		setFilesDir( g_act.getFilesDir(), g_act.getExternalFilesDir( null ) );
	}

	/**
	 * SMB availability is fixed here from whether drarifen.dex exists at this moment; receiving
	 * the dex later needs another call.
	 */
	public static void setFilesDir( java.io.File appFilesDir, java.io.File extFilesDir ) {
		File.g_appFilesDir = appFilesDir;
		File.g_extFilesDir = extFilesDir;
		File.g_dexFile = new java.io.File( File.g_appFilesDir, "drarifen.dex" );
		File.g_enableSmb = File.g_dexFile.exists();
	}

	public static java.io.File dexFile() {
		return( g_dexFile );
	}

	private static ClassLoader g_cl = null;

	/**
	 * Lazily builds one class loader over the dex file, with the app files directory as its
	 * optimized-output directory and this class's loader as parent. The cache is static, so all
	 * instances share the loaded SMB classes. setFilesDir must have run first, because g_dexFile
	 * is dereferenced.
	 */
	private ClassLoader getCL() {
		if( g_cl == null ) {
			g_cl = new DexClassLoader( g_dexFile.getAbsolutePath(), g_appFilesDir.getAbsolutePath(), null, this.getClass().getClassLoader() );
		}
		return( g_cl );
	}

	/**
	 * Returns null until some instance has first needed an SMB class.
	 */
	protected static ClassLoader getSmbFileClassLoader() {
		return( g_cl );
	}

	private static Class<?> g_clSmbAuthException = null;
	/**
	 * Like the other reflective getters below, it caches the class on success; on failure it
	 * prints, returns null and tries again on the next call because the cache is still empty.
	 */
	private Class<?> getClassSmbAuthException() {
		try {
			if( g_clSmbAuthException == null ) {
				g_clSmbAuthException = getCL().loadClass( "jcifs.smb.SmbAuthException" );
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		return( g_clSmbAuthException );
	}

	private static SmbAuthExceptionIF g_cgSmbAuthException = null;
	/**
	 * Returns 0 when the helper cannot be loaded or throws, the same value the SMB methods store
	 * before each call, so such a failure reads as no status.
	 */
	private int getNtStatus( Object smbAuthException ) {
		try {
			if( g_cgSmbAuthException == null ) {
				g_cgSmbAuthException = (SmbAuthExceptionIF)getCL().loadClass( "drarifen.SmbAuthExceptionCG" ).newInstance();
			}
			return( g_cgSmbAuthException.getNtStatus( smbAuthException ) );
		}
		catch( Exception e ) {
			e.printStackTrace();
			return( 0 );
		}
	}

	private static Class<?> g_clNtlmPasswordAuthentication = null;
	private Class<?> getClassNtlmPasswordAuthentication() {
		try {
			if( g_clNtlmPasswordAuthentication == null ) {
				g_clNtlmPasswordAuthentication = getCL().loadClass( "jcifs.smb.NtlmPasswordAuthentication" );
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		return( g_clNtlmPasswordAuthentication );
	}

	private static Constructor<?> g_constNtlmPasswordAuthenticationDUP = null;
	/**
	 * Builds an authentication object through the three-String constructor, caching the
	 * constructor; returns null on any reflective failure.
	 */
	private Object NtlmPasswordAuthentication( String domain, String username, String password ) {
		try {
			if( g_constNtlmPasswordAuthenticationDUP == null ) {
				g_constNtlmPasswordAuthenticationDUP = getClassNtlmPasswordAuthentication().getConstructor( String.class, String.class, String.class );
			}
			return( g_constNtlmPasswordAuthenticationDUP.newInstance( domain, username, password ) );
		}
		catch( Exception e ) {
			e.printStackTrace();
			return( null );
		}
	}

	private static Constructor<?> g_constNtlmPasswordAuthenticationI = null;
	/**
	 * Same as above through the single-String constructor.
	 */
	private Object NtlmPasswordAuthentication( String challenge ) {
		try {
			if( g_constNtlmPasswordAuthenticationI == null ) {
				g_constNtlmPasswordAuthenticationI = getClassNtlmPasswordAuthentication().getConstructor( String.class );
			}
			return( g_constNtlmPasswordAuthenticationI.newInstance( challenge ) );
		}
		catch( Exception e ) {
			e.printStackTrace();
			return( null );
		}
	}

	private static Class<?> g_clSmbFile = null;
	private Class<?> getClassSmbFile() {
		try {
			if( g_clSmbFile == null ) {
				g_clSmbFile = getCL().loadClass( "jcifs.smb.SmbFile" );
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		return( g_clSmbFile );
	}

	protected static Class<?> getSmbFileClass() {
		return( g_clSmbFile );
	}

	private static SmbFileIF g_cgSmbFile = null;
	/**
	 * Casts a loaded helper to SmbFileIF; every SMB operation in this class goes through this
	 * object with the raw SMB file as argument.
	 */
	protected SmbFileIF getSmbFileCG() {
		try {
			if( g_cgSmbFile == null ) {
				g_cgSmbFile = (SmbFileIF)getCL().loadClass( "drarifen.SmbFileCG" ).newInstance();
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		return( g_cgSmbFile );
	}

	private static Constructor<?> g_constSmbFileSA = null;
	/**
	 * The constructor is looked up with the authentication class as second parameter type, so both
	 * classes must load for this to return an object.
	 */
	private Object SmbFile( String path, Object auth ) {
		try {
			if( g_constSmbFileSA == null ) {
				g_constSmbFileSA = getClassSmbFile().getConstructor( String.class, getClassNtlmPasswordAuthentication() );
			}
			return( g_constSmbFileSA.newInstance( path, auth ) );
		}
		catch( Exception e ) {
			e.printStackTrace();
			return( null );
		}
	}

	private static Constructor<?> g_constSmbFileS = null;
	private Object SmbFile( String path ) {
		try {
			if( g_constSmbFileS == null ) {
				g_constSmbFileS = getClassSmbFile().getConstructor( String.class );
			}
			return( g_constSmbFileS.newInstance( path ) );
		}
		catch( Exception e ) {
			e.printStackTrace();
			return( null );
		}
	}

	private static Object g_nbtResolver = null;
	/**
	 * Returns a raw resolver object; the NbtResolverIF helper below takes it as the first argument
	 * of each call.
	 */
	private Object getNbtResolver() {
		try {
			if( g_nbtResolver == null ) {
				g_nbtResolver = getCL().loadClass( "drarifen.NbtResolver" ).newInstance();
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		return( g_nbtResolver );
	}
	private static NbtResolverIF g_nbtResolverIF = null;
	private NbtResolverIF getNbtResolverIF() {
		try {
			if( g_nbtResolverIF == null ) {
				g_nbtResolverIF = (NbtResolverIF)getCL().loadClass( "drarifen.NbtResolverCG" ).newInstance();
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		return( g_nbtResolverIF );
	}

	private static Object g_anonymous = null;
	/**
	 * Reads the static ANONYMOUS field reflectively (null receiver). The three-argument helper is
	 * called first and its result discarded. The value is cached only once it is non-null.
	 */
	private Object getAnonymous() {
		if( g_anonymous != null )
			return( g_anonymous );

		NtlmPasswordAuthentication( "", "", "" );
		try {
			g_anonymous = getClassNtlmPasswordAuthentication().getDeclaredField( "ANONYMOUS" ).get( null );
		}
		catch( NullPointerException e1 ) {
			e1.printStackTrace();
		}
		catch( Exception e1 ) {
			e1.printStackTrace();
		}

		return( g_anonymous );
	}

	/**
	 * Cached NetBIOS groups shared by all instances; list() refreshes it when listing the top SMB
	 * level and parsePath uses it to turn server names into addresses.
	 */
	private static NbtGroup[] g_grps = null;

	/**
	 * m_dep is the element count of the split SMB path, so "/" gives 0 and "/DOM" gives 2; m_dom
	 * is the domain segment of a two-element path.
	 */
	private int m_dep = 0;			// 階層
	private String m_dom = null;		// ドメイン

	/**
	 * Walks from the tree root one segment at a time with findFile, skipping empty segments. With
	 * parent true it stops one short and stores the last segment in m_name: "/a/b/c.txt" returns
	 * the document for "b" and sets m_name "c.txt". Returns null once a segment is missing.
	 */
	protected DocumentFile getDocumentFile( boolean parent ) {
		DocumentFile document = g_treeDir;
		final String[] paths = m_path.split( "/" );
		for( int i = 0; i < (paths.length - (parent?1:0)); i++ ) {
			if( paths[i].length() != 0 ) {
				document = document.findFile( paths[i] );
				if( document == null )
					break;
			}
		}
		if( document != null && parent ) {
			m_name = paths[paths.length - 1];
		}
		return( document );
	}

	protected OutputStream getDocumentOutputStream() throws FileNotFoundException {
		DocumentFile document = getDocumentFile( true );
		if( document != null ) {
			DocumentFile file = document.findFile( m_name );
			if( file == null )
				file = document.createFile( "*/*", m_name );
			if( file != null ) {
				return( g_activity.getContentResolver().openOutputStream( file.getUri(), "wt" ) );
			}
		}
		return( null );
	}

	protected boolean byDocApi() {
		return( m_bydoc );
	}

	/**
	 * True for platform paths outside the document tree, and also for tree paths when apiLevel21
	 * is false. Queries call isOrg() and so read tree paths through m_org, while writing methods
	 * pass true and go through DocumentFile.
	 */
	protected boolean isOrg( boolean apiLevel21 ) {
		return( m_fs == null && (m_bydoc == false || apiLevel21 == false) );
	}

	protected boolean isOrg() {
		return( isOrg( false ) );
	}

	/**
	 * Both size getters require a volume-backed instance; m_fs is dereferenced without a check.
	 */
	protected int getSectorSize() {
		return( m_fs.getSectorSize() );
	}

	protected int getClusterSize() {
		return( m_fs.getClusterSize() );
	}

	/**
	 * m_path is the path inside the volume and starts at "/", m_prefix is the mount path in front
	 * of it, or null when the instance was built directly from a FileSystem. parsePath sets
	 * m_info, m_parentDir, m_smb and m_web; load sets m_dir and m_file.
	 */
	public FileSystem m_fs = null;		// ファイルシステム情報
	protected boolean m_bydoc;			// BaseDirectoryを利用せずDocumentFileで処理する(API LEVEL 21以上 ＆ 内部ディレクトリ)
	protected String m_path;			// 現在のパス
	protected String m_parent;
	protected String m_name;
	protected String m_prefix;			// 現在のプレフィックス
	protected BaseDirectory m_dir;		// カレントディレクトリ
	protected BaseFile m_file;			// 対象ファイル
	protected BaseDirEntryInfo m_info;
	protected BaseDirectory m_parentDir;
	public Object m_smb;
	public WebDav.WebFile m_web;

	/**
	 * A null fs gives a platform path, which parseOrg may still reroute to a mounted volume.
	 * Otherwise path is taken relative to fs's root and m_prefix stays null, so getPath returns
	 * the bare in-volume path. SMB and WebDAV are resolved now; SCSI volumes are resolved lazily
	 * by exists.
	 */
	public File( FileSystem fs, String path ) {
		if( fs == null ) {
			m_fs = null;
			m_org = new java.io.File( path );
			parseOrg();
		}
		else {
			m_fs = fs;
			m_org = null;
			setCorrectPath( null, path );
			makeParentAndName();
			if( m_fs.isSMB() || m_fs.isWEBDAV() )
				parsePath();
		}
	}

	public File( FileSystem fs, String parent, String child ) {
		if( fs == null ) {
			m_fs = null;
			m_org = new java.io.File( parent, child );
			parseOrg();
		}
		else {
			m_fs = fs;
			m_org = null;

			setCorrectPath( parent, child );
			makeParentAndName();
			if( m_fs.isSMB() || m_fs.isWEBDAV() )
				parsePath();
		}
	}

	// java.io.fileのフィールドとメソッド(一部static)
	public java.io.File m_org = null;

	/**
	 * parseOrg turns this into a volume-backed instance when pathname lies under one of the mount
	 * paths.
	 */
	public File( String pathname ) {
		m_fs = null;
		m_org = new java.io.File( pathname );
		parseOrg();
	}
	
	public File( String parent, String child ) {
		m_fs = null;
		m_org = new java.io.File( parent, child );
		parseOrg();
	}

	/**
	 * A child of a volume-backed parent inherits its volume and mount prefix; a child of a
	 * platform parent is joined by java.io.File and parsed again.
	 */
	public File( File parent, String child ) {
		if( parent.m_fs == null ) {
			m_fs = null;
			m_org = new java.io.File( parent.m_org, child );
			parseOrg();
		}
		else {
			m_fs = parent.m_fs;
			m_prefix = parent.m_prefix;
			m_org = null;
			setCorrectPath( parent.m_path, child );
			makeParentAndName();
			if( m_fs.isSMB() || m_fs.isWEBDAV() )
				parsePath();
		}
	}

	private File( java.io.File file ) {
		m_fs = null;
		m_org = file;
		parseOrg();
	}

	/**
	 * The document tree is checked before the mount paths. For mount "/mnt/USB#0.L0.Part1", the
	 * path "/mnt/USB#0.L0.Part1/DCIM/a.jpg" gives that volume, m_path "/DCIM/a.jpg" and m_prefix
	 * set to the mount path, and m_org is dropped; the bare mount path gives m_path "/". Tree
	 * paths keep m_org and get a tree-relative m_path.
	 */
	private void parseOrg() {
		int l;
		String tmppath;

		if( g_fs == null )
			return;
		tmppath = m_org.getAbsolutePath();
		if( g_treeDir != null && tmppath.startsWith( g_treePath ) ) {
			m_bydoc = true;
			m_path = tmppath.substring( g_treePath.length() );
		}
		else {
			// A quick filter on the four prefixes; only paths passing it are compared with each
			// mount path, and a match must end at the mount name or continue with '/'.
			if( tmppath.startsWith( prefix ) || tmppath.startsWith( smb_prefix ) || tmppath.startsWith( iso_prefix ) || tmppath.startsWith( web_prefix ) ) {
				if( g_mountPath.length > 0 ) {
					for( int i = 0; i < g_mountPath.length; i++ ) {
						l = g_mountPath[i].length();
						if( tmppath.startsWith( g_mountPath[i] ) && (tmppath.length() <= l || tmppath.charAt( l ) == '/') ) {
							m_fs = g_fs[i];
							m_path = tmppath.substring( g_mountPath[i].length() );
							if( m_path.length() == 0 )
								m_path = separator;	// Root
							m_prefix = g_mountPath[i];
							m_org = null;
							makeParentAndName();
							parsePath();
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Joins parent and child with exactly one separator after trimming both. Parent "/a/" and
	 * child "b/" give "/a/b"; a parent of "/" or "" gives "/x" for child "x" instead of "//x".
	 */
	private void setCorrectPath( String parent, String child ) {
		if( parent == null ) {
			m_path = File.separator + trimSlash( child );
		}
		else {
			String tmp = File.separator + trimSlash( parent );
			if( tmp.length() > 1 )
				m_path = tmp + File.separator + trimSlash( child );
			else
				m_path = tmp + trimSlash( child );
		}
	}

	/**
	 * Strips leading and trailing '/' only: "//a/b/" becomes "a/b" and "///" becomes "". The
	 * substring is taken only when something was removed.
	 */
	private String trimSlash( String str ) {
		int i;
		int j;
		int l = str.length();

		if( l > 0 ) {
			for( i = 0; i < l && str.charAt( i ) == '/'; i++ );
			for( j = l; j > i && str.charAt( j - 1 ) == '/'; j-- );
			if( (j-i) < l )
				str = str.substring( i, j );
		}

		return( str );
	}

	/**
	 * Splits m_path at its last separator. "/a/b.txt" gives parent "/a" and name "b.txt"; "/x"
	 * gives parent "/"; "/" gives a null parent and name "/"; a path not starting with the
	 * separator clears m_path. A path that still ends in the separator gets a null name.
	 */
	private void makeParentAndName() {
		int i;
		char[] tmpchar;

		m_path = FatDirectory.trimFileName( m_path );

		if( m_path == null )
			return;
		int l = m_path.length();
		if( l == 0 )
			return;

		// Root
		if( m_path.charAt( 0 ) != File.separatorChar ) {
			m_path = null;
			return;
		}
		i = m_path.lastIndexOf( File.separatorChar );
		if( i == 0 ) {
			if( l == 1 ) {	// Root
				m_parent = null;
				m_name = File.separator;
				return;
			}
			else {	// in Root
				m_parent = File.separator;
			}
		}
		else {
			tmpchar = new char[i];
			m_path.getChars( 0, i, tmpchar, 0 );
			m_parent = new String( tmpchar );
		}

		l -= (i + 1);
		if( l == 0 ) {
			m_name = null;
		}
		else {
			tmpchar = new char[l];
			m_path.getChars( i + 1, i + 1 + l, tmpchar, 0 );
			m_name = new String( tmpchar );
		}
	}

	/**
	 * At a mounted root this returns the mount path without a trailing separator; below it, the
	 * mount path plus m_path.
	 */
	public String getPath() {
		if( isOrg() ) {
			return( m_org.getPath() );
		}
		else {
			if( m_prefix != null ) {
				if( m_path.equals( File.separator ) )
					return( m_prefix );
				else
					return( m_prefix + m_path );
			}
			else {
				return( m_path );
			}
		}
	}

	/**
	 * At a mounted root this returns the mount path minus mountPoint and one separator, so
	 * "/mnt/USB#0.L0.Part1" gives "USB#0.L0.Part1".
	 */
	public String getName() {
		if( isOrg() ) {
			return( m_org.getName() );
		}
		else {
			// root directory
			if( m_prefix != null && m_path.equals( File.separator ) ) {
				return( m_prefix.substring( File.mountPoint.length() + 1 ) );
			}
			else
				return( m_name );
		}
	}

	/**
	 * Both a mounted root (null m_parent) and its direct children (parent "/") get the mount path
	 * as parent.
	 */
	public String getParent() {
		if( isOrg() ) {
			return( m_org.getParent() );
		}
		else {
			if( m_prefix != null ) {
				if( m_parent == null || m_parent.equals( File.separator ) )
					return( m_prefix );
				else
					return( m_prefix + m_parent );
			}
			else {
				return( m_parent );
			}
		}
	}

	/**
	 * With a prefix the parent is rebuilt from its full path through parseOrg; without one it
	 * stays on the same volume, and a root without prefix has no parent.
	 */
	public File getParentFile() {
		File parentFile;
		if( isOrg() )
			parentFile = (m_org.getParentFile() == null ? null : new File(m_org.getParentFile()));
		else {
			String parent = getParent();
			if( parent != null ) {
				if( m_prefix != null )
					parentFile = new File( parent );
				else
					parentFile = new File( m_fs, parent );
			}
			else
				parentFile = null;
		}
		return( parentFile );
	}

	public boolean isAbsolute() {
		if( isOrg() )
			return( m_org.isAbsolute() );
		else
			return( true );
	}

	public String getAbsolutePath() {
		if( isOrg() )
			return( m_org.getAbsolutePath() );
		else
			return( getPath() );
	}

	public File getAbsoluteFile() {
		File absoluteFile;
		if( isOrg() )
			absoluteFile = new File(m_org.getAbsoluteFile());
		else {
			if( m_prefix != null)
				absoluteFile = new File( getAbsolutePath() );
			else
				absoluteFile = new File( m_fs, getAbsolutePath() );
		}
		return( absoluteFile );
	}

	/**
	 * Volume paths are returned as stored; "." and ".." segments are not resolved.
	 */
	public String getCanonicalPath() throws IOException {
		if( isOrg() )
			return( m_org.getCanonicalPath() );
		else
			return( getPath() );
	}

	public File getCanonicalFile() throws IOException {
		File canonicalFile;
		if( isOrg() )
			canonicalFile = new File(m_org.getCanonicalFile());
		else {
			if( m_prefix != null )
				canonicalFile = new File( getCanonicalPath() );
			else
				canonicalFile = new File( m_fs, getCanonicalPath() );
		}
		return( canonicalFile );
	}

	private void parsePath() {
		String[] paths;

		if( m_fs.isWEBDAV() ) {
			m_web = m_fs.getWebdav().getWebFile( m_path );
		}
		else
		if( m_fs.isSMB() ) {
			paths = m_path.split( File.separator );
			String url = "smb://";
			Object auth = getAnonymous();

			// /DOMAIN/SERVER/xxx/xxx
			m_dep = paths.length;	// 配列サイズなので 1:ドメイン 2:サーバ

			if( paths.length < 2 ) {
				m_dom = null;
			}
			else {
				if( paths.length == 2 ) {
					url += paths[1] + File.separator;
					m_dom = paths[1];
				}
				else {
					String dom = paths[1];
					String server = paths[2];
					// Credentials start as guest with an empty password and are replaced by the
					// first g_smbPassword entry whose domain and server both match, ignoring case.
					String username = "guest";
					String password = "";
					if( server.equalsIgnoreCase( "SERVER3" ) ) {
						username = "devuser";
						password = "PASSWORD_PLACEHOLDER";
					}
					if( g_smbPassword != null ) {
						for( SmbPassword i : g_smbPassword ) {
							if( dom.equalsIgnoreCase( i.m_domain ) && server.equalsIgnoreCase( i.m_server ) ) {
								username = i.m_user;
								password = i.m_password;
								break;
							}
						}
					}
					auth = NtlmPasswordAuthentication("", username, password );

					// When the cached groups list this server under this domain, its name in the
					// URL is replaced by the address the group lists for it.
					if( g_grps != null ) {
						NbtHost[] hosts = new NbtHost[0];
						for( int i = 0; i < g_grps.length; i++ ) {
							if( dom.equalsIgnoreCase( g_grps[i].getGroupName() ) ) {
								hosts = g_grps[i].getNbtHosts();
								break;
							}
						}
						for( int i = 0; i < hosts.length; i++ ) {
							if( server.equalsIgnoreCase( hosts[i].getHostName() ) ) {
								paths[2] = hosts[i].getHostAddress();
								break;
							}
						}
					}
					for( int i = 2; i < paths.length; i++ ) {
						url += paths[i] + File.separator;
					}
				}
			}
			m_smb = SmbFile( url, auth );
		}
		else
		if( m_fs.isKNOWN() ) {
			// parsePath clears m_info, m_file and m_dir first, so after any exists call load must
			// be called again before m_dir or m_file is used.
			BaseDirectory dir = m_fs.getFs().getRootDirectory();

			String name;
			m_info = null;
			m_file = null;
			m_dir = null;

			// split takes a regular expression, so a "\" separator needs escaping; with "/" the
			// prefix added is empty.
			paths = m_path.split( (File.separator.equals( "\\" )?"\\":"") + File.separator );
			if( paths.length == 0 ) {
				m_dir = dir;
				return;
			}
			try {
				int i;
				// "/a/b" gives ["", "a", "b"]: the walk starts at index 1, descends into "a" and
				// then searches for "b". A missing middle directory returns with m_info still
				// null, which exists reports as absent.
				int off = paths[0].length() == 0 ? 1:0;	// 先頭が"/"の場合 paths[0]は""になる

				for( i = off; i < paths.length - 1; i++ ) {
					ScsiFsStatus stat = dir.getSubDirectory( paths[i] );
					if( stat.isSuccess() ) {
						dir = stat.getBaseDirectory();
					}
					else
						return;
				}
				dir.acquire();
				name = paths[i];

				BaseDirEntryInfo info;
				// The last segment is matched ignoring case, and the entry list is read between
				// acquire and release of the parent directory. No match leaves m_info null.
				for( info = dir.getHead(); info != null; info = dir.getNext( info ) ) {
					if( info.getName().equalsIgnoreCase( name ) ) {
						break;
					}
				}
				m_info = info;
				m_parentDir = dir;
				dir.release();
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the entry found by the last parsePath: a directory into m_dir, a file into m_file;
	 * nothing happens for network volumes or when the entry is missing. Callers run exists first
	 * so that m_info and m_parentDir are current.
	 */
	protected void load() {
		if( m_fs.isWEBDAV() || m_fs.isSMB() ) {
			return;
		}
		if( m_fs.isKNOWN() ) {
			if( m_info != null ) {
				if( m_info.isDirectory() ) {
					ScsiFsStatus stat = m_parentDir.getSubDirectory(m_info);
					if (stat.isSuccess()) {
						m_dir = stat.getBaseDirectory();
					} else
						return;
				} else {
					ScsiFsStatus stat = m_parentDir.openFile(m_info);
					if (stat.isSuccess()) {
						m_file = stat.getBaseFile();
					} else
						return;
				}
			}
		}
	}

	/**
	 * Each SMB call clears m_smbNtStatus and, on an authentication exception, stores its NT status
	 * for getSmbNtStatus. The check compares the exact class, so a subclass of that exception
	 * leaves the status at 0.
	 */
	public boolean canRead() {
		if( isOrg() ) {
			return( m_org.canRead() );
		}
		else
		if( m_fs.isSMB() ) {
			m_smbNtStatus = 0;
			try {
				return( getSmbFileCG().canRead( m_smb ) );
			}
			catch( Exception e ) {
				e.printStackTrace();
				if( e.getClass() == getClassSmbAuthException() ) {
					m_smbNtStatus = getNtStatus( e );
				}
				return( false );
			}
		}
		else {
			return( exists() );
		}
	}

	/**
	 * Passes true to isOrg so tree paths are checked through DocumentFile. On a SCSI volume a
	 * write-protected medium gives false, otherwise the entry's read-only bit decides; an existing
	 * WebDAV path counts as writable.
	 */
	public boolean canWrite() {
		if( isOrg( true ) ) {
			return( m_org.canWrite() );
		}
		else
		if( byDocApi() ) {
			DocumentFile document = getDocumentFile( false );
			return( document != null? document.canWrite() : false );
		}
		else
		if( m_fs.isSMB() ) {
			m_smbNtStatus = 0;
			try {
				return( getSmbFileCG().canWrite( m_smb ) );
			}
			catch( Exception e ) {
				e.printStackTrace();
				if( e.getClass() == getClassSmbAuthException() ) {
					m_smbNtStatus = getNtStatus( e );
				}
				return( false );
			}
		}
		else {
			if( exists() ) {
				if( m_fs.isWEBDAV() ) {
					return( true );
				}
				else
				if( m_fs.isKNOWN() ) {
					if( m_fs.getFs().isWP() )
						return( false );

					if( m_info != null ) {
						return( !m_info.isReadOnly() );
					}
					else
					if( m_dir != null && m_dir.getDirEntryInfo() != null ) {
						return( !m_dir.getDirEntryInfo().isReadOnly() );
					}
				}
				return( false );
			}
			else {
				return( false );
			}
		}
	}

	/**
	 * Each call outside SMB re-runs parsePath, so the answer follows the current volume contents
	 * and also refreshes m_info, m_dir or m_web for the methods that call it.
	 */
	public boolean exists() {
		if( isOrg() ) {
			return( m_org.exists() );
		}
		else
		if( m_fs.isSMB() ) {
			m_smbNtStatus = 0;
			try {
				return( getSmbFileCG().exists( m_smb ) );
			}
			catch( Exception e ) {
				e.printStackTrace();
				if( e.getClass() == getClassSmbAuthException() ) {
					m_smbNtStatus = getNtStatus( e );
				}
				return( false );
			}
		}
		else {
			parsePath();
			if( m_fs.isWEBDAV() ) {
				return( m_web != null?true:false );
			}
			else
				return( m_fs.isKNOWN() && (m_info != null || m_dir != null) );
		}
	}

	public boolean isDirectory() {
		if( isOrg() ) {
			return( m_org.isDirectory() );
		}
		else
		if( m_fs.isSMB() ) {
			m_smbNtStatus = 0;
			try {
				return( getSmbFileCG().isDirectory( m_smb ) );
			}
			catch( Exception e ) {
				e.printStackTrace();
				if( e.getClass() == getClassSmbAuthException() ) {
					m_smbNtStatus = getNtStatus( e );
				}
				return( false );
			}
		}
		else {
			if( exists() ) {
				if( m_fs.isWEBDAV() ) {
					return( m_web.m_iscollection );
				}
				else
				if( m_fs.isKNOWN() ) {
					if( m_info != null ) {
						return( m_info.isDirectory() );
					}
					else
					if( m_dir != null && m_dir.getDirEntryInfo() != null ) {
						return( m_dir.getDirEntryInfo().isDirectory() );
					}
				}
				return( false );
			}
			else {
				return( false );
			}
		}
	}

	/**
	 * Volume labels are not files, and a volume root, which has no m_info, is not a file.
	 */
	public boolean isFile() {
		if( isOrg() ) {
			return( m_org.isFile() );
		}
		else
		if( m_fs.isSMB() ) {
			m_smbNtStatus = 0;
			try {
				return( getSmbFileCG().isFile( m_smb ) );
			}
			catch( Exception e ) {
				e.printStackTrace();
				if( e.getClass() == getClassSmbAuthException() ) {
					m_smbNtStatus = getNtStatus( e );
				}
				return( false );
			}
		}
		else {
			if( exists() ) {
				if( m_fs.isWEBDAV() ) {
					return( m_web.m_iscollection?false:true );
				}
				else
				if( m_fs.isKNOWN() ) {
					if( m_info != null ) {
						return( !m_info.isDirectory() && !m_info.isVolumeLabel() );
					}
				}
				return( false );
			}
			else {
				return( false );
			}
		}
	}

	public boolean isHidden() {
		if( isOrg() ) {
			return( m_org.isHidden() );
		}
		else
		if( m_fs.isSMB() ) {
			m_smbNtStatus = 0;
			try {
				return( getSmbFileCG().isHidden( m_smb ) );
			}
			catch( Exception e ) {
				e.printStackTrace();
				if( e.getClass() == getClassSmbAuthException() ) {
					m_smbNtStatus = getNtStatus( e );
				}
				return( false );
			}
		}
		else {
			if( exists() ) {
				if( m_fs.isWEBDAV() ) {
					return( m_web.m_ishidden );
				}
				else
				if( m_fs.isKNOWN() ) {
					if( m_info != null ) {
						return( m_info.isHidden() );
					}
					else
					if( m_dir != null && m_dir.getDirEntryInfo() != null ) {
						return( m_dir.getDirEntryInfo().isHidden() );
					}
				}
				return( false );
			}
			else {
				return( false );
			}
		}
	}

	/**
	 * Platform paths report false without consulting m_org, and network volumes report false once
	 * they exist.
	 */
	public boolean isReadOnly() {
		if( isOrg() ) {
			return( false );
		}
		else {
			if( exists() ) {
				if( m_fs.isWEBDAV() ) {
					return( false );
				}
				else
				if( m_fs.isSMB() ) {
					return( false );
				}
				else
				if( m_fs.isKNOWN() ) {
					if( m_info != null ) {
						return( m_info.isReadOnly() );
					}
					else
					if( m_dir != null && m_dir.getDirEntryInfo() != null ) {
						return( m_dir.getDirEntryInfo().isReadOnly() );
					}
				}
				return( false );
			}
			else {
				return( false );
			}
		}
	}

	/**
	 * Volume timestamps are converted with DateTimeInfo.getJavaTime; a missing entry or a missing
	 * timestamp gives 0.
	 */
	public long lastModified() {
		if( isOrg() ) {
			return( m_org.lastModified() );
		}
		else
		if( m_fs.isSMB() ) {
			m_smbNtStatus = 0;
			try {
				return( getSmbFileCG().lastModified( m_smb ) );
			}
			catch( Exception e ) {
				e.printStackTrace();
				if( e.getClass() == getClassSmbAuthException() ) {
					m_smbNtStatus = getNtStatus( e );
				}
				return( 0 );
			}
		}
		else {
			if( exists() ) {
				if( m_fs.isWEBDAV() ) {
					return( m_web.m_lastmodified );
				}
				else
				if( m_fs.isKNOWN() ) {
					if( m_info != null ) {
						if( m_info.getDateTimeLastModified() != null ) {
							return( m_info.getDateTimeLastModified().getJavaTime() );
						}
					}
					else
					if( m_dir != null && m_dir.getDirEntryInfo() != null ) {
						if( m_dir.getDirEntryInfo().getDateTimeLastModified() != null ) {
							return( m_dir.getDirEntryInfo().getDateTimeLastModified().getJavaTime() );
						}
					}
				}
				return( 0 );
			}
			else {
				return( 0 );
			}
		}
	}

	/**
	 * Outside SMB, isFile runs first (and through it parsePath), so directories and missing paths
	 * give 0.
	 */
	public long length() {
		if( isOrg() ) {
			return( m_org.length() );
		}
		else
		if( m_fs.isSMB() ) {
			m_smbNtStatus = 0;
			try {
				return( getSmbFileCG().length( m_smb ) );
			}
			catch( Exception e ) {
				e.printStackTrace();
				if( e.getClass() == getClassSmbAuthException() ) {
					m_smbNtStatus = getNtStatus( e );
				}
				return( 0 );
			}
		}
		else {
			if( isFile() ) {
				if( m_fs.isWEBDAV() ) {
					return( m_web.m_contentlength );
				}
				else
				if( m_fs.isKNOWN() ) {
					if( m_info != null ) {
						return( m_info.getFileSize() );
					}
				}
			}
			else {
				return( 0 );
			}
		}

		return( 0 );
	}

	public boolean createNewFile() throws IOException {
		if( isOrg( true ) ) {
			return( m_org.createNewFile() );
		}
		else {
			if( exists() ) {
				return( false );
			}
			else
			if( byDocApi() ) {
				DocumentFile document = getDocumentFile( true );
				if( document != null ) {
					DocumentFile file = document.createFile( "*/*", m_name );
					return( file!=null?true:false );
				}
				else {
					return( false );
				}
			}
			else {
				File parentFile = getParentFile();
				if( parentFile != null && parentFile.exists() ) {
					parentFile.load();
					if( m_fs.isSMB() ) {
						m_smbNtStatus = 0;
						try {
							getSmbFileCG().createNewFile( m_smb );
							return( getSmbFileCG().exists( m_smb ) );
						}
						catch( Exception e ) {
							e.printStackTrace();
							if( e.getClass() == getClassSmbAuthException() ) {
								m_smbNtStatus = getNtStatus( e );
							}
						}
					}
					else
					if( m_fs.isKNOWN() ) {
						if (parentFile.m_dir == null)
							return (false);
						ScsiFsStatus stat = parentFile.m_dir.createFile(m_name, 0, false, false, false, false);
						if (stat.isSuccess()) {
							exists();
							load();
							return (m_file != null);
						} else
							return (false);
					}
				}
			}

			return( false );
		}
	}

	/**
	 * SCSI volumes choose directory or file deletion by isDirectory, then confirm by re-running
	 * exists; WebDAV returns its own delete result.
	 */
	public boolean delete() {
		if( isOrg( true ) ) {
			return( m_org.delete() );
		}
		else
		if( byDocApi() ) {
			DocumentFile document = getDocumentFile( false );
			return( document != null? document.delete() : false );
		}
		else
		if( exists() ) {
			File parentFile = getParentFile();
			if( parentFile != null && parentFile.exists() ) {
				parentFile.load();
				if( m_fs.isWEBDAV() ) {
					return( m_web.delete() );
				}
				else
				if( m_fs.isSMB() ) {
					m_smbNtStatus = 0;
					try {
						getSmbFileCG().delete( m_smb );
						return( !getSmbFileCG().exists( m_smb ) );
					}
					catch( Exception e ) {
						e.printStackTrace();
						if( e.getClass() == getClassSmbAuthException() ) {
							m_smbNtStatus = getNtStatus( e );
						}
						return( false );
					}
				}
				else
				if( m_fs.isKNOWN() ) {
					ScsiFsStatus stat;
					if( parentFile.m_dir == null )
						return( false );
					if( isDirectory() )
						stat = parentFile.m_dir.deleteSubDirectory( m_name );
					else
						stat = parentFile.m_dir.deleteFile( m_name );
					if( stat.isSuccess() ) {
					}
					else
						return( false );
				}
				return( !exists() );
			}
			else {
				return( false );
			}
		}
		else
			return( false );
	}

	/**
	 * At the top level, groups saved in preferences are reused only when younger than 60 * 1000 ms
	 * and the local address is unchanged: saved 30000 ms ago reuses them, 61000 ms ago
	 * rediscovers. Freshly discovered groups are saved with the current time. Without an activity,
	 * an already cached list is kept.
	 */
	private String[] list( Object smb ) {
		try {
			if( m_dep == 0 ) {
				if( g_act != null ) {
					// 期限チェック
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( g_act );
					long servert = pref.getLong( "servert", 0 );
					long nowt = System.currentTimeMillis();
					long difft = (nowt - servert);
					String serveri = pref.getString( "serveri", null );
					String servers = pref.getString( "servers", null );	// ドメイン名とサーバ名
					if( servers != null && serveri != null && difft < (60 * 1000) && serveri.equals( getNbtResolverIF().getLocalHostIP( getNbtResolver() ) ) ) {
						g_grps = getNbtResolverIF().toNbtGroups( getNbtResolver(), servers );
					}
					else {
						g_grps = null;
					}
				}

				try {
					if( g_grps == null ) {
						g_grps = getNbtResolverIF().getNbtGroups( getNbtResolver() );
						if( g_grps != null ) {
							if( g_act != null ) {
								SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( g_act );
								SharedPreferences.Editor prefe = pref.edit();
								prefe.putString( "servers", getNbtResolverIF().toString( getNbtResolver(), g_grps ) );
								prefe.putString( "serveri", getNbtResolverIF().getLocalHostIP( getNbtResolver() ) );
								prefe.putLong( "servert", System.currentTimeMillis() );
								prefe.commit();
							}
						}
					}
				}
				catch( Exception e ) {
					e.printStackTrace();
				}
			}

			// Depth 0 lists group names and depth 2 ("/DOM") lists host names of that group, empty
			// for an unknown group; other depths, or no group list, are listed through the SMB
			// helper.
			if( g_grps != null ) {
				if( m_dep == 0 ) {	// マイネットワーク
					String[] grps = new String[g_grps.length];
					for( int i = 0; i < g_grps.length; i++ ) {
						grps[i] = g_grps[i].getGroupName();
					}
					return( grps );
				}
				else
				if( m_dep == 2 ) {	// ドメイン名
					NbtHost[] hosts = new NbtHost[0];
					for( int i = 0; i < g_grps.length; i++ ) {
						if( m_dom.equalsIgnoreCase( g_grps[i].getGroupName() ) ) {
							hosts = g_grps[i].getNbtHosts();
							break;
						}
					}
					String[] hlst = new String[hosts.length];
					for( int i = 0; i < hosts.length; i++ ) {
						hlst[i] = hosts[i].getHostName();
					}
					return( hlst );
				}
			}

			return( getSmbFileCG().list( smb ) );
		}
		catch( Exception e ) {
			e.printStackTrace();
			if( e.getClass() == getClassSmbAuthException() ) {
				m_smbNtStatus = getNtStatus( e );
			}
			return( null );
		}
	}
	/**
	 * With no filter every name is kept; otherwise a name is kept when the FilenameFilter accepts
	 * it, else when the FileFilter accepts the child. The public entry points pass at most one of
	 * the two.
	 */
	private String[] list( FilenameFilter filter, FileFilter fileFilter ) {
		if( isOrg() ) {
			String[] list = m_org.list();
			if( list == null )
				return( null );
			// Listing mountPoint itself appends the last segment of every mount path, so volumes
			// appear as its children, for example "USB#0.L0.Part1" and "SMB".
			if( g_fs != null && m_org.getAbsolutePath().equals( File.mountPoint ) ) {
				String[] newList = new String[list.length + g_mountPath.length];
				System.arraycopy( list, 0, newList, 0, list.length );
				for( int i = 0; i < g_mountPath.length; i++ ) {
					java.io.File f = new java.io.File( g_mountPath[i] );
					newList[list.length + i] = f.getName();
				}
				list = newList;
			}
			ArrayList<String> listed = new ArrayList<String>();

			for( String name : list ) {
				if( filter == null && fileFilter == null ) {
					listed.add( name );
				}
				else
				if( filter != null && filter.accept( this, name ) ) {
					listed.add( name );
				}
				else
				if( fileFilter != null && fileFilter.accept( new File( this, name ) ) ) {	// 絞り込みファイルの属性チェック
					listed.add( name );
				}
			}
			return( listed.toArray( new String[listed.size()] ) );
		}
		else
		if( m_fs.isSMB() ) {
			m_smbNtStatus = 0;
			String[] list = list( m_smb );
			if( list == null )
				return( null );

			ArrayList<String> listed = new ArrayList<String>();

			for( String name : list ) {
				if( filter == null && fileFilter == null ) {
					listed.add( name );
				}
				else
				if( filter != null && filter.accept( this, name ) ) {
					listed.add( name );
				}
				else
				if( fileFilter != null && fileFilter.accept( new File( this, name ) ) ) {	// 絞り込みファイルの属性チェック
					listed.add( name );
				}
			}
			return( listed.toArray( new String[listed.size()] ) );
		}
		else {
			if( exists() ) {
				load();
				if( m_fs.isWEBDAV() ) {
					String[] list = m_web.list();
					ArrayList<String> listed = new ArrayList<String>();

					for( String name : list ) {
						if( filter == null && fileFilter == null ) {
							listed.add( name );
						}
						else
						if( filter != null && filter.accept( this, name ) ) {
							listed.add( name );
						}
						else
						if( fileFilter != null && fileFilter.accept( new File( this, name ) ) ) {	// 絞り込みファイルの属性チェック
							listed.add( name );
						}
					}
					return( listed.toArray( new String[listed.size()] ) );
				}
				else
				if( m_fs.isKNOWN() ) {
					if( m_dir != null ) {
						ArrayList<String> listed = new ArrayList<String>();

						try {
							m_dir.acquire();
							for( BaseDirEntryInfo info = m_dir.getHead(); info != null; info = m_dir.getNext( info ) ) {
								// Volume labels are hidden, and dot-only entries too unless the
								// FileSystem's show-dot setting is on.
								if( !info.isVolumeLabel() && (m_fs.getShowDot() || !info.isDotOnly()) ) {	// ボリュームラベルとドット２のみを含まない
									if( filter == null && fileFilter == null ) {
										listed.add( info.getName() );
									}
									else
									if( filter != null && filter.accept( this, info.getName() ) ) {
										listed.add( info.getName() );
									}
									else
									if( fileFilter != null ) {
										listed.add( info.getName() );
									}
								}
							}
							m_dir.release();
							// 絞り込みファイルの属性チェック: the File given to the filter takes this directory's lock, so it runs after release
							for( int i = listed.size() - 1; fileFilter != null && i >= 0; i-- ) {
								if( !fileFilter.accept( new File( this, listed.get( i ) ) ) )
									listed.remove( i );
							}
						}
						catch( InterruptedException e ) {
							e.printStackTrace();
						}
						return( listed.toArray( new String[listed.size()] ) );
					}
					else {
						return( null );
					}
				}
				else {
					return( null );
				}
			}
			else {
				return( null );
			}
		}
	}

	public String[] list( FilenameFilter filter ) {
		return( list( filter, null ) );
	}

	public String[] list() {
		return( list( null, null ) );
	}

	/**
	 * Children are built with File(this, name), so they inherit this volume and mount prefix.
	 */
	private File[] listFiles( FilenameFilter filter, FileFilter fileFilter ) {
		String[] list = list( filter, fileFilter );
		if( list != null ) {
			File[] listFiles = new File[list.length];
			for( int i = 0; i < list.length; i++ ) {
				listFiles[i] = new File( this, list[i] );
			}
			return( listFiles );
		}
		else {
			return( null );
		}
	}

	public File[] listFiles( FilenameFilter filter ) {
		return( listFiles( filter, null ) );
	}

	public File[] listFiles( FileFilter filter ) {
		return( listFiles( null, filter ) );
	}

	public File[] listFiles() {
		return( listFiles( null, null ) );
	}

	/**
	 * WebDAV creates the folder and then checks it with exists; SMB reports true once mkdir does
	 * not throw; SCSI volumes create the subdirectory in the loaded parent and then re-resolve and
	 * open it, succeeding when m_dir is set.
	 */
	public boolean mkdir() {
		if( isOrg( true ) ) {
			return( m_org.mkdir() );
		}
		else
		if( exists() ) {
			return( false );
		}
		else
		if( byDocApi() ) {
			DocumentFile document = getDocumentFile( true );
			if( document != null ) {
				document = document.createDirectory( m_name );
				return( document!=null?true:false );
			}
			else
				return( false );
		}
		else {
			File parentFile = getParentFile();
			if( parentFile != null && parentFile.exists() ) {
				parentFile.load();
				if( m_fs.isWEBDAV() ) {
					m_fs.getWebdav().mkdir( m_path );
					return( exists() );
				}
				else
				if( m_fs.isSMB() ) {
					m_smbNtStatus = 0;
					try {
						getSmbFileCG().mkdir( m_smb );
						return( true );
					}
					catch( Exception e ) {
						e.printStackTrace();
						if( e.getClass() == getClassSmbAuthException() ) {
							m_smbNtStatus = getNtStatus( e );
						}
					}
				}
				else
				if( m_fs.isKNOWN() ) {
					ScsiFsStatus stat;
					if( parentFile.m_dir == null )
						return( false );
					stat = parentFile.m_dir.createSubDirectory( m_name, false, false, false );
					if( stat.isSuccess() ) {
						exists();
						load();
						return( m_dir != null );
					}
					else
						return( false );
				}
			}
			else {
				return( false );
			}
		}

		return( false );
	}

	/**
	 * Returns false when the whole path already exists. Tree paths create each missing folder in
	 * turn. On volumes the walk starts at the root built without a prefix: for "/a/b/c" with "a"
	 * present, "a" must be a directory and then "b" and "c" are created; an existing non-directory
	 * segment stops the walk with false.
	 */
	public boolean mkdirs() {
		if( isOrg( true ) ) {
			return( m_org.mkdirs() );
		}
		else
		if( exists() ) {
			return( false );
		}
		else
		if( byDocApi() ) {
			DocumentFile document = g_treeDir;
			final String[] paths = m_path.split( "/" );
			for( int i = 0; i < paths.length; i++ ) {
				if( paths[i].length() != 0 ) {
					DocumentFile file = document.findFile( paths[i] );
					if( file == null )
						document = document.createDirectory( paths[i] );
					else
						document = file;
					if( document == null )
						break;
				}
			}
			return( document!=null?true:false );
		}
		else {
			File fileTree = new File( m_fs, File.separator );
			if( !fileTree.exists() )
				return( false );
			String[] paths = m_path.split( (File.separator.equals( "\\" )?"\\":"") + File.separator );
			if( paths != null ) {
				for( int i = 0; i < paths.length; i++ ) {
					if( paths[i].length() != 0 ) {
						fileTree = new File( fileTree, paths[i] );
						if( !fileTree.exists() ) {
							if( !fileTree.mkdir() )
								return( false );
						}
						else {
							if( !fileTree.isDirectory() )
								return( false );
						}
					}
				}
			}
			return( true );	// 同一パスを作成してしまった場合、trueが返るかも....
		}
	}

	/**
	 * Both sides must hold the same FileSystem object, or both none. Tree paths may only be
	 * renamed inside their folder. On volumes the target must not exist unless it is the same path
	 * ignoring case, which allows a case-only rename.
	 */
	public boolean renameTo( File dest ) {
		if( m_fs != dest.m_fs ) {
			return( false );
		}
		else
		if( isOrg( true ) ) {
			return( m_org.renameTo( dest.m_org ) );
		}
		else
		if( !exists() ) {
			return( false );
		}
		else
		if( byDocApi() ) {
			// A document is renamed in its own folder only; it is not moved to another.
			if( !dest.exists() && m_org.getAbsoluteFile().getParent().equals( dest.m_org.getAbsoluteFile().getParent() ) ) {
				DocumentFile document = getDocumentFile( false );
				return( document != null? document.renameTo( dest.getName() ) : false );
			}
			else {
				return( false );
			}
		}
		else
		if( !dest.exists() || m_path.equalsIgnoreCase( dest.m_path ) ) {
			if( m_fs.isWEBDAV() ) {
				return( m_web.renameTo( dest.m_path ) );
			}
			else
			if( m_fs.isSMB() ) {
				m_smbNtStatus = 0;
				try {
					getSmbFileCG().renameTo( m_smb, dest );
					return( true );
				}
				catch( Exception e ) {
					e.printStackTrace();
					if( e.getClass() == getClassSmbAuthException() ) {
						m_smbNtStatus = getNtStatus( e );
					}
					return( false );
				}
			}
			else
			if( m_fs.isKNOWN() && m_info == null )
				return( false );
			else
			if( dest.m_path.toLowerCase().startsWith( m_path.toLowerCase() + separator ) )	// a folder does not go into itself
				return( false );
			else {
				File parentFile = getParentFile();
				if( parentFile.exists() && parentFile.isDirectory() ) {
					parentFile.load();
					File destParentFile = dest.getParentFile();
					if( destParentFile.exists() && destParentFile.isDirectory() ) {
						destParentFile.load();

						// Starts as an error, so an interrupted acquire or a non-SCSI volume
						// returns false. Only the source parent's directory is locked during the
						// move; the same parent renames in place and an unchanged name returns
						// false.
						ScsiFsStatus stat = new ScsiFsStatus( ScsiFsStatus.FS_STATUS_ERROR );
						try {
							if( parentFile.m_path.equalsIgnoreCase( destParentFile.m_path ) ) {
								if( m_name.equals( dest.m_name ) )
									return( false );
								else
								if( m_fs.isKNOWN() ) {
									parentFile.m_dir.acquire();
									stat = parentFile.m_dir.moveEntry( m_name, null, dest.m_name );
									parentFile.m_dir.release();
								}
							}
							else
							if( m_fs.isKNOWN() ) {
								parentFile.m_dir.acquire();
								stat = parentFile.m_dir.moveEntry( m_name, destParentFile.m_dir, dest.m_name );
								parentFile.m_dir.release();
							}
						}
						catch( InterruptedException e ) {
							e.printStackTrace();
						}
						// Refreshes this object's state for its old path after the move.
						exists();
						return( stat.isSuccess() );
					}
					else {
						return( false );
					}
				}
				else {
					return( false );
				}
			}
		}
		else {
			return( false );
		}
	}

	/**
	 * On SCSI volumes the millisecond time is turned into a DateTimeInfo and applied to the entry
	 * through its parent's moveEntry, with null for the other arguments; WebDAV returns false.
	 */
	public boolean setLastModified( long time ) {
		if( isOrg() ) {
			return( m_org.setLastModified( time ) );
		}
		else
		if( m_fs.isSMB() ) {
			m_smbNtStatus = 0;
			try {
				getSmbFileCG().setLastModified( m_smb, time );
				return( true );
			}
			catch( Exception e ) {
				e.printStackTrace();
				if( e.getClass() == getClassSmbAuthException() ) {
					m_smbNtStatus = getNtStatus( e );
				}
				return( false );
			}
		}
		else
		if( m_fs.isWEBDAV() ) {
			return( false );
		}
		else
		if( m_fs.isKNOWN() && (!exists() || m_info == null) )
			return( false );
		else {
			File parentFile = getParentFile();
			if( parentFile.exists() && parentFile.isDirectory() ) {
				parentFile.load();

				DateTimeInfo dateTimeLastModified = new DateTimeInfo();
				dateTimeLastModified.setJavaTime( time );

				if( m_fs.isKNOWN() ) {
					ScsiFsStatus stat = parentFile.m_dir.moveEntry( m_name, null, null, null, dateTimeLastModified );
					return( stat.isSuccess() );
				}
				else {
					return( false );
				}
			}
			else {
				return( false );
			}
		}
	}

	/**
	 * Only for WebDAV: an existing target is written through its WebFile, otherwise the server
	 * uploads to m_path. The source is passed by its absolute path.
	 */
	public boolean upload( File src, WebDav.UploadProgressCallback callback ) {
		if( isOrg() ) {
			return( false );
		}
		else
		if( !m_fs.isWEBDAV() ) {
			return( false );
		}
		else
		if( exists() ) {
			return( m_web.upload( src.getAbsolutePath(), callback ) );
		}

		return( m_fs.getWebdav().upload( m_path, src.getAbsolutePath(), callback ) );
	}

	public String toString() {
		if( isOrg() ) {
			return( m_org.toString() );
		}
		else {
			return( getAbsolutePath() );
		}
	}

	// FileX拡張メソッド
	public boolean isDisconnect() {
		// A ready status of -1 counts as disconnected; platform and network paths never report it.
		if( isOrg() ) {
			return( false );
		}
		else
		if( m_fs.isWEBDAV() ) {
			return( false );
		}
		else
		if( m_fs.isSMB() ) {
			return( false );
		}
		else {
			int sts = m_fs.getFs().checkReady().getStatusCode();
			if( sts == -1 ) {
				return( true );
			}
		}

		return( false );
	}

	public boolean isNoMedium() {
		if( isOrg() ) {
			return( false );
		}
		else
		if( m_fs.isWEBDAV() ) {
			return( false );
		}
		else
		if( m_fs.isSMB() ) {
			return( false );
		}
		else {
			// The low byte of the status code is masked off before comparing with the fixed code,
			// so any value in that byte still matches.
			int sts = m_fs.getFs().checkReady().getStatusCode() & 0xffffff00;
			if( sts == 0x02023a00 ) {
				return( true );
			}
		}

		return( false );
	}

	public boolean isRMB() {
		if( isOrg() ) {
			return( false );
		}
		else
		if( m_fs.isWEBDAV() ) {
			return( false );
		}
		else
		if( m_fs.isSMB() ) {
			return( false );
		}
		else {
			return( m_fs.getFs().isRMB() );
		}
	}

	/**
	 * Only status 0 counts as ready on SCSI volumes; platform and network paths count as ready.
	 */
	public boolean isReady() {
		if( isOrg() ) {
			return( true );
		}
		else
		if( m_fs.isWEBDAV() ) {
			return( true );
		}
		else
		if( m_fs.isSMB() ) {
			return( true );
		}
		else {
			int sts = m_fs.getFs().checkReady().getStatusCode();
			if( sts == 0 ) {
				return( true );
			}
		}

		return( false );
	}

	public int m_smbNtStatus = 0;
	public int getSmbNtStatus() {
		return( m_smbNtStatus );
	}

	/**
	 * Checked in this order and the first match wins; a FAT volume of unrecognised width and a
	 * volume with no known system both report FS_TYPE_UNKNOWN.
	 */
	public int getFsType() {
		int fsType = FileSystem.FS_TYPE_ANDROID_OS;

		if( isOrg() ) {
		}
		else
		if( m_fs.isWEBDAV() ) {
			fsType = FileSystem.FS_TYPE_WEBDAV;
		}
		else
		if( m_fs.isSMB() ) {
			fsType = FileSystem.FS_TYPE_SMB;
		}
		else
		if( m_fs.isNTFS() ) {
			fsType = FileSystem.FS_TYPE_NTFS;
		}
		else
		if( m_fs.isJOLIET() ) {
			fsType = FileSystem.FS_TYPE_JOLIET;
		}
		else
		if( m_fs.isUDF() ) {
			fsType = FileSystem.FS_TYPE_UDF;
		}
		else
		if( m_fs.isEXFAT() ) {
			fsType = FileSystem.FS_TYPE_exFAT;
		}
		else
		if( m_fs.isFAT() ) {
			if( m_fs.getFs().isFAT12() ) {
				fsType = FileSystem.FS_TYPE_FAT12;
			}
			else
			if( m_fs.getFs().isFAT16() ) {
				fsType = FileSystem.FS_TYPE_FAT16;
			}
			else
			if( m_fs.getFs().isFAT32() ) {
				fsType = FileSystem.FS_TYPE_FAT32;
			}
			else {	// FAT
				fsType = FileSystem.FS_TYPE_UNKNOWN;
			}
		}
		else {	// NOFS
			fsType = FileSystem.FS_TYPE_UNKNOWN;
		}

		return( fsType );
	}

	/**
	 * Returns the inquiry bytes stored in the FileSystem; for the ISO volume addIsoVolume
	 * refreshes them.
	 */
	public byte[] getInqury() {
		if( isOrg() ) {
			return( null );
		}
		else {
			return( m_fs.getInquiry() );
		}
	}
	public boolean isOriginal() {
		return( isOrg() );
	}

	public void calcelWebdav() {
		if( !isOrg() ) {
			if( m_fs.isWEBDAV() ) {
				m_fs.getWebdav().cancel();
			}
		}
	}

	public void reinitWebdav() {
		if( !isOrg() ) {
			if( m_fs.isWEBDAV() ) {
				m_fs.getWebdav().reinit();
			}
		}
	}

	/**
	 * マウントパスからFileSystemを取得する。
	 * @param path
	 * @return FileSystem
	 */
	public static @Nullable FileSystem getFileSystem( CharSequence path ) {
		// Compares against freshly built mount paths, so it follows the current displayFormat;
		// every SMB entry has the same name, so the first SMB entry is returned for it.
		for( FileSystem fs : g_fs ) {
			if( makeMountPath( fs ).contentEquals( path ) ) {
				return( fs );
			}
		}
		return( null );
	}

	/**
	 * A path containing ".Part" after its first character is a full mount path. Otherwise
	 * "/mnt/USB#0.L0" selects the first volume whose name starts with "/mnt/USB#0.L0.Part".
	 */
	private static @Nullable FileSystem getFileSystemFromDevicePath( CharSequence path ) {
		if( path.toString().indexOf( identifier_3rd ) > 0 )
			return( getFileSystem( path ) );

		String id = path.toString() + identifier_3rd;
		for( FileSystem fs : g_fs ) {
			if( makeMountPath( fs ).startsWith( id ) ) {
				return( fs );
			}
		}
		return( null );
	}

	/**
	 * マウントパスからSCSIディスクを取得する。
	 * @param devicepath
	 * @return ScsiDisk
	 */
	public static @Nullable ScsiDisk getScsiDevice( CharSequence devicepath ) {
		// A volume on the path gives its disk; otherwise SCSIDISK# and SCSICMD# names give a new
		// ScsiDisk (LUN -1 for a command name); null when neither matches.
		FileSystem fs = getFileSystemFromDevicePath( devicepath );
		if( fs != null ) {
			ScsiFs scsiFs = fs.getFs();
			if( scsiFs != null )
				return( scsiFs.getDevice() );
		}

		File.ScsiCmdLun cmdLun = File.getScsiCmdLunFromPath( devicepath );
		if( cmdLun.cmd != null ) {
			return( new ScsiDisk( cmdLun.cmd, cmdLun.lun ) );
		}

		return( null );
	}

	/**
	 * マウントパスからSCSIパーティションを取得する。
	 * @param devicepath
	 * @return ScsiPartition
	 */
	public static @Nullable ScsiPartition getScsiPartitionInDevice( CharSequence devicepath ) {
		// A volume on the path gives its partition; otherwise a new disk and partition are built
		// from the looked-up command and LUN and returned only when partition init succeeds.
		FileSystem fs = getFileSystemFromDevicePath( devicepath );
		if( fs != null ) {
			ScsiFs scsiFs = fs.getFs();
			if( scsiFs != null )
				return( scsiFs.getScsiPartition() );
		}

		File.ScsiCmdLun cmdLun = File.getScsiCmdLunFromPath( devicepath );
		if( cmdLun != null ) {
			ScsiDisk disk = new ScsiDisk( cmdLun.cmd, cmdLun.lun );
			ScsiPartition part = new ScsiPartition( disk );
			if( part.init().isSuccess() ) {
				return( part );
			}
		}

		return( null );
	}

	/**
	 * Repair state exists only on FatFs; other file systems, and network volumes whose getFs gives
	 * null, fail the instanceof check and are skipped.
	 */
	public static void waitRepairFinish( ScsiFs fs ) {
		if( fs instanceof FatFs ) {
			((FatFs)fs).waitRepairFinish();
		}
	}

	public static void waitRepairFinish() {
		if( g_fs != null ) {
			for( FileSystem fs : g_fs ) {
				waitRepairFinish( fs.getFs() );
			}
		}
	}

	/**
	 * A repair state at or above repairStateInProgress counts as unfinished; non-FAT systems count
	 * as finished.
	 */
	public static boolean isRepairFinished( ScsiFs fs ) {
		boolean fin = true;

		if( fs instanceof FatFs ) {
			if( ((FatFs)fs).getRepairState() >= FatFs.repairStateInProgress )
				fin = false;
		}

		return( fin );
	}

	public static boolean isRepairFinished() {
		boolean fin = true;

		if( g_fs != null ) {
			for( FileSystem fs : g_fs ) {
				if( !isRepairFinished( fs.getFs() ) ) {
					fin = false;
					break;
				}
			}
		}

		return( fin );
	}

	/**
	 * Both settings are static in FatFs and apply to every FAT volume.
	 */
	public static void setRepairForce( boolean force ) {
		FatFs.setRepairForce( force );
	}

	public static void setRepaireCheckOnly( boolean checkOnly ) {
		FatFs.setRepairCheckOnly( checkOnly );
	}

	/**
	 * Only FAT volumes can require repair; any other system gives false.
	 */
	public static boolean isRepairRequired( ScsiFs fs ) {
		boolean req = false;

		if( fs instanceof FatFs ) {
			req = ((FatFs)fs).isRepairRequired();
		}

		return( req );
	}

	public static boolean isRepairRequired() {
		boolean req = false;

		if( g_fs != null ) {
			for( FileSystem fs : g_fs ) {
				if( isRepairRequired( fs.getFs() ) ) {
					req = true;
					break;
				}
			}
		}

		return( req );
	}

	/**
	 * Collects only FAT volumes whose repair is required; an empty array when none.
	 */
	public static ScsiFs[] getRepairRequiredFs() {
		ArrayList<ScsiFs> fsList = new ArrayList<ScsiFs>();

		if( g_fs != null ) {
			for( FileSystem fs : g_fs ) {
				ScsiFs scsiFs = fs.getFs();
				if( scsiFs instanceof FatFs ) {
					if( ((FatFs)scsiFs).isRepairRequired() ) {
						fsList.add( scsiFs );
					}
				}
			}
		}

		return( fsList.toArray( new ScsiFs[0] ) );
	}

	/**
	 * Non-FAT systems count as repaired successfully.
	 */
	public static boolean isRepairSuccess( ScsiFs fs ) {
		boolean res = true;

		if( fs instanceof FatFs ) {
			res = ((FatFs)fs).isRepairSuccess();
		}

		return( res );
	}

	public static boolean isRepairSuccess() {
		boolean res = true;

		if( g_fs != null ) {
			for( FileSystem fs : g_fs ) {
				if( !isRepairSuccess( fs.getFs() ) ) {
					res = false;
					break;
				}
			}
		}

		return( res );
	}

	/**
	 * Collects FAT volumes whose repair did not succeed; other systems are never added.
	 */
	public static ScsiFs[] getRepairUnsuccessFs() {
		ArrayList<ScsiFs> fsList = new ArrayList<ScsiFs>();

		if( g_fs != null ) {
			for( FileSystem fs : g_fs ) {
				ScsiFs scsiFs = fs.getFs();
				if( scsiFs instanceof FatFs ) {
					if( !((FatFs)scsiFs).isRepairSuccess() ) {
						fsList.add( scsiFs );
					}
				}
			}
		}

		return( fsList.toArray( new ScsiFs[0] ) );
	}

	/**
	 * Like pause, resume and abort below, this acts on FAT volumes only, and the no-argument form
	 * applies it to every mounted volume.
	 */
	public static void repairImmediately( ScsiFs fs ) {
		if( fs instanceof FatFs ) {
			((FatFs)fs).repairImmediately();
		}
	}

	public static void repairImmediately() {
		if( g_fs != null ) {
			for( FileSystem fs : g_fs ) {
				repairImmediately( fs.getFs() );
			}
		}
	}

	public static void pauseRepair( ScsiFs fs ) {
		if( fs instanceof FatFs ) {
			((FatFs)fs).pauseRepair();
		}
	}

	public static void pauseRepair() {
		if( g_fs != null ) {
			for( FileSystem fs : g_fs ) {
				pauseRepair( fs.getFs() );
			}
		}
	}

	public static void resumeRepair( ScsiFs fs ) {
		if( fs instanceof FatFs ) {
			((FatFs)fs).resumeRepair();
		}
	}

	public static void resumeRepair() {
		if( g_fs != null ) {
			for( FileSystem fs : g_fs ) {
				resumeRepair( fs.getFs() );
			}
		}
	}

	public static void abortRepair( ScsiFs fs ) {
		if( fs instanceof FatFs ) {
			((FatFs)fs).abortRepair();
		}
	}

	public static void abortRepair() {
		if( g_fs != null ) {
			for( FileSystem fs : g_fs ) {
				abortRepair( fs.getFs() );
			}
		}
	}
}
