package com.branodor.syubbanulmuslimin;

final class Audio569485$18 implements Runnable
{
   final Audio569485 this$0;
   final AudioItem item;

   Audio569485$18(Audio569485 paramAudio, AudioItem paramAudioItem)
   {
      this.this$0 = paramAudio;
      this.item = paramAudioItem;
   }

   /**
    * Fallback with no fetched info: shows the same dialog with only the item's title and
    * description, and artist, album and year blanked.
    */
   public final void run()
   {
      this.this$0.removeDialog(3);
      this.this$0.infoTask = null;
      this.this$0.gettingTrackInfo = null;
      this.this$0.trackInfoTitle = this.item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.trackInfoShowing = true;
      this.this$0.showDialog(2);
   }
}
