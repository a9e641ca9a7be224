/*
 * Forwards the results of one metadata fetch to the owner for a fixed audio item. Metadata opens
 * the track info dialog, error codes -3 and -1 save the html in owner.lastBadHtml, and other codes
 * are ignored.
 */
package com.velvibex.jekafo.mali;

final class Audio198536MetadataListener
    implements HtmlMetadataTask.Listener
{

    final AudioItem audioItem;
    final Audio198536 owner;

    Audio198536MetadataListener(Audio198536 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    public final void onMetadata(IcecastMetadata icecastMetadata)
    {
        owner.showTrackInfoDialog(audioItem, icecastMetadata);
    }

    public final void onError(String html, int errorCode)
    {
        switch(errorCode)
        {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;

        default:
            break;
        }
    }
}
