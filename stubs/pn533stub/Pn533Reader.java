/*
 * Stand-in for a device: the USB NFC reader 04CC:2533 (a PN533 chip) and the card in its field.
 * It takes the frames that the host writes to its bulk OUT endpoint and queues the frames it
 * answers for the bulk IN endpoint; each answer is computed from its own state and its card.
 */
package pn533stub;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

public class Pn533Reader {
	private static final Map<String, Pn533Reader> attached = new HashMap<>();
	private static final byte[] ACK = {0, 0, -1, 0, -1, 0};
	private static final byte[] ERROR_FRAME = {0, 0, -1, 1, -1, 0x7F, -127, 0};
	private static final int MAX_PIECE = 262;

	private final Map<Integer, Integer> registers = new HashMap<>();
	private final Map<Integer, byte[]> rfSettings = new HashMap<>();
	private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
	private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
	private final ByteArrayOutputStream chainedCommand = new ByteArrayOutputStream();
	private byte[] answerLeft = new byte[0];
	private int p3 = 0x1F;
	private boolean field;
	private boolean plugged = true;
	private Card card;

	public Pn533Reader() {
		registers.put(0xFFFC, 0xFF);
		registers.put(0xFFFD, 0x00);
	}

	/** Plugs the reader in: Android lists it, with the user's permission or without. */
	public void attach(UsbManager manager, boolean permitted) {
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x84, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] {usbInterface});
		String name = "/dev/bus/usb/001/" + (attached.size() + 2);
		UsbDevice device = new UsbDevice.Builder(name, 0x04CC, 0x2533, 0, 0, 0, "NFC", "PN533", "1.00",
				new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		attached.put(name, this);
		((ShadowUsbManager) shadowOf(manager)).addOrUpdateUsbDevice(device, permitted);
	}

	static Pn533Reader at(UsbDevice device) {
		return attached.get(device.getDeviceName());
	}

	/** Pulls the cable: from now on no transfer reaches the reader. */
	public void unplug() {
		plugged = false;
	}

	/** Puts a card into the field; null takes it away. */
	public void setCard(Card card) {
		this.card = card;
	}

	public boolean isFieldOn() {
		return field;
	}

	public boolean isLedOn() {
		return (p3 & 0x20) == 0;
	}

	public int register(int address) {
		return registers.getOrDefault(address, 0);
	}

	public byte[] rfSetting(int item) {
		return rfSettings.get(item);
	}

	/** A bulk OUT transfer: a frame ends with a packet shorter than 64 bytes. */
	int receive(byte[] data, int length) {
		if (!plugged) {
			return -1;
		}
		incoming.write(data, 0, length);
		if (length == 0 || length % 64 != 0) {
			byte[] frame = incoming.toByteArray();
			incoming.reset();
			take(frame);
		}
		return length;
	}

	/** A bulk IN transfer: the next pending frame, or -1 when there is none. */
	int send(byte[] buffer, int length) {
		byte[] frame = pending.poll();
		if (!plugged || frame == null) {
			return -1;
		}
		int size = Math.min(frame.length, length);
		System.arraycopy(frame, 0, buffer, 0, size);
		return size;
	}

	private void take(byte[] frame) {
		if (Arrays.equals(frame, ACK)) {
			pending.clear();
			return;
		}
		if (frame.length < 7 || frame[0] != 0 || frame[1] != 0 || frame[2] != -1) {
			return;
		}
		int start = 5;
		int length = frame[3] & 0xFF;
		int lengthSum = length + (frame[4] & 0xFF);
		if (length == 0xFF && (frame[4] & 0xFF) == 0xFF && frame.length > 8) {
			start = 8;
			length = (frame[5] & 0xFF) * 256 + (frame[6] & 0xFF);
			lengthSum = (frame[5] & 0xFF) + (frame[6] & 0xFF) + (frame[7] & 0xFF);
		}
		if (lengthSum % 256 != 0 || length < 2 || frame.length < start + length + 2) {
			return;
		}
		byte[] data = Arrays.copyOfRange(frame, start, start + length);
		if ((sum(data) + (frame[start + length] & 0xFF)) % 256 != 0 || data[0] != (byte) 0xD4) {
			return;
		}
		pending.add(ACK);
		byte[] answer = answer(data[1] & 0xFF, Arrays.copyOfRange(data, 2, data.length));
		pending.add(answer == null ? ERROR_FRAME : frame(data[1] + 1, answer));
	}

	/** The reader's answer to one command, without D5 and the answer code; null for an unknown command. */
	private byte[] answer(int command, byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		switch (command) {
		case 0x02: // GetFirmwareVersion: IC, version, revision, support
			return new byte[] {0x33, 0x01, 0x30, 0x07};
		case 0x06: // ReadRegister
			out.write(0);
			for (int i = 0; i + 1 < in.length; i += 2) {
				out.write(register((in[i] & 0xFF) * 256 + (in[i + 1] & 0xFF)));
			}
			return out.toByteArray();
		case 0x08: // WriteRegister
			for (int i = 0; i + 2 < in.length; i += 3) {
				registers.put((in[i] & 0xFF) * 256 + (in[i + 1] & 0xFF), in[i + 2] & 0xFF);
			}
			return new byte[] {0};
		case 0x0C: // ReadGPIO: P3, P7, I0I1
			return new byte[] {(byte) p3, 0x07, 0x00};
		case 0x0E: // WriteGPIO
			if ((in[0] & 0x80) != 0) {
				p3 = in[0] & 0x3F;
			}
			return new byte[0];
		// The flags are accepted and ignored here, whereas the PN533 stores them and they change
		// how later commands behave.
		case 0x12: // SetParameters
			return new byte[0];
		case 0x32: // RFConfiguration
			if (in[0] == 0x01) {
				field = (in[1] & 0x01) != 0;
			} else {
				rfSettings.put(in[0] & 0xFF, Arrays.copyOfRange(in, 1, in.length));
			}
			return new byte[0];
		// MaxTg (in[0]) is ignored here and at most one target is listed; the PN533 uses MaxTg and
		// can list more than one.
		case 0x4A: // InListPassiveTarget
			field = true;
			byte[] target = card == null ? null : card.target(in[1], Arrays.copyOfRange(in, 2, in.length));
			if (target == null) {
				return new byte[] {0};
			}
			out.write(1);
			out.write(1);
			out.writeBytes(target);
			return out.toByteArray();
		case 0x40: // InDataExchange
			return dataExchange(in);
		case 0x42: // InCommunicateThru
			byte[] thru = cardAnswer(in);
			out.write(thru == null ? 1 : 0);
			out.writeBytes(thru == null ? new byte[0] : thru);
			return out.toByteArray();
		default:
			return null;
		}
	}

	private byte[] dataExchange(byte[] in) {
		byte[] piece = Arrays.copyOfRange(in, 1, in.length);
		if ((in[0] & 0x40) != 0) {
			chainedCommand.writeBytes(piece);
			return new byte[] {0};
		}
		if (piece.length > 0 || answerLeft.length == 0) {
			chainedCommand.writeBytes(piece);
			byte[] answer = cardAnswer(chainedCommand.toByteArray());
			chainedCommand.reset();
			if (answer == null) {
				answerLeft = new byte[0];
				return new byte[] {1};
			}
			answerLeft = answer;
		}
		int size = Math.min(answerLeft.length, MAX_PIECE);
		byte[] out = new byte[size + 1];
		out[0] = (byte) (answerLeft.length > MAX_PIECE ? 0x40 : 0x00);
		System.arraycopy(answerLeft, 0, out, 1, size);
		answerLeft = Arrays.copyOfRange(answerLeft, size, answerLeft.length);
		return out;
	}

	private byte[] cardAnswer(byte[] command) {
		return (card == null || !field) ? null : card.answer.apply(command);
	}

	/** A response frame D5 code data, extended when the data is over 255 bytes. */
	private static byte[] frame(int code, byte[] answer) {
		byte[] data = new byte[answer.length + 2];
		data[0] = (byte) 0xD5;
		data[1] = (byte) code;
		System.arraycopy(answer, 0, data, 2, answer.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {0, 0, -1});
		if (data.length > 255) {
			out.writeBytes(new byte[] {-1, -1, (byte) (data.length >> 8), (byte) data.length,
					(byte) (256 - (((data.length >> 8) + (data.length & 0xFF)) & 0xFF))});
		} else {
			out.writeBytes(new byte[] {(byte) data.length, (byte) (256 - data.length)});
		}
		out.writeBytes(data);
		out.write(256 - sum(data) % 256);
		out.write(0);
		return out.toByteArray();
	}

	private static int sum(byte[] data) {
		int sum = 0;
		for (byte b : data) {
			sum += b & 0xFF;
		}
		return sum;
	}

	/** The card in the field: its type, identity and how it answers a command (null: no answer). */
	public static class Card {
		private final int baudRateType;
		private final byte[] identity;
		private final byte[] systemCode;
		final Function<byte[], byte[]> answer;

		private Card(int baudRateType, byte[] identity, byte[] systemCode, Function<byte[], byte[]> answer) {
			this.baudRateType = baudRateType;
			this.identity = identity;
			this.systemCode = systemCode;
			this.answer = answer;
		}

		/** ISO 14443 type A; ats is the whole ATS with its length byte, or empty. */
		public static Card typeA(byte[] sensRes, int selRes, byte[] uid, byte[] ats, Function<byte[], byte[]> answer) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes(sensRes);
			out.write(selRes);
			out.write(uid.length);
			out.writeBytes(uid);
			out.writeBytes(ats);
			return new Card(0x00, out.toByteArray(), null, answer);
		}

		/** ISO 14443 type B: its ATQB is 50, PUPI, application data and protocol info. */
		public static Card typeB(byte[] pupi, byte[] applicationData, byte[] protocolInfo, Function<byte[], byte[]> answer) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(0x50);
			out.writeBytes(pupi);
			out.writeBytes(applicationData);
			out.writeBytes(protocolInfo);
			// ATTRIB_RES: one byte, MBLI 0 and CID 0
			out.write(1);
			out.write(0);
			return new Card(0x03, out.toByteArray(), null, answer);
		}

		/** FeliCa at 212 kbps. */
		public static Card felica(byte[] idm, byte[] pmm, byte[] systemCode, Function<byte[], byte[]> answer) {
			byte[] identity = new byte[16];
			System.arraycopy(idm, 0, identity, 0, 8);
			System.arraycopy(pmm, 0, identity, 8, 8);
			return new Card(0x01, identity, systemCode, answer);
		}

		/** The target data that InListPassiveTarget gives, or null when this card doesn't answer the poll. */
		byte[] target(int baudRate, byte[] initiatorData) {
			if (baudRate != baudRateType) {
				return null;
			}
			if (baudRateType != 0x01) {
				return identity;
			}
			// FeliCa polling: 00, system code, request code, time slot
			for (int i = 0; i < 2; i++) {
				if (initiatorData[1 + i] != (byte) 0xFF && initiatorData[1 + i] != systemCode[i]) {
					return null;
				}
			}
			boolean withCode = initiatorData[3] == 0x01;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(withCode ? 20 : 18);
			out.write(0x01);
			out.writeBytes(identity);
			if (withCode) {
				out.writeBytes(systemCode);
			}
			return out.toByteArray();
		}
	}
}
