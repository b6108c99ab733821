/*
 * JUnit 4 tests that run WebMReaderParser.parseFile over a sample file and over small files
 * written from hex into a temporary folder. They check the state the parse leaves in a
 * WebMReaderContext: header, tracks, sample entries, an early stop from an overriding subclass,
 * debug trace output, the error for an oversized element, and the date value.
 */
package com.lanteza.wms.mediareader.webm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Date;
import java.util.HexFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebMReaderParserTest
{
	/**
	 * The path is relative, so it resolves against the working directory, which must contain
	 * example/.
	 */
	private static final String SAMPLE = "example/sample.webm";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The file is closed before returning, and the same context comes back, so a subclass passed
	 * in keeps its overrides and state.
	 */
	private static WebMReaderContext parse(String path, WebMReaderContext pContext) throws Exception
	{
		try (WebMRandomAccessFile reader = new WebMRandomAccessFile(path))
		{
			WebMReaderParser.parseFile(reader, pContext);
		}
		return pContext;
	}

	/**
	 * Spaces are removed before parsing, so byte groups can be spaced out for reading; each call
	 * creates a new file, which the TemporaryFolder rule deletes after the test.
	 */
	private String write(String hex) throws IOException
	{
		File file = folder.newFile();
		Files.write(file.toPath(), HexFormat.of().parseHex(hex.replace(" ", "")));
		return file.getPath();
	}

	/**
	 * Flags are not compared.
	 */
	private static void assertSample(WebMReaderContext.Sample sample, int type, long timecode, long dataPointer, int length, boolean isKey)
	{
		assertEquals(type, sample.type);
		assertEquals(timecode, sample.timecode);
		assertEquals(dataPointer, sample.dataPointer);
		assertEquals(length, sample.length);
		assertEquals(isKey, sample.isKey);
	}

	@Test
	public void headerInfoAndTracksOfSampleFile() throws Exception
	{
		WebMReaderContext pContext = parse(SAMPLE, new WebMReaderContext());

		assertEquals("webm", pContext.docType);
		assertEquals(1000000L, pContext.timecodeScale);
		assertEquals("Lavf59.27.100", pContext.muxingApp);
		assertEquals(2, pContext.tracks.size());
		WebMReaderContext.Track video = pContext.tracks.get(0);
		assertEquals("V_VP8", video.codecID);
		assertEquals(32L, video.pixelWidth);
		assertEquals(24L, video.pixelHeight);
		WebMReaderContext.Track audio = pContext.tracks.get(1);
		assertEquals("A_OPUS", audio.codecID);
		assertEquals(48000.0, audio.samplingFrequency, 0.0);
		assertEquals(1L, audio.channels);
		// After the parse, the video and audio track ids are expected to be set, not left at -1.
		assertEquals(1, pContext.getVideoTrackId());
		assertEquals(2, pContext.getAudioTrackId());
	}

	@Test
	public void sampleIndexOfSampleFile() throws Exception
	{
		WebMReaderContext pContext = parse(SAMPLE, new WebMReaderContext());

		assertEquals(61, pContext.samples.size());
		// Audio entries (type 2) and video entries (type 1) share one list, as entries 0 and 1
		// show.
		assertSample(pContext.samples.get(0), 2, 0L, 680L, 69, true);
		assertSample(pContext.samples.get(1), 1, 7L, 756L, 663, true);
		assertSample(pContext.samples.get(7), 1, 107L, 1735L, 191, false);
		assertSample(pContext.samples.get(60), 2, 1001L, 5337L, 73, true);
	}

	@Test
	public void clusterBlocksFromWrittenBytes() throws Exception
	{
		// tracks 1 (video) and 2 (audio); a cluster at 1000 with a SimpleBlock of track 1 at -2,
		// an unknown element that holds a SimpleBlock, a BlockGroup's Block of track 2 at +5, a BlockGroup's Block of track 1 at +20
		// with a ReferenceBlock, and a SimpleBlock of track 3 at +10
		String hex = "18538067 c0"
				+ " 1654ae6b 90 ae86d78101838101 ae86d78102838102"
				+ " 1f43b675 b2 e78203e8 a385 81 fffe 80 aa ec86a38481000080"
				+ " a08b 9b8114 a186 82 0005 00 bbcc a08a a185 81 0014 00 dd fb81ea a384 83 000a 00";
		WebMReaderContext pContext = parse(write(hex), new WebMReaderContext());

		// Four entries come from five blocks: the SimpleBlock inside the unknown element is
		// expected not to be indexed.
		assertEquals(4, pContext.samples.size());
		// The timecode is the cluster's 1000 plus the block's relative value, so 1000 + (-2) gives
		// 998.
		assertSample(pContext.samples.get(0), 1, 998L, 41L, 1, true);
		assertSample(pContext.samples.get(1), 2, 1005L, 61L, 2, true);
		// isKey is false for the Block whose group holds a ReferenceBlock; the group with none
		// counts as a key.
		assertSample(pContext.samples.get(2), 1, 1020L, 71L, 1, false);
		// Track 3 matches neither declared track, so its entry is expected with type 0 and length
		// 0.
		assertSample(pContext.samples.get(3), 0, 1010L, 81L, 0, false);
	}

	@Test
	public void stopAfterTracksKeepsTracksAndNoSample() throws Exception
	{
		// The anonymous subclass sets the stop flag at notifyTracksEnd; the tracks are kept, and
		// no cluster adds a sample.
		WebMReaderContext pContext = parse(SAMPLE, new WebMReaderContext()
		{
			@Override
			public void notifyTracksEnd()
			{
				setStopParsing(true);
			}
		});

		assertEquals(2, pContext.tracks.size());
		assertEquals(0, pContext.samples.size());
	}

	@Test
	public void debugTracePrintsElementNamesAndTrackUID() throws Exception
	{
		WebMReaderContext pContext = new WebMReaderContext();
		pContext.debugLog = true;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		// System.out is swapped to capture the trace and restored in finally, so a failure does
		// not leave later output going into the buffer.
		PrintStream out = System.out;
		System.setOut(new PrintStream(trace, true, "UTF-8"));
		try
		{
			parse(SAMPLE, pContext);
		}
		finally
		{
			System.setOut(out);
		}

		String text = trace.toString("UTF-8");
		assertTrue(text.contains("MATROSKA_ID_TRACKENTRY"));
		// The track UID is expected in the trace as lowercase hex after the element name.
		assertTrue(text.contains("MATROSKA_ID_TRACKUID: 90727d596aff5a93"));
	}

	@Test
	public void elementLargerThanFileIsRethrown() throws Exception
	{
		// an EBML header whose DocType claims 16 bytes where 2 are left
		String path = write("1a45dfa3 85 4282 90 7765");

		// The parse is expected to throw an IOException whose message begins with the prefix
		// below.
		IOException e = assertThrows(IOException.class, () -> parse(path, new WebMReaderContext()));
		assertTrue(e.getMessage().startsWith("Element size out of range"));
	}

	@Test
	public void dateUTCCountsNanosecondsFrom2001() throws Exception
	{
		// A Segment holding an Info with an 8-byte DateUTC; the parser is expected to turn that
		// count into the Date below.
		WebMReaderContext pContext = parse(write("18538067 90 1549a966 8b 4461 88 0b5e266e34acb200"), new WebMReaderContext());

		assertEquals(Date.from(Instant.parse("2026-12-16T17:20:37Z")), pContext.dateUTC);
	}
}
