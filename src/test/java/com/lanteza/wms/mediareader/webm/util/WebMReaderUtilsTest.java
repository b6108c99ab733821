/*
 * JUnit 4 tests that write hex bytes to a temporary file and call the WebMReaderUtils readers
 * directly. They check variable-length IDs and sizes, the refusal of a zero first byte, sign
 * extension, and 4- and 8-byte floats. Reads run back to back, so each assertion relies on the
 * ones before it consuming the right number of bytes.
 */
package com.lanteza.wms.mediareader.webm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.lanteza.wms.mediareader.webm.WebMReaderContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HexFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebMReaderUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The context is only passed through to each read.
	 */
	private final WebMReaderContext pContext = new WebMReaderContext();

	private WebMRandomAccessFile open(String hex) throws IOException
	{
		File file = folder.newFile();
		Files.write(file.toPath(), HexFormat.of().parseHex(hex.replace(" ", "")));
		return new WebMRandomAccessFile(file.getPath());
	}

	@Test
	public void idKeepsItsMarkerWhileSizeLosesIt() throws IOException
	{
		try (WebMRandomAccessFile reader = open("a3 4286 1a45dfa3 010000000000012c"))
		{
			assertEquals(0xA3L, WebMReaderUtils.readElementId(reader, pContext));
			assertEquals(0x4286L, WebMReaderUtils.readElementId(reader, pContext));
			assertEquals(0x1A45DFA3L, WebMReaderUtils.readElementId(reader, pContext));
			// First byte 0x01 has seven leading zeros in 8 bits, so seven more bytes follow and
			// the whole 8 bytes form the ID.
			assertEquals(0x010000000000012CL, WebMReaderUtils.readElementId(reader, pContext));

			// Rewinding rereads the same bytes as sizes, which drop the marker bit, so 0xA3 gives
			// 0x23 and 0x4286 gives 0x286.
			reader.seek(0);
			assertEquals(0x23L, WebMReaderUtils.readElementSize(reader, pContext));
			assertEquals(0x286L, WebMReaderUtils.readElementSize(reader, pContext));
			assertEquals(0xA45DFA3L, WebMReaderUtils.readElementSize(reader, pContext));
			assertEquals(0x12CL, WebMReaderUtils.readElementSize(reader, pContext));
		}
	}

	@Test
	public void zeroFirstByteIsRefused() throws IOException
	{
		// The first byte 0x00 has no marker bit, so readInt throws before reading 0x81.
		try (WebMRandomAccessFile reader = open("00 81"))
		{
			assertThrows(IOException.class, () -> WebMReaderUtils.readElementSize(reader, pContext));
		}
	}

	@Test
	public void signedIntegersAndFloats() throws IOException
	{
		try (WebMRandomAccessFile reader = open("fffe 40490fdb 400921fb54442d18"))
		{
			assertEquals(-2L, WebMReaderUtils.readSignedLong(reader, pContext, 2));
			assertEquals(3.1415927f, WebMReaderUtils.readDouble(reader, pContext, 4), 0.0);
			assertEquals(Math.PI, WebMReaderUtils.readDouble(reader, pContext, 8), 0.0);
		}
	}
}
