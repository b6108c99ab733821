/*
 * Command-line tool that parses the file named by the first argument with
 * WebMReaderParser.parseFile into a WebMReaderContext. It then prints the header and info fields,
 * one line per track and one line per sample entry. The reader is closed before printing, because
 * everything printed already sits in the context.
 */
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessFile;

public class WebMInfo
{
	public static void main(String[] args) throws Exception
	{
		WebMReaderContext context = new WebMReaderContext();
		try (WebMRandomAccessFile reader = new WebMRandomAccessFile(args[0]))
		{
			WebMReaderParser.parseFile(reader, context);
		}

		System.out.println("docType:" + context.docType + " timecodeScale:" + context.timecodeScale + " muxingApp:" + context.muxingApp + " writingApp:" + context.writingApp);
		// Track type 1 adds the pixel size and type 2 adds the sampling frequency and channels;
		// any other type prints only the common fields.
		for (WebMReaderContext.Track track : context.tracks)
			System.out.println("track:" + track.number + " type:" + track.type + " codec:" + track.codecID + " name:" + track.name
					+ (track.type == 1 ? " size:" + track.pixelWidth + "x" + track.pixelHeight : "")
					+ (track.type == 2 ? " samplingFrequency:" + track.samplingFrequency + " channels:" + track.channels : ""));
		for (WebMReaderContext.Sample sample : context.samples)
			System.out.println("sample type:" + sample.type + " timecode:" + sample.timecode + " offset:" + sample.dataPointer + " length:" + sample.length + " isKey:" + sample.isKey);
	}
}
