package com.callavia.ntnfcrw;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.Function;

import pn533stub.Pn533Reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NtNfcRwTest {
	/**
	 * IDM and PMM are 8 bytes each because the FeliCa stub copies exactly 8 of each into its
	 * identity; UID has 7 bytes, so type A polling must report an ID size of 7.
	 */
	private static final byte[] IDM = {1, 2, 3, 4, 5, 6, 7, 8};
	private static final byte[] PMM = {9, 10, 11, 12, 13, 14, 15, 16};
	private static final byte[] UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
	/** A card that answers each command with the command itself. */
	private static final Function<byte[], byte[]> ECHO = command -> command;
	/**
	 * The FeliCa stub answers a poll only if each system-code byte asked for is 0xFF or equals the
	 * matching byte here.
	 */
	private static final byte[] SYSTEM_CODE = {0x12, (byte) 0xFC};
	private static final Pn533Reader.Card FELICA = Pn533Reader.Card.felica(IDM, PMM, SYSTEM_CODE, ECHO);

	private Context context;
	private UsbManager manager;
	private Pn533Reader reader;
	private NtNfcRw rw;
	private final CardInfo card = new CardInfo();
	/**
	 * Shared by all card and reader commands; 1000 bytes holds the 600-byte echoed answer in
	 * cardCommandsReachTheCardWhole.
	 */
	private final byte[] response = new byte[1000];

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		reader = new Pn533Reader();
		rw = new NtNfcRw(manager);
	}

	/**
	 * setCard comes before attach so the card is already in the field when the driver opens, and
	 * null leaves the field empty; attaching with permission lets Open succeed at once.
	 */
	private void openWith(Pn533Reader.Card inField) {
		reader.setCard(inField);
		reader.attach(manager, true);
		assertTrue(rw.Open(true));
	}

	private void assertError(int error) {
		assertEquals(error, rw.getLastError());
	}

	@Test
	public void withoutReaderNothingOpens() {
		// Nothing was attached, so the UsbManager lists no reader; every later call then fails on
		// the unopened driver with ERROR_NOT_OPEN, and the calls that return a size give 0.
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

	@Test
	public void openInitializesReaderAndCloseEndsIt() {
		openWith(null);
		assertTrue((reader.register(0xFFFD) & 0x20) != 0);
		assertFalse(reader.isLedOn());
		assertFalse(reader.isFieldOn());
		for (int item : new int[] {0x0A, 0x0B, 0x0C, 0x0D, 0x05}) {
			assertNotNull(reader.rfSetting(item));
		}

		// Close leaves the driver not open, so a second Close fails.
		assertTrue(rw.Close());
		assertFalse(rw.Close());
		assertError(NtNfcRw.ERROR_NOT_OPEN);
	}

	@Test
	public void permissionGrantedLetsOpenSucceed() {
		// Listed without permission, the reader makes Open fail with ERROR_PERMISSION rather than
		// ERROR_NO_DEVICE.
		reader.attach(manager, false);
		assertFalse(rw.Open(true));
		assertError(NtNfcRw.ERROR_PERMISSION);

		Intent[] received = new Intent[1];
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received[0] = intent;
			}
		}, new IntentFilter("test.PERMISSION"), Context.RECEIVER_NOT_EXPORTED);
		Intent intent = new Intent("test.PERMISSION").setPackage(context.getPackageName());
		// FLAG_MUTABLE lets the device and grant extras that ShadowPermissionDialog adds at send
		// time reach the broadcast; an immutable PendingIntent would drop them.
		rw.requestPermission(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
		// The grant arrives through the main looper; idling it delivers the Intent before
		// received[0] is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(received[0].getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		assertTrue(rw.Open(true));
	}

	@Test
	public void pollingFeliCa() {
		openWith(FELICA);
		// 0xFFFF is all wildcard bytes, so the card answers, and its 16 identity bytes split into
		// IDm and PMm.
		assertTrue(rw.polling(card, 0xFFFF, 0, 0));
		assertEquals(CardInfo.CARD_TYPE_FELICA, card.getType());
		assertEquals(8, card.getIdSize());
		assertArrayEquals(IDM, Arrays.copyOf(card.getId(), 8));
		assertArrayEquals(PMM, card.getFeliCaPMm());
		assertArrayEquals(SYSTEM_CODE, card.getFeliCaSystemCode());

		// 0x0003 gives the bytes 00 and 03, neither of which is 0xFF or equal to 12 FC, so the
		// stub lists no target.
		assertFalse(rw.polling(card, 0x0003, 0, 0));
		assertError(NtNfcRw.ERROR_NO_TARGET);
	}

	@Test
	public void pollingTypeASetsRfTimeoutOnlyForPlainCards() {
		// SEL_RES 0x20 with an ATS marks an ISO 14443-4 card; the second card below has SEL_RES
		// 0x08 and no ATS.
		openWith(Pn533Reader.Card.typeA(new byte[] {0x00, 0x44}, 0x20, UID, new byte[] {0x05, 0x78, 0x77, (byte) 0x91, 0x02}, ECHO));
		assertTrue(rw.setCardType(NtNfcRw.CARD_TYPE_A));
		assertTrue(rw.polling(card, 0xFFFF, 0, 0));
		assertEquals(CardInfo.CARD_TYPE_A, card.getType());
		assertEquals(UID.length, card.getIdSize());
		assertArrayEquals(UID, Arrays.copyOf(card.getId(), UID.length));
		assertEquals(2, rw.cardCommand(new byte[] {0x00, (byte) 0xA4}, 2, response));
		// This check comes before the plain card's command because the same reader keeps any
		// setting once written. A null here shows that neither Open, polling nor the command to
		// the ISO 14443-4 card wrote item 0x02.
		assertNull(reader.rfSetting(0x02));

		// Swapping the card needs no reopen: the next polling finds the new card.
		reader.setCard(Pn533Reader.Card.typeA(new byte[] {0x00, 0x44}, 0x08, UID, new byte[0], ECHO));
		assertTrue(rw.polling(card, 0xFFFF, 0, 0));
		assertEquals(2, rw.cardCommand(new byte[] {0x30, 0x04}, 2, response));
		assertNotNull(reader.rfSetting(0x02));
	}

	@Test
	public void pollingTypeB() {
		byte[] pupi = {0x11, 0x22, 0x33, 0x44};
		// The stub answers only a poll at baud-rate type 0x03, which the driver sends once
		// CARD_TYPE_B is set; the reported ID is the 4-byte PUPI.
		openWith(Pn533Reader.Card.typeB(pupi, new byte[] {0, 0, 0, 0}, new byte[] {0x00, (byte) 0x81, 0x71}, ECHO));
		assertTrue(rw.setCardType(NtNfcRw.CARD_TYPE_B));
		assertTrue(rw.polling(card, 0xFFFF, 0, 0));
		assertEquals(CardInfo.CARD_TYPE_B, card.getType());
		assertEquals(4, card.getIdSize());
		assertArrayEquals(pupi, Arrays.copyOf(card.getId(), 4));
	}

	@Test
	public void pollingWithoutCardTimesOutWithFieldOff() {
		openWith(null);
		// The stub's InListPassiveTarget switches the field on at every poll. Field and LED off
		// after the 100 ms timeout therefore show that the driver switched them off on giving up.
		assertFalse(rw.polling(card, 0xFFFF, 0, 100));
		assertError(NtNfcRw.ERROR_NO_TARGET);
		assertFalse(reader.isFieldOn());
		assertFalse(reader.isLedOn());
	}

	@Test
	public void cardCommandsReachTheCardWhole() {
		byte[][] received = new byte[1][];
		openWith(Pn533Reader.Card.felica(IDM, PMM, SYSTEM_CODE, command -> received[0] = command));
		assertTrue(rw.polling(card, 0xFFFF, 0, 0));

		// 54 bytes make a frame of exactly 64, which the zero-length packet ends
		byte[] command = new byte[600];
		for (int i = 0; i < command.length; i++) {
			command[i] = (byte) (i * 7);
		}
		assertEquals(54, rw.cardCommand(command, 54, response));
		assertArrayEquals(Arrays.copyOf(command, 54), Arrays.copyOf(response, 54));

		// The card receives all 600 bytes in one call, whether they were sent whole or chained.
		// The stub returns answers in pieces of at most 262 bytes (262 + 262 + 76), so the driver
		// must gather all three to return 600.
		assertEquals(600, rw.cardCommand(command, 600, response));
		assertArrayEquals(command, received[0]);
		assertArrayEquals(command, Arrays.copyOf(response, 600));

		// cardCommunicateThru goes through InCommunicateThru, which the stub hands to the card
		// without a target byte, so the card sees exactly the 3 bytes.
		assertEquals(3, rw.cardCommunicateThru(command, 3, response));
		assertArrayEquals(Arrays.copyOf(command, 3), received[0]);

		reader.setCard(null);
		// With no card the stub answers status 01, which the driver reports as ERROR_TIMEOUT and
		// through getStatus.
		assertEquals(0, rw.cardCommand(command, 3, response));
		assertError(NtNfcRw.ERROR_TIMEOUT);
		assertEquals(1, rw.getStatus());
	}

	@Test
	public void commandTimeoutSetsRfTimeoutCode() {
		openWith(FELICA);
		// 49 and 25001 are rejected and 1000 is accepted.
		assertFalse(rw.setCommandTimeout(49));
		assertError(NtNfcRw.ERROR_PARAMETER);
		assertFalse(rw.setCommandTimeout(25001));
		assertError(NtNfcRw.ERROR_PARAMETER);

		assertTrue(rw.setCommandTimeout(1000));
		assertTrue(rw.polling(card, 0xFFFF, 0, 0));
		assertEquals(1, rw.cardCommand(new byte[] {1}, 1, response));
		assertArrayEquals(new byte[] {0x00, 0x0B, 0x0F}, reader.rfSetting(0x02));
	}

	@Test
	public void rwCommandGivesReaderAnswer() throws InterruptedException {
		// another thread's reader command, sent while the card is still answering a card command
		byte[] firmware = new byte[300];
		int[] firmwareSize = new int[1];
		// Started from inside the card's answer, so it runs while the main thread is inside
		// cardCommand; Thread.start works only once, so this test sends exactly one card command.
		Thread other = new Thread(() -> firmwareSize[0] = rw.rwCommand(new byte[] {0x02}, 1, firmware));
		Thread.State[] otherWhileCardAnswers = new Thread.State[1];
		openWith(Pn533Reader.Card.felica(IDM, PMM, SYSTEM_CODE, command -> {
			other.start();
			long end = System.currentTimeMillis() + 5000;
			// Waits up to 5 s until the other thread blocks on a monitor or ends; only then does
			// the card answer.
			while (other.getState() != Thread.State.BLOCKED && other.getState() != Thread.State.TERMINATED
					&& System.currentTimeMillis() < end) {
				Thread.yield();
			}
			otherWhileCardAnswers[0] = other.getState();
			return command;
		}));
		assertEquals(5, rw.rwCommand(new byte[] {0x02}, 1, response));
		// Five bytes: the answer code 03 (command 02 plus one) and the stub's four firmware bytes,
		// without the D5.
		assertArrayEquals(new byte[] {0x03, 0x33, 0x01, 0x30, 0x07}, Arrays.copyOf(response, 5));

		assertEquals(0, rw.rwCommand(new byte[] {0x7E}, 1, response));
		assertError(NtNfcRw.ERROR_PARAMETER);

		assertTrue(rw.polling(card, 0xFFFF, 0, 0));
		assertEquals(2, rw.cardCommand(new byte[] {0x06, 0x01}, 2, response));
		assertArrayEquals(new byte[] {0x06, 0x01}, Arrays.copyOf(response, 2));
		other.join();
		// BLOCKED rather than TERMINATED shows the other rwCommand waited for the card command to
		// finish instead of running alongside it, and it still got the full answer afterwards.
		assertEquals(Thread.State.BLOCKED, otherWhileCardAnswers[0]);
		assertEquals(5, firmwareSize[0]);
		assertArrayEquals(new byte[] {0x03, 0x33, 0x01, 0x30, 0x07}, Arrays.copyOf(firmware, 5));
	}

	@Test
	public void rfOffSwitchesFieldAndLedOff() {
		openWith(FELICA);
		assertTrue(rw.polling(card, 0xFFFF, 0, 0));
		// Polling switches on the field and the LED, and RfOff must switch off both.
		assertTrue(reader.isFieldOn());
		assertTrue(reader.isLedOn());

		assertTrue(rw.RfOff());
		assertFalse(reader.isFieldOn());
		assertFalse(reader.isLedOn());
	}

	@Test
	public void unpluggedReaderGivesIoError() {
		openWith(FELICA);
		// After unplug both bulk directions return -1, which the driver reports as ERROR_IO.
		reader.unplug();
		assertEquals(0, rw.cardCommand(new byte[] {1}, 1, response));
		assertError(NtNfcRw.ERROR_IO);
	}
}
