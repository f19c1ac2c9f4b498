/*
 * Opens the Audio569485 track info dialog with nothing fetched. It sets the screen fields exactly
 * as Audio569485_TrackInfoCallback does for a null TrackInfo.
 */
package com.branodor.syubbanulmuslimin;

final class Audio569485_TrackInfoFallback implements Runnable
{
   final Audio569485 audio;
   final AudioItem item;

   Audio569485_TrackInfoFallback(Audio569485 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Fallback with no fetched info: shows the same dialog with only the item's title and
    * description, and artist, album and year blanked.
    */
   public final void run()
   {
      // As in the callback, the busy dialog is removed and the running request cleared before any
      // field is set.
      audio.removeDialog(Audio569485.BUSY_DIALOG);
      audio.infoTask = null;
      audio.gettingTrackInfo = null;
      audio.trackInfoTitle = this.item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = this.item.description;
      audio.trackInfoScrollY = 0;
      audio.trackInfoShowing = true;
      audio.showDialog(Audio569485.INFO_DIALOG);
   }
}
