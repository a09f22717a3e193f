package com.mivorio.dev341420.app698346;

final class Audio219832$18 implements Runnable
{
    /**
     * Shows the info dialog with only the item's title and description.
     */
    Audio219832$18(Audio219832 audio219832, AudioItem audioitem)
    {
        outer = audio219832;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.showTitleBlink();
        // Here the dialog is prepared before the fields are filled, unlike the metadata listener.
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
