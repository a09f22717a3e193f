/*
 * Once track metadata arrives, it closes dialog 3 and copies the item's title and description,
 * plus the artist, album and year from the metadata, into the fields of the Audio219832 it was
 * given. It then saves playback state and shows dialog 2.
 */
package com.mivorio.dev341420.app698346;

final class Audio219832_LocalTrackInfoCallback implements MetadataListener
{   
    Audio219832_LocalTrackInfoCallback(Audio219832 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        outer.removeDialog(3);
        outer.showTitleBlink();
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked instead of
        // left over from an earlier track.
        if(trackmetadata != null)
        {
            outer.infoArtist = trackmetadata.artist;
            outer.infoAlbum = trackmetadata.album;
            outer.infoYear = trackmetadata.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.startRefreshAnimation();
        outer.showingTrackInfo = true;
        outer.savePlaybackState();
        outer.showDialog(2);
    }

    final Audio219832 outer;
    final AudioItem item;
}
