/*
 * Turns a byte array into lowercase hex text, two digits per byte, through java.util.HexFormat.
 */
package com.lanteza.util;

import java.util.HexFormat;

public class BufferUtils
{
	public static String encodeHexString(byte[] buffer)
	{
		return HexFormat.of().formatHex(buffer);
	}
}
