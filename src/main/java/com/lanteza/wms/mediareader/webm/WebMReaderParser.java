/*
 * Walks a WebM file as a tree of EBML elements: at each level it reads an element ID and size,
 * then either descends into a known container or skips the payload by its declared size. It
 * reports what it finds to a WebMReaderContext through notify calls. parseFile handles the top
 * level and hands the header and segment to their own methods. The segment branches to seek head,
 * info, tracks and clusters, and clusters branch to blocks. Every container method starts at the
 * reader's current position and stops once it has consumed its holder size, reached end of file or
 * been asked to stop by the context. The context is shared state: track entries store the audio
 * and video track numbers and clusters store their timecode, and block parsing reads both, so
 * Tracks must be parsed before the clusters whose samples should be typed.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.IWebMRandomAccessReader;
import com.lanteza.wms.mediareader.webm.util.WebMReaderUtils;

import java.io.IOException;
import java.util.Date;

public class WebMReaderParser
{
	/**
	 * Process-wide trace switch. When true, every parse prints to standard output, in addition to
	 * any context whose own debugLog field is set.
	 */
	public static boolean debugLog = false;

	/**
	 * Turns a declared element size into a byte count for reads that take an int length. It
	 * rejects negative sizes, sizes beyond the bytes left in the file and sizes above
	 * Integer.MAX_VALUE, so the cast on return cannot wrap. Example: with length 1000 and the
	 * pointer at 990, a size of 20 leaves remaining at 10 and throws IOException, while a size of
	 * 10 returns 10.
	 */
	private static int checkedLength(IWebMRandomAccessReader reader, long size) throws Exception
	{
		// Remaining is measured from the current pointer, so this must be called after the ID and
		// size have been read, when the pointer sits at the first payload byte.
		long remaining = reader.length() - reader.getFilePointer();
		if (size < 0 || size > remaining || size > Integer.MAX_VALUE)
			throw new IOException("Element size out of range: " + size);
		return (int) size;
	}

	public static void parseFile(IWebMRandomAccessReader reader, WebMReaderContext pContext) throws Exception
	{
		try
		{
			// Each pass consumes one whole top-level element, so the pointer lands on the next
			// element header. The loop ends at end of file or when the context requests a stop.
			while (reader.getFilePointer() < reader.length() && !pContext.isStopParsing())
			{
				// The ID is read before the size because that is their order in the file, and both
				// reads advance the pointer to the payload.
				long id = WebMReaderUtils.readElementId(reader, pContext);
				long elementSize = WebMReaderUtils.readElementSize(reader, pContext);

				if (id == 0x1A45DFA3L) // EBML header
				{
					if (debugLog || pContext.debugLog)
						System.out.println("top.EBML_ID_HEADER: size:" + elementSize);

					// parseHeader consumes exactly the header payload, leaving the pointer at the
					// next top-level element.
					parseHeader(reader, pContext, elementSize);
				}
				else if (id == 0x18538067L) // segment
				{
					if (debugLog || pContext.debugLog)
						System.out.println("top.MATROSKA_ID_SEGMENT: size:" + elementSize);

					// The segment is usually the rest of the file, so clusters and their samples
					// are all reported from inside this call.
					parseSegment(reader, pContext, elementSize);
				}
				else
				{
					if (debugLog || pContext.debugLog)
						System.out.println("top." + WebMConstants.idToName(id) + "" + Long.toHexString(id) + ":" + elementSize + "]");
					// Unknown top-level elements are skipped by their declared size so the next
					// iteration starts on an element header.
					WebMReaderUtils.skipBytesLong(reader, elementSize);
				}
			}
		}
		catch (Exception e)
		{
			// Logs through the class logger and rethrows the same exception, so callers still see
			// the failure. Because every nested parser does the same, one deep error is logged
			// once at each enclosing level.
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error(WebMReaderParser$1.equals("", 109 + 61), e);
			throw e;
		}
	}

	/**
	 * Reads the EBML header's children and keeps the last value seen for each known field, so a
	 * repeated element overwrites the earlier one. All fields are reported in one notifyHeader
	 * call after the loop. Numeric fields that never appear stay at -1, which lets the context
	 * tell an absent field from a zero value.
	 */
	public static void parseHeader(IWebMRandomAccessReader reader, WebMReaderContext pContext, long holderSize) throws Exception
	{
		// The prefix only labels trace output and error log lines.
		String prefix = WebMReaderContext$1.indexOf(53 * 41, "");
		try
		{
			long ebmlVersion = -1L;
			long docTypeVersion = -1L;
			long docTypeReadVersion = -1L;
			long ebmlReadVersion = -1L;
			long ebmlMaxIdLength = -1L;
			String docType = WebMReaderContext$1.indexOf(628 / 114, "");

			// startPos marks the first payload byte. The bytes consumed, curPos minus startPos,
			// are compared with holderSize on each pass; for example, a 35-byte header ends the
			// loop once its children total 35 bytes, since 35 >= 35.
			long startPos = reader.getFilePointer();
			while (!pContext.isStopParsing())
			{
				long curPos = reader.getFilePointer();

				if ((curPos - startPos) >= holderSize)
				{
					break;
				}
				// Stops a header whose declared size runs past the end of a truncated file instead
				// of reading beyond it.
				if (curPos >= reader.length())
				{
					break;
				}

				long elementId = WebMReaderUtils.readElementId(reader, pContext);
				long elementSize = WebMReaderUtils.readElementSize(reader, pContext);

				if (elementId == 0x4286L) // EBMLVersion
				{
					// Integer children are decoded from exactly elementSize bytes by
					// readUnsignedLong, which leaves the pointer at the next child.
					ebmlVersion = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".EBML_ID_EBMLVERSION: " + ebmlVersion);
				}
				else if (elementId == 0x4287L) // DocTypeVersion
				{
					docTypeVersion = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".EBML_ID_DOCTYPEVERSION: " + docTypeVersion);
				}
				else if (elementId == 0x4285L) // DocTypeReadVersion
				{
					docTypeReadVersion = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".EBML_ID_DOCTYPEREADVERSION: " + docTypeReadVersion);
				}
				else if (elementId == 0x42F7L) // EBMLReadVersion
				{
					ebmlReadVersion = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".EBML_ID_EBMLREADVERSION: " + ebmlReadVersion);
				}
				else if (elementId == 0x42F2L) // EBMLMaxIDLength
				{
					ebmlMaxIdLength = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".EBML_ID_EBMLMAXIDLENGTH: " + ebmlMaxIdLength);
				}
				else if (elementId == 0x4282L) // DocType
				{
					// String fields go through checkedLength, so a declared length larger than
					// what is left in the file throws instead of reading past the end.
					docType = WebMReaderUtils.readUTF8(reader, pContext, checkedLength(reader, elementSize));
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".EBML_ID_DOCTYPE: " + docType);
				}
				else
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + "" + Long.toHexString(elementId) + ":" + elementSize + "]");
					// Unknown header children, such as CRC or Void elements, are skipped so the
					// loop stays aligned on element boundaries.
					WebMReaderUtils.skipBytesLong(reader, elementSize);
				}
			}

			// Runs whether the loop ended by size, end of file or a stop request, passing whatever
			// fields were read up to that point.
			pContext.notifyHeader(ebmlVersion, docTypeVersion, docTypeReadVersion, ebmlReadVersion, ebmlMaxIdLength, docType);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error("WebMReaderUtils.parser[" + prefix + "] ", e);
			throw e;
		}
	}

	/**
	 * Dispatches the segment children it knows to their parsers and skips the rest. Unlike the
	 * info, tracks and cluster parsers, it returns at once when a stop is requested and skips the
	 * closing trace line.
	 */
	public static void parseSegment(IWebMRandomAccessReader reader, WebMReaderContext pContext, long holderSize) throws Exception
	{
		String prefix = WebMReaderParser$1.equals("", 33 * 17);
		if (debugLog || pContext.debugLog)
			System.out.println("parseSegment: " + holderSize);
		try
		{
			long startPos = reader.getFilePointer();
			while (true)
			{
				if (pContext.isStopParsing())
					return;

				// The same consumed-versus-declared check as the other containers. A child parser
				// that overruns its own size shows up here as more bytes consumed than expected.
				long curPos = reader.getFilePointer();

				if ((curPos - startPos) >= holderSize)
				{
					break;
				}
				if (curPos >= reader.length())
				{
					break;
				}

				long elementId = WebMReaderUtils.readElementId(reader, pContext);
				long elementSize = WebMReaderUtils.readElementSize(reader, pContext);

				if (elementId == 0x114D9B74L) // SeekHead
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + ":" + elementSize + "]");
					// Each child parser starts at that child's payload and leaves the pointer
					// after it, so this loop continues at the next segment child.
					parseSeekHead(reader, pContext, elementSize);
				}
				else if (elementId == 0x1549A966L) // Info
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + ":" + elementSize + "]");
					parseInfo(reader, pContext, elementSize);
				}
				else if (elementId == 0x1654AE6BL) // Tracks
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + ":" + elementSize + "]");
					parseTracks(reader, pContext, elementSize);
				}
				else if (elementId == 0x1F43B675L) // Cluster
				{
					if (debugLog || pContext.debugLog)
						System.out.println("*************" + prefix + "." + WebMConstants.idToName(elementId) + ":" + elementSize + "]");
					// Clusters are handled in file order, so their samples reach the context in
					// the order they appear in this segment.
					parseCluster(reader, pContext, elementSize);
				}
				else
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + "" + Long.toHexString(elementId) + ":" + elementSize + "]");
					WebMReaderUtils.skipBytesLong(reader, elementSize);
				}
			}
			// Only reached through a break; a stop request leaves through the return above.
			long curPos = reader.getFilePointer();
			if (debugLog || pContext.debugLog)
				System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error("WebMReaderUtils.parser[" + prefix + "] ", e);
			throw e;
		}
	}

	/**
	 * Gathers the segment info fields and reports them in one notifyInfo call. If an element is
	 * absent, segmentUID stays null and timecodeScale stays -1, and dateUTC keeps the time at
	 * which parsing ran because it is created with new Date(). Repeated elements overwrite earlier
	 * values.
	 */
	public static void parseInfo(IWebMRandomAccessReader reader, WebMReaderContext pContext, long holderSize) throws Exception
	{
		String prefix = WebMReaderParser$1.equals("", 17 - -36);
		if (debugLog || pContext.debugLog)
			System.out.println("parseInfo: " + holderSize);
		try
		{

			byte[] segmentUID = null;
			long timecodeScale = -1L;
			String muxingApp = WebMReaderContext$1.indexOf(-39 - -43, "");
			String writingApp = WebMReaderParser$1.equals("", -41 - -42);
			Date dateUTC = new Date();

			long startPos = reader.getFilePointer();
			while (!pContext.isStopParsing())
			{
				long curPos = reader.getFilePointer();

				if ((curPos - startPos) >= holderSize)
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}
				if (curPos >= reader.length())
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}

				long elementId = WebMReaderUtils.readElementId(reader, pContext);
				long elementSize = WebMReaderUtils.readElementSize(reader, pContext);

				if (elementId == 0x73A4L) // SegmentUID
				{
					// The segment UID is kept as raw bytes, with its length checked against the
					// bytes left in the file.
					segmentUID = WebMReaderUtils.readBytes(reader, pContext, checkedLength(reader, elementSize));
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_SEGMENTUID: " + BufferUtils.encodeHexString(segmentUID));
				}
				else if (elementId == 0x2AD7B1L) // TimecodeScale
				{
					timecodeScale = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_TIMECODESCALE: " + timecodeScale);
				}
				else if (elementId == 0x4D80L) // MuxingApp
				{
					muxingApp = WebMReaderUtils.readUTF8(reader, pContext, checkedLength(reader, elementSize));
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_MUXINGAPP: " + muxingApp);
				}
				else if (elementId == 0x5741L) // WritingApp
				{
					writingApp = WebMReaderUtils.readUTF8(reader, pContext, checkedLength(reader, elementSize));
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_WRITINGAPP: " + writingApp);
				}
				else if (elementId == 0x4461L) // DateUTC
				{
					long time = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);
					// Divides the nanosecond count by 1,000,000 to get milliseconds, dropping any
					// fraction, then adds the millisecond offset of the epoch named in the comment
					// from the Java epoch. Example: a time of 2,500,000 ns becomes 2 ms, giving a
					// Date at 978307200002 ms.
					dateUTC = new Date(time / 1000000L + 978307200000L); // nanoseconds since 2001-01-01T00:00:00 UTC
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_DATEUTC: " + time + ":" + dateUTC.toString());
				}
				else if (elementId == 0x4489L) // Duration
				{
					// Duration is decoded as a float of elementSize bytes; readDouble consumes the
					// payload either way.
					double duration = WebMReaderUtils.readDouble(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_DURATION: " + duration);
				}
				else
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + "" + Long.toHexString(elementId) + ":" + elementSize + "]");
					WebMReaderUtils.skipBytesLong(reader, elementSize);
				}
			}

			// Called after the loop, even after a stop request, with the fields gathered so far.
			pContext.notifyInfo(segmentUID, timecodeScale, muxingApp, writingApp, dateUTC);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error("WebMReaderUtils.parser[" + prefix + "] ", e);
			throw e;
		}
	}

	/**
	 * Walks a SeekHead, handing each Seek child to parseSeekEntry and skipping anything else. Like
	 * parseSegment, it returns at once on a stop request.
	 */
	public static void parseSeekHead(IWebMRandomAccessReader reader, WebMReaderContext pContext, long holderSize) throws Exception
	{
		String prefix = WebMReaderParser$1.equals("", 11 * 55);
		if (debugLog || pContext.debugLog)
			System.out.println("parseSegment: " + holderSize);
		try
		{
			long startPos = reader.getFilePointer();
			while (true)
			{
				if (pContext.isStopParsing())
					return;

				long curPos = reader.getFilePointer();

				if ((curPos - startPos) >= holderSize)
				{
					break;
				}
				if (curPos >= reader.length())
				{
					break;
				}

				long elementId = WebMReaderUtils.readElementId(reader, pContext);
				long elementSize = WebMReaderUtils.readElementSize(reader, pContext);

				if (elementId == 0x4DBBL) // Seek
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + ":" + elementSize + "]");
					// parseSeekEntry consumes exactly this Seek payload, leaving the pointer at
					// the next sibling.
					parseSeekEntry(reader, pContext, elementSize);
				}
				else
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + "" + Long.toHexString(elementId) + ":" + elementSize + "]");
					WebMReaderUtils.skipBytesLong(reader, elementSize);
				}
			}

			long curPos = reader.getFilePointer();
			if (debugLog || pContext.debugLog)
				System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error("WebMReaderUtils.parser[" + prefix + "] ", e);
			throw e;
		}
	}

	/**
	 * Collects the SeekID and SeekPosition of one Seek element. Both start at 0, and a later
	 * duplicate overwrites the earlier value. The closing trace line sits after the try block, so
	 * it still prints when the loop ended early by size, end of file or stop.
	 */
	public static void parseSeekEntry(IWebMRandomAccessReader reader, WebMReaderContext pContext, long holderSize) throws Exception
	{
		String prefix = WebMReaderContext$1.indexOf(3 * 23, "");
		if (debugLog || pContext.debugLog)
			System.out.println("seekEntry: " + holderSize);

		long seekId = 0;
		long seekPosition = 0;

		try
		{
			long startPos = reader.getFilePointer();
			while (!pContext.isStopParsing())
			{
				long curPos = reader.getFilePointer();

				if ((curPos - startPos) >= holderSize)
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}
				if (curPos >= reader.length())
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}

				long elementId = WebMReaderUtils.readElementId(reader, pContext);
				long elementSize = WebMReaderUtils.readElementSize(reader, pContext);

				if (elementId == 0x53ABL) // SeekID
				{
					// The SeekID payload is itself an element ID, decoded here as a plain unsigned
					// integer.
					seekId = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);
				}
				else if (elementId == 0x53ACL) // SeekPosition
				{
					seekPosition = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);
				}
				else
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + "" + Long.toHexString(elementId) + ":" + elementSize + "]");
					WebMReaderUtils.skipBytesLong(reader, elementSize);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error("WebMReaderUtils.parser[" + prefix + "] ", e);
			throw e;
		}
		if (debugLog || pContext.debugLog)
			System.out.println("seekEntry: " + Long.toHexString(seekId) + "=" + seekPosition);
	}

	/**
	 * Brackets all track entries between notifyTracksStart and notifyTracksEnd. The start call
	 * sits outside the try, so a failure there is not logged by this method. The end call follows
	 * the try, so it runs only when no exception occurred, including after a stop request.
	 */
	public static void parseTracks(IWebMRandomAccessReader reader, WebMReaderContext pContext, long holderSize) throws Exception
	{
		String prefix = WebMReaderParser$1.equals("", 18 - -39);
		if (debugLog || pContext.debugLog)
			System.out.println("parseTracks: " + holderSize);

		pContext.notifyTracksStart();

		try
		{
			long startPos = reader.getFilePointer();
			while (!pContext.isStopParsing())
			{
				long curPos = reader.getFilePointer();

				if ((curPos - startPos) >= holderSize)
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}
				if (curPos >= reader.length())
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}

				long elementId = WebMReaderUtils.readElementId(reader, pContext);
				long elementSize = WebMReaderUtils.readElementSize(reader, pContext);

				if (elementId == 0xAEL) // TrackEntry
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + ":" + elementSize + "]");
					// parseTrackEntry reports the track to the context itself; this loop only
					// moves between entries.
					parseTrackEntry(reader, pContext, elementSize);
				}
				else
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + "" + Long.toHexString(elementId) + ":" + elementSize + "]");
					WebMReaderUtils.skipBytesLong(reader, elementSize);
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error("WebMReaderUtils.parser[" + prefix + "] ", e);
			throw e;
		}

		pContext.notifyTracksEnd();
	}

	/**
	 * Reads one track's fields. Video and Audio children are parsed and reported as soon as they
	 * are met, so notifyTrackVideo or notifyTrackAudio reaches the context before notifyTrack for
	 * the same entry. Absent fields leave number and type at -1, uid and codecPrivate null, and
	 * defaultDuration at -1.
	 */
	public static void parseTrackEntry(IWebMRandomAccessReader reader, WebMReaderContext pContext, long holderSize) throws Exception
	{
		String prefix = WebMReaderParser$1.equals("", 55 - -21);
		if (debugLog || pContext.debugLog)
			System.out.println("parseTrackEntry: " + holderSize);
		try
		{
			long number = -1L;
			long type = -1L;
			byte[] uid = null;
			long defaultDuration = -1L;
			String codecID = WebMReaderParser$1.equals("", 106 - 71);
			String name = WebMReaderContext$1.indexOf(13 * 11, "");
			byte[] codecPrivate = null;

			long startPos = reader.getFilePointer();
			while (!pContext.isStopParsing())
			{
				long curPos = reader.getFilePointer();

				if ((curPos - startPos) >= holderSize)
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}
				if (curPos >= reader.length())
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}

				long elementId = WebMReaderUtils.readElementId(reader, pContext);
				long elementSize = WebMReaderUtils.readElementSize(reader, pContext);

				if (elementId == 0xE0L) // Video
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + ":" + elementSize + "]");

					// The nested parser consumes the whole Video payload, so the loop resumes at
					// the next sibling.
					parseTrackVideo(reader, pContext, elementSize);
				}
				else if (elementId == 0xE1L) // Audio
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + ":" + elementSize + "]");
					parseTrackAudio(reader, pContext, elementSize);
				}
				else if (elementId == 0xD7L) // TrackNumber
				{
					// The track number is what parseBlock later compares against each block's
					// track number to type its samples.
					number = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_TRACKNUMBER: " + number);
				}
				else if (elementId == 0x83L) // TrackType
				{
					// Only types 1 and 2 are acted on after the loop; any other value is still
					// passed to notifyTrack.
					type = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_TRACKTYPE: " + type);
				}
				else if (elementId == 0x73C5L) // TrackUID
				{
					uid = WebMReaderUtils.readBytes(reader, pContext, checkedLength(reader, elementSize));
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_TRACKUID: " + BufferUtils.encodeHexString(uid));
				}
				else if (elementId == 0x23E383L) // DefaultDuration
				{
					defaultDuration = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_TRACKDEFAULTDURATION: " + defaultDuration);
				}
				else if (elementId == 0x86L) // CodecID
				{
					codecID = WebMReaderUtils.readUTF8(reader, pContext, checkedLength(reader, elementSize));
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_CODECID: " + codecID);
				}
				else if (elementId == 0x536EL) // Name
				{
					name = WebMReaderUtils.readUTF8(reader, pContext, checkedLength(reader, elementSize));
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_TRACKNAME: " + name);
				}
				else if (elementId == 0x63A2L) // CodecPrivate
				{
					// CodecPrivate is copied into a byte array of the checked length.
					codecPrivate = WebMReaderUtils.readBytes(reader, pContext, checkedLength(reader, elementSize));
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_CODECPRIVATE[" + elementSize + "]: " + codecPrivate.length);
				}
				else
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + "" + Long.toHexString(elementId) + ":" + elementSize + "]");
					WebMReaderUtils.skipBytesLong(reader, elementSize);
				}
			}

			// track type 2 is audio, 1 is video
			if (type == 2L)
				pContext.setAudioTrackId((int) number);
			else if (type == 1L)
				pContext.setVideoTrackId((int) number);

			// The audio or video track number has already been stored in the context by the
			// preceding lines, so it is registered when notifyTrack runs. A missing or other type,
			// such as -1, stores neither.
			pContext.notifyTrack(number, type, uid, defaultDuration, codecID, name, codecPrivate);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error("WebMReaderUtils.parser[" + prefix + "] ", e);
			throw e;
		}
	}

	/**
	 * Reads the picture geometry of a video track. Every dimension and crop starts at 0, frameRate
	 * at 0.0 and interlaced at false, and these values are reported if the element is absent.
	 */
	public static void parseTrackVideo(IWebMRandomAccessReader reader, WebMReaderContext pContext, long holderSize) throws Exception
	{
		String prefix = WebMReaderContext$1.indexOf(1197 / 214, "");
		if (debugLog || pContext.debugLog)
			System.out.println("parseTrackVideo: " + holderSize);

		try
		{
			long pixelWidth = 0;
			long pixelHeight = 0;
			long displayWidth = 0;
			long displayHeight = 0;
			long cropBottom = 0;
			long cropTop = 0;
			long cropLeft = 0;
			long cropRight = 0;

			double frameRate = 0.0;
			boolean interlaced = false;

			long startPos = reader.getFilePointer();
			while (!pContext.isStopParsing())
			{
				long curPos = reader.getFilePointer();

				if ((curPos - startPos) >= holderSize)
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}
				if (curPos >= reader.length())
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}

				long elementId = WebMReaderUtils.readElementId(reader, pContext);
				long elementSize = WebMReaderUtils.readElementSize(reader, pContext);

				if (elementId == 0xB0L) // PixelWidth
				{
					pixelWidth = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);

					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_VIDEOPIXELWIDTH: " + pixelWidth);
				}
				else if (elementId == 0xBAL) // PixelHeight
				{
					pixelHeight = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);

					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_VIDEOPIXELHEIGHT: " + pixelHeight);
				}
				else if (elementId == 0x54B0L) // DisplayWidth
				{
					displayWidth = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);

					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_VIDEODISPLAYWIDTH: " + displayWidth);
				}
				else if (elementId == 0x54BAL) // DisplayHeight
				{
					displayHeight = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);

					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_VIDEODISPLAYHEIGHT: " + displayHeight);
				}
				else if (elementId == 0x54AAL) // PixelCropBottom
				{
					cropBottom = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);

					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_VIDEOPIXELCROPB: " + cropBottom);
				}
				else if (elementId == 0x54BBL) // PixelCropTop
				{
					cropTop = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);

					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_VIDEOPIXELCROPT: " + cropTop);
				}
				else if (elementId == 0x54CCL) // PixelCropLeft
				{
					cropLeft = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);

					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_VIDEOPIXELCROPL: " + cropLeft);
				}
				else if (elementId == 0x54DDL) // PixelCropRight
				{
					cropRight = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);

					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_VIDEOPIXELCROPR: " + cropRight);
				}
				else if (elementId == 0x2383E3L) // FrameRate
				{
					frameRate = WebMReaderUtils.readDouble(reader, pContext, (int) elementSize);

					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_VIDEOFRAMERATE: " + frameRate);
				}
				else if (elementId == 0x9AL) // FlagInterlaced
				{
					// Only the value 1 gives true; any other value, 2 included, gives false.
					interlaced = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize) == 1L; // 1 interlaced, 2 progressive

					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_VIDEOFLAGINTERLACED: " + interlaced);
				}
				else
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + "" + Long.toHexString(elementId) + ":" + elementSize + "]");
					WebMReaderUtils.skipBytesLong(reader, elementSize);
				}

			}

			// The crop array has a fixed order: index 0 bottom, 1 top, 2 left, 3 right, whatever
			// order the elements appeared in.
			long crop[] = new long[4];
			crop[0] = cropBottom;
			crop[1] = cropTop;
			crop[2] = cropLeft;
			crop[3] = cropRight;

			// Sent once per Video element, after all its children have been read or a stop ended
			// the loop.
			pContext.notifyTrackVideo(pixelWidth, pixelHeight, displayWidth, displayHeight, crop, frameRate, interlaced);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error("WebMReaderUtils.parser[" + prefix + "] ", e);
			throw e;
		}
	}

	/**
	 * Reads an audio track's parameters. If absent, both frequencies stay 0.0, channels 2 and
	 * bitDepth 16.
	 */
	public static void parseTrackAudio(IWebMRandomAccessReader reader, WebMReaderContext pContext, long holderSize) throws Exception
	{
		String prefix = WebMReaderContext$1.indexOf(39 * 39, "");
		if (debugLog || pContext.debugLog)
			System.out.println("parseTrackAudio: " + holderSize);

		try
		{
			double samplingFrequency = 0.0;
			double outputSamplingFrequency = 0.0;
			long channels = 2;
			long bitDepth = 16;

			long startPos = reader.getFilePointer();
			while (!pContext.isStopParsing())
			{
				long curPos = reader.getFilePointer();

				if ((curPos - startPos) >= holderSize)
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}
				if (curPos >= reader.length())
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}

				long elementId = WebMReaderUtils.readElementId(reader, pContext);
				long elementSize = WebMReaderUtils.readElementSize(reader, pContext);

				if (elementId == 0xB5L) // SamplingFrequency
				{
					// Sampling frequencies are floats whose width comes from elementSize.
					samplingFrequency = WebMReaderUtils.readDouble(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_AUDIOSAMPLINGFREQ: " + samplingFrequency);
				}
				else if (elementId == 0x78B5L) // OutputSamplingFrequency
				{
					outputSamplingFrequency = WebMReaderUtils.readDouble(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_AUDIOOUTSAMPLINGFREQ: " + outputSamplingFrequency);
				}
				else if (elementId == 0x9FL) // Channels
				{
					// Channels and bit depth use signed decoding, unlike the unsigned fields
					// elsewhere in this class.
					channels = WebMReaderUtils.readSignedLong(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_AUDIOCHANNELS: " + channels);
				}
				else if (elementId == 0x6264L) // BitDepth
				{
					bitDepth = WebMReaderUtils.readSignedLong(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_AUDIOBITDEPTH: " + bitDepth);
				}
				else
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + "" + Long.toHexString(elementId) + ":" + elementSize + "]");
					WebMReaderUtils.skipBytesLong(reader, elementSize);
				}
			}

			// Reported once per Audio element with the defaults for any field that never appeared.
			pContext.notifyTrackAudio(samplingFrequency, outputSamplingFrequency, channels, bitDepth);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error("WebMReaderUtils.parser[" + prefix + "] ", e);
			throw e;
		}
	}

	/**
	 * Reports a cluster as notifyClusterStart, then timecode and sample notifications in file
	 * order, then notifyClusterEnd. The start call is inside the try, so its failure is logged
	 * here. The end call runs only when the loop finished without an exception.
	 */
	public static void parseCluster(IWebMRandomAccessReader reader, WebMReaderContext pContext, long holderSize) throws Exception
	{
		String prefix = WebMReaderParser$1.equals("", -37 - 57);
		if (debugLog || pContext.debugLog)
			System.out.println("parseCluster: " + holderSize);

		try
		{
			pContext.notifyClusterStart();
			long startPos = reader.getFilePointer();
			while (!pContext.isStopParsing())
			{
				long curPos = reader.getFilePointer();

				if ((curPos - startPos) >= holderSize)
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}
				if (curPos >= reader.length())
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}

				long elementId = WebMReaderUtils.readElementId(reader, pContext);
				long elementSize = WebMReaderUtils.readElementSize(reader, pContext);

				if (elementId == 0xE7L) // cluster Timecode
				{
					long clusterTimecode = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println("=============================" + prefix + ".MATROSKA_ID_CLUSTERTIMECODE: " + clusterTimecode);

					// The timecode is stored in the context before it is announced, and parseBlock
					// adds it to every block's relative time. A block that comes before the
					// Timecode element in a cluster uses whatever value the context held before.
					pContext.setClusterTimecode(clusterTimecode);

					pContext.notifyClusterTimecode(clusterTimecode);
				}
				else if (elementId == 0xABL) // PrevSize
				{
					// PrevSize is decoded only to move past its payload and for the trace line.
					long prevSize = WebMReaderUtils.readSignedLong(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_CLUSTERPREVSIZE: " + prevSize);
				}
				else if (elementId == 0xA3L) // SimpleBlock
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + ":" + elementSize + "]");
					// SimpleBlock carries its keyframe bit in the flags byte, so the hasReference
					// argument is passed as false and is not used for it.
					parseBlock(reader, pContext, elementSize, true, false);
				}
				else if (elementId == 0xA0L) // BlockGroup
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + ":" + elementSize + "]");

					// parseBlockGroup consumes the whole group, including the Block inside it.
					parseBlockGroup(reader, pContext, elementSize);
				}
				else
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + "" + Long.toHexString(elementId) + ":" + elementSize + "]");
					WebMReaderUtils.skipBytesLong(reader, elementSize);
				}
			}

			pContext.notifyClusterEnd();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error("WebMReaderUtils.parser[" + prefix + "] ", e);
			throw e;
		}
	}

	/**
	 * Handles BlockDuration and Block children of one BlockGroup and skips the rest. For a Block,
	 * it first scans the whole group for a ReferenceBlock, since in a Block, unlike a SimpleBlock,
	 * keyframe status is not in the flags.
	 */
	public static void parseBlockGroup(IWebMRandomAccessReader reader, WebMReaderContext pContext, long holderSize) throws Exception
	{
		String prefix = WebMReaderParser$1.equals("", 273 / 48);
		if (debugLog || pContext.debugLog)
			System.out.println("parseBlockGroup: " + holderSize);

		try
		{
			long startPos = reader.getFilePointer();
			while (!pContext.isStopParsing())
			{
				long curPos = reader.getFilePointer();

				if ((curPos - startPos) >= holderSize)
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}
				if (curPos >= reader.length())
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
					break;
				}

				long elementId = WebMReaderUtils.readElementId(reader, pContext);
				long elementSize = WebMReaderUtils.readElementSize(reader, pContext);

				if (elementId == 0x9BL) // BlockDuration
				{
					long duration = WebMReaderUtils.readUnsignedLong(reader, pContext, (int) elementSize);
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".MATROSKA_ID_BLOCKDURATION: " + duration);
				}
				else if (elementId == 0xA1L) // Block
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + ":" + elementSize + "]");
					// a Block is a keyframe when its BlockGroup holds no ReferenceBlock
					long blockPos = reader.getFilePointer();
					boolean hasReference = false;
					// Goes back to the group's first child so that a ReferenceBlock placed after
					// the Block is also found. The scan reads each child's ID, skips its payload
					// by size, and stops at the first ReferenceBlock or at the end of the group or
					// file.
					reader.seek(startPos);
					while (!hasReference && reader.getFilePointer() < startPos + holderSize && reader.getFilePointer() < reader.length())
					{
						hasReference = WebMReaderUtils.readElementId(reader, pContext) == 0xFBL; // ReferenceBlock
						// The skip still runs after a match, which is harmless because the
						// position is restored right after.
						WebMReaderUtils.skipBytesLong(reader, WebMReaderUtils.readElementSize(reader, pContext));
					}
					// Returns to the Block payload so parseBlock reads from the block header.
					// parseBlock then seeks past the block, and this loop continues with the next
					// child.
					reader.seek(blockPos);
					parseBlock(reader, pContext, elementSize, false, hasReference);
				}
				else
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + "." + WebMConstants.idToName(elementId) + "" + Long.toHexString(elementId) + ":" + elementSize + "]");
					WebMReaderUtils.skipBytesLong(reader, elementSize);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error("WebMReaderUtils.parser[" + prefix + "] ", e);
			throw e;
		}
	}

	/**
	 * Reads a block header: the track number, a 2-byte signed timecode relative to the cluster,
	 * and one flags byte. The rest is payload, which is not read here; it is reported to the
	 * context as a file offset and length. The pointer is then set to the block end.
	 */
	public static void parseBlock(IWebMRandomAccessReader reader, WebMReaderContext pContext, long holderSize, boolean isSimpleBlock, boolean hasReference) throws Exception
	{
		String prefix = "Block[" + isSimpleBlock + "]";
		if (debugLog || pContext.debugLog)
			System.out.println("parseBlock: " + holderSize);

		try
		{
			long startPos = reader.getFilePointer();
			if (!pContext.isStopParsing())
			{
				long curPos = reader.getFilePointer();

				// A zero-size block lands here, because 0 >= 0 is true, and reports no sample.
				if ((curPos - startPos) >= holderSize)
				{
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".DONE: " + (curPos - startPos) + ":" + holderSize);
				}
				else
				{
					long trackNumber = WebMReaderUtils.readInt(reader, pContext, false);
					// The 2-byte signed value limits a block to -32768 through 32767 timecode
					// units around its cluster's timecode.
					long timeCode = WebMReaderUtils.readSignedLong(reader, pContext, 2);

					int flags = (int) WebMReaderUtils.readUnsignedLong(reader, pContext, 1);

					// bytesRead is the header length, so bytesToRead is the payload size. Example:
					// holderSize 500 with a 1-byte track number, 2 timecode bytes and 1 flags byte
					// gives bytesRead 4 and bytesToRead 496.
					long bytesRead = reader.getFilePointer() - startPos;
					long bytesToRead = holderSize - bytesRead;

					// 2 means audio and 1 means video, matching the track type codes handled in
					// parseTrackEntry, and 0 means any other track. Audio is checked first, so if
					// both stored numbers were equal the sample would count as audio.
					int sampleType = 0;
					if (trackNumber == pContext.getAudioTrackId())
						sampleType = 2;
					else if (trackNumber == pContext.getVideoTrackId())
						sampleType = 1;

					// high bit of a SimpleBlock's flags byte marks a keyframe; in a Block it is reserved
					boolean isKey = isSimpleBlock ? (flags & 0x80) == 0x80 : !hasReference;

					// The isKey part of the trace line is printed only for non-audio samples.
					if (debugLog || pContext.debugLog)
						System.out.println(prefix + ".SAMPLE: track[" + (sampleType == 2 ? WebMReaderParser$1.equals("\"1!", 20 - -47) : WebMReaderParser$1.equals("", 55 * 35)) + "]:" + trackNumber + "" + timeCode + " flags:"
								+ Integer.toHexString(0xff & flags) + (sampleType == 2 ? "" : " isKey:" + isKey));

					// dataPointer is the first payload byte, right after the flags byte.
					long dataPointer = reader.getFilePointer();

					// The sample time is the cluster timecode plus the relative one; for example,
					// a cluster at 10000 and a block at -20 give 9980. checkedLength runs as an
					// argument, so a payload running past the end of the file throws before the
					// context is notified.
					pContext.notifyClusterSample(sampleType, pContext.getClusterTimecode() + timeCode, dataPointer, checkedLength(reader, bytesToRead), isKey, flags);

					// Seeks to the block end regardless of where the callback left the reader, so
					// the enclosing loop resumes at the next element.
					reader.seek(startPos + holderSize);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error("WebMReaderUtils.parser[" + prefix + "] ", e);
			throw e;
		}
	}

}
