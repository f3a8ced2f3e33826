/*
 * Stand-in for the user at Android's USB permission dialog: UsbManager.requestPermission is
 * answered at once by a user who grants it, and the PendingIntent is sent with the grant.
 */
package pn533stub;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowPermissionDialog extends ShadowUsbManager {
	/**
	 * Grants at once with no dialog, unlike Android, which asks the user and may be refused.
	 */
	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
		grantPermission(device);
		Intent grant = new Intent()
				.putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
		try {
			pendingIntent.send(RuntimeEnvironment.getApplication(), 0, grant);
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}
}
