/*
 * Opens the Audio569491 track info dialog with nothing fetched. It sets the screen fields exactly
 * as Audio569491_TrackInfoCallback does for a null TrackInfo.
 */
package com.branodor.syubbanulmuslimin;

final class Audio569491_TrackInfoFallback implements Runnable
{
   final Audio569491 audio;
   final AudioItem item;

   Audio569491_TrackInfoFallback(Audio569491 audio, AudioItem item)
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
      audio.removeDialog(Audio569491.DIALOG_GETTING_TRACK_INFO);
      audio.currentTask = null;
      audio.pendingItem = null;
      audio.trackInfoTitle = this.item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = this.item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(Audio569491.DIALOG_TRACK_INFO);
   }
}
