/*
 * Forwards HtmlMetadataTask results to the owner: parsed metadata goes to showTrackInfo together
 * with the item.
 */
package com.velvibex.jekafo.mali;

final class TrackInfoListener implements HtmlMetadataTask.Listener
{
    final Audio198537    owner;
    final AudioItem     item;

    TrackInfoListener( Audio198537 audio, AudioItem audioItem )
    {
        owner = audio;
        item  = audioItem;
    }

    @Override
    public final void onMetadata( IcecastMetadata icecastMetadata )
    {
        owner.showTrackInfo( item, icecastMetadata );
    }

    @Override
    public final void onError( String html, int errorResourceId)
    {
        // Only codes -3 and -1 keep the page text in lastBadHtml; other codes are ignored and
        // nothing is shown.
        switch( errorResourceId )
        {
            case -3:
            case -1:
            {
                owner.lastBadHtml = html;
                break;
            }

            default:
            {
                break;
            }
        }
    }
};
