/*
 * Drives a USB mass-storage device over the Bulk-Only Transport on Android. It picks an interface
 * that has both a bulk IN and a bulk OUT endpoint, opens and claims it lazily, and runs each SCSI
 * request block in three steps: a command wrapper, an optional data phase cut into 16 KB chunks,
 * and a status wrapper. A CHECK CONDITION status is followed by an automatic REQUEST SENSE. A
 * single-permit semaphore serializes commands and the class's own control requests, and m_state
 * gates work: after a failed command, execScsiCommand refuses requests until setState or
 * updateState restores STATE_NORMAL. On an xHCI host whose device reports LPM, a background thread
 * keeps sending GET_STATUS whenever no command holds the permit.
 */
package jp.co.calvero.fs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Semaphore;

@SuppressLint("NewApi")
public class UsbBotDev implements
        ScsiCmd,
        PurgeLink.Interface,
		CancelLink.Interface
{
	/**
	 * The CBW flags byte carries direction in bit 7, so -128 is 0x80 as a signed byte (IN) and 0
	 * is OUT.
	 */
	public static final byte BOT_CBW_FLAG_DIR_IN = -128;
	public static final byte BOT_CBW_FLAG_DIR_OUT = 0;
	/**
	 * Fixed wrapper sizes: the CBW holds a 16-byte CDB area at offsets 15-30, and the CSW status
	 * byte sits at offset 12.
	 */
	public static final int BOT_CBW_LEN = 31;
	public static final int BOT_CSW_LEN = 13;
	/**
	 * Values of CSW byte 12, mapped to SCSI status in startBotProtocol's switch.
	 */
	public static final byte BOT_CSW_STAT_FAILED = 1;
	public static final byte BOT_CSW_STAT_PHASE_ERROR = 2;
	public static final byte BOT_CSW_STAT_SUCCESS = 0;

    private static final String TAG = "UsbBotDev";

	public static boolean	func_log = false;

    static {
        // Runs when the class is first loaded; if the library cannot be found, class
        // initialization fails with UnsatisfiedLinkError before any constructor runs.
        System.loadLibrary("USB");
    }

    private UsbDevice m_UsbDevice;
    private UsbDeviceConnection m_UsbDeviceConnection = null;
    /**
     * Indices into the chosen interface and into that interface's endpoint list. setUsbBotDevice
     * sets them together, and all are 0 until it succeeds.
     */
    private int m_nUsbBotInterfaceIndex, m_nUsbBotBulkOutEndpointIndex, m_nUsbBotBulkInEndpointIndex;
    private int nMaxLun = -1;
    /**
     * The first eight CBW bytes (signature and tag) never change, so they are written once and
     * readyCBW records that. The other bytes are rewritten for every command.
     */
    private boolean readyCBW = false;
    private byte[] pbCBW = new byte[BOT_CBW_LEN];
    private byte[] pbCSW = new byte[BOT_CSW_LEN];

    private static final boolean use_jni_bot = false;	// BOTプロトコルをJNI化
    private static final boolean use_jni_bulk = false;	// USB読込み/書込みをJNI化
    private static final int MAX_TRANSFER = 0x4000;		// 転送データ最大長
    /**
     * Staging buffer for each data-phase chunk, which caps a single bulk transfer at MAX_TRANSFER
     * (16384) bytes.
     */
    private byte[] temp = new byte[MAX_TRANSFER];
    
  // コントロール転送排他処理
    private Semaphore m_semaphore;
    
  // デバイス状態
     final int STATE_NORMAL = 0;
     /**
      * State codes returned by getState. Any value other than STATE_NORMAL makes execScsiCommand
      * return false at once.
      */
     final int STATE_MANAGER_FAIL = 1;
     final int STATE_DEVICE_FAIL = 2;
     final int STATE_INTERFACE_FAIL = 3;
     final int STATE_ENDPOINT_FAIL = 4;
     final int STATE_CONNECTION_FAIL = 5;
     final int STATE_CLAIM_FAIL = 6;
     final int STATE_FUNCTION_FAIL = 7;
     final int STATE_FINISHED = 8;
     private static final boolean restrict_device = false;
     private static final int restrict_vid = 0x0789;
     private static final int restrict_pid = 0x0209;
     /**
      * Only setState and updateState can move this back to STATE_NORMAL; every other write records
      * a failure or STATE_FINISHED.
      */
     private int m_state = STATE_NORMAL;
     private Context m_Context;
     private UsbManager m_UsbManager;
     public static boolean disturb_lpm = true;
	 /**
	  * Non-null only when the device reported zero interfaces and getInterface parsed them from
	  * the configuration descriptor. Every accessor then indexes this array instead of asking the
	  * UsbDevice.
	  */
	 private UsbInterface[] m_usbIFs;

     private PurgeLink m_purgeLink;

  // XHCI関連
	boolean m_checkXHCI = false, m_hostXHCI = false, m_checkLPM = false, m_deviceLPM = false;
	/**
	 * Runs the GET_STATUS loop. The thread is created at most once, in execScsiCommand, and cancel
	 * stops it through the runnable's flag and semaphore.
	 */
	private AwakeRunnable m_awakeRunnable = new AwakeRunnable();
	private Thread m_awakeThread = null;

	/**
	 * Reassigned by each startBotProtocol call and read by get(), so they stay null until the
	 * first command runs.
	 */
	private UsbEndpoint bulkInEP = null;
	private UsbEndpoint bulkOutEP = null;
     
	/**
	 * Sets the stop flag and then blocks on the runnable's semaphore, which run() releases only
	 * after its loop exits. It returns only once the awake thread has finished its last
	 * GET_STATUS.
	 */
	@Override
	public void cancel() {

		if (m_awakeThread != null && m_awakeRunnable != null) {
			m_awakeRunnable.stop = true;
	     	try {
				m_awakeRunnable.sem.acquire();
			} catch (InterruptedException e) {
			}
		}
	}

	
	 /**
	  * Stops the awake thread, then sets STATE_FINISHED so that every later execScsiCommand
	  * returns false.
	  */
	 @Override
	 public void purge() {
		cancel();
	    m_state = STATE_FINISHED;
	 }

    /**
     * If no UsbManager was available, the private constructor has already set STATE_MANAGER_FAIL,
     * and device selection is skipped.
     */
    public UsbBotDev(Context context, UsbDevice usbDevice) {
    	this(context);
		if (m_UsbManager != null)
	        setUsbBotDevice(usbDevice);
    }//con
    
    /**
     * Takes the first attached device whose vendor and product IDs match and that has a usable
     * bulk pair. If none qualifies, m_UsbDevice stays null and execScsiCommand returns false.
     */
    public UsbBotDev(Context context, int vendorId, int productId) {
    	this(context);
		if (m_UsbManager == null) {
			m_state = STATE_MANAGER_FAIL;
			return;
		}
		for (UsbDevice dev : m_UsbManager.getDeviceList().values()) {
			if (dev.getVendorId() == vendorId && dev.getProductId() == productId) {
		        if (setUsbBotDevice(dev))
		        	break;
			}
		}
    }//con
    
    /**
     * When the USB service is missing, it returns before creating m_semaphore and m_purgeLink, so
     * both stay null in that state.
     */
    private UsbBotDev(Context context) {
    	m_Context = context;
		m_UsbManager =(UsbManager)m_Context.getSystemService(Context.USB_SERVICE);
		if (m_UsbManager == null) {
			m_state = STATE_MANAGER_FAIL;
			return;
		}
    	m_semaphore = new Semaphore(1);
    	m_purgeLink = new PurgeLink(this);
    	m_usbIFs = null;
	}//con

    public UsbDevice getUsbDevice() {
		return m_UsbDevice;
	}//end

	private static native boolean nativeBOTProtocol(
  	 	  int fd,
		  int nEndpointAddressOut,
		  int nEndpointAddressIn,
		  byte[] pbCBW,
		  int nCBWLength,
		  boolean fOut,
		  byte bData,
		  byte[] pbData,
		  int nDataLength,
		  int[] pnCSWdata,
		  byte[] pbCSW,
		  int nTimeout
    );
	private static native int nativeBulkTransfer(int fd, int endpoint, byte[] buffer, int length, int timeout);
	private static native int nativeClearHalt(int fd, int endpoint);

    /**
     * Reads the interface at the stored index from m_usbIFs when parsed interfaces exist. As a
     * side effect, a missing device sets STATE_DEVICE_FAIL.
     */
    public UsbInterface getUsbInterface() {
    	UsbInterface usbInterface;
    	if (m_UsbDevice != null) {
    		if (m_usbIFs != null)
    			usbInterface = m_usbIFs[m_nUsbBotInterfaceIndex];
    		else
    			usbInterface = m_UsbDevice.getInterface(m_nUsbBotInterfaceIndex);
    	} else {
    		usbInterface = null;
			m_state = STATE_DEVICE_FAIL;
    	}
    	return usbInterface;
	}//end
    
    /**
     * Resolves the interface the same way as getUsbInterface, then the endpoint at the stored OUT
     * index. A null interface or device also records a failure state.
     */
    public UsbEndpoint getUsbBulkOutEndpoint() {
    	UsbEndpoint usbEndpoint;
    	if (m_UsbDevice != null) {
    	   	UsbInterface usbInterface;
        	if (m_usbIFs != null)
        		usbInterface = m_usbIFs[m_nUsbBotInterfaceIndex];
        	else
        		usbInterface = m_UsbDevice.getInterface(m_nUsbBotInterfaceIndex);
    		if (usbInterface != null)
    	    	usbEndpoint = usbInterface.getEndpoint(m_nUsbBotBulkOutEndpointIndex);
    		else {
    			usbEndpoint = null;
    			m_state = STATE_INTERFACE_FAIL;
    		}
    	} else {
    		usbEndpoint = null;
			m_state = STATE_DEVICE_FAIL;
    	}
    	return usbEndpoint;
	}//end
    
    public UsbEndpoint getUsbBulkInEndpoint() {
    	UsbEndpoint usbEndpoint;
    	if (m_UsbDevice != null) {
    	   	UsbInterface usbInterface;
        	if (m_usbIFs != null)
        		usbInterface = m_usbIFs[m_nUsbBotInterfaceIndex];
        	else
        		usbInterface = m_UsbDevice.getInterface(m_nUsbBotInterfaceIndex);
    		if (usbInterface != null)
    			usbEndpoint = usbInterface.getEndpoint(m_nUsbBotBulkInEndpointIndex);
    		else {
    			usbEndpoint = null;
    			m_state = STATE_INTERFACE_FAIL;
    		}
    	} else {
    		usbEndpoint = null;
			m_state = STATE_DEVICE_FAIL;
    	}
    	return usbEndpoint;
	}//end
    
    /**
     * Scans interfaces in order and keeps the first one that has at least one bulk OUT and one
     * bulk IN endpoint, taking the lowest index in each direction. Example: endpoints [interrupt
     * IN, bulk IN, bulk OUT] give IN index 1 and OUT index 2.
     */
    private boolean setUsbBotDevice(UsbDevice usbDevice) {
    	int nInterfaceCount = usbDevice.getInterfaceCount();

      // ＜IF数=0処理＞
    	if (nInterfaceCount == 0) {
        	// A device that reports zero interfaces is read through its own configuration
        	// descriptor instead. If that also yields nothing, the count stays 0 and the next
        	// check fails.
        	m_usbIFs = getInterface(m_UsbManager, usbDevice);
        	if (m_usbIFs != null)
        		nInterfaceCount = m_usbIFs.length;
    	}

    	if (nInterfaceCount == 0) {
    		m_state = STATE_INTERFACE_FAIL;
    		return false;
    	}
    	UsbEndpoint endpoint;
    	int nEndpointCount;
    	int nBulkOutEndpointIndex, nBulkInEndpointIndex;
    	for (int usbInterfaceIndex=0; usbInterfaceIndex<nInterfaceCount; usbInterfaceIndex++) {
    		UsbInterface usbInterface;

      // ＜IF数=0処理＞
    		if (m_usbIFs != null)
    			usbInterface = m_usbIFs[usbInterfaceIndex];
    		else
    			usbInterface = usbDevice.getInterface(usbInterfaceIndex);

    		nEndpointCount = usbInterface.getEndpointCount();
    		// A BOT interface needs one endpoint per direction, so an interface with fewer than
    		// two endpoints cannot qualify.
    		if (nEndpointCount < 2) continue;
    		nBulkOutEndpointIndex = -1;
    		nBulkInEndpointIndex = -1;
    		for (int endpointIndex=0; endpointIndex<nEndpointCount; endpointIndex++) {
    			endpoint = usbInterface.getEndpoint(endpointIndex);
    			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
    				if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
    					if (nBulkOutEndpointIndex == -1)
    						nBulkOutEndpointIndex = endpointIndex;
    				} else { // USB_DIR_IN
    					if (nBulkInEndpointIndex == -1)
    						nBulkInEndpointIndex = endpointIndex;
    				}
    			}
    		}
    		if (nBulkInEndpointIndex != -1 && nBulkOutEndpointIndex != -1) {
    			m_UsbDevice = usbDevice;
    			m_nUsbBotInterfaceIndex = usbInterfaceIndex;
    			m_nUsbBotBulkOutEndpointIndex = nBulkOutEndpointIndex;
    			m_nUsbBotBulkInEndpointIndex = nBulkInEndpointIndex;
    			nMaxLun = 0;
    			return true;
    		}
    	}
		m_state = STATE_INTERFACE_FAIL;
		return false;
	}//end
    
    /*
     *******************************************
     * execute SCSI Command.
     * 
     * @return
     *******************************************
     */
	@Override
	public boolean execScsiCommand(final ScsiReqBlock srb) {
		// Flow: state and device checks, lazy open and claim, a one-time LPM probe, the protocol
		// run under the semaphore, and on failure closing the connection and re-resolving the
		// device.
		boolean fResult = false;

		if (m_state != STATE_NORMAL)
			return false;

    	if (m_UsbManager == null || m_UsbDevice == null)
    		return false;

    	// Opens and claims only on the first call, or after a failure closed the connection; later
    	// calls reuse the open connection.
    	if (!acquireUsbDeviceConnection())
    		return false;

		// The probe runs once per instance, because m_checkXHCI is set before the attempt, so a
		// failed read is not retried.
		if (disturb_lpm) {
	      // XHCI判定
			if (!m_checkXHCI) {
				m_checkXHCI = true;
				try {
					// The host controller counts as xHCI when the product text of the first root
					// hub contains "XHCI" in any case. Any exception, such as a missing file,
					// leaves m_hostXHCI false.
					BufferedReader br = new BufferedReader(new InputStreamReader(
							new FileInputStream("/sys/bus/usb/devices/usb1/product")));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null)
				        sb.append(line);
					br.close();
					m_hostXHCI = (sb.toString().toUpperCase().indexOf("XHCI") != -1);
				} catch (Exception e) {
				}
				// Reads the BOS descriptor twice: first its 5-byte header to learn the total
				// length, then the whole descriptor.
				if (!m_checkLPM && m_hostXHCI) {
					m_checkLPM = true;
					int nLength;
					// BOSディスクリプタからUSB 2.0 ExtensionのLPM対応を確認
					byte[] bosDesc = new byte[5];
					nLength = getDescriptor(bosDesc, 0x0F00, bosDesc.length);
					if (nLength == bosDesc.length && bosDesc[1] == 0x0F) {
						// wTotalLength is little-endian at bytes 2-3; for example, bytes 0x16,0x00
						// give 22.
						nLength = (bosDesc[3] & 0xFF) << 8 | (bosDesc[2] & 0xFF) << 0;
						bosDesc = new byte[nLength];
						nLength = getDescriptor(bosDesc, 0x0F00, bosDesc.length);
						if (nLength == bosDesc.length && nLength >= 5) {
			    	   	    // Device capabilities start right after the 5-byte header. Byte 4
			    	   	    // gives how many there are, and each step advances by the capability's
			    	   	    // own bLength at its first byte.
			    	   	    nLength = 5;
			    	   	    for (int i=0; i<(bosDesc[4] & 0xFF); i++) {
					    		// At least 7 bytes are needed for type, capability code and the
					    		// 4-byte attribute field, so a truncated entry ends the scan.
					    		if (nLength + 7 > bosDesc.length)
					    			break;
					    		if (bosDesc[nLength+1] == 0x10 && bosDesc[nLength+2] == 0x02) {
					    			// bmAttributes is read little-endian from offsets 3-6 of the
					    			// USB 2.0 Extension capability, and bit 1 is the LPM flag.
					    			m_deviceLPM = ((((bosDesc[nLength+6] & 0xFF) << 24) | ((bosDesc[nLength+5] & 0xFF) << 16)
					    					| ((bosDesc[nLength+4] & 0xFF) << 8) | ((bosDesc[nLength+3] & 0xFF) << 0))
					    					& 0x02) != 0;	// LPMビット
			    	   	            break;
					    		}
					    		nLength += bosDesc[nLength] & 0xFF;
			    	   	    }
						}
					}
					getDescriptor(bosDesc, 0x0100, bosDesc.length);
				}
			}

			// The keep-awake thread is needed only when both the device and the host support LPM,
			// and it is started at most once.
			if (m_awakeThread == null && m_deviceLPM && m_hostXHCI) {
				m_awakeThread = new Thread(m_awakeRunnable);
				m_awakeThread.start();
			}
		}


		// The permit keeps the keep-awake loop and other control requests from running while a
		// command is in flight. Any exception returns false and leaves m_state unchanged.
		try {
			m_semaphore.acquire();
	    	fResult = startBotProtocol(m_UsbDeviceConnection, srb);
			m_semaphore.release();
		} catch (Exception e) {
			return false;
		}

		// A failed command blocks further commands through STATE_FUNCTION_FAIL and drops the
		// connection, so the next successful open starts fresh.
		if (!fResult) {
			m_state = STATE_FUNCTION_FAIL;
			releaseUsbDeviceConnection();
			// Looks up the attached device again by device name, vendor ID and product ID, so
			// m_UsbDevice refers to the entry currently in the manager's list.
			for (UsbDevice dev : m_UsbManager.getDeviceList().values())
				if (dev.getDeviceName().equals(m_UsbDevice.getDeviceName())
					&& dev.getVendorId() == m_UsbDevice.getVendorId()
					&& dev.getProductId() == m_UsbDevice.getProductId())
				{
					m_UsbDevice = dev;
					break;
				}
		}
		return fResult;
	}//end
	
	@Override
	public int getState() {
		return m_state;
	}
	
	public void setState(int state) {
		m_state = state;
	}
	
	/**
	 * Sends a standard GET_CONFIGURATION and treats a 1-byte reply as a healthy device. Without an
	 * open connection it reports STATE_CONNECTION_FAIL, which is the case right after a failed
	 * command has released it.
	 */
	public int updateState() {
		if (m_UsbDeviceConnection == null) {
			m_state = STATE_CONNECTION_FAIL;
			return m_state;
		}
		try {
			byte[] buffer = new byte[1];
			m_semaphore.acquire();
			int rlen = sendControlTransfer(m_UsbDeviceConnection,
					UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_IN,
					8 /* GET_CONFIGURATION */, 0, 0, buffer, buffer.length);
			if (rlen == buffer.length)
				m_state = STATE_NORMAL;
			else
				m_state = STATE_DEVICE_FAIL;
			m_semaphore.release();
		} catch (InterruptedException e) {
			m_state = STATE_DEVICE_FAIL;
		}
		return m_state;
	}//end
	
    /**
     * On success the connection is open and the BOT interface is claimed with force, detaching any
     * kernel driver. Open and claim failures set distinct states.
     */
    private boolean acquireUsbDeviceConnection() {
        if (m_UsbDeviceConnection == null) {
        	m_UsbDeviceConnection = m_UsbManager.openDevice(m_UsbDevice);

        	if (m_UsbDeviceConnection == null) {
        		m_state = STATE_CONNECTION_FAIL;
        		return false;
        	}

        	if (!m_UsbDeviceConnection.claimInterface(getUsbInterface(), true)) {
        		m_state = STATE_CLAIM_FAIL;
        		return false;
        	}
        }
        return true;
    }//end
    
    /**
     * Releases the claimed interface before closing, then clears the field so that
     * acquireUsbDeviceConnection reopens it next time.
     */
    private void releaseUsbDeviceConnection() {
    	if (m_UsbDeviceConnection != null) {
    		m_UsbDeviceConnection.releaseInterface(getUsbInterface());
			m_UsbDeviceConnection.close();
			m_UsbDeviceConnection = null;
    	}
     }//end
    
	/**
	*******************************************
	* UsbDeviceConnection を利用して GET MAX LUN BOT コマンドを送信。
	* 
	* @return
	* GET MAX LUN の応答+1（接続失敗の場合は0）
	*******************************************
	*/
	@Override
	public int getMaxLun() {
		if (!acquireUsbDeviceConnection())
			return 0;
		// Starts at 1 so that a failed or short transfer still reports a single LUN. Only a
		// connection failure returns 0.
		int nMaxLun = 1;
	    try {
			byte[] buffer = new byte[1];
			m_semaphore.acquire();
			// Class request 0xFE sent IN to the interface; the request type works out to
			// 0x20|0x80|0x01 = 0xA1.
			int rlen = sendControlTransfer(m_UsbDeviceConnection,
					UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN | 0x01 /* interface */,
					0xFE, 0, 0, buffer, buffer.length);
			if (rlen == buffer.length)
				nMaxLun = buffer[0] + 1;
			m_semaphore.release();
		} catch (InterruptedException e) {
		}
		return nMaxLun;
	}//end

	/**
	 * wValue carries the descriptor type in the high byte and the index in the low byte. The
	 * method returns the controlTransfer result, or 0 when the connection cannot be opened or the
	 * wait is interrupted.
	 */
	private int getDescriptor(byte[] buffer, int value, int length) {
		if (!acquireUsbDeviceConnection())
			return 0;
		try {
			m_semaphore.acquire();
			int rlen = sendControlTransfer(m_UsbDeviceConnection,
					UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_IN,
					6 /* GET_DESCRIPTOR */, value, 0, buffer, length);
			m_semaphore.release();
			return rlen;
		} catch (InterruptedException e) {
		}
		return 0;
	}//end

	public int getVendorId() {
		return m_UsbDevice.getVendorId();
	}
	
	public int getProductId() {
		return m_UsbDevice.getProductId();
	}

	/**
	 * Reads the device descriptor to find the serial string index, then the string descriptor in
	 * two steps: its 2-byte header for the length, then the full descriptor. Any size or type
	 * mismatch returns null.
	 */
	public String getSerialNumber() {
		// deviceDescriptor
		byte[] devDesc = new byte[18];
		int nLength = getDescriptor(devDesc, 0x0100, devDesc.length);
		if (nLength != devDesc.length ||
				devDesc[0] != devDesc.length || devDesc[1] != 0x01)
			return null;

		// serialDescriptor (先頭2バイトで長さを取得)
		byte[] strDesc = new byte[2];
		// Byte 16 of the device descriptor is the serial string index, added to string descriptor
		// type 0x03 in the high byte.
		nLength = getDescriptor(strDesc, 0x0300 + devDesc[16], strDesc.length);
		if (nLength != strDesc.length ||
				strDesc[1] != 0x03 || strDesc[0] < 2)
			return null;

		// serialDescriptor
		strDesc = new byte[strDesc[0]];
		// The second read asks for exactly the bLength reported in the header and must receive all
		// of it.
		nLength = getDescriptor(strDesc, 0x0300 + devDesc[16], strDesc.length);
		if (nLength != strDesc.length ||
				strDesc[1] != 0x03)
			return null;

		// After the 2-byte header the string is UTF-16 little-endian, so bLength 10 gives 10/2-1 =
		// 4 characters.
		char[] serialChars = new char[strDesc[0]/ 2 - 1];
		int i;
		for (i=0; i<serialChars.length; i++) {
			 // テンポラリ。実際はlangIDに従って処理するべき。
			serialChars[i] = (char) ((((strDesc[2+i*2+1] << 8) & 0xFF00)
					| ((strDesc[2+i*2] << 0) & (0x00FF))));
		}
		return String.valueOf(serialChars);
	}

	
	
	/*
	 *******************************************
	 * USB BULK ONLY Protocol start.
	 * 
	 * @param usbDeviceConnection
	 * parameter is claimed to UsbInterface.
	 * 
	 * @return
	 * success...true, failure...false
	 *******************************************
	 */
	private boolean startBotProtocol(UsbDeviceConnection usbDeviceConnection, ScsiReqBlock srb) {
		int nResult = -1;
		// Data and status transfers use this timeout of 0, while only sendCBW uses its own
		// three-minute limit.
		final int TIME_OUT = 0;
		UsbInterface usbInterface;
		if (m_usbIFs != null)
			usbInterface = m_usbIFs[m_nUsbBotInterfaceIndex];
		else
			usbInterface = m_UsbDevice.getInterface(m_nUsbBotInterfaceIndex);

		// Endpoints are looked up again on every command and kept in fields for get().
		bulkOutEP = usbInterface.getEndpoint(m_nUsbBotBulkOutEndpointIndex);
		if (bulkOutEP == null) {
			return false;
		}
		bulkInEP = usbInterface.getEndpoint(m_nUsbBotBulkInEndpointIndex);
		if (bulkInEP == null) {
			return false;
		}
		byte[] pbCBW = this.pbCBW;
		byte[] pbCSW = this.pbCSW;
   	
		if (!readyCBW) {
   	    	pbCBW[0] = 0x55;	// 'U'
   	    	pbCBW[1] = 0x53;	// 'S'
   	    	pbCBW[2] = 0x42;	// 'B'
   	    	pbCBW[3] = 0x43;	// 'C'
   	    	pbCBW[4] = 0x12;
   	    	pbCBW[5] = 0x34;
   	    	pbCBW[6] = 0x56;
   	    	pbCBW[7] = 0x78;

   	    	readyCBW = true;
		}
		// dCBWDataTransferLength is little-endian; for example, 512 (0x200) becomes bytes 00 02 00
		// 00.
		pbCBW[8] = (byte) (srb.nDataLength >> 0);
		pbCBW[9] = (byte) (srb.nDataLength >> 8);
		pbCBW[10] = (byte) (srb.nDataLength >> 16);
		pbCBW[11] = (byte) (srb.nDataLength >> 24);
		if (srb.fDataDirectionOut) {
			pbCBW[12] = BOT_CBW_FLAG_DIR_OUT;
		} else {
			pbCBW[12] = BOT_CBW_FLAG_DIR_IN;
		}
		pbCBW[13] = (byte) srb.nLun;
		pbCBW[14] = (byte) srb.nCdbLength;
		// Zeroes all 16 CDB bytes first, so a shorter CDB leaves the tail at 0; for example, a
		// 10-byte CDB leaves bytes 25-30 clear.
		ByteArray.memclr(pbCBW, 15, 16);
		for (int i=0;i<srb.nCdbLength;i++) {
			pbCBW[15 + i] = srb.pbCDB[i];
		}
		// The transferred count and status are reset so that an early return never leaves values
		// from a previous command.
		srb.nDataTransferedLength = 0;

		srb.nStatus = SCSI_STAT_CMD_NOT_COMPLETED;

		// If the CBW cannot be sent, the OUT endpoint's halt is cleared and no data or CSW phase
		// is attempted.
		if (sendCBW(usbDeviceConnection, bulkOutEP, pbCBW) < 0) {
			clearHalt(usbDeviceConnection, bulkOutEP);
			return false;
		}
		// The data phase is cut into chunks of at most 16384 bytes; for example, 40000 bytes go as
		// 16384, 16384 and 7232.
		if (srb.nDataLength != 0) {
			int sd, pos = 0;
			while (pos < srb.nDataLength) {
				sd = srb.nDataLength - pos;
				if (sd > MAX_TRANSFER)
					sd = MAX_TRANSFER;
				if (srb.fDataDirectionOut) {
					ByteArray.memcpy(temp, 0, srb.pbDataBuffer, pos, sd);
					nResult = usbDeviceConnection.bulkTransfer(bulkOutEP, temp, sd, TIME_OUT);
				} else {
					nResult = usbDeviceConnection.bulkTransfer(bulkInEP, temp, sd, TIME_OUT);
					if (nResult > 0)
						ByteArray.memcpy(srb.pbDataBuffer, pos, temp, 0, nResult);
				}
				// Only positive results advance pos. Any chunk shorter than requested ends the
				// loop, and the CSW phase still follows.
				if (nResult > 0)
					pos += nResult;
				if (nResult == sd)
					continue;
				// An OUT shortfall clears the OUT halt. On IN, only an error clears the halt, so a
				// short but successful read goes straight to reading the CSW.
				if (srb.fDataDirectionOut) {
					clearHalt(usbDeviceConnection, bulkOutEP);
				} else {
					if (nResult < 0)
						clearHalt(usbDeviceConnection, bulkInEP);
				}
				break;
			}
			srb.nDataTransferedLength = pos;
		}
		// If the first CSW read fails, it clears the IN halt and retries once; a second failure
		// clears the halt again before the length check rejects it.
		nResult = receiveCSW(usbDeviceConnection, bulkInEP, pbCSW);
		if (nResult < 0) {
			clearHalt(usbDeviceConnection, bulkInEP);
			nResult = receiveCSW(usbDeviceConnection, bulkInEP, pbCSW);
		}
		if (nResult < 0) {
			clearHalt(usbDeviceConnection, bulkInEP);
		}
		if (nResult != BOT_CSW_LEN)
			return false;
		// The CSW must carry the standard signature and echo the tag written in the CBW.
		if (pbCSW[0] != 0x55 || pbCSW[1] != 0x53
				|| pbCSW[2] != 0x42 || pbCSW[3] != 0x53) {
			return false;
		}
		if (pbCSW[4] != 0x12 || pbCSW[5] != 0x34
				|| pbCSW[6] != 0x56 || pbCSW[7] != 0x78) {
			return false;
		}
		// A phase error, or any unknown status byte, leaves nStatus at
		// SCSI_STAT_CMD_NOT_COMPLETED.
		switch (pbCSW[12]) {
		case BOT_CSW_STAT_SUCCESS:
			srb.nStatus = SCSI_STAT_GOOD;
			break;
		case BOT_CSW_STAT_FAILED:
			srb.nStatus = SCSI_STAT_CHECK_CONDITION;
			break;
		case BOT_CSW_STAT_PHASE_ERROR:
			break;
		}
		// Returns true for every status except CHECK CONDITION, so callers must read nStatus.
		// After CHECK CONDITION, the result is whether the sense data was fetched into
		// srb.pbSense.
		return (srb.nStatus != SCSI_STAT_CHECK_CONDITION) 
				|| autoRequestSense(usbDeviceConnection,
				bulkOutEP, bulkInEP, srb.nLun, srb.pbSense, ScsiReqBlock.SCSI_SENSE_LEN);
	}//end
	
	/**
	 * Sends a separate 6-byte REQUEST SENSE using its own CBW and CSW buffers, so the shared pbCBW
	 * and pbCSW are left untouched.
	 */
	private boolean autoRequestSense(UsbDeviceConnection usbDeviceConnection,
			UsbEndpoint usbBulkOutEndpoint, UsbEndpoint usbBulkInEndpoint,
			int nLun, byte[] buffer, int nSenseLength) {
		byte[] pbCBW = new byte[BOT_CBW_LEN];
		byte[] pbCSW = new byte[BOT_CSW_LEN];
		pbCBW[0] = 0x55;
		pbCBW[1] = 0x53;
		pbCBW[2] = 0x42;
		pbCBW[3] = 0x43;
		pbCBW[4] = 0x12;
		pbCBW[5] = 0x34;
		pbCBW[6] = 0x56;
		pbCBW[7] = 0x78;
		// Only the low byte of the data length is set, and the rest stays zero from allocation, so
		// nSenseLength must fit in one byte.
		pbCBW[8] = (byte) nSenseLength;
		pbCBW[12] = BOT_CBW_FLAG_DIR_IN;
		pbCBW[13] = (byte) nLun;
		pbCBW[14] = 6;	// Command Descriptor Blockの受信バイト数(CBL)
		pbCBW[15] = SCSI_CMD_REQUEST_SENSE;	// コマンド(SCSI command：REQUEST SENSE)
		pbCBW[16] = 0;
		pbCBW[17] = 0;
		pbCBW[18] = 0;
		pbCBW[19] = (byte) nSenseLength;	// 転送バイト数
		pbCBW[20] = 0;
		int nResult = sendCBW(usbDeviceConnection, usbBulkOutEndpoint, pbCBW);
		if (nResult < 0) {
			clearHalt(usbDeviceConnection, usbBulkOutEndpoint);
			return false;
		}
		// A failed sense read clears the IN halt but still goes on to read the CSW, which alone
		// decides the result.
		nResult = receiveData(usbDeviceConnection, usbBulkInEndpoint, buffer, 0, nSenseLength);
		if (nResult < 0) {
			clearHalt(usbDeviceConnection, usbBulkInEndpoint);
		}
		nResult = receiveCSW(usbDeviceConnection, usbBulkInEndpoint, pbCSW);
		if (nResult < 0) {
			clearHalt(usbDeviceConnection, usbBulkInEndpoint);
			nResult = receiveCSW(usbDeviceConnection, usbBulkInEndpoint, pbCSW);
		}
		if (nResult < 0)
			clearHalt(usbDeviceConnection, usbBulkInEndpoint);
		if (nResult != BOT_CSW_LEN)
			return false;
		if (pbCSW[0] != 0x55 || pbCSW[1] != 0x53
				|| pbCSW[2] != 0x42 || pbCSW[3] != 0x53) {
			return false;
		}
		if (pbCSW[4] != 0x12 || pbCSW[5] != 0x34
				|| pbCSW[6] != 0x56 || pbCSW[7] != 0x78) {
			return false;
		}
		return pbCSW[12] == BOT_CSW_STAT_SUCCESS;
	}//end
		  
   /**
    * Waits on this object's monitor, which is also the lock in sendControlTransfer; an interrupt
    * just ends the wait early.
    */
   public synchronized void sleep(long millsec) {
   	try {
   		wait(millsec);
		} catch (InterruptedException e) {
		}
	}//end

	/**
	 * The CBW gets a fixed timeout of 3 * 60000 = 180000 ms.
	 */
	private int sendCBW(UsbDeviceConnection usbDeviceConnection,
			UsbEndpoint usbEndpoint, byte[] pbCBW) {
		return usbDeviceConnection.bulkTransfer(usbEndpoint, pbCBW, BOT_CBW_LEN, 3 * 60000);
	}//end

	
	private int receiveCSW(UsbDeviceConnection usbDeviceConnection,
			UsbEndpoint usbEndpoint, byte[] pbCSW) {
		return usbDeviceConnection.bulkTransfer(usbEndpoint, pbCSW, BOT_CSW_LEN, 0);
	}//end

	/**
	 * A non-zero offset copies the slice into a fresh array first, because the four-argument
	 * overload always sends from index 0.
	 */
	private int sendData(UsbDeviceConnection usbDeviceConnection,
			UsbEndpoint usbEndpoint, byte[] pbData, int wIndex, int nLength) {
		if (wIndex != 0) {
			byte[] pb = new byte[nLength];
			ByteArray.memcpy(pb, 0, pbData, wIndex, nLength);
			return sendData(usbDeviceConnection, usbEndpoint, pb, nLength);
		} else {
			return sendData(usbDeviceConnection, usbEndpoint, pbData, nLength);
		}
	}//end
	
	private int sendData(UsbDeviceConnection usbDeviceConnection,
			UsbEndpoint usbEndpoint, byte[] pbData, int nLength) {
		return usbDeviceConnection.bulkTransfer(usbEndpoint, pbData, nLength, 0);
	}//end

	/**
	 * A non-zero offset reads into a temporary array and copies only as many bytes as were
	 * actually received.
	 */
	private int receiveData(UsbDeviceConnection usbDeviceConnection,
			UsbEndpoint usbEndpoint, byte[] pbData, int wIndex, int nLength) {
		if (wIndex != 0) {
			byte[] pb = new byte[nLength];
			int nResult = receiveData(usbDeviceConnection, usbEndpoint, pb, nLength);
			if (nResult > 0) {
				ByteArray.memcpy(pbData, wIndex, pb, nResult);
			}
			return nResult;
		} else {
			return receiveData(usbDeviceConnection, usbEndpoint, pbData, nLength);
		}
	}//end
	
	private int receiveData(UsbDeviceConnection usbDeviceConnection,
			UsbEndpoint usbEndpoint, byte[] pbData, int nLength) {
		return usbDeviceConnection.bulkTransfer(usbEndpoint, pbData, nLength, 0);
	}//end

	/**
	 * Holding this object's lock serializes control transfers from command threads and the
	 * keep-awake thread.
	 */
	private int sendControlTransfer(UsbDeviceConnection usbDeviceConnection,
    		int nRequestType, int nRequest, int wValue, int wIndex,
    		byte[] pbData, int nLength) {
        synchronized (this) {
        	return usbDeviceConnection.controlTransfer(nRequestType, nRequest, wValue, wIndex,
        			pbData, nLength, 0);
        }
    }//end

	// 構成ディスクリプタを読み込み、UsbInterfaceを生成する
	public static UsbInterface[] getInterface(UsbManager manager, UsbDevice device) {
		// Parses the device's configuration descriptor and builds UsbInterface objects from it,
		// for devices that report no interfaces. It returns null if the device cannot be opened or
		// the header does not check out.
		final int REQUEST_GET_DESCRIPTOR = 6;
		final int DESCRIPTOR_TYPE_CONFIG = 2;

		UsbInterface[] usbIFs = null;
		UsbDeviceConnection connection = manager.openDevice(device);
		if (connection != null) {
	    	// 先頭４バイト(bLenght、bDescriptor、wTotalLength)
			byte[] descriptorInfo = new byte[4];
			// The first 4 bytes hold bLength, the descriptor type, and the little-endian
			// wTotalLength.
			int length = connection.controlTransfer(UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_IN, 
					REQUEST_GET_DESCRIPTOR, (DESCRIPTOR_TYPE_CONFIG << 8), 0,
					descriptorInfo, descriptorInfo.length, 0);
			if (length == descriptorInfo.length && descriptorInfo[1] == DESCRIPTOR_TYPE_CONFIG) {
				// For example, bytes 2-3 of 0x20,0x00 give a 32-byte descriptor.
				int descriptSize = ((descriptorInfo[2] & 0xFF) << 0) | ((descriptorInfo[3] & 0xFF) << 8);
				descriptorInfo = new byte[descriptSize];
		    	// 全体を読み込み
				length = connection.controlTransfer(UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_IN, 
						REQUEST_GET_DESCRIPTOR, (DESCRIPTOR_TYPE_CONFIG << 8), 0,
						descriptorInfo, descriptorInfo.length, 0);
				if (length == descriptorInfo.length && length >= 9) {
					int i, j;
					int index = 9;	// 構成ディスクリプタの直後
					Parcel parcel, endpointParcel;
					UsbEndpoint[] endpoints;
					int endpointIndex;
					final int total = descriptorInfo[4] & 0xFF;	// bNumInterfaces
					usbIFs = UsbInterface.CREATOR.newArray(total);
					for (i=0; i<total; i++) {
						// Only a 9-byte descriptor of type 4 at the current offset is accepted;
						// otherwise that array slot stays null and the offset does not move.
						if (index + 9 <= descriptorInfo.length
								&& descriptorInfo[index] == 9 
								&& descriptorInfo[index + 1] == 4) {
							parcel = Parcel.obtain();
							// Writes interface number, alternate setting, a null name, then class,
							// subclass and protocol, taken from descriptor offsets 2, 3, 5, 6 and
							// 7.
							parcel.writeInt(descriptorInfo[index + 2] & 0xFF);
							parcel.writeInt(descriptorInfo[index + 3] & 0xFF);
							parcel.writeString(null);
							parcel.writeInt(descriptorInfo[index + 5] & 0xFF);
							parcel.writeInt(descriptorInfo[index + 6] & 0xFF);
							parcel.writeInt(descriptorInfo[index + 7] & 0xFF);
							final int totalEP = descriptorInfo[index + 4] & 0xFF;
							endpoints = UsbEndpoint.CREATOR.newArray(totalEP);
							endpointIndex = index + 9;
							for (j=0; j<totalEP; j++) {
								// Each endpoint descriptor must be 7 bytes of type 5. Its address,
								// attributes, little-endian wMaxPacketSize and interval are
								// written into a Parcel, which is rewound and turned into a
								// UsbEndpoint.
								if (endpointIndex + 7 <= descriptorInfo.length
									&& descriptorInfo[endpointIndex] == 7 
									&& descriptorInfo[endpointIndex + 1] == 5) {
									endpointParcel = Parcel.obtain();
									endpointParcel.writeInt(descriptorInfo[endpointIndex + 2] & 0xFF);
									endpointParcel.writeInt(descriptorInfo[endpointIndex + 3] & 0xFF);
									endpointParcel.writeInt(((descriptorInfo[endpointIndex + 4] & 0xFF) << 0) |
											((descriptorInfo[endpointIndex + 5] & 0xFF) << 8));
									endpointParcel.writeInt(descriptorInfo[endpointIndex + 6] & 0xFF);
									endpointParcel.setDataPosition(0);
									endpoints[j] = UsbEndpoint.CREATOR.createFromParcel(endpointParcel);
									endpointParcel.recycle();
									// Advances by the endpoint's bLength, so after the loop
									// endpointIndex points just past the last accepted endpoint.
									endpointIndex += descriptorInfo[endpointIndex] & 0xFF;
								}
							}
							// The endpoint array is appended after the interface fields, and the
							// Parcel is rewound before it is turned into a UsbInterface.
							parcel.writeParcelableArray(endpoints, 0);
							parcel.setDataPosition(0);
							usbIFs[i] = UsbInterface.CREATOR.createFromParcel(parcel);
							parcel.recycle();
							// The next interface descriptor is expected right after this
							// interface's endpoints.
							index = endpointIndex;	// 次のインタフェースディスクリプタ
						}
					}
				}
			}
			connection.close();
		}
		return usbIFs;
	}

	/**
	 * Clears the endpoint halt through native code, using the connection's file descriptor and the
	 * endpoint address.
	 */
	private int clearHalt(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint) {
		return nativeClearHalt(usbDeviceConnection.getFileDescriptor(), usbEndpoint.getAddress());
	}//end
	
	/**
	 * Runs a bulk transfer through native code, identified by file descriptor and endpoint address
	 * instead of the UsbEndpoint object.
	 */
	private int bulkTransfer(UsbDeviceConnection usbDeviceConnection,
			UsbEndpoint usbEndpoint, byte[] pb, int nLength, int nTimeout) {
		return nativeBulkTransfer(usbDeviceConnection.getFileDescriptor(),
				usbEndpoint.getAddress(), pb, nLength, nTimeout);
	}//end
	
	private boolean BOTProtocol(UsbDeviceConnection usbDeviceConnection,
			UsbEndpoint usbBulkOutEndpoint, UsbEndpoint usbBulkInEndpoint,
			byte[] pbData, int nDataLength, boolean fDataDirectionOut, byte nLun,
			byte[] pbSense, int nSenseLength, int[] pnCSWdata, byte[] pbCSW, int nTimeout) {
		return nativeBOTProtocol(usbDeviceConnection.getFileDescriptor(),
				usbBulkOutEndpoint.getAddress(), usbBulkInEndpoint.getAddress(),
				pbData, nDataLength, fDataDirectionOut, nLun,
				pbSense, nSenseLength, pnCSWdata, pbCSW, nTimeout);
	}//end

	/**
	 * The "epin" and "epout" keys read fields set by startBotProtocol, and "fd" needs an open
	 * connection. Any other key returns -1.
	 */
	public int get(String key) {
    	if (key.equalsIgnoreCase("fd")) return m_UsbDeviceConnection.getFileDescriptor();
    	if (key.equalsIgnoreCase("epin")) return bulkInEP.getAddress();
    	if (key.equalsIgnoreCase("epout")) return bulkOutEP.getAddress();
    	return -1;
	}
	
	/**
	 * Gives outside code the same single permit that guards each command and this class's control
	 * requests.
	 */
	public Semaphore getSemaphore() {
		return m_semaphore;
	}

	// LPMへの移行を防ぐため、転送の空き時間にGET_STATUSを送り続ける
    class AwakeRunnable implements Runnable {
		/**
		 * Volatile so that the write in cancel() is seen by the loop running on the awake thread.
		 */
		volatile boolean stop;
		Semaphore sem;

		@Override
    	public void run() {
    		final byte[] nodata = new byte[2];
    		// Created here with no permits; cancel() blocks on it until the loop has exited.
    		sem = new Semaphore(0);
			// Loops without pausing, so it sends GET_STATUS continuously as long as the conditions
			// below hold.
			while (stop == false) {
				// 失敗したコマンドで接続が解放された後はnullになる
				UsbDeviceConnection connection = m_UsbDeviceConnection;
				// Copies the connection into a local so that a release during the check cannot
				// null it mid-call. It sends only while no command holds m_semaphore.
				if (connection != null && m_semaphore.availablePermits() > 0)
					sendControlTransfer(connection,
							UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_IN,
							0 /* GET_STATUS */, 0, 0, nodata, nodata.length);
			}
			// Lets cancel() return once the loop has ended.
			sem.release();
    	}
    }
}//end
