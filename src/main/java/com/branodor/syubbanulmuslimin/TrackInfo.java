/*
 * One immutable value holds either file tags or stream statistics, never both. The
 * MediaMetadataRetriever constructor delegates to the private tag constructor, which zeroes every
 * stream field. The String[] constructor parses a status page and nulls every tag. empty() gives a
 * single shared instance that has no values of either kind.
 */
package com.branodor.syubbanulmuslimin;

import android.media.MediaMetadataRetriever;

/**
 * What the track-info dialog shows besides an item's own title and description: the artist, album
 * and year tags of a file, or the seven values of a live stream's SHOUTcast v1 status page
 * (7.html). Values the source does not give stay null, 0 or, for the stream title, "".
 */
final class TrackInfo
{
	/**
	 * Built with null tags, so it is the only instance where every field is null, 0 or "".
	 */
	private static final TrackInfo EMPTY = new TrackInfo(null, null, null);

	final String artist;
	final String album;
	final String year;

	final int currentListeners;
	/** The page's stream status: 1 while a source is on air, 0 when it is not. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String streamTitle;

	/**
	 * The stream counts are fixed at 0 and the stream title at "", so a tag-based instance still
	 * answers getStreamTitle with a non-null value.
	 */
	private TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
		currentListeners = 0;
		status = 0;
		peakListeners = 0;
		maxListeners = 0;
		uniqueListeners = 0;
		bitrate = 0;
		streamTitle = "";
	}

	/** The tags of the retriever's data source, which must be set. */
	TrackInfo(MediaMetadataRetriever tags)
	{
		// Each extractMetadata call may return null when the file lacks that tag. The field then
		// stays null.
		this(tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	/**
	 * The seven values of a 7.html page in its order: current listeners, stream status, peak
	 * listeners, max listeners, unique listeners, bitrate, song title. A count that is not a
	 * number throws NumberFormatException.
	 */
	TrackInfo(String[] values)
	{
		artist = null;
		album = null;
		year = null;
		// The array must have at least seven entries, because a shorter one throws
		// ArrayIndexOutOfBoundsException at the first missing index. TrackInfoLoader only passes
		// arrays of exactly seven.
		currentListeners = Integer.parseInt(values[0]);
		status = Integer.parseInt(values[1]);
		peakListeners = Integer.parseInt(values[2]);
		maxListeners = Integer.parseInt(values[3]);
		uniqueListeners = Integer.parseInt(values[4]);
		bitrate = Integer.parseInt(values[5]);
		// Taken as given, with no parsing, so it may contain commas or be empty.
		streamTitle = values[6];
	}

	/** The one shared "no info" instance; the screens compare with it by reference. */
	static TrackInfo empty()
	{
		return EMPTY;
	}

	/** The song the stream is playing now, never null. */
	String getStreamTitle()
	{
		return streamTitle;
	}
}
