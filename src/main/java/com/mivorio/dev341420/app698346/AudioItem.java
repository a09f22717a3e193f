package com.mivorio.dev341420.app698346;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its url is a web address, or for a bundled asset a path under the
 * playlist's asset folder.
 */
class AudioItem implements Parcelable {

	/** What a track entry is; the words are those of the screens' track_types arrays. */
	enum TrackType {
		ASSET("asset"), REMOTE("file"), LIVE_STREAM("live"), FEED("feed");

		final String word;

		TrackType(String word) {
			this.word = word;
		}

		boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static TrackType fromWord(String word) {
			for (TrackType type : values()) {
				if (type.word.equalsIgnoreCase(word.trim())) {
					return type;
				}
			}
			throw new IllegalArgumentException("Unknown track type: " + word);
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

	String title, description, url, album, artist, year;
	TrackType type;

	AudioItem(String title, String description, String url, TrackType type) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
	}

	/** A remote file may be kept in the download cache; assets and live streams may not. */
	boolean isCacheable() {
		return type == TrackType.REMOTE;
	}

	/** Only a web address means something to the people a track is shared with. */
	boolean isShareable() {
		return type != TrackType.ASSET;
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	boolean matches(AudioItem other) {
		return other != null && type == other.type && TextUtils.equals(url, other.url);
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.matches(b);
	}

	/** A placeholder that matches no row of a playlist. */
	static AudioItem empty() {
		return EMPTY;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
