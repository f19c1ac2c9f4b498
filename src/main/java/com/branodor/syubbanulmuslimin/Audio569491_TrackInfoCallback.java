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
      this.this$0.currentTask = null;
      this.this$0.pendingItem = null;
      this.this$0.trackInfoTitle = this.item.title;
      if (paramTrackInfo != null)
      {
         this.this$0.trackInfoArtist = paramTrackInfo.artist;
         this.this$0.trackInfoAlbum = paramTrackInfo.album;
         this.this$0.trackInfoYear = paramTrackInfo.year;
      }
      else
      {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.trackInfoScrollY = 0;
      // Marked ready only after every field and view is updated, and before dialog 2 is shown.
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
