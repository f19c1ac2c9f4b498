/*
 * Describes one playable track and decides from its type and path what the screens may do with it:
 * play it from assets or a URL, share a link, or download it. Identity is by type, path and title
 * rather than by object, so a copy rebuilt from a Parcel matches its source.
 */
package com.branodor.syubbanulmuslimin;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The screens put it in Bundles and Intents, hence Parcelable.
 */
public class AudioItem implements Parcelable {

	/** The values of the shipped Audio5694xx_track_types arrays. */
	public enum Type {
		/** A file bundled under the playlist's asset folder. */
		ASSET,
		/** A file at a URL. */
		URL,
		/** A stream at a URL, with no end and no file to keep. */
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/** An asset name under the playlist folder, or a URL. */
	public String path;
	public Type type;

	public AudioItem(String title, String description, String path, Type type) {
		this.title = title;
		this.description = description;
		this.path = path;
		this.type = type;
	}

	/** An item that is the same as no track of any list. */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, null);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A URL track or a live stream: its path is a link that can be shared. */
	public boolean hasLink() {
		// For example, an ASSET item never has a link, and neither does a URL item with an empty
		// path.
		return !isAsset() && !TextUtils.isEmpty(path);
	}

	/** Only a URL track is a file that can be downloaded into the cache. */
	public boolean isDownloadable() {
		return type == Type.URL && !TextUtils.isEmpty(path);
	}

	/** Same location, type and title; another instance read from a file can be the same item. */
	public boolean isSameAs(AudioItem other) {
		// Description, artist, album and year are ignored, so two copies that differ only in those
		// count as the same.
		return other != null && type == other.type && TextUtils.equals(path, other.path)
				&& TextUtils.equals(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and a real item do not.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match createFromParcel exactly, field for field.
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(path);
		// The enum travels by name; a null type is written as null and read back as null.
		out.writeString(type != null ? type.name() : null);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Artist, album and year are not constructor arguments, so every field is set one by
			// one.
			AudioItem item = new AudioItem(null, null, null, null);
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.path = in.readString();
			String type = in.readString();
			item.type = type != null ? Type.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
