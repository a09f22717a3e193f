package com.mivorio.dev341420.app698346;

final class Audio219832_TrackInfoFallback implements Runnable
{
    /**
     * Shows the info dialog with only the item's title and description.
     */
    Audio219832_TrackInfoFallback(Audio219832 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.showTitleBlink();
        // Unlike the metadata listener, the state is saved before the fields change; it holds the
        // list position and player state, which these fields do not touch.
        outer.savePlaybackState();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.startRefreshAnimation();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio219832 outer;
    final AudioItem item;
}
