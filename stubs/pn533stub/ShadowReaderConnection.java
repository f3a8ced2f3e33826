/*
 * Stand-in for the USB link to a device: Robolectric plays Android, and this shadow of
 * UsbDeviceConnection carries each bulk transfer to the stand-in reader (Pn533Reader) that the
 * connection's device belongs to, once the interface is claimed: until then a kernel driver may
 * hold it, and transfers fail.
 */
package pn533stub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {
	@RealObject
	private UsbDeviceConnection connection;
	private boolean claimed;

	/**
	 * The timeout is ignored and each call returns at once; Android's bulkTransfer waits up to
	 * timeout milliseconds for the device.
	 */
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (!claimed) {
			return -1;
		}
		UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
		Pn533Reader reader = Pn533Reader.at(device);
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			return reader.receive(buffer, length);
		}
		return reader.send(buffer, length);
	}

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		claimed = true;
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface usbInterface) {
		claimed = false;
		return true;
	}
}
