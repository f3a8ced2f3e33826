package com.callavia.ntnfcrw;

import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class NtNfcRwTest {
	private UsbManager manager;
	private NtNfcRw rw;
	private final CardInfo card = new CardInfo();
	private final byte[] response = new byte[1000];

	@Before
	public void setUp() {
		manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		rw = new NtNfcRw(manager);
	}

	private void assertError(int error) {
		assertEquals(error, rw.getLastError());
	}

	@Test
	public void withoutReaderNothingOpens() {
		assertFalse(rw.Open(true));
		assertError(NtNfcRw.ERROR_NO_DEVICE);

		assertFalse(rw.Close());
		assertError(NtNfcRw.ERROR_NOT_OPEN);
		assertFalse(rw.RfOff());
		assertError(NtNfcRw.ERROR_NOT_OPEN);
		assertFalse(rw.setCardType(NtNfcRw.CARD_TYPE_A));
		assertError(NtNfcRw.ERROR_NOT_OPEN);
		assertFalse(rw.setCommandTimeout(1000));
		assertError(NtNfcRw.ERROR_NOT_OPEN);
		assertFalse(rw.polling(card, 0xFFFF, 0, 0));
		assertError(NtNfcRw.ERROR_NOT_OPEN);
		assertEquals(0, rw.cardCommand(new byte[] {1}, 1, response));
		assertError(NtNfcRw.ERROR_NOT_OPEN);
		assertEquals(0, rw.cardCommunicateThru(new byte[] {1}, 1, response));
		assertError(NtNfcRw.ERROR_NOT_OPEN);
		assertEquals(0, rw.rwCommand(new byte[] {0x02}, 1, response));
		assertError(NtNfcRw.ERROR_NOT_OPEN);
	}
}
