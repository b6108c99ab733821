/*
 * Low-level readers over an IWebMRandomAccessReader for variable-length IDs and sizes, big-endian
 * unsigned and signed integers, floats, UTF-8 text, raw bytes and a relative skip. Each read
 * starts at the reader's current position and moves it past the bytes it consumes. Every read
 * except the skip goes through readBytes, which relies on readFully to fill the whole buffer.
 */
package com.lanteza.wms.mediareader.webm.util;

import com.lanteza.wms.mediareader.webm.WebMReaderContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class WebMReaderUtils
{
	// EBML variable-length integer: the leading zero bits of the first byte give its length of 1 to 8 bytes
	public static long readInt(IWebMRandomAccessReader reader, WebMReaderContext pContext, boolean keepMarker) throws IOException
	{
		// A zero first byte has no marker bit, which would mean a length of 9, so it is refused.
		int first = (int) readUnsignedLong(reader, pContext, 1);
		if (first == 0)
			throw new IOException("Invalid EBML variable-length integer at: " + (reader.getFilePointer() - 1));

		// first is 1 to 255, so it has 24 to 31 leading zeros in 32 bits, which gives a length of
		// 1 to 8; for example, 0x42 has 25, which gives 2.
		int length = Integer.numberOfLeadingZeros(first) - 23;
		// The mask 0xFF >> length clears the marker bit, so 0x42 with length 2 becomes 0x02; an ID
		// keeps the whole byte.
		long value = keepMarker ? first : first & (0xFF >> length);
		// The remaining length - 1 bytes are appended big-endian, so 0x42 0x86 reads as 0x286 for
		// a size and as 0x4286 for an ID.
		return value << (8 * (length - 1)) | readUnsignedLong(reader, pContext, length - 1);
	}

	public static long readElementId(IWebMRandomAccessReader reader, WebMReaderContext pContext) throws IOException
	{
		return readInt(reader, pContext, true);
	}

	public static long readElementSize(IWebMRandomAccessReader reader, WebMReaderContext pContext) throws IOException
	{
		return readInt(reader, pContext, false);
	}

	/**
	 * Size 0 yields 0; with more than 8 bytes, only the last 8 remain in the result.
	 */
	public static long readUnsignedLong(IWebMRandomAccessReader reader, WebMReaderContext pContext, int size) throws IOException
	{
		long value = 0;
		for (byte b : readBytes(reader, pContext, size))
			value = (value << 8) | (b & 0xFF);
		return value;
	}

	public static long readSignedLong(IWebMRandomAccessReader reader, WebMReaderContext pContext, int size) throws IOException
	{
		// Sign extension: for size 2 the shift is 48, so 0xFFFE becomes -2; for size 8 the shift
		// is 0 and the value is unchanged.
		int shift = 64 - 8 * size;
		return readUnsignedLong(reader, pContext, size) << shift >> shift;
	}

	public static double readDouble(IWebMRandomAccessReader reader, WebMReaderContext pContext, int size) throws IOException
	{
		// Size 4 is read as a float and size 8 as a double; any other size consumes its bytes and
		// returns 0.0.
		long bits = readUnsignedLong(reader, pContext, size);
		if (size == 4)
			return Float.intBitsToFloat((int) bits);
		return size == 8 ? Double.longBitsToDouble(bits) : 0.0;
	}

	public static String readUTF8(IWebMRandomAccessReader reader, WebMReaderContext pContext, int length) throws IOException
	{
		return new String(readBytes(reader, pContext, length), StandardCharsets.UTF_8);
	}

	public static byte[] readBytes(IWebMRandomAccessReader reader, WebMReaderContext pContext, int length) throws IOException
	{
		byte[] buffer = new byte[length];
		reader.readFully(buffer);
		return buffer;
	}

	public static void skipBytesLong(IWebMRandomAccessReader reader, long count) throws IOException
	{
		// Relative seek; on a RandomAccessFile, a seek past the end does not fail by itself, but
		// the next read does.
		reader.seek(reader.getFilePointer() + count);
	}
}
