/*
 * Hands a status-page lookup's outcome for one AudioItem back to its activity: the info goes to
 * showTrackInfo, and a failed URL goes to lastBadHtml.
 */
package com.mivorio.dev341420.app698346;

final class Audio219832_HtmlTrackInfoCallback implements HtmlTrackInfoTask.TrackListener
{	
    Audio219832_HtmlTrackInfoCallback(Audio219832 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info)
    {
        outer.showTrackInfo(item, info);
    }

    /**
     * Only codes -3 and -1 store the URL. HtmlTrackInfoTask follows every error with empty info
     * through onTrackInfo, so the screen still updates.
     */
    @Override
    public final void onError(String url, int code)
    {
        // Only these codes keep the URL
        if(code != HtmlTrackInfoTask.ERROR_NO_STATUS_PAGE && code != HtmlTrackInfoTask.ERROR_CONNECTION)
            return;
        outer.lastBadHtml = url;
    }

    final Audio219832 outer;
    final AudioItem item;
}
