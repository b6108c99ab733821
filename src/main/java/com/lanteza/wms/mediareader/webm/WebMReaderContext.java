/*
 * Collects what a parse reports: notify* callbacks store the header, the segment info, the tracks
 * and the sample entries in public fields and lists, which callers read once parsing ends. Track
 * settings arrive in parts. notifyTrackVideo or notifyTrackAudio fill a pending Track, and
 * notifyTrack then completes it, appends it and starts a fresh one, so the order of the calls
 * matters. The stop flag, the track ids and the cluster timecode are shared state reached through
 * getters and setters. An overriding subclass can set the stop flag to end a parse early.
 */
package com.lanteza.wms.mediareader.webm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WebMReaderContext
{
	/**
	 * One track entry; fields that are never reported keep Java defaults, so an audio track keeps
	 * pixelWidth 0 and a video track keeps channels 0.
	 */
	public static class Track
	{
		public long number;
		public long type;
		public byte[] uid;
		public long defaultDuration;
		public String codecID;
		public String name;
		public byte[] codecPrivate;

		public long pixelWidth;
		public long pixelHeight;
		public long displayWidth;
		public long displayHeight;
		public long[] crop;
		public double frameRate;
		public boolean interlaced;

		public double samplingFrequency;
		public double outputSamplingFrequency;
		public long channels;
		public long bitDepth;
	}

	/**
	 * One sample entry: its track type, its timecode, the position and length of its data, whether
	 * it is a key frame, and its raw flags.
	 */
	public static class Sample
	{
		public int type;
		public long timecode;
		public long dataPointer;
		public int length;
		public boolean isKey;
		public int flags;
	}

	/**
	 * When true, a parse prints a trace of element names to standard output, as the parser test
	 * checks.
	 */
	public boolean debugLog = false;

	/**
	 * -1 or null marks a header or info value that has not been reported yet; notifyHeader and
	 * notifyInfo overwrite all of these at once.
	 */
	public long ebmlVersion = -1L;
	public long docTypeVersion = -1L;
	public long docTypeReadVersion = -1L;
	public long ebmlReadVersion = -1L;
	public long ebmlMaxIdLength = -1L;
	public String docType = null;

	public byte[] segmentUID = null;
	public long timecodeScale = -1L;
	public String muxingApp = null;
	public String writingApp = null;
	public Date dateUTC = null;

	/**
	 * Both lists grow in call order; notifyTracksStart swaps in an empty tracks list, so a second
	 * Tracks element drops the tracks of the first, while this class never resets samples.
	 */
	public List<Track> tracks = new ArrayList<Track>();
	public List<Sample> samples = new ArrayList<Sample>();

	private boolean stopParsing = false;
	/**
	 * Both ids stay at -1 until set through their setters.
	 */
	private int audioTrackId = -1;
	private int videoTrackId = -1;
	private long clusterTimecode = 0;

	// the video or audio settings of a TrackEntry come before its notifyTrack
	private Track pendingTrack = new Track();

	public boolean isStopParsing()
	{
		return stopParsing;
	}

	public void setStopParsing(boolean stopParsing)
	{
		this.stopParsing = stopParsing;
	}

	public int getAudioTrackId()
	{
		return audioTrackId;
	}

	public void setAudioTrackId(int audioTrackId)
	{
		this.audioTrackId = audioTrackId;
	}

	public int getVideoTrackId()
	{
		return videoTrackId;
	}

	public void setVideoTrackId(int videoTrackId)
	{
		this.videoTrackId = videoTrackId;
	}

	public long getClusterTimecode()
	{
		return clusterTimecode;
	}

	public void setClusterTimecode(long clusterTimecode)
	{
		this.clusterTimecode = clusterTimecode;
	}

	public void notifyHeader(long ebmlVersion, long docTypeVersion, long docTypeReadVersion, long ebmlReadVersion, long ebmlMaxIdLength, String docType)
	{
		this.ebmlVersion = ebmlVersion;
		this.docTypeVersion = docTypeVersion;
		this.docTypeReadVersion = docTypeReadVersion;
		this.ebmlReadVersion = ebmlReadVersion;
		this.ebmlMaxIdLength = ebmlMaxIdLength;
		this.docType = docType;
	}

	public void notifyInfo(byte[] segmentUID, long timecodeScale, String muxingApp, String writingApp, Date dateUTC)
	{
		this.segmentUID = segmentUID;
		this.timecodeScale = timecodeScale;
		this.muxingApp = muxingApp;
		this.writingApp = writingApp;
		this.dateUTC = dateUTC;
	}

	/**
	 * Resetting pendingTrack as well keeps video or audio values reported before this point from
	 * leaking into the first new track.
	 */
	public void notifyTracksStart()
	{
		tracks = new ArrayList<Track>();
		pendingTrack = new Track();
	}

	public void notifyTrackVideo(long pixelWidth, long pixelHeight, long displayWidth, long displayHeight, long[] crop, double frameRate, boolean interlaced)
	{
		pendingTrack.pixelWidth = pixelWidth;
		pendingTrack.pixelHeight = pixelHeight;
		pendingTrack.displayWidth = displayWidth;
		pendingTrack.displayHeight = displayHeight;
		pendingTrack.crop = crop;
		pendingTrack.frameRate = frameRate;
		pendingTrack.interlaced = interlaced;
	}

	public void notifyTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
		pendingTrack.samplingFrequency = samplingFrequency;
		pendingTrack.outputSamplingFrequency = outputSamplingFrequency;
		pendingTrack.channels = channels;
		pendingTrack.bitDepth = bitDepth;
	}

	/**
	 * Completes the pending Track, so video or audio values reported since the last notifyTrack
	 * stay on it; after it is appended, a new Track takes its place for the next entry.
	 */
	public void notifyTrack(long number, long type, byte[] uid, long defaultDuration, String codecID, String name, byte[] codecPrivate)
	{
		Track track = pendingTrack;
		track.number = number;
		track.type = type;
		track.uid = uid;
		track.defaultDuration = defaultDuration;
		track.codecID = codecID;
		track.name = name;
		track.codecPrivate = codecPrivate;
		tracks.add(track);
		pendingTrack = new Track();
	}

	/**
	 * This hook and the cluster hooks below have empty bodies; a subclass may override them, as
	 * the parser test does with notifyTracksEnd to stop parsing.
	 */
	public void notifyTracksEnd()
	{
	}

	public void notifyClusterStart()
	{
	}

	public void notifyClusterTimecode(long clusterTimecode)
	{
	}

	/**
	 * Each call appends one new Sample with no duplicate check, so a block reported twice is
	 * listed twice.
	 */
	public void notifyClusterSample(int sampleType, long timecode, long dataPointer, int length, boolean isKey, int flags)
	{
		Sample sample = new Sample();
		sample.type = sampleType;
		sample.timecode = timecode;
		sample.dataPointer = dataPointer;
		sample.length = length;
		sample.isKey = isKey;
		sample.flags = flags;
		samples.add(sample);
	}

	public void notifyClusterEnd()
	{
	}
}
