package com.elvefen.huzza.utility;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides static methods for building TLV , and to check if a byte buffer is a TLV. 
 */
public class TLV 
{
	/**
	 * Build tag-length-value style buffer with normal title and value.<br>
	 * The <b>title length</b> should be 2-byte.<br>
	 * The length of <b>value</b> is dynamic.<br>
	 * The 4-byte format of integer is used to save the <b>value length</b> information.<br>
	 * 
	 * @param title
	 *            2-byte title information
	 * @param value
	 *            property data value
	 * 
	 * @return
	 * 				TLV buffer
	 * 
	 * @throws TlvException
	 * 				There are some wrong process.
	 *             
	 * */
	public static byte[] builder(byte[] title, byte[] value)
	{
		if (title == null)
		{
			throw new TlvException("Title should not be null.");
		}
		
		if (title.length != T_LENGTH)
		{
			throw new TlvException("Title should be 2 bytes length.");
		}
		
		if (value == null)
		{
			throw new TlvException("Value should not be null.");
		}
		
		if (value.length == 0)
		{
			throw new TlvException("Value should not be empty.");
		}
		
		// Layout is 2-byte title, 4-byte big-endian length, then the value; a 3-byte value gives a
		// 9-byte buffer.
		ByteBuffer byteBuffer = ByteBuffer.allocate(HEADER_LENGTH + value.length);
		// ByteBuffer writes the int big-endian, which matches how Util.byteToInt reads the length
		// back.
		byteBuffer.put(title).putInt(value.length).put(value);
		
		return byteBuffer.array();
	}
	
	/**
	 * Parse TLVs from buffer.
	 * 
	 * @param tlvBuffer
	 * 				The buffer will be parsed.
	 * 
	 * @return
	 * 				A list of {title, value} pairs
	 * 				
	 * @throws TlvException
	 * 				There are some wrong process.
	 * */
	public static List<byte[][]> parser(byte[] tlvBuffer)
	{
		List<byte[][]> tlvList = new ArrayList<byte[][]>();
		
		int bufferIndex = 0;
		// Entries must tile the buffer exactly; any trailing bytes that cannot form a full entry
		// throw instead of being ignored. An empty buffer returns an empty list, and a null buffer
		// throws NullPointerException.
		while (bufferIndex < tlvBuffer.length) 
		{
			// check length
			if (tlvBuffer.length < bufferIndex + T_LENGTH) 
			{
				throw new TlvException("is not match TLV format");
			}
			
			// get title
			byte[] title = ByteBuffer.allocate(T_LENGTH).put(tlvBuffer, bufferIndex, T_LENGTH).array();
			bufferIndex += T_LENGTH;
			
			// check length
			if (tlvBuffer.length < bufferIndex + L_LENGTH) 
			{
				throw new TlvException("is not match TLV format");
			}
			
			// get value size
			int valueSize = Util.byteToInt(ByteBuffer.allocate(L_LENGTH).put(tlvBuffer, bufferIndex, L_LENGTH).array());
			bufferIndex += L_LENGTH;
			
			// Zero is refused too, matching builder, which never writes an empty value.
			if (valueSize <= 0) {
				throw new TlvException("Value length should be positive " + valueSize);
			}
			
			// check length
			if (tlvBuffer.length - bufferIndex < valueSize) 
			{
				throw new TlvException("is not match TLV format");
			}
			
			// get value
			byte[] value = ByteBuffer.allocate(valueSize).put(tlvBuffer, bufferIndex, valueSize).array();
			bufferIndex += valueSize;
			
			// save to put in the list
			tlvList.add(new byte[][]{title, value});
		}

		return tlvList;
	}
	
	/**
	 * Check if a byte buffer is a TLV
	 * 
	 * @param tlvBuffer
	 * 
	 * @return
	 * 				return {@code true} if it's TLV style
	 * */
	public static boolean isTlvFormat(byte[] tlvBuffer)
	{
		if (tlvBuffer == null) 
		{
			Log.d(TAG, "isTlvFormat(): data should not be null");
			return false;
		}
		

		// Unlike parser, this accepts exactly one entry and nothing more.
		if (tlvBuffer.length < HEADER_LENGTH) 
		{
			Log.d(TAG, "isTlvFormat(): data is too short " + tlvBuffer.length);
			return false;
		}
		
		// get value size
		int valueSize = Util.byteToInt(ByteBuffer.allocate(L_LENGTH).put(tlvBuffer, T_LENGTH, L_LENGTH).array());
		if (valueSize <= 0) {
			Log.d(TAG, "isTlvFormat(): value length should be positive " + valueSize);
			return false;
		}

		// check length
		if (tlvBuffer.length != HEADER_LENGTH + valueSize)
		{
			Log.d(TAG, "isTlvFormat(): value length " + valueSize + " is not match to data length " + tlvBuffer.length);
			return false;
		}
		
		return true;
	}
	
	private static final String TAG = "TLV";
	private static final boolean DEBUG = true;

	public static final int T_LENGTH = 2;
	public static final int L_LENGTH = 4;
	/**
	 * 6 bytes: the 2-byte tag followed by the 4-byte length.
	 */
	public static final int HEADER_LENGTH = T_LENGTH + L_LENGTH;
	
	/**
	 * Occurs a {@code TlvException} when there are some invalid operation. 
	 * */
	public static class TlvException extends RuntimeException
	{
		TlvException(String message)
		{
			super(message);
		}
	}
}
