/*
 * Runs a calling app's sequence from start to end. It opens the driver, and if Open fails only for
 * lack of permission, it requests permission through a PendingIntent broadcast whose receiver
 * opens the driver again. It then selects FeliCa, polls, and sends the card a Request Response
 * command built from the polled IDm, printing each result. RfOff and Close end the session.
 */
package example;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.callavia.ntnfcrw.CardInfo;
import com.callavia.ntnfcrw.NtNfcRw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import pn533stub.Pn533Reader;
import sk.alrarex.nfc.NfcListener;

import static org.robolectric.Shadows.shadowOf;

/**
 * A calling app's part: ask for the reader, poll a FeliCa card, send it one command.
 * Runs under Robolectric with the stand-in reader of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
	private static final String ACTION_USB_PERMISSION = "example.USB_PERMISSION";

	@Test
	public void readCard() {
		Context context = RuntimeEnvironment.getApplication();
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		// The stand-in reader, not yet permitted, with a FeliCa card that answers Request Response (04).
		byte[] idm = {0x01, 0x2E, 0x3C, 0x4D, 0x5E, 0x6F, 0x70, (byte) 0x81};
		byte[] pmm = {0x03, 0x01, 0x4B, 0x02, 0x4F, 0x49, (byte) 0x93, (byte) 0xFF};
		Pn533Reader reader = new Pn533Reader();
		// The card answers only command code 04. copyOf pads the 10-byte command to 11, and the
		// answer keeps the IDm from bytes 2 to 9, sets length 11 and code 05, and leaves the last
		// byte 0; any other command gets no answer.
		reader.setCard(Pn533Reader.Card.felica(idm, pmm, new byte[] {0x12, (byte) 0xFC}, command -> {
			if (command[1] != 0x04) {
				return null;
			}
			byte[] answer = Arrays.copyOf(command, 11);
			answer[0] = 11;
			answer[1] = 0x05;
			return answer;
		}));
		reader.attach(manager, false);

		NtNfcRw rw = new NtNfcRw(manager);
		// The && means a failure for any reason other than permission skips the request and goes
		// straight to polling.
		if (!rw.Open(true) && rw.getLastError() == NtNfcRw.ERROR_PERMISSION) {
			NfcListener listener = intent -> {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					System.out.println("Open after permission: " + rw.Open(true));
				}
			};
			context.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					listener.onNfcIntent(intent);
				}
			}, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
			Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
			rw.requestPermission(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
			// Idling the main looper delivers the grant broadcast now, so the listener's Open has
			// run before polling.
			shadowOf(Looper.getMainLooper()).idle();
		}

		CardInfo card = new CardInfo();
		rw.setCardType(NtNfcRw.CARD_TYPE_FELICA);
		if (rw.polling(card, 0xFFFF, 0, 1000)) {
			System.out.println("IDm: " + hex(card.getId(), card.getIdSize()));
			System.out.println("PMm: " + hex(card.getFeliCaPMm(), 8));
			System.out.println("System code: " + hex(card.getFeliCaSystemCode(), 2));

			// The length byte 10 counts itself, byte 1 is the command code 04, and bytes 2 to 9
			// take the 8-byte IDm from the polled card.
			byte[] command = new byte[10];
			command[0] = 10;
			command[1] = 0x04;
			System.arraycopy(card.getId(), 0, command, 2, 8);
			byte[] response = new byte[300];
			int size = rw.cardCommand(command, command.length, response);
			System.out.println("Request Response answer: " + hex(response, size));
		} else {
			System.out.println("No card, error " + rw.getLastError());
		}
		rw.RfOff();
		rw.Close();
	}

	/**
	 * Formats the first size bytes as space-separated hex; size must not exceed data.length.
	 */
	private static String hex(byte[] data, int size) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < size; i++) {
			s.append(String.format("%02X ", data[i]));
		}
		return s.toString().trim();
	}
}
