package com.branodor.syubbanulmuslimin;

final class Audio569491$18 implements Runnable
{
   final Audio569491 this$0;
   final AudioItem item;

   Audio569491$18(Audio569491 paramAudio, AudioItem paramAudioItem)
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
      Audio569491.stopTrackTitleBlink(this.this$0);
      Audio569491.prepareTrackInfo(this.this$0);
      this.this$0.trackTitle = this.item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackExtraInfo = "";
      this.this$0.trackDescription = this.item.description;
      Audio569491.updateTrackInfoViews(this.this$0);
      this.this$0.trackInfoReady = true;
      this.this$0.showDialog(2);
   }
}
