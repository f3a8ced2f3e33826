/*
 * Drives a USB NFC reader, the first device listed with ID 04CC:2533, through Android's USB host
 * API. Host commands start with 0xD4 and replies with 0xD5, followed by the command code plus one.
 * Open claims the device and can configure it with InitializeDevice. polling then detects and
 * parses a card. cardCommand, cardCommunicateThru and rwCommand exchange data, and Close switches
 * the RF field off and releases the interface. Every reader command passes through ExecRwCommand,
 * or rwCommand's own copy of that pipeline, which frames the bytes, sends them, and checks the ACK
 * and the reply. The methods share LastError, the bOpen gate and the cached RF timeout code, so
 * Open must succeed before any other call.
 */
package com.callavia.ntnfcrw;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;


/**
 * Each public method that talks to the device is synchronized on the instance, so exchanges on one
 * connection never overlap.
 */
public class NtNfcRw {

	/*
	 * public values
	 */
	// error codes
	public static final int ERROR_SUCCESS =  0;
	/**
	 * Each public method resets LastError and then leaves one of these codes in it; getLastError
	 * reports the code after a false or 0 result.
	 */
	public static final int ERROR_NO_DEVICE		= -5;
	public static final int ERROR_NO_TARGET		= -6;
	public static final int ERROR_IO			= -1;
	public static final int ERROR_PARAMETER		= -2;
	public static final int ERROR_TIMEOUT		= -3;
	public static final int ERROR_OVERFLOW		= -4;
	public static final int ERROR_PERMISSION	= -7;
	public static final int ERROR_NOT_OPEN  	= -8;
	public static final int ERROR_STATUS    	= -9;

	// card type
	public static final int CARD_TYPE_A = 1;
	/**
	 * setCardType stores any int; only these three values select type bytes in
	 * InListPassiveTarget, and any other value sends no type byte and is parsed as FeliCa.
	 */
	public static final int CARD_TYPE_B = 2;
	public static final int CARD_TYPE_FELICA = 4;

	/*
	 * private values
	 */
	private static final int TIMEOUT_SEND_CMD = 1000;
	/**
	 * TIMEOUT_SEND_CMD bounds each bulk OUT write and TIMEOUT_ACK the wait for the ACK frame.
	 * TIMEOUT_INTERNAL_CMD bounds setup commands and is also added on top of the RF timeout in
	 * setInTimeout.
	 */
	private static final int TIMEOUT_ACK = 300;
	private static final int TIMEOUT_DEFAULT = 6000;
	private static final int TIMEOUT_INTERNAL_CMD = 1000;

	/**
	 * Device is set by the scan in Open and stays set after Open fails, which lets
	 * requestPermission name it.
	 */
	private UsbDevice Device;
	private UsbInterface Interface;
	private UsbManager Manager;
	private UsbEndpoint InEP;
	private UsbEndpoint OutEP;
	private UsbDeviceConnection UsbConn;


	/**
	 * bOpen gates every public operation; it becomes true only at the end of a fully successful
	 * Open.
	 */
	private boolean bOpen;
    /**
     * DefaultTout is the response timeout for polling and card exchanges. setInTimeout overwrites
     * it for one exchange, and cardCommand and cardCommunicateThru restore the saved value
     * afterwards.
     */
    private int DefaultTout;
	private int cardType;
	private boolean ledOn;
	/**
	 * Holds the last RF timeout code the reader accepted; 0xFF matches none of the codes
	 * 0x0A–0x10, so the next setInTimeout always sends RFConfig.
	 */
	private byte RfTimeout;
	/**
	 * Status byte from the latest InDataExchange or InCommunicateThru reply; the low six bits hold
	 * the error, and bit 0x40 marks chained data in cardCommand.
	 */
	private byte Pn533Status;
	/**
	 * Set by polling when the detected card reports ISO 14443-4; cardCommand then leaves the RF
	 * timeout as it is.
	 */
	private boolean b14443_4card;


	/**
	 * Single error slot that internal steps both set and test, so each step runs only while the
	 * previous ones succeeded.
	 */
	private int LastError;
	/**
	 * The 6-byte frame that ExecRwCommand compares an incoming ACK against, and that it sends
	 * after a failed response read.
	 */
	private byte[] ackFrame = new byte[] {0,0,-1,0,-1,0};

	/**
	 * Only stores the manager and defaults; no USB traffic happens until Open.
	 */
	public NtNfcRw(UsbManager manager) {
		log("+++ NtNfcRw");
		Manager = manager;
		bOpen = false;
		Device = null;
		DefaultTout = TIMEOUT_DEFAULT;
		cardType = CARD_TYPE_FELICA;
		ledOn = false;
		RfTimeout = (byte)0xFF;
		Pn533Status = 0;
		b14443_4card = false;
		LastError = ERROR_SUCCESS;
		log("--- NtNfcRw");
	}

	/**
	 * Reopening closes first, which switches the RF field off. With initializeRw false the reader
	 * is used as it is; with true, InitializeDevice must succeed or the interface is released
	 * again.
	 */
	public synchronized boolean Open(boolean initializeRw) {
		log(String.format("+++ Open  intializeUt1:%b", initializeRw));
		int		readersFound = 0;

		LastError = ERROR_SUCCESS;

		if (bOpen) {
			log("Already opened.");
			this.Close();
		}

		// Search Device
		readersFound = 0;
		{
			// The scan takes the first matching device in the map's iteration order, so with
			// several readers attached the one chosen is not fixed.
			HashMap<String, UsbDevice> deviceList = Manager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

			while(deviceIterator.hasNext()){
				// Only the first device with ID 04CC:2533 is used. Without a match, Device is left
				// holding the last device listed, so readersFound, not Device, decides "not found".
				Device = deviceIterator.next();
				log(" USB Device: " + String.format("%04X:%04X", Device.getVendorId(), Device.getProductId()));
				if (Device.getVendorId() == 0x04CC && Device.getProductId() == 0x2533) {
					readersFound++;
					break;
				}
			}
		}

		if (readersFound == 0) {
			LastError = ERROR_NO_DEVICE;
			log("Device not found.");
			return false;
		}

		if (Device == null) {
			LastError = ERROR_NO_DEVICE;
			log("unknown device.");
			log(String.format("--- Open  err:%d", LastError));
			return false;
		}

		// Without permission Open fails with ERROR_PERMISSION but keeps Device, so the caller can
		// call requestPermission and then call Open again.
		if (!Manager.hasPermission(Device)) {
			LastError = ERROR_PERMISSION;
			log("permission denied.");
			log(String.format("--- Open  err:%d", LastError));
			return false;
		}
		// Endpoint 0 of interface 0 is taken as bulk OUT and endpoint 1 as bulk IN; the transfers
		// below rely on that order.
		Interface = Device.getInterface(0);
		OutEP = Interface.getEndpoint(0);
		InEP  = Interface.getEndpoint(1);

		// Open
		UsbConn = Manager.openDevice(Device);
		if( UsbConn == null ){
			LastError = ERROR_NO_DEVICE;
			log("openDevice error.\n");
			log(String.format("--- Open  err:%d", LastError));
			return false;
		}
		// Passing true forces a kernel driver off the interface so that this class gets exclusive
		// bulk access.
		UsbConn.claimInterface(Interface, true);

		DefaultTout = TIMEOUT_DEFAULT;

		// Init.
		if (initializeRw && (LastError == ERROR_SUCCESS)) {
			// Open ignores InitializeDevice's return value and checks LastError instead, which
			// holds the same code.
			InitializeDevice();
		}

		// The connection is opened but bOpen is still false here, so Close could not release it;
		// this branch releases it directly.
		if (LastError != ERROR_SUCCESS) {
			bOpen = false;
			UsbConn.releaseInterface(Interface);
			UsbConn.close();
			log(String.format("--- Open  err:%d", LastError));
			return false;
		}

		// Each successful Open resets polling to FeliCa, so a card type set earlier must be set
		// again.
		cardType = CARD_TYPE_FELICA;
		bOpen = true;
		LastError = ERROR_SUCCESS;
		log(String.format("--- Open  err:%d", LastError));
		return true;
	}

	/*
	 * check LastError
	 */
	public int getLastError() {
		log(String.format("--- getLastError  err:%d", LastError));
		return LastError;
	}

	/*
	 * get Status
	 */
	public byte getStatus() {
		// The low six bits hold the status error, e.g. 0x41 gives 0x01, which cardCommand reports
		// as ERROR_TIMEOUT.
		int status = 0;

		status = Pn533Status & 0x3F;
		log(String.format("--- getStatus  status:%x,%x", Pn533Status, (byte)status));
		return (byte)status;
	}

	/*
	 * Set command timeout
	 *  - tout : timeout value(millisecond)
	 *           min:50ms, max:25000ms
	 */
	public boolean setCommandTimeout(int tout) {
		log(String.format("+++ setCommandTimeout  tout:%d", tout));
		LastError = ERROR_SUCCESS;

		if (!bOpen) {
			LastError = ERROR_NOT_OPEN;
			log(String.format("--- setCommandTimeout  err:%d", LastError));
			return false;
		}

		// Accepts 50–25000 ms; for example 30 or 30000 set ERROR_PARAMETER and keep the old value.
		// Open resets the value to 6000.
		if (tout == 0) {
			LastError = ERROR_PARAMETER;
		}else if (tout < 50) {
			LastError = ERROR_PARAMETER;
		}else if (tout > 25000) {
			LastError = ERROR_PARAMETER;
		}else{
			DefaultTout = tout;
		}

		return (LastError == ERROR_SUCCESS) ? true : false;
	}

	/*
	 * Set card type being polled
	 *  type : polling type, CARD_TYPE_***
	 */
	public boolean setCardType(int type) {
		log(String.format("+++ setCardType  type:%d", type));
		LastError = ERROR_SUCCESS;
		if (!bOpen) {
			LastError = ERROR_NOT_OPEN;
			log(String.format("--- setCardType  err:%d", LastError));
			return false;
		}

		// Takes effect at the next polling call, which both builds the command and parses the
		// reply from this value.
		cardType = type;

		return (LastError == ERROR_SUCCESS) ? true : false;
	}

	public void requestPermission(PendingIntent permissionIntent) {
		log("+++ permissionIntent");
		// Device is null until Open has scanned, so Open has to run, and fail with
		// ERROR_PERMISSION, before this call.
		Manager.requestPermission(Device, permissionIntent);
	}

	/*
	 * Close communcation
	 */
	public synchronized boolean Close(){
		log(String.format("+++ Close "));
		LastError = ERROR_SUCCESS;
		if (!bOpen) {
			LastError = ERROR_NOT_OPEN;
			log(String.format("--- Close  err:%d", LastError));
			return false;
		}

		// RfField's error is overwritten on the next line, so Close releases the interface and
		// returns true even if switching the field off failed.
		RfField(false);

		LastError = ERROR_SUCCESS;
		UsbConn.releaseInterface(Interface);
		UsbConn.close();

		bOpen = false;
		log(String.format("--- Close  err:%d", LastError));
		return true;
	}

	/*
	 * - Internal Functions
	 */
	private int InitializeDevice() {
		// Runs a fixed sequence of reader commands, each only if all before it succeeded. It reads
		// two registers, writes them back with bit 0x20 set in the second one, and reads them
		// again. It then turns the LED off, presets the RF settings, switches the field off and
		// sends SetParameters.
		int respSize = 0;
		byte cmd[] = new byte[100];
		byte resp[] = new byte[100];
		byte P3CFGA = 0;
		byte P3CFGB = 0;

		log(String.format("+++ InitializeDevice"));
		LastError = ERROR_SUCCESS;

		// ReadRegister
		if (LastError == ERROR_SUCCESS) {
			int index = 0;
			cmd[index++] = (byte)0xD4;
			cmd[index++] = 0x06;
			cmd[index++] = (byte)0xFF;
			cmd[index++] = (byte)0xFC;
			cmd[index++] = (byte)0xFF;
			cmd[index++] = (byte)0xFD;
			respSize = ExecRwCommand(cmd, index, resp, resp.length, TIMEOUT_INTERNAL_CMD);
		}

		// ReadRegister_Resp
		if (LastError == ERROR_SUCCESS) {
			// Each reply must echo the command: resp[0] equal to 0xD4+1 and resp[1] equal to the
			// command code plus one.
			if ( (respSize < 2)                 ||
					(ByteToInt(resp[0]) != (ByteToInt(cmd[0])+1)) ||
					(ByteToInt(resp[1]) != (ByteToInt(cmd[1])+1)) ) {
				LastError = ERROR_IO;
			}
		}
		if (LastError == ERROR_SUCCESS) {
			// A ReadRegister reply for two registers is 5 bytes: the two echo bytes, a zero byte,
			// then one value per register in request order.
			if ( (respSize != 5) ||
					( resp[2] != 0 ) ) {
				LastError = ERROR_IO;
			} else {
				P3CFGA = resp[3];
				P3CFGB = resp[4];
				log(String.format(" P3CFGA:%02X P3CFGB:%02X", P3CFGA, P3CFGB));
			}
		}

		// WriteRegister
		if (LastError == ERROR_SUCCESS) {
			int index = 0;
			// Sets bit 0x20 of the second register's value; the first register is written back
			// unchanged.
			P3CFGB |= 0x20;
			cmd[index++] = (byte)0xD4;
			cmd[index++] = 0x08;
			cmd[index++] = (byte)0xFF;
			cmd[index++] = (byte)0xFC;
			cmd[index++] = P3CFGA;

			cmd[index++] = (byte)0xFF;
			cmd[index++] = (byte)0xFD;
			cmd[index++] = P3CFGB;
			respSize = ExecRwCommand(cmd, index, resp, resp.length, TIMEOUT_INTERNAL_CMD);
		}

		// WriteRegister_Resp
		if (LastError == ERROR_SUCCESS) {
			if ( (respSize < 2)                 ||
					(ByteToInt(resp[0]) != (ByteToInt(cmd[0])+1)) ||
					(ByteToInt(resp[1]) != (ByteToInt(cmd[1])+1)) ) {
				LastError = ERROR_IO;
			}
		}
		if (LastError == ERROR_SUCCESS) {
			// A WriteRegister reply is 3 bytes whose third byte must be zero.
			if ( (respSize != 3) ||
					( resp[2] != 0 ) ) {
				LastError = ERROR_IO;
			}
		}

		// ReadRegister
		if (LastError == ERROR_SUCCESS) {
			// This second read only refreshes and logs the values; nothing after it uses them.
			int index = 0;
			cmd[index++] = (byte)0xD4;
			cmd[index++] = 0x06;
			cmd[index++] = (byte)0xFF;
			cmd[index++] = (byte)0xFC;
			cmd[index++] = (byte)0xFF;
			cmd[index++] = (byte)0xFD;
			respSize = ExecRwCommand(cmd, index, resp, resp.length, TIMEOUT_INTERNAL_CMD);
		}

		// ReadRegister_Resp
		if (LastError == ERROR_SUCCESS) {
			if ( (respSize < 2)                 ||
					(ByteToInt(resp[0]) != (ByteToInt(cmd[0])+1)) ||
					(ByteToInt(resp[1]) != (ByteToInt(cmd[1])+1)) ) {
				LastError = ERROR_IO;
			}
		}
		if (LastError == ERROR_SUCCESS) {
			if ( (respSize != 5) ||
					( resp[2] != 0 ) ) {
				LastError = ERROR_IO;
			} else {
				P3CFGA = resp[3];
				P3CFGB = resp[4];
				log(String.format(" P3CFGA:%02X P3CFGB:%02X", P3CFGA, P3CFGB));
			}
		}

		// LedOff
		if (LastError == ERROR_SUCCESS) {
			// ControlLED returns at once when ledOn already equals the request, so marking it on
			// forces a real GPIO read and write.
			ledOn = true;
			ControlLED(false);
		}

		if (LastError == ERROR_SUCCESS) {
		  // InitializeRf resets LastError at its start, which is fine here because it runs only
		  // after everything before it succeeded.
		  InitializeRf();
		}

		// RFConfig: RF field off
		if (LastError == ERROR_SUCCESS) {
			// RFConfig item 0x01 with value 0x00, the same command RfField(false) sends, but
			// without changing the LED.
			int index = 0;
			cmd[index++] = (byte)0xD4;
			cmd[index++] = 0x32;
			cmd[index++] = 0x01;
			cmd[index++] = 0x00;
			if (LastError == ERROR_SUCCESS) {
				respSize = ExecRwCommand(cmd, index, resp, resp.length, TIMEOUT_INTERNAL_CMD);
			}
			// RfConfig_Resp
			if (LastError == ERROR_SUCCESS) {
				if ( (respSize != 2)||
						(resp[0] != (byte)0xD5)||
						(resp[1] != 0x33) ) {
					LastError = ERROR_IO;
				}
			}
		}

		// SetParameters
		if (LastError == ERROR_SUCCESS) {
			// Only the echo bytes of this reply are checked, not any status byte after them.
			int index = 0;
			cmd[index++] = (byte)0xD4;
			cmd[index++] = 0x12;
			cmd[index++] = 0x16;
			respSize = ExecRwCommand(cmd, index, resp, resp.length, TIMEOUT_INTERNAL_CMD);
			if ( (LastError == ERROR_SUCCESS) &&
					( (respSize < 2)||
							(ByteToInt(resp[0]) != (ByteToInt(cmd[0])+1))||
							(ByteToInt(resp[1]) != (ByteToInt(cmd[1])+1)) ) ) {
				LastError = ERROR_IO;
			}
		}

		log(String.format("--- InitializeDevice  rc%d", LastError));
		return LastError;
	}

	/*
	 * preset RF configuration
	 */
	private void InitializeRf() {
		// Sends five RFConfig commands whose item numbers and values are fixed tables. Each reply
		// is checked only for the echo bytes, and the first failure skips the rest.
		int respSize = 0;
		byte cmd[] = new byte[100];
		byte resp[] = new byte[100];

		log(String.format("+++ initialize RF"));
		LastError = ERROR_SUCCESS;

		if (LastError == ERROR_SUCCESS) {
			int index = 0;
			cmd[index++] = (byte)0xD4;
			cmd[index++] = 0x32;
			cmd[index++] = 0x0A;
			cmd[index++] = 0x5A;
			cmd[index++] = (byte)0xF4;
			cmd[index++] = 0x3F;
			cmd[index++] = 0x11;
			cmd[index++] = 0x4D;
			cmd[index++] = (byte)0x85;
			cmd[index++] = 0x61;
			cmd[index++] = 0x6F;
			cmd[index++] = 0x26;
			cmd[index++] = 0x62;
			cmd[index++] = (byte)0x87;
			respSize = ExecRwCommand(cmd, index, resp, resp.length, TIMEOUT_INTERNAL_CMD);

			// RfConfig_Resp
			if ((LastError == ERROR_SUCCESS) &&
					( (respSize < 2)||
							(ByteToInt(resp[0]) != (ByteToInt(cmd[0])+1))||
							(ByteToInt(resp[1]) != (ByteToInt(cmd[1])+1)) ) ) {
				LastError = ERROR_IO;
			}
		}

		if (LastError == ERROR_SUCCESS) {
			int index = 0;
			cmd[index++] = (byte)0xD4;
			cmd[index++] = 0x32;
			cmd[index++] = 0x0B;
			cmd[index++] = 0x7A;
			cmd[index++] = (byte)0xFF;
			cmd[index++] = 0x3F;
			cmd[index++] = 0x16;
			cmd[index++] = 0x41;
			cmd[index++] = (byte)0x85;
			cmd[index++] = 0x61;
			cmd[index++] = 0x6F;
			respSize = ExecRwCommand(cmd, index, resp, resp.length, TIMEOUT_INTERNAL_CMD);

			// RfConfig_Resp
			if ((LastError == ERROR_SUCCESS) &&
					( (respSize < 2)||
							(ByteToInt(resp[0]) != (ByteToInt(cmd[0])+1))||
							(ByteToInt(resp[1]) != (ByteToInt(cmd[1])+1)) ) ) {
				LastError = ERROR_IO;
			}
		}

		if (LastError == ERROR_SUCCESS) {
			int index = 0;
			cmd[index++] = (byte)0xD4;
			cmd[index++] = 0x32;
			cmd[index++] = 0x0C;
			cmd[index++] = (byte)0xFF;
			cmd[index++] = 0x16;
			cmd[index++] = 0x63;
			respSize = ExecRwCommand(cmd, index, resp, resp.length, TIMEOUT_INTERNAL_CMD);

			// RfConfig_Resp
			if ((LastError == ERROR_SUCCESS) &&
					( (respSize < 2)||
							(ByteToInt(resp[0]) != (ByteToInt(cmd[0])+1))||
							(ByteToInt(resp[1]) != (ByteToInt(cmd[1])+1)) ) ) {
				LastError = ERROR_IO;
			}
		}

		if (LastError == ERROR_SUCCESS) {
			int index = 0;
			cmd[index++] = (byte)0xD4;
			cmd[index++] = 0x32;
			cmd[index++] = 0x0D;
			cmd[index++] = (byte)0x85;
			cmd[index++] = 0x15;
			cmd[index++] = (byte)0x8A;
			cmd[index++] = (byte)0x85;
			cmd[index++] = 0x0A;
			cmd[index++] = (byte)0xB2;
			cmd[index++] = (byte)0x85;
			cmd[index++] = 0x04;
			cmd[index++] = (byte)0xDA;
			respSize = ExecRwCommand(cmd, index, resp, resp.length, TIMEOUT_INTERNAL_CMD);

			// RfConfig_Resp
			if ((LastError == ERROR_SUCCESS) &&
					( (respSize < 2)||
							(ByteToInt(resp[0]) != (ByteToInt(cmd[0])+1))||
							(ByteToInt(resp[1]) != (ByteToInt(cmd[1])+1)) ) ) {
				LastError = ERROR_IO;
			}
		}

		if (LastError == ERROR_SUCCESS) {
			int index = 0;
			cmd[index++] = (byte)0xD4;
			cmd[index++] = 0x32;
			cmd[index++] = 0x05;
			cmd[index++] = 0x00;
			cmd[index++] = 0x00;
			cmd[index++] = 0x00;
			respSize = ExecRwCommand(cmd, index, resp, resp.length, TIMEOUT_INTERNAL_CMD);

			// RfConfig_Resp
			if ((LastError == ERROR_SUCCESS) &&
					( (respSize < 2)||
							(ByteToInt(resp[0]) != (ByteToInt(cmd[0])+1))||
							(ByteToInt(resp[1]) != (ByteToInt(cmd[1])+1)) ) ) {
				LastError = ERROR_IO;
			}
		}

		// Runs even after a failure, so the following setInTimeout re-sends the RF timeout
		// whatever state the reader was left in.
		RfTimeout = (byte)0xFF; // reset cmdTimeout code
	}

	/*
	 * control Led
	 */
	private void ControlLED(boolean bSw) {
		// Reads the GPIO port, and if bit 0x20 of P3 is not already in the wanted state, flips it
		// and writes the port back. The code treats a cleared bit as LED on and a set bit as LED
		// off. ledOn is updated only when the state has been confirmed or written.
		int respSize = 0;
		byte cmd[] = new byte[100];
		byte resp[] = new byte[100];
		byte P3 = 0;

		log(String.format("+++ Control LED  LED:%b->%b", ledOn, bSw));
		LastError = ERROR_SUCCESS;
		// This early return and the two below it skip the closing log but leave LastError at
		// ERROR_SUCCESS.
		if (ledOn == bSw) {
			return;
		}

		// ReadGPIO
		if (LastError == ERROR_SUCCESS) {
			int index = 0;
			cmd[index++] = (byte)0xD4;
			cmd[index++] = 0x0C;
			if (LastError == ERROR_SUCCESS) {
				respSize = ExecRwCommand(cmd, index, resp, resp.length, TIMEOUT_INTERNAL_CMD);
			}
			if (LastError == ERROR_SUCCESS) {
				// A ReadGPIO reply must be exactly 5 bytes with echo D5 0D; resp[2] is the P3
				// value that gets modified.
				if ( (respSize != 5)||
						(resp[0] != (byte)0xD5)||
						(resp[1] != 0x0D) ) {
					LastError = ERROR_IO;
				} else {
					P3 = resp[2];
					if (bSw) {
						// LEDON
						if ( (P3 & 0x20) != 0) {
							// off
							P3 &= 0xDF;
						} else {
							// already on
							ledOn = bSw;
							return;
						}
					} else {
						// LEDOFF
						if ( (P3 & 0x20) == 0) {
							// on
							P3 |= 0x20;
						} else {
							// already off
							ledOn = bSw;
							return;
						}
					}
				}
			}

			// WriteGPIO
			if (LastError == ERROR_SUCCESS) {
				index = 0;
				cmd[index++] = (byte)0xD4;
				cmd[index++] = 0x0E;
				// WriteGPIO sends P3 with 0x80 set together with a second byte of zero, and
				// expects only the 2-byte echo D5 0F.
				cmd[index++] = (byte)(P3 | 0x80);
				cmd[index++] = 0x00;
				respSize = ExecRwCommand(cmd, index, resp, resp.length, TIMEOUT_INTERNAL_CMD);
			}

			if (LastError == ERROR_SUCCESS) {
				// WriteGPIO_Resp
				if ( (respSize != 2) ||
						(resp[0] != (byte)0xD5) ||
						(resp[1] != 0x0F) ) {
					LastError = ERROR_IO;
				} else {
					ledOn = bSw;
				}
			}
		}

		log(String.format("--- Control LED  err:%d", LastError));
	}

	/*
	 * Rf off / on
	 */
	private void RfField(boolean sw) {
		// RFConfig item 0x01 with value 1 or 0 switches the field. The reply must be exactly D5
		// 33, and only then does the LED follow the field state.
		int respSize = 0;
		byte cmd[] = new byte[100];
		byte resp[] = new byte[100];

		LastError = ERROR_SUCCESS;
		log(String.format("+++ Rf Field: %b...", sw));
		int index = 0;
		cmd[index++] = (byte)0xD4;
		cmd[index++] = 0x32;
		cmd[index++] = 0x01;
		if (sw) {
			cmd[index++] = 0x01;
		}else{
			cmd[index++] = 0x00;
		}

		if (LastError == ERROR_SUCCESS) {
			respSize = ExecRwCommand(cmd, index, resp, resp.length, TIMEOUT_INTERNAL_CMD);
		}

		// RfConfig_Resp
		if ( (LastError == ERROR_SUCCESS) &&
				( (respSize != 2)||
						(resp[0] != (byte)0xD5)||
						(resp[1] != 0x33) ) ) {
			LastError = ERROR_IO;
		}

		if (LastError == ERROR_SUCCESS) {
			if (sw) {
				ControlLED(true);
			}else{
				ControlLED(false);
			}
		}

	}

	/*
	 * Set RF field off
	 */
	public synchronized boolean RfOff() {
		// Unlike Close, this reports RfField's own error, including one from the LED step.
		log("+++ RfOff");
		LastError = ERROR_SUCCESS;
		if (!bOpen) {
			LastError = ERROR_NOT_OPEN;
			log(String.format("--- RfOff  err:%d", LastError));
			return false;
		}

		RfField(false);

		log(String.format("--- RfOff  err:%d", LastError));
		return (LastError == ERROR_SUCCESS) ? true : false;
	}

	/*
	 * detect a card by polling
	 */
	public synchronized boolean polling(CardInfo card,
			int felicaSystemCode,
			int felicaPollingTimeSlot,
			int timeoutMs) {
		// With timeoutMs 0 a single InListPassiveTarget attempt is made, which itself can block up
		// to DefaultTout. Otherwise attempts repeat about every 50 ms until the deadline. Any
		// failure switches the field off but returns the polling error, not RfField's.
		log(String.format("+++ polling  tout:%d", timeoutMs));
		LastError = ERROR_SUCCESS;

		if (!bOpen) {
			LastError = ERROR_NOT_OPEN;
			log(String.format("--- polling  err:%d", LastError));
			return false;
		}

		if (timeoutMs == 0) {
			InListPassiveTarget(card, felicaSystemCode, felicaPollingTimeSlot);
		}else{
			long st_tm,tout_tm,now;

			now = System.currentTimeMillis();
			st_tm = now;
			// For example, starting at 10000 ms with timeoutMs 500, attempts continue while the
			// clock reads below 10500.
			tout_tm = now+timeoutMs;
			// chk timeout
			if (tout_tm < now) {
				LastError = ERROR_NO_TARGET;
			}

			if (LastError == ERROR_SUCCESS) {
				while (now < tout_tm) {
					InListPassiveTarget(card, felicaSystemCode,
							felicaPollingTimeSlot);
					// Only "no card" leads to another attempt; success or any I/O or parameter
					// error ends the loop at once.
					if ((LastError == ERROR_SUCCESS) ||
							(LastError != ERROR_NO_TARGET)) {
						break;
					}
					// chk timeout
					now = System.currentTimeMillis();
					// A clock reading earlier than the start ends polling rather than waiting on a
					// deadline that may never arrive.
					if (st_tm > now) {
						// timer overflow > tout
						LastError = ERROR_NO_TARGET;
						break;
					}
					if (tout_tm < now) {
						// timeout
						LastError = ERROR_NO_TARGET;
						break;
					}
					// sleep waits on this object's monitor, so other synchronized calls on the
					// reader may run during the pause.
					sleep(50);
					LastError = ERROR_NO_TARGET; // retry
				}
			}
		}

		log(String.format("--- polling  err:%d", LastError));
		if (LastError == ERROR_SUCCESS) {
			return true;
		}
		// polling error
		int saveError = LastError;
		RfField(false);
		LastError = saveError;
		return false;
	}

	/*
	 * send InListPassiveTarget command and receive its response and
	 * get card information
	 */
	private void InListPassiveTarget(CardInfo card,
			int felicaSystemCode,
			int felicaPollingTimeSlot) {
		// Clears the card record, sends InListPassiveTarget for one target of the current cardType
		// using DefaultTout, and fills the record from the fixed byte offsets of the reply. The
		// reply starts D5 4B followed by the number of targets found; 0 means ERROR_NO_TARGET and
		// 1 means a card to parse.
		byte cmd[] = new byte[100];
		byte resp[] = new byte[100];
		byte id[] = new byte[10];
		byte PMm[] = new byte[8];
		byte feliCaSysCode[] = new byte[2];
		int respSize = 0;

		LastError = ERROR_SUCCESS;
		// Clearing first means a failed attempt leaves an invalid, zeroed record rather than the
		// previous card's data.
		card.setId(new byte[10], 0);
		card.setPMm(new byte[8]);
		card.Invalid();
		b14443_4card = false;

		// InListPassiveTarget
		int index = 0;
		cmd[index++] = (byte)0xD4;
		cmd[index++] = 0x4A;
		cmd[index++] = 1; // max number of cards
		switch (cardType) {
		case CARD_TYPE_A:
			cmd[index++] = 0x00; // Type:A
			break;
		case CARD_TYPE_B:
			cmd[index++] = 0x03;
			cmd[index++] = 0x00;
			cmd[index++] = 0x01;
			break;
		case CARD_TYPE_FELICA:
			cmd[index++] = 0x01; // Type:F 212kbps
			cmd[index++] = 0x00;
			// The system code is sent high byte first, e.g. 0x1234 goes out as 0x12 then 0x34.
			cmd[index++] = IntToByte(felicaSystemCode / 256);
			cmd[index++] = IntToByte((felicaSystemCode       ) & 0xFF);
			cmd[index++] = 0x01;
			cmd[index++] = IntToByte(felicaPollingTimeSlot & 0xFF);
			break;
		default:
			break;
		}

		if (LastError == ERROR_SUCCESS) {
			// The LED is switched on before each attempt; after a failed polling call,
			// RfField(false) turns it off again.
			ControlLED(true);
		}

		if (LastError == ERROR_SUCCESS) {
			// DefaultTout is used here directly, not through setInTimeout, so the RF timeout code
			// is not changed by polling.
			respSize = ExecRwCommand(cmd, index, resp, resp.length, DefaultTout);
		}

		if (LastError == ERROR_SUCCESS) {
			if ( (respSize >= 3)            &&
					(resp[1] == 0x4B)  &&
					(resp[2] == 0x00) ) {
				//No Tag
				if (LastError == ERROR_SUCCESS) {
					LastError = ERROR_NO_TARGET;
				}
			} else if ( (respSize >= 3)       &&
					(resp[1] == 0x4B)  &&
					(resp[2] == 0x01) ) {
				// The whole reply, echo bytes included, is handed to the card record before the
				// type-specific parsing.
				card.setTgData(resp, respSize);
				switch (cardType) {
				case CARD_TYPE_A:
					// Type-A
					int idSize = 0;
					card.setType(CARD_TYPE_A);
					// For Type A, resp[7] holds the ID length and the ID starts at resp[8]. A
					// length over 10 bytes, or one that runs past respSize, is rejected as
					// ERROR_IO.
					idSize = ByteToInt(resp[7]);
					if ((idSize > id.length) || (idSize + 8 > respSize)) {
						LastError = ERROR_IO;
						break;
					}
					for (index=0; index < idSize; index++) {
						id[index] = resp[index+8];
					}
					for (; index < id.length; index++) {
						id[index] = 0;
					}
					card.setId(id, idSize);
					// resp[6] with bit 0x20 set and bit 0x04 clear marks the card as 14443-4, as
					// the log line says.
					if ((resp[6] & 0x24) == 0x20) {
						b14443_4card = true;
						log("CARD: 14443-4");
					}
					break;
				case CARD_TYPE_B:
					// Type-B
					card.setType(CARD_TYPE_B);
					// Type B always takes 4 ID bytes from resp[5..8]; the low nibble of resp[14]
					// equal to 1 marks 14443-4. These offsets are not checked against respSize.
					idSize = 4;
					for (index=0; index < idSize; index++) {
						id[index] = resp[index+5];
					}
					for (; index < id.length; index++) {
						id[index] = 0;
					}
					card.setId(id, idSize);
					if ((resp[14] & 0x0F) == 0x01) {
						b14443_4card = true;
						log("CARD: 14443-4");
					}
					break;
				case CARD_TYPE_FELICA:
				default:
					// Type-F
					card.setType(CARD_TYPE_FELICA);
					// FeliCa takes an 8-byte ID from resp[6..13] and an 8-byte PMm from
					// resp[14..21]. A system code is stored only when the reply is exactly 24
					// bytes; otherwise a zero code with length 0 is stored.
					idSize = 8;
					for (index=0; index < idSize; index++) {
						id[index] = resp[index+6];
					}
					for (; index < id.length; index++) {
						id[index] = 0;
					}
					for (index=0; index < PMm.length; index++) {
						PMm[index] = resp[index+14];
					}
					card.setId(id, idSize);
					card.setPMm(PMm);
					if ( respSize == 24 ) {
						feliCaSysCode[0] = resp[22];
						feliCaSysCode[1] = resp[23];
						card.setFeliCaSystemCode(feliCaSysCode, 2);
					}else{
						feliCaSysCode[0] = 0;
						feliCaSysCode[1] = 0;
						card.setFeliCaSystemCode(feliCaSysCode, 0);
					}
					break;
				}
			} else {
				// A reply without echo 0x4B, or one reporting anything other than 0 or 1 targets,
				// is an I/O error.
				LastError = ERROR_IO;
			}
		}
	}

	/*
	 * transmit a command to the reader device and
	 * receive its response
	 */
	private int ExecRwCommand(byte[] command,
			int commandSize,
			byte[] response,
			int responseBufSize,
			int timeout) {
		// Wraps a command that starts with 0xD4 in a frame: 00 00 FF, a length and its checksum,
		// the data, a data checksum, and 00. It writes the frame, reads a 6-byte ACK, then reads
		// the reply frame and checks both its checksums and its response code. It returns the
		// payload length (D5 and response code included), or 0 on failure.
		byte cmd[] = new byte[500];
		byte resp[] = new byte[500];
		int cmdSize = 0;
		int respLen = 0;
		byte subCmdCode = 0;
		byte subRespCode = 0;

		log(String.format("+++ ExecRwCommand len=%d tout=%d",commandSize, timeout));
		dump(command, commandSize);
		LastError = ERROR_SUCCESS;
		// Only the first byte is checked; every caller builds command[1] itself, and it is read
		// below as the sub-command code.
		if (command[0] != (byte)0xD4) {
			LastError = ERROR_PARAMETER;
		}

		if (LastError == ERROR_SUCCESS) {
			int len;
			int i;
			int sum;
			cmdSize = 0;

			// header
			cmd[cmdSize++] = 0x00;
			cmd[cmdSize++] = 0x00;
			cmd[cmdSize++] = (byte) 0xff;
			// Over 255 bytes the extended header FF FF is used, followed by a 2-byte length and
			// its checksum. For example, 300 = 0x012C gives 01 2C and a checksum of 256 − 1 − 44 =
			// 211 (0xD3), so 1 + 44 + 211 ≡ 0 mod 256.
			if (commandSize > 255) {
				// available data length size is two bytes
				cmd[cmdSize++] = (byte) 0xff;
				cmd[cmdSize++] = (byte) 0xff;
				byte len1 = IntToByte(commandSize / 256);
				cmd[cmdSize++] = len1;
				byte len2 = IntToByte(commandSize & 0xFF);
				cmd[cmdSize++] = len2;
				cmd[cmdSize++] = IntToByte(256 - (len1 & 0xFF) - (len2 & 0xFF));
			} else {
				// available data length size is one byte
				len = IntToByte(commandSize % 256);
				cmd[cmdSize++] = IntToByte(commandSize % 256);
				cmd[cmdSize++] = IntToByte(256 - (len & 0xFF));
			}

			// command data
			sum = 0;
			for (i = 0; i < commandSize; i++) {
				cmd[cmdSize++] = command[i];
				sum += ByteToInt(command[i]);
			}

			// terminator
			cmd[cmdSize++] = IntToByte(256 - (sum & 0xFF)); // dcs
			cmd[cmdSize++] = 0x00;

			// Saved so that the reply can be matched to this command at the end of the method.
			subCmdCode = command[1];
		}

		if (LastError == ERROR_SUCCESS) {
			int rc;
			log("Send:");
			dump(cmd, cmdSize);
			rc = UsbConn.bulkTransfer(OutEP, cmd, cmdSize, TIMEOUT_SEND_CMD);
			log(String.format(" bulkOut: rc:%d", rc));
			// A short write counts as failure: the bulk OUT call must report every byte of the
			// frame as sent.
			if (rc != cmdSize) {
				LastError = ERROR_IO;
			}
		}

		// A frame that is an exact multiple of 64 bytes long is followed by a zero-length packet,
		// so the device can see where the transfer ends.
		if ((LastError == ERROR_SUCCESS) && (cmdSize % 64) == 0) {
			int rc;
			log("Send(ZLP):");
			rc = UsbConn.bulkTransfer(OutEP, cmd, 0, TIMEOUT_SEND_CMD);
			log(String.format(" bulkOut(ZLP): rc:%d", rc));
			if (rc != 0) {
				LastError = ERROR_IO;
			}
		}

		// recv Ack
		if (LastError == ERROR_SUCCESS) {
			int rc;
			// The ACK has its own 300 ms limit and must be exactly the six bytes 00 00 FF 00 FF
			// 00; any other length or content is ERROR_IO.
			rc = UsbConn.bulkTransfer(InEP, resp, resp.length, TIMEOUT_ACK);
			log(String.format(" bulkIn(ACK): rc:%d", rc));
			if (rc < 0) {
				LastError = ERROR_IO;
			} else {
				dump(resp, rc);
				if (rc == 6) {
					if ( (resp[0] != 0x00) ||
							(resp[1] != 0x00) ||
							(resp[2] != (byte)0xFF)||
							(resp[3] != 0x00) ||
							(resp[4] != (byte)0xFF)||
							(resp[5] != 0x00) ) {
						LastError = ERROR_IO;
					}
				} else {
					LastError = ERROR_IO;
				}
			}
		}

		// receive response
		if (LastError == ERROR_SUCCESS) {
			int rc;
			// The reply uses the caller's timeout. If it does not arrive, ackFrame is sent out
			// before the call reports ERROR_IO.
			rc = UsbConn.bulkTransfer(InEP, resp, resp.length, timeout);
			log(" bulkIn(RESP): rc:" + String.format("%d", rc) + "\n");
			if (rc < 0) {
				// Send Ack
				log("Send(ACK):");
				dump(ackFrame, ackFrame.length);
				rc = UsbConn.bulkTransfer(OutEP, ackFrame, ackFrame.length, TIMEOUT_SEND_CMD);
				log(String.format(" bulkOut(ACK): rc:%d", rc));
				LastError = ERROR_IO;
			} else {
				dump(resp, rc);
				// This exact 8-byte frame is reported as ERROR_PARAMETER instead of being parsed
				// as a reply.
				if ( (rc == 8) &&
						(resp[0] == 0x00) &&
						(resp[1] == 0x00) &&
						(resp[2] == (byte)0xFF)&&
						(resp[3] == 0x01) &&
						(resp[4] == (byte)0xFF)&&
						(resp[5] == 0x7F) &&
						(resp[6] == (byte)0x81)&&
						(resp[7] == 0x00) ) {
					LastError = ERROR_PARAMETER;
				} else if (rc < 7) {
					LastError = ERROR_IO;
				}
			}
			if ( (LastError == ERROR_SUCCESS) &&
					( (resp[0] != 0x00) ||
							(resp[1] != 0x00) ||
							(resp[2] != (byte)0xFF) )) {
				LastError = ERROR_IO;
			}

			// response frame processing
			if (LastError == ERROR_SUCCESS) {
				boolean bExtFrame;
				int lcs = 0;

				// check length
				if ((resp[3] == (byte)0xFF) && (resp[4] == (byte)0xFF)) {
					// extended frame
					bExtFrame = true;
					// Extended reply: the length is resp[5]·256 + resp[6], its checksum is at
					// resp[7], and the data starts at resp[8]. A normal reply has length resp[3],
					// checksum resp[4] and data at resp[5].
					respLen = ByteToInt(resp[5]) * 256 + ByteToInt(resp[6]);
					lcs = ByteToInt(resp[5]) + ByteToInt(resp[6]) + ByteToInt(resp[7]);
				} else {
					// normal frame
					bExtFrame = false;
					respLen = ByteToInt(resp[3]);
					lcs = ByteToInt(resp[3]) + ByteToInt(resp[4]);
				}

				// The length bytes plus their checksum must sum to 0 mod 256, e.g. a length of
				// 0x03 needs 0xFD.
				if ((lcs % 256) != 0) {
					log(String.format("LCS ERROR. LCS:%d", lcs));
					LastError = ERROR_IO;
				}
				// The payload must hold at least the D5 byte and the response code.
				if ((LastError == ERROR_SUCCESS) && (respLen < 2)) {
					// subResp at least 2 bytes

					log(String.format("Response Length ERROR. len:%d", respLen));
					LastError = ERROR_IO;
				}

				if (LastError == ERROR_SUCCESS) {
					// The caller's whole array is the limit, so a reply longer than it fails with
					// ERROR_OVERFLOW and nothing is copied.
					if (respLen > response.length) {
						// size over
						LastError = ERROR_OVERFLOW;
					} else {
						int dcs = 0;
						int i = 0;

						// The copy and the checksum run together; the byte just after the data is
						// the data checksum, and it is added last.
						if (bExtFrame) {
							subRespCode  = resp[9];
							for (i = 0; i < respLen; i++) {
								response[i] = resp[i + 8];
								dcs += ByteToInt(resp[i + 8]);
							}
							dcs += ByteToInt(resp[i + 8]);
						} else {
							subRespCode  = resp[6];
							for (i = 0; i < respLen; i++) {
								response[i] = resp[i + 5];
								dcs += ByteToInt(resp[i + 5]);
							}
							dcs += ByteToInt(resp[i + 5]);
						}

						if ((dcs % 256) != 0) {
							log(String.format("DCS ERROR. DCS:%d", dcs));
							LastError = ERROR_IO;
						}
					}
				}

				//chk subRespCode
				if ( (LastError == ERROR_SUCCESS) &&
						(subCmdCode + 1 != subRespCode) ) {
					log(String.format("SubRespCode ERROR. "));
					LastError = ERROR_IO;
				}
			}
		}

		// Any error returns 0, so callers use LastError, not the value, to tell the reason.
		int ret = 0; // response length  >0: success  0:fail
		if(LastError == ERROR_SUCCESS){
			ret = respLen;
		}
		log(String.format("--- ExecRwCommand  rc:%d LastError:%d", ret, LastError));
		if (ret > 0) {
			dump(response, ret);
		}
		return ret;
	}

	/*
	 * send a card command and receive response automatically
	 * check InDataExchange status
	 *  command : a card command
	 *  commandSize : the length of the card command
	 *  response : response information
	 *  retval >0 : the length of response
	 *        =0 : failure
	 */
	private static final int CARDCMD_MAX_TXLENGTH = 262;
	/**
	 * Sends a card command through InDataExchange to target 1, in slices of at most 262 bytes, and
	 * collects every reply piece in order into response. It returns the total length, or 0 with
	 * LastError set. For example, 600 bytes go out as 262 + 262 + 76, with the more-data flag on
	 * the first two slices.
	 */
	public synchronized int cardCommand( byte[] command,
			int commandSize,
			byte[] response){
		int TxDataSize = 0;
		int TxDataOffset = 0;
		int RxDataOffset = 0;
		int RxDataSize = 0;
		boolean bTxChain;
		boolean bRxChain;
		byte cmd[] = new byte[530];
		byte resp[] = new byte[530];
		int tout;

		log(String.format("+++ cardCommand  size:%d", commandSize));
		if (commandSize != 0) {
			dump(command,commandSize);
		}
		LastError = ERROR_SUCCESS;

		if (!bOpen) {
			LastError = ERROR_NOT_OPEN;
			log(String.format("--- cardCommand  err:%d", LastError));
			return 0;
		}

		// setInTimeout overwrites DefaultTout with the rounded RF timeout plus 1000 ms, so the
		// caller's value is saved here and restored at the end.
		tout = DefaultTout;
		if (!b14443_4card) {
			// If setInTimeout fails it leaves LastError set, so the loop below never runs and the
			// call returns 0.
			setInTimeout(DefaultTout);
		}

		// Tx Data
		TxDataSize = commandSize;
		TxDataOffset = 0;
		RxDataSize = 0;
		RxDataOffset = 0;

		while (LastError == ERROR_SUCCESS) {
			int index;
			int rc;

			int cmdSize = 0;
			if (TxDataSize > CARDCMD_MAX_TXLENGTH) {
				cmdSize = CARDCMD_MAX_TXLENGTH;
				bTxChain = true;
				log("TxChain");
			} else {
				cmdSize = TxDataSize;
				bTxChain = false;
			}

			// InDataExchange
			index = 0;
			cmd[index++] = (byte)0xD4;
			cmd[index++] = 0x40;
			// Byte 0x41 instead of 0x01 tells the reader that more command data follows in a
			// further exchange.
			cmd[index++] = (byte) (bTxChain ? 0x41 : 0x01);
			if (cmdSize > 0) {
				CopyMemory(cmd, index, command, TxDataOffset, cmdSize);
				index += cmdSize;
			}
			rc = ExecRwCommand(cmd, index, resp, resp.length, DefaultTout);
			if (LastError == ERROR_SUCCESS) {
				// The reply must be D5 41 followed by a status byte, so at least 3 bytes.
				if ((rc < 3) || (resp[0] != (byte)0xD5) || (resp[1] != 0x41)) {
					LastError = ERROR_IO;
				} else {
					Pn533Status = resp[2];
					// Low six status bits of 1 give ERROR_TIMEOUT and any other non-zero value
					// gives ERROR_STATUS; getStatus reports the stored byte afterwards.
					if ( ((Pn533Status & 0x3F) == 1) ) {//Timeout
						LastError = ERROR_TIMEOUT;
					} else if ( ((Pn533Status & 0x3F) != 0)) {//other Pn533Error
						LastError = ERROR_STATUS;
					}
				}
			}
			if (LastError != ERROR_SUCCESS) {
				break;
			}

			// Status bit 0x40 set means the card has more reply data, so the loop sends another
			// exchange even when no command bytes remain.
			bRxChain = (( (resp[2] & 0x40) != 0) ? true : false);
			if (bRxChain) {
				log("RxChain");
			}
			int responseSize = rc - 3;

			// The total is checked before copying; an overflow ends the call with ERROR_OVERFLOW
			// and returns 0, discarding the pieces already copied.
			if ((RxDataSize + responseSize) > response.length) {
				LastError = ERROR_OVERFLOW;
				break;
			}
			CopyMemory(response, RxDataOffset, resp, 3, responseSize);

			RxDataSize += responseSize;
			RxDataOffset += responseSize;

			TxDataSize -= cmdSize;
			TxDataOffset += cmdSize;

			// The loop ends only once every command slice has been sent and the last reply is not
			// chained.
			if (!(bRxChain || (TxDataSize > 0))) {
				break;
			}
		}

		DefaultTout = tout;
		log(String.format("--- cardCommand  err:%d", LastError));
		if (LastError == ERROR_SUCCESS) {
			if (RxDataSize > 0) {
				dump(response, RxDataSize);
			}
		} else {
			RxDataSize = 0;
		}

		return RxDataSize;
	}

	/*
	 * send a card command and receive response automatically
	 * transparent mode
	 *  command : a card command
	 *  commandSize : the length of the card command
	 *  response : response information
	 *  retval >0 : the length of response
	 *        =0 : failure
	 */
	public synchronized int cardCommunicateThru( byte[] command,
			int commandSize,
			byte[] response){
		// Sends the card bytes in one InCommunicateThru command (0x42) and copies the reply after
		// the status byte into response, under the same status and overflow rules as cardCommand.
		byte cmd[] = new byte[300];
		byte resp[] = new byte[300];
		int tout;
		int rc;
		int responseSize = 0;

		log(String.format("+++ cardCommandThru  size:%d", commandSize));
		if (commandSize != 0) {
			dump(command,commandSize);
		}
		LastError = ERROR_SUCCESS;

		if (!bOpen) {
			LastError = ERROR_NOT_OPEN;
			log(String.format("--- cardCommandThru  err:%d", LastError));
			return 0;
		}

		// too large data size to pass through at once
		if (commandSize > (300 - 36)) {
			LastError = ERROR_PARAMETER;
			log(String.format("--- cardCommandThru  err:%d", LastError));
			return 0;
		}

		tout = DefaultTout;
		// Unlike cardCommand, the RF timeout is always set here, whatever type of card was polled.
		setInTimeout(DefaultTout);

		// Tx Data
		if (LastError == ERROR_SUCCESS) {
			int index = 0;
			cmd[index++] = (byte)0xD4;
			cmd[index++] = 0x42;
			CopyMemory(cmd, index, command, 0, commandSize);
			index += commandSize;
			rc = ExecRwCommand(cmd, index, resp, resp.length, DefaultTout);
			if (LastError == ERROR_SUCCESS) {
				// A valid reply is D5 43 followed by a status byte.
				if ((rc < 3) || (resp[0] != (byte)0xD5) || (resp[1] != 0x43)) {
					LastError = ERROR_IO;
				}
			}
			// Status Check
			if (LastError == ERROR_SUCCESS) {
				Pn533Status = resp[2];
				if ( ((Pn533Status & 0x3F) == 1) ) {//Timeout
					LastError = ERROR_TIMEOUT;
				} else if ( ((Pn533Status & 0x3F) != 0)) {//other Pn533Error
					LastError = ERROR_STATUS;
				}
			}

			if (LastError == ERROR_SUCCESS) {
				responseSize = rc - 3;
				// rc − 3 is the card's data without the echo and status bytes, e.g. a 12-byte
				// reply yields 9 bytes.
				if (responseSize > response.length) {
					LastError = ERROR_OVERFLOW;
				} else {
					CopyMemory(response, 0, resp, 3, responseSize);
				}
			}
		}

		DefaultTout = tout;
		log(String.format("--- cardCommandThru  err:%d", LastError));
		if (LastError == ERROR_SUCCESS) {
			if (responseSize > 0) {
				dump(response, responseSize);
			}
		} else {
			responseSize = 0;
		}

		return responseSize;
	}

	/*
	 * Set RF timeout
	 *   timeout[msec]  timeout_code  command timeout[msec]
	 *   <=51	0x0A   51(+1000)msec
	 *   <=102	0x0B  102(+1000)msec
	 *   <=204	0x0C  204(+1000)msec
	 *   <=409	0x0D  409(+1000)msec
	 *   <=819	0x0E  819(+1000)msec
	 *   <=1640	0x0F 1640(+1000)msec
	 *   >1640	0x10 3280(+1000)msec
	 */
	private boolean setInTimeout(int timeout) {
		int respSize = 0;
		byte cmd[] = new byte[100];
		byte resp[] = new byte[100];
		byte tout;
		int pcmd_timeout;
		// Rounds the requested milliseconds up to the next step of the table above. Examples: 300
		// falls in the >204 step, giving code 0x0D and 409 ms, so DefaultTout becomes 1409. The
		// default 6000 gives code 0x10, 3280 ms and a DefaultTout of 4280.
		if(timeout > 3280){
			tout = 0x10;
            pcmd_timeout = 3280;
		}else if(timeout > 1640){
			tout = 0x10;
            pcmd_timeout = 3280;
		}else if(timeout > 819){
			tout = 0x0F;
            pcmd_timeout = 1640;
		}else if(timeout > 409){
			tout = 0x0E;
            pcmd_timeout = 819;
		}else if(timeout > 204){
			tout = 0x0D;
            pcmd_timeout = 409;
		}else if(timeout > 102){
			tout = 0x0C;
            pcmd_timeout = 204;
		}else if(timeout > 51){
			tout = 0x0B;
            pcmd_timeout = 102;
		}else{
			tout = 0x0A;
            pcmd_timeout = 51;
		}
		log(String.format("+++ setInTimeout  timeout:%d ->%d %02X->%02X",timeout,pcmd_timeout,RfTimeout,tout));
		// DefaultTout is rewritten before the cache check, so the bulk read waits for the RF
		// timeout plus 1000 ms even when no command is sent.
		DefaultTout = pcmd_timeout + TIMEOUT_INTERNAL_CMD;

		// Skips the RFConfig round trip when the reader already holds this code; RfTimeout starts
		// at 0xFF, so the first call always sends it.
		if (RfTimeout == tout) {
			return true;
		}

		// RFConfig
		int index = 0;
		// RFConfig item 0x02 with bytes 0x00, 0x0B and the chosen code; only the third of these
		// changes with the timeout.
		cmd[index++] = (byte)0xD4;
		cmd[index++] = 0x32;
		cmd[index++] = 0x02;
		cmd[index++] = 0x00;
		cmd[index++] = 0x0B;
		cmd[index++] = tout;

		// LastError is not reset here, so an error left by the caller also skips the command and
		// returns false.
		if (LastError == ERROR_SUCCESS) {
			respSize = ExecRwCommand(cmd, index, resp, resp.length, TIMEOUT_INTERNAL_CMD);
			if ((LastError == ERROR_SUCCESS) && ((respSize < 2) ||
					(ByteToInt(resp[0]) != ByteToInt(cmd[0])+1) ||
					(ByteToInt(resp[1]) != ByteToInt(cmd[1])+1))) {
				LastError = ERROR_IO;
			}
		}

		log(String.format("--- setInTimeout  rc%d",LastError));
		if (LastError == ERROR_SUCCESS) {
			// The cache is updated only after the reader has accepted the code, so a failed
			// attempt will be tried again next time.
			RfTimeout = tout;
			return true;
		} else {
			return false; // send or receive error
		}
	}

	/*
	 * send a reader command
	 *  command : reader command without the leading D4
	 *  commandSize : the length of the command
	 *  response : response information
	 *  retval >0 : the length of response
	 *        =0 : failure
	 */
	public synchronized int rwCommand( byte[] command,
			int commandSize,
			byte[] response){
		// Sends a raw reader command the same way ExecRwCommand does, but always in an extended
		// frame. It adds the leading 0xD4 itself, does not check the response code, and waits up
		// to DefaultTout. It returns the reply with D5 removed, so response[0] is the response
		// code.
		byte cmd[] = new byte[300];
		byte resp[] = new byte[300];
		int cmdSize = 0;
		int respLen = 0;

		log(String.format("+++ rwCommand len=%d",commandSize));
		dump(command,commandSize);
		LastError = ERROR_SUCCESS;

		if (!bOpen) {
			LastError = ERROR_NOT_OPEN;
			log(String.format("--- rwCommand  err:%d", LastError));
			return 0;
		}

		// 264 bytes at most: 8 header bytes + 1 + 264 data bytes + 2 trailer bytes = 275, which
		// fits the 300-byte frame buffer.
		if (commandSize > (300 - 36)) { // too large data size to pass through at once
			LastError = ERROR_PARAMETER;
			log(String.format("--- rwCommand  err:%d", LastError));
			return 0;
		}

		if (LastError == ERROR_SUCCESS) {
			int i;
			int sum;
			cmdSize = 0;

			// header (extended frame)
			cmd[cmdSize++] = 0x00;
			cmd[cmdSize++] = 0x00;
			cmd[cmdSize++] = (byte) 0xff;
			cmd[cmdSize++] = (byte) 0xff;
			cmd[cmdSize++] = (byte) 0xff;
			// The length counts the added 0xD4, e.g. a 2-byte command gives 00 03 with checksum
			// 256 − 0 − 3 = 0xFD.
			byte len1 = IntToByte((commandSize + 1) / 256);
			cmd[cmdSize++] = len1;
			byte len2 = IntToByte((commandSize + 1) & 0xFF);
			cmd[cmdSize++] = len2;
			cmd[cmdSize++] = IntToByte(256 - (len1 & 0xFF) - (len2 & 0xFF));

			// command data
			sum = 0;
			// The added 0xD4 is counted in the data checksum, just like the caller's bytes.
			cmd[cmdSize++] = (byte)0xD4;
			sum += 0xD4;
			for (i = 0; i < commandSize; i++) {
				cmd[cmdSize++] = command[i];
				sum += ByteToInt(command[i]);
			}

			// terminator
			cmd[cmdSize++] = IntToByte(256 - (sum & 0xFF)); // dcs
			cmd[cmdSize++] = 0x00;
		}

		// send command
		if (LastError == ERROR_SUCCESS) {
			int rc;
			log("Send:");
			dump(cmd,cmdSize);
			rc = UsbConn.bulkTransfer(OutEP, cmd, cmdSize, TIMEOUT_SEND_CMD);
			log(String.format(" bulkOut: rc:%d",rc));
			if (rc != cmdSize) {
				LastError = ERROR_IO;
			}
		}

		if ((LastError == ERROR_SUCCESS) && (cmdSize % 64) == 0) {
			int rc;
			log("Send(ZLP):");
			rc = UsbConn.bulkTransfer(OutEP, cmd, 0, TIMEOUT_SEND_CMD);
			log(String.format(" bulkOut(ZLP): rc:%d",rc));
			if (rc != 0) {
				LastError = ERROR_IO;
			}
		}

		// recv Ack
		if (LastError == ERROR_SUCCESS) {
			int rc;
			rc = UsbConn.bulkTransfer(InEP, resp, resp.length, TIMEOUT_ACK);
			log(String.format(" bulkIn(ACK): rc:%d",rc));
			if (rc < 0) {
				LastError = ERROR_IO;
			} else {
				dump(resp,rc);
				if (rc == 6) {
					if ( (resp[0] != 0x00) ||
							(resp[1] != 0x00) ||
							(resp[2] != (byte)0xFF)||
							(resp[3] != 0x00) ||
							(resp[4] != (byte)0xFF)||
							(resp[5] != 0x00) ) {
						// ack error
						LastError = ERROR_IO;
					}
				} else {
					// ack length error
					LastError = ERROR_IO;
				}
			}
		}

		// receive response
		if (LastError == ERROR_SUCCESS) {
			int rc;
			// There is no setInTimeout here, so the reply wait is whatever DefaultTout holds at
			// the time of the call.
			rc = UsbConn.bulkTransfer(InEP, resp, resp.length, DefaultTout);
			log(" bulkIn(RESP): rc:" + String.format("%d", rc) + "\n");
			if (rc < 0) {
				// Send Ack
				log("Send(ACK):");
				dump(ackFrame, ackFrame.length);
				rc = UsbConn.bulkTransfer(OutEP, ackFrame, ackFrame.length, TIMEOUT_SEND_CMD);
				log(String.format(" bulkOut(ACK): rc:%d", rc));
				LastError = ERROR_IO;
			} else {
				dump(resp,rc);
				if ( (rc == 8) &&
						(resp[0] == 0x00) &&
						(resp[1] == 0x00) &&
						(resp[2] == (byte)0xFF)&&
						(resp[3] == 0x01) &&
						(resp[4] == (byte)0xFF)&&
						(resp[5] == 0x7F) &&
						(resp[6] == (byte)0x81)&&
						(resp[7] == 0x00) ) {
					LastError = ERROR_PARAMETER;
				} else if (rc < 7) {
					// frame too short
					LastError = ERROR_IO;
				}
			}
			if ( (LastError == ERROR_SUCCESS) &&
					( (resp[0] != 0x00) ||
							(resp[1] != 0x00) ||
							(resp[2] != (byte)0xFF) )) {
				// header error
				LastError = ERROR_IO;
			}

			// response frame processing
			if (LastError == ERROR_SUCCESS) {
				boolean bExtFrame;
				int lcs = 0;

				// check length
				if ((resp[3] == (byte)0xFF) && (resp[4] == (byte)0xFF)) {
					// extended frame
					bExtFrame = true;
					respLen = ByteToInt(resp[5]) * 256 + ByteToInt(resp[6]);
					lcs = ByteToInt(resp[5]) + ByteToInt(resp[6]) + ByteToInt(resp[7]);
				} else {
					// normal frame
					bExtFrame = false;
					respLen = ByteToInt(resp[3]);
					lcs = ByteToInt(resp[3]) + ByteToInt(resp[4]);
				}

				if ((lcs % 256) != 0) {
					// length data error
					log(String.format("LCS ERROR. LCS:%d",lcs));
					LastError = ERROR_IO;
				}
				if ((LastError == ERROR_SUCCESS) && (respLen < 2)) {
					// subResp at least 2 bytes
					// length data error
					log(String.format("Response Length ERROR. len:%d",respLen));
					LastError = ERROR_IO;
				}

				if (LastError == ERROR_SUCCESS) {
					// D5 is not copied, so respLen − 1 bytes must fit; e.g. a 5-byte reply needs
					// room for 4.
					if (respLen - 1 > response.length) {
						// size over
						LastError = ERROR_OVERFLOW;
					} else {
						int dcs = 0;
						int i = 0;

						if (bExtFrame) {
							for (i = 0; i < respLen; i++) {
								// skip PN53X response code(D5)
								if(i > 0){
									response[i - 1] = resp[i + 8];
								}
								dcs += ByteToInt(resp[i + 8]);
							}
							dcs += ByteToInt(resp[i + 8]);
						} else {
							for (i = 0; i < respLen; i++) {
								// skip PN53X response code(D5)
								if(i > 0){
									response[i - 1] = resp[i + 5];
								}
								dcs += ByteToInt(resp[i + 5]);
							}
							dcs += ByteToInt(resp[i + 5]);
						}

						if ((dcs % 256) != 0) {
							// dcs error
							log(String.format("DCS ERROR. DCS:%d",dcs));
							LastError = ERROR_IO;
						}
					}
				}
			}
		}
		int rc = 0;
		if(LastError == ERROR_SUCCESS){
			// For example, a 5-byte reply D5 0D p q r returns 4, with response holding 0D p q r.
			rc = respLen  - 1; // Response ResponseCode(D5:1byte)
		}
		log(String.format("--- rwCommand  rc:%d",rc));
		if (rc > 0) {
			dump(response, rc);
		}
		return rc; // Read Data
	}

	private void CopyMemory(byte[] dst, int dstOff,
			byte[] src, int srcOff,
			int size) {
		// Takes the destination first, the opposite order to System.arraycopy, which it calls with
		// the arguments swapped.
		System.arraycopy(src, srcOff, dst, dstOff, size);
	}

	private int ByteToInt(byte b) {
		// Reads a byte as unsigned, e.g. (byte)0xD5, which is −43, becomes 213, so checksums and
		// lengths add up correctly.
		return b & 0xFF;
	}

	private byte IntToByte(int i) {
		// Keeps only the low 8 bits, e.g. 300 becomes 44 and 256 becomes 0.
		return (byte) i;
	}

	synchronized private void sleep(long msec) {
		try {
			// wait releases this object's monitor for the pause; an interrupt ends the pause early
			// and is not passed on.
			wait(msec);
		} catch (InterruptedException ie) {
		}
	}

	private void log(Object s){
		boolean bLogOut = false;
		// Output goes to Android's debug log only when bLogOut is true; with the local false
		// value, log and dump print nothing.
		if (bLogOut) {
			Log.d("NtNfcRw", "NtNfcRw:" + s.toString());
		}
	}

	private void dump(byte[] b, int len) {
		if (len == 0) return;

		int i;
		int w = 16;

		// Each line shows a three-digit hex offset and up to 16 bytes, with a dash between the two
		// groups of eight; e.g. 20 bytes give two lines, at 000 and 010.
		for (i = 0; i < len; i+=w) {
			String s;
			int j;
			s = String.format("  %03X : ", i);
			for (j = 0; j < w && (i + j < len); j++) {
				if (j > 0 && j % 8 == 0) {
					s = s + "- ";
				}
				s = s + String.format("%02X ", b[i + j]);
			}
			log(s);
		}
	}
}
