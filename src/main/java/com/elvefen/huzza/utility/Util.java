package com.elvefen.huzza.utility;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Provides static methods to convert data.
 */
public class Util 
{
	/**
	 * Convert integer to byte array
	 * @param number
	 * @param size
	 * @return
	 * 			An byte array with input size
	 */
	public static byte[] intToByte(int number, int size) 
	{
        if (1 <= size && size <= INT_MAX_BYTE_SIZE)
        {
            // Writes the int big-endian into 4 bytes and keeps the low `size` bytes, e.g.
            // 0x01020304 with size 2 gives {0x03, 0x04}; higher bytes are dropped.
            return ByteBuffer.allocate(size).put(ByteBuffer.allocate(INT_MAX_BYTE_SIZE).putInt(number).array(), INT_MAX_BYTE_SIZE - size, size).array();
        }
        else
        {
            Log.w("Util.intToByte", "byte size is out of range");
            
            // Out-of-range sizes return an empty array instead of throwing, so callers must check
            // the length.
            return new byte[0];
        }
    }

	/**
	 * Convert integer to byte array
	 * @param number
	 * @return
	 * 			An byte array with {@link #INT_MAX_BYTE_SIZE}
	 */
	public static byte[] intToByte(int number) 
	{
        return intToByte(number, INT_MAX_BYTE_SIZE);
    }

	/**
	 * Convert byte array to integer
	 * @param bytes
	 * @return
	 * 			An integer
	 */
	public static int byteToInt(byte[] bytes) 
	{
        // Lengths 1 to 4 are allowed; a null array throws NullPointerException here.
        if (1 > bytes.length || bytes.length > INT_MAX_BYTE_SIZE)
        {
        	throw new IllegalArgumentException("byte array length is out of range (1~" + INT_MAX_BYTE_SIZE + ")");
        }
        
        int returnInt = 0;
        for (int i = 0; i < bytes.length; i++)
        {
            // Big-endian accumulation: {0x01, 0x00} gives 256. With 4 bytes and a high first byte
            // the result is negative; shorter arrays are always non-negative.
            returnInt = returnInt << 8;
            // The mask stops a negative byte from sign-extending, so 0xFF adds 255 rather than -1.
            returnInt += bytes[i] & 0xFF;
        }
        
        return returnInt;
    }

	/**
	 * Print to console log the byte array data with the name
	 * @param bytes
	 * @param name
	 */
	public static void showByteArray(byte[] bytes, String name) 
	{
        if (bytes == null)
        {
            Log.w("Util.showByteArray", "byte array should not be null");
            
            return;
        }
        
        if (name == null)
        {
            Log.w("Util.showByteArray", "name should not be null");
            
            return;
        }
        
        StringBuffer s = new StringBuffer(name + "[" + bytes.length + "]" + " = {".toString() + " ");
        
        for (int i = 0; i < bytes.length; i++)
        {
            // Pads 0 to 15 with a leading zero so every byte prints as two hex digits; negative
            // bytes already give two digits after masking.
            s.append("0x" + ((bytes[i] >= 0) && (bytes[i] <= 15) ? "0" : "") + Integer.toHexString(bytes[i] & 0xFF).toString());
            
            if (i != bytes.length - 1)
            {
                s.append(", ");
            }
        }
        s.append(" };");
        
        // The line can exceed the logcat limit, so it goes through the chunking logger.
        Util.showLargeStringWithInfoLogLevel(TAG, s.toString());
    }
	
	/**
	 * Print to console log the byte array data with name "byte"
	 * @param bytes
	 */
	public static void showByteArray(byte[] bytes) {
        showByteArray(bytes, "byte");
    }
	
	/**
	 * Print into logcat with INFO level, split into chunks of {@link #LOG_MAX_SIZE}
	 * @param tag
	 * @param string
	 */
	public static void showLargeStringWithInfoLogLevel(String tag, String string)
    {
        if (string == null)
        {
            Log.i(tag, " ");
        }        
        else if (string.length() <= LOG_MAX_SIZE)
        {
            Log.i(tag, string);
        }
        else
        {
            // A 9000-character string gives factor 2: chunks of 4000, 4000 and 1000.
            int factor = string.length() / LOG_MAX_SIZE;
            int tempLength = 0;
            int start = 0;
            
            for (int i = 0; i <= factor; i++)
            {
                if (i == factor)
                {
                    // When the length is an exact multiple of 4000, the last pass has length 0 and
                    // logs an empty line.
                    tempLength = string.length() % LOG_MAX_SIZE;
                }
                else
                {
                    tempLength = LOG_MAX_SIZE;
                }
                
                start = i * LOG_MAX_SIZE;
                String subString = string.substring(start, start + tempLength);
                Log.i(tag, subString);
            }
        }
    }
	
	/**
	 * Max size of integer in byte format
	 */
	public static final int INT_MAX_BYTE_SIZE = 4;
	
	/**
	 * Max size of a single console log line
	 */
	public static final int LOG_MAX_SIZE = 4000;
	
	/**
	 * TAG for logging
	 */
    private static final String TAG = "Util";
}
