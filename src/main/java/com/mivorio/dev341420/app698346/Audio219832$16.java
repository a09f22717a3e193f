package com.mivorio.dev341420.app698346;

final class Audio219832$16 implements HtmlTrackInfoTask.TrackListener
{	
    /**
     * Passes track info lookups for one item back to the owning screen.
     */
    Audio219832$16(Audio219832 audio219832, AudioItem audioitem)
    {
        outer = audio219832;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only these codes keep the received page
        if(code != -3 && code != -1)
            return;
        outer.lastBadHtml = html;
    }

    final Audio219832 outer;
    final AudioItem item;
}
