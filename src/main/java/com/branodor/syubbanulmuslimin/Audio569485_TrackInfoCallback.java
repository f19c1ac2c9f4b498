/*
 * Fills the Audio569485 screen's track info fields from a fetched TrackInfo and the item, then
 * replaces the busy dialog with the info dialog.
 */
package com.branodor.syubbanulmuslimin;

final class Audio569485_TrackInfoCallback implements TrackInfoListener
{
   final Audio569485 audio;
   final AudioItem item;

   Audio569485_TrackInfoCallback(Audio569485 audio, AudioItem item)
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
      audio.removeDialog(Audio569485.BUSY_DIALOG);
      // Clearing these two fields records that no track info request is running any more.
      audio.infoTask = null;
      audio.gettingTrackInfo = null;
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
      audio.trackInfoShowing = true;
      audio.showDialog(Audio569485.INFO_DIALOG);
   }
}
