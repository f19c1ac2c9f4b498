package com.branodor.syubbanulmuslimin;

final class Audio569491$17 implements TrackInfoListener
{
   final Audio569491 this$0;
   final AudioItem item;

   Audio569491$17(Audio569491 paramAudio, AudioItem paramAudioItem)
   {
      this.this$0 = paramAudio;
      this.item = paramAudioItem;
   }

   /**
    * Title and description always come from the item. A null TrackInfo leaves artist, album and
    * year as empty strings rather than null.
    */
   @Override
   public final void onTrackInfo(TrackInfo paramTrackInfo)
   {
      this.this$0.removeDialog(3);
      Audio569491.stopTrackTitleBlink(this.this$0);
      this.this$0.trackTitle = this.item.title;
      if (paramTrackInfo != null)
      {
         this.this$0.trackArtist = paramTrackInfo.artist;
         this.this$0.trackAlbum = paramTrackInfo.album;
         this.this$0.trackYear = paramTrackInfo.year;
      }
      else
      {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }
      this.this$0.trackExtraInfo = "";
      this.this$0.trackDescription = this.item.description;
      Audio569491.updateTrackInfoViews(this.this$0);
      // Marked ready only after every field and view is updated, and before dialog 2 is shown.
      this.this$0.trackInfoReady = true;
      Audio569491.prepareTrackInfo(this.this$0);
      this.this$0.showDialog(2);
   }
}
