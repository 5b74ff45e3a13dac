/*
 * Converts commands between an in-memory form and a nested TLV byte layout. builder encodes up to
 * ten numbered fields as inner TLV entries, concatenates them and wraps the result in one outer
 * entry titled PREFIX. parser walks the outer entries and hands each PREFIX value to
 * transContinuousTlvToCloudAgnetCommand, which rebuilds an instance. The title constants serve
 * both as wire titles and as indexes into the per-field arrays. Parsing marks absent integer
 * fields with -1 and absent string fields with null, and builder skips both, so a parsed command
 * with missing fields encodes back without them.
 */
package com.elvefen.huzza.plugin;

import android.util.Log;

import com.elvefen.huzza.utility.TLV;
import com.elvefen.huzza.utility.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CloudAgentCommand {

	private static final String TAG = "CloudAgentCommand";

	private static final boolean DEBUG = false;

	// PREFIX = 0xFFFF is for prefix of CloudAgentCommand in Common TLV format
	protected static final int PREFIX = 0xFFFF;
	/**
	 * Titles of the inner entries. Each is also an index into fieldTlvs and titleRepeatedCount,
	 * which both have ten slots, so a new title must stay below 10 or both arrays must grow.
	 */
	protected static final int CMD_TYPE = 0;
	protected static final int CLASS = 1;
	protected static final int CMD = 2;
	protected static final int VAL = 3;
	protected static final int PID = 4;
	protected static final int TIME = 5;
	protected static final int USER = 6;
	protected static final int NONCE = 7;
	protected static final int SERIAL = 8;
	protected static final int CODE = 9;

	/**
	 * When produced by the parser, integer fields hold -1 and string fields hold null for any
	 * entry that was absent, and showInfo relies on those markers to skip them.
	 */
	public final int cmdType;
	public final int classes;
	public final String val;
	public final String cmd;
	public final String pid;
	public final String time;
	public final String user;
	public final String nonce;
	public final String serial;
	public final int code;

	/**
	 * 
	 * @param cmdType
	 *            command type
	 * @param clss
	 *            class
	 * @param pid
	 *            PID
	 * @param time
	 *            time
	 * @param user
	 *            user
	 * @param nonce
	 *            nonce
	 * @param serial
	 *            serial
	 * @param code
	 *            status code
	 */

	public CloudAgentCommand(int cmdType, int clss, String cmd, String val,
			String pid, String time, String user, String nonce, String serial,
			int code) {

		this.cmdType = cmdType;
		this.classes = clss;
		this.cmd = cmd;
		this.val = val;
		this.pid = pid;
		this.time = time;
		this.user = user;
		this.nonce = nonce;
		this.serial = serial;
		this.code = code;

	}

	/**
	 * Logs only the fields that are present under the -1/null convention. VAL goes through
	 * Util.showLargeStringWithInfoLogLevel rather than Log.i.
	 */
	public void showInfo() {
		if (cmdType != -1) {
			Log.i(TAG, "CMD_TYPE = " + cmdType);
		}
		if (classes != -1) {
			Log.i(TAG, "   CLASS = " + classes);
		}
		if (cmd != null) {
			Log.i(TAG, "     CMD = " + cmd);
		}
		if (val != null) {
			Util.showLargeStringWithInfoLogLevel(TAG, "     VAL = " + val);
		}
		if (pid != null) {
			Log.i(TAG, "     PID = " + pid);
		}
		if (time != null) {
			Log.i(TAG, "    TIME = " + time);
		}
		if (user != null) {
			Log.i(TAG, "    USER = " + user);
		}
		if (nonce != null) {
			Log.i(TAG, "   NONCE = " + nonce);
		}
		if (serial != null) {
			Log.i(TAG, "  SERIAL = " + serial);
		}
		if (code != -1) {
			Log.i(TAG, "    CODE = " + code);
		}
	}

	/**
	 * Build the CloudAgent Command byte array
	 * 
	 * @param cmdType
	 * @param clss
	 * @param cmd
	 * @param val
	 * @param pid
	 * @param time
	 * @param user
	 * @param nonce
	 * @param serial
	 * @param code
	 * @return
	 */
	public static byte[] builder(int cmdType, int clss, String cmd, String val,
			String pid, String time, String user, String nonce, String serial,
			int code) {

		// Holds one slot per title, filled only for fields that pass their check and encode
		// without error. continuousTlvLength accumulates the exact size of the filled slots so
		// that the merge buffer below fits them.
		byte[][] fieldTlvs = new byte[10][];
		int continuousTlvLength = 0;
		// CMD_TYPE must be in 0x0000~0xFFFF
		if (cmdType >= 0x0000 && cmdType <= 0xFFFF) {
			try {
				fieldTlvs[CMD_TYPE] = TLV.builder(Util.intToByte(CMD_TYPE, 2),
						Util.intToByte(cmdType, 2));

				// The length is added only after a successful build, so a field that throws leaves
				// its slot null and the total unchanged.
				continuousTlvLength += fieldTlvs[CMD_TYPE].length;
			} catch (TLV.TlvException e) {
				Log.w(TAG, "CMD_TYPE " + e.getMessage());
			}
		} else {
			// Reached by the -1 absent marker as well as by real overflows such as 0x10000. The
			// field is omitted and the rest of the command is still built.
			Log.w(TAG, "CMD_TYPE is out of range (0x0000~0xFFFF)");
		}

		// CLASS must be in 0x0000~0xFFFF
		if (clss >= 0x0000 && clss <= 0xFFFF) {
			try {
				fieldTlvs[CLASS] = TLV.builder(Util.intToByte(CLASS, 2),
						Util.intToByte(clss, 2));
				continuousTlvLength += fieldTlvs[CLASS].length;
			} catch (TLV.TlvException e) {
				Log.w(TAG, "CLASS " + e.getMessage());
			}
		} else {
			Log.w(TAG, "CLASS is out of range (0x0000~0xFFFF)");
		}

		// CMD (not null)
		if (cmd != null && cmd.length() > 0) {
			// Empty strings are treated like null and omitted. The text is encoded with the
			// platform default charset, matching the new String decoding in the parser.
			try {
				fieldTlvs[CMD] = TLV.builder(Util.intToByte(CMD, 2),
						cmd.getBytes());

				continuousTlvLength += fieldTlvs[CMD].length;
			} catch (TLV.TlvException e) {
				Log.w(TAG, "CMD " + e.getMessage());
			}
		}

		// VAL (not null)
		if (val != null && val.length() > 0) {
			try {
				fieldTlvs[VAL] = TLV.builder(Util.intToByte(VAL, 2),
						val.getBytes());

				continuousTlvLength += fieldTlvs[VAL].length;
			} catch (TLV.TlvException e) {
				Log.w(TAG, "VAL " + e.getMessage());
			}
		}

		// PID (not null)
		if (pid != null && pid.length() > 0) {
			try {
				fieldTlvs[PID] = TLV.builder(Util.intToByte(PID, 2),
						pid.getBytes());

				continuousTlvLength += fieldTlvs[PID].length;
			} catch (TLV.TlvException e) {
				Log.w(TAG, "PID " + e.getMessage());
			}
		}

		// TIME (not null)
		if (time != null && time.length() > 0) {
			try {
				fieldTlvs[TIME] = TLV.builder(Util.intToByte(TIME, 2),
						time.getBytes());

				continuousTlvLength += fieldTlvs[TIME].length;
			} catch (TLV.TlvException e) {
				Log.w(TAG, "TIME " + e.getMessage());
			}
		}

		// USER (not null)
		if (user != null && user.length() > 0) {
			try {
				fieldTlvs[USER] = TLV.builder(Util.intToByte(USER, 2),
						user.getBytes());

				continuousTlvLength += fieldTlvs[USER].length;
			} catch (TLV.TlvException e) {
				Log.w(TAG, "USER " + e.getMessage());
			}
		}

		// NONCE (not null)
		if (nonce != null && nonce.length() > 0) {
			try {
				fieldTlvs[NONCE] = TLV.builder(Util.intToByte(NONCE, 2),
						nonce.getBytes());

				continuousTlvLength += fieldTlvs[NONCE].length;
			} catch (TLV.TlvException e) {
				Log.w(TAG, "NONCE " + e.getMessage());
			}
		}

		// SERIAL (not null)
		if (serial != null && serial.length() > 0) {
			try {
				fieldTlvs[SERIAL] = TLV.builder(Util.intToByte(SERIAL, 2),
						serial.getBytes());

				continuousTlvLength += fieldTlvs[SERIAL].length;
			} catch (TLV.TlvException e) {
				Log.w(TAG, "SERAIL " + e.getMessage());
			}
		}

		// CODE must be in 0x0000~0xFFFF
		if (code >= 0x0000 && code <= 0xFFFF) {
			try {
				fieldTlvs[CODE] = TLV.builder(Util.intToByte(CODE, 2),
						Util.intToByte(code, 2));

				continuousTlvLength += fieldTlvs[CODE].length;
			} catch (TLV.TlvException e) {
				Log.w(TAG, "CODE " + e.getMessage());
			}
		} else {
			Log.w(TAG, "CODE is out of range (0x0000~0xFFFF)");
		}

		// *** Merge each TLV into one byte array ***
		byte[] value;
		/*
		 * Continuous TLV byte buffer Purpose: merge each TLV into one byte
		 * array
		 */
		ByteBuffer byteBuffer = ByteBuffer.allocate(continuousTlvLength);

		// Slots are visited in title order, so the output runs from CMD_TYPE to CODE, and null
		// slots for skipped fields are left out. Example: if only cmdType and code are valid, the
		// buffer holds just those two entries and is sized exactly by continuousTlvLength.
		for (byte[] tlvByteArray : fieldTlvs) {
			if (tlvByteArray != null) {
				byteBuffer.put(tlvByteArray);
			}
		}
		// With every field skipped, the total is 0 and value is an empty array, which is still
		// wrapped below.
		value = byteBuffer.array();

		// Wraps the concatenated entries in a single outer entry titled PREFIX. Unlike the
		// per-field calls, this one is not inside a try, so anything it throws reaches the caller.
		return TLV.builder(Util.intToByte(PREFIX, 2), value);
	};

	/**
	 * Parse the byte array of CloudAgent command
	 * 
	 * @param TlvByteArray
	 * @return
	 * @throws TLV.TlvException
	 */
	public static List<CloudAgentCommand> parser(byte[] TlvByteArray)
			throws TLV.TlvException {

		List<CloudAgentCommand> cloudAgentCommandList = new ArrayList<CloudAgentCommand>();
		byte[][] tlvPair;
		byte[] title;
		byte[] valueByteArray;

		// Any TlvException from splitting the input propagates to the caller, and no partial list
		// is returned.
		List<byte[][]> tlvPairList = TLV.parser(TlvByteArray);

		for (int i = 0; i < tlvPairList.size(); i++) {
			tlvPair = tlvPairList.get(i);
			title = tlvPair[0];
			valueByteArray = tlvPair[1];

			// Only outer entries titled PREFIX produce a command, kept in input order. Other
			// titles are skipped silently, so input without a PREFIX entry yields an empty list.
			switch (Util.byteToInt(title)) {
			case PREFIX:
				cloudAgentCommandList
						.add(transContinuousTlvToCloudAgnetCommand(valueByteArray));
				break;
			}
		}
		return cloudAgentCommandList;
	}

	/**
	 * Decodes the inner entries of one PREFIX value into a command. Repeated titles keep the last
	 * value: for two CMD entries "a" then "b", the second logs that "a" is abandoned and cmd ends
	 * as "b". Unknown titles are logged and ignored, and titles never seen keep their -1 or null
	 * markers.
	 */
	private static CloudAgentCommand transContinuousTlvToCloudAgnetCommand(
			byte[] continuousTlvByteArray) throws TLV.TlvException {

		List<byte[][]> tlvPairList;
		byte[][] tlvPair;
		byte[] title;
		byte[] valueByteArray;

		int cmdType = -1;
		int clss = -1;
		int code = -1;

		String cmd = null;
		String val = null;
		String pid = null;
		String time = null;
		String user = null;
		String nonce = null;
		String serial = null;

		// Count the title repeated
		int titleRepeatedCount[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		// An inner parse failure propagates through parser as well, so one bad command fails the
		// whole list.
		tlvPairList = TLV.parser(continuousTlvByteArray);

		for (int i = 0; i < tlvPairList.size(); i++) {

			tlvPair = tlvPairList.get(i);
			title = tlvPair[0];
			valueByteArray = tlvPair[1];

			switch (Util.byteToInt(title)) {
			case CMD_TYPE:
				if (titleRepeatedCount[CMD_TYPE] > 0) {
					Log.w(TAG, "CMD_TYPE is repeated. " + cmdType
							+ " is abandoned");
				}
				cmdType = Util.byteToInt(valueByteArray);
				titleRepeatedCount[CMD_TYPE]++;
				break;

			case CLASS:
				if (titleRepeatedCount[CLASS] > 0) {
					Log.w(TAG, "CLASS is repeated. " + clss + " is abandoned");
				}
				clss = Util.byteToInt(valueByteArray);
				titleRepeatedCount[CLASS]++;
				break;

			case CMD:
				if (titleRepeatedCount[CMD] > 0) {
					Log.w(TAG, "CMD is repeated. " + cmd + " is abandoned");
				}
				// Decoded with the platform default charset, the same one getBytes used in
				// builder.
				cmd = new String(valueByteArray, 0, valueByteArray.length);
				titleRepeatedCount[CMD]++;
				break;

			case VAL:
				if (titleRepeatedCount[VAL] > 0) {
					Log.w(TAG, "VAL is repeated. " + val + " is abandoned");
				}
				val = new String(valueByteArray, 0, valueByteArray.length);
				titleRepeatedCount[VAL]++;
				break;

			case PID:
				if (titleRepeatedCount[PID] > 0) {
					Log.w(TAG, "PID is repeated. " + pid + " is abandoned");
				}
				pid = new String(valueByteArray, 0, valueByteArray.length);
				titleRepeatedCount[PID]++;
				break;

			case TIME:
				if (titleRepeatedCount[TIME] > 0) {
					Log.w(TAG, "TIME is repeated. " + time + " is abandoned");
				}
				time = new String(valueByteArray, 0, valueByteArray.length);
				titleRepeatedCount[TIME]++;
				break;

			case USER:
				if (titleRepeatedCount[USER] > 0) {
					Log.w(TAG, "USER is repeated. " + user + " is abandoned");
				}
				user = new String(valueByteArray, 0, valueByteArray.length);
				titleRepeatedCount[USER]++;
				break;

			case NONCE:
				if (titleRepeatedCount[NONCE] > 0) {
					Log.w(TAG, "NONCE is repeated. " + nonce + " is abandoned");
				}
				nonce = new String(valueByteArray, 0, valueByteArray.length);
				titleRepeatedCount[NONCE]++;
				break;

			case SERIAL:
				if (titleRepeatedCount[SERIAL] > 0) {
					Log.w(TAG, "SERIAL is repeated. " + serial
							+ " is abandoned");
				}
				serial = new String(valueByteArray, 0, valueByteArray.length);
				titleRepeatedCount[SERIAL]++;
				break;

			case CODE:
				if (titleRepeatedCount[CODE] > 0) {
					Log.w(TAG, "CODE is repeated. " + code + " is abandoned");
				}
				code = Util.byteToInt(valueByteArray);
				titleRepeatedCount[CODE]++;
				break;

			default:
				Log.w(TAG, "Unknown Title");
				Util.showByteArray(title, "title");
				break;
			}
		}

		// Every parsed entry funnels into this one constructor call, so an inner list with no
		// known titles still yields a command with all fields absent.
		CloudAgentCommand cloudAgentCommand = new CloudAgentCommand(cmdType,
				clss, cmd, val, pid, time, user, nonce, serial, code);

		return cloudAgentCommand;
	}
}
