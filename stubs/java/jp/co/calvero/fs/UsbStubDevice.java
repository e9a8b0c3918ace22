package jp.co.calvero.fs;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

/*
 * Stand-in (tests only): a USB mass-storage device with one Bulk-Only Transport interface (bulk IN and
 * bulk OUT) and one or more LUNs (UsbStubDisk). It gives a UsbManager, UsbDeviceConnection and a
 * ContextWrapper whose USB service is that manager, so `new UsbBotDev(context, device)` runs unchanged.
 * Like a device, it never throws from a transfer: errors return -1 (a STALL or a gone device).
 * UsbBotDev loads libUSB, which the JVM lets only one class loader load: test classes that use this
 * device keep Robolectric's default configuration (no @Config shadows or instrumentedPackages), so that
 * they share one sandbox.
 */
public class UsbStubDevice {
	private static final int EP_IN = 0x81, EP_OUT = 0x02;
	private final UsbStubDisk[] m_luns;
	private final UsbDevice m_device;
	private final UsbManager m_manager;
	private final Context m_context;
	private volatile boolean m_gone = false;

	public UsbStubDevice(Context base, UsbStubDisk... luns) {
		m_luns = luns;
		UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
		intf.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(EP_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(EP_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbConfiguration conf = new UsbConfiguration(1, null, 0x80, 50);
		conf.setInterfaces(new UsbInterface[] { intf });
		m_device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d6b, 0x0104, 0, 0, 0, "USBSTUB",
				"USB mass storage", "1.00", new UsbConfiguration[] { conf }, "0001", false, false, false, false,
				false).build(new IUsbSerialReader.Default());
		m_manager = new Manager(base);
		m_context = new ContextWrapper(base) {
			@Override
			public Object getSystemService(String name) {
				return Context.USB_SERVICE.equals(name) ? m_manager : super.getSystemService(name);
			}
		};
	}

	public Context getContext() {
		return m_context;
	}

	public UsbDevice getDevice() {
		return m_device;
	}

	public void unplug() {
		m_gone = true;
	}

	private class Manager extends UsbManager {
		Manager(Context context) {
			super(context, null);
		}

		@Override
		public HashMap<String, UsbDevice> getDeviceList() {
			HashMap<String, UsbDevice> map = new HashMap<>();
			if (!m_gone) map.put(m_device.getDeviceName(), m_device);
			return map;
		}

		@Override
		public UsbDeviceConnection openDevice(UsbDevice device) {
			return m_gone || device != m_device ? null : new Connection(device);
		}
	}

	// One open connection: the BOT state machine (CBW -> data -> CSW) over the LUNs
	private class Connection extends UsbDeviceConnection {
		private static final int IDLE = 0, DATA_IN = 1, DATA_OUT = 2, STALL = 3, STATUS = 4;
		private int m_phase = IDLE;
		private boolean m_closed = false;
		private final byte[] m_cbw = new byte[UsbBotDev.BOT_CBW_LEN];
		private final byte[] m_cdb = new byte[ScsiReqBlock.MAX_CDB_LEN];
		private byte[] m_data;
		private int m_length, m_pos, m_status;
		private UsbStubDisk m_disk;

		Connection(UsbDevice device) {
			super(device);
		}

		@Override
		public int getFileDescriptor() {
			return -1;
		}

		@Override
		public boolean claimInterface(UsbInterface intf, boolean force) {
			return !m_gone && !m_closed;
		}

		@Override
		public boolean releaseInterface(UsbInterface intf) {
			return !m_gone && !m_closed;
		}

		@Override
		public synchronized void close() {
			m_closed = true;
		}

		@Override
		public synchronized int controlTransfer(int requestType, int request, int value, int index,
				byte[] buffer, int length, int timeout) {
			if (m_gone || m_closed || buffer == null || length < 1) return -1;
			if (requestType == 0xa1 && request == 0xfe) { // GET MAX LUN
				buffer[0] = (byte)(m_luns.length - 1);
				return 1;
			}
			if (requestType == 0x80 && request == 8) { // GET_CONFIGURATION
				buffer[0] = 1;
				return 1;
			}
			return -1; // BOS and the other requests are not modelled
		}

		@Override
		public synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			if (m_gone || m_closed || endpoint == null || buffer == null || length < 0 || length > buffer.length)
				return -1;
			boolean in = endpoint.getAddress() == EP_IN;
			if (!in && m_phase == IDLE) return commandBlock(buffer, length);
			if (m_phase == STALL) {
				m_phase = STATUS; // the host clears the halt, then reads the CSW
				return -1;
			}
			if (!in && m_phase == DATA_OUT) {
				int n = Math.min(length, m_length - m_pos);
				ByteArray.memcpy(m_data, m_pos, buffer, 0, n);
				m_pos += n;
				if (m_pos == m_length) {
					m_status = m_disk.execOut(m_cdb, m_data) ? UsbBotDev.BOT_CSW_STAT_SUCCESS : UsbBotDev.BOT_CSW_STAT_FAILED;
					m_phase = STATUS;
				}
				return n;
			}
			if (in && m_phase == DATA_IN) {
				int n = Math.min(length, m_data.length - m_pos);
				ByteArray.memcpy(buffer, 0, m_data, m_pos, n);
				m_pos += n;
				if (n < length || m_pos == m_length) m_phase = STATUS; // a short packet ends the data
				return n;
			}
			if (in && m_phase == STATUS && length >= UsbBotDev.BOT_CSW_LEN) {
				ByteArray.memcpy(buffer, 0, "USBS".getBytes(), 0, 4);
				ByteArray.memcpy(buffer, 4, m_cbw, 4, 4); // tag
				Endian.setDwordAsLE(buffer, 8, m_length - m_pos);
				buffer[12] = (byte)m_status;
				m_phase = IDLE;
				return UsbBotDev.BOT_CSW_LEN;
			}
			return -1;
		}

		private int commandBlock(byte[] buffer, int length) {
			if (length != UsbBotDev.BOT_CBW_LEN || buffer[0] != 'U' || buffer[1] != 'S' || buffer[2] != 'B' || buffer[3] != 'C')
				return -1;
			ByteArray.memcpy(m_cbw, 0, buffer, 0, UsbBotDev.BOT_CBW_LEN);
			ByteArray.memcpy(m_cdb, 0, buffer, 15, ScsiReqBlock.MAX_CDB_LEN);
			m_length = Endian.getDwordAsLE(buffer, 8);
			m_pos = 0;
			int lun = buffer[13] & 0x0f;
			m_disk = lun < m_luns.length ? m_luns[lun] : null;
			boolean out = (buffer[12] & 0x80) == 0 && m_length > 0;
			if (m_disk == null) {
				m_status = UsbBotDev.BOT_CSW_STAT_PHASE_ERROR;
				m_phase = m_length > 0 ? STALL : STATUS;
			} else if (out) {
				boolean ok = m_disk.checkOut(m_cdb, m_length);
				m_data = new byte[m_length];
				m_status = ok ? UsbBotDev.BOT_CSW_STAT_SUCCESS : UsbBotDev.BOT_CSW_STAT_FAILED;
				m_phase = ok ? DATA_OUT : STALL;
			} else {
				m_data = m_disk.execIn(m_cdb, m_length);
				if (m_data != null && m_data.length > m_length) m_data = java.util.Arrays.copyOf(m_data, m_length);
				m_status = m_data != null ? UsbBotDev.BOT_CSW_STAT_SUCCESS : UsbBotDev.BOT_CSW_STAT_FAILED;
				m_phase = m_length == 0 ? STATUS : m_data != null ? DATA_IN : STALL;
			}
			return UsbBotDev.BOT_CBW_LEN;
		}
	}
}
