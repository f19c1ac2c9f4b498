/*
 * Fills the Audio569491 screen's track info fields from a fetched TrackInfo and the item, then
 * swaps the busy dialog for the track info dialog.
 */
package com.branodor.syubbanulmuslimin;

final class Audio569491_TrackInfoCallback implements TrackInfoListener
{
   final Audio569491 audio;
   final AudioItem item;

   Audio569491_TrackInfoCallback(Audio569491 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Title and description always come from the item. A null TrackInfo leaves artist, album and
    * year as empty strings rather than null.
    */
   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      // The busy dialog is removed first so it is never left under the info dialog.
      audio.removeDialog(Audio569491.DIALOG_GETTING_TRACK_INFO);
      // Clearing currentTask and pendingItem records that no track info request is running any
      // more.
      audio.currentTask = null;
      audio.pendingItem = null;
      audio.trackInfoTitle = this.item.title;
      if (info != null)
      {
         audio.trackInfoArtist = info.artist;
         audio.trackInfoAlbum = info.album;
         audio.trackInfoYear = info.year;
      }
      else
      {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      // The shoutcast text is always blank for these items, whether or not info was fetched.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = this.item.description;
      // The info dialog opens scrolled to its top.
      audio.trackInfoScrollY = 0;
      // Marked ready only after every field and view is updated, and before dialog 2 is shown.
      audio.showingTrackInfo = true;
      audio.showDialog(Audio569491.DIALOG_TRACK_INFO);
   }
}
