package com.branodor.syubbanulmuslimin;

/**
 * Listener bound to one AudioItem: a loaded result goes to showTrackInfo with that item, and
 * errors only ever update lastBadHtml.
 */
final class Audio569491$16 implements TrackInfoLoader.PlaylistLoadListener
{
   final Audio569491 this$0;
   final AudioItem item;

   Audio569491$16(Audio569491 paramAudio, AudioItem paramAudioItem)
   {
      this.this$0 = paramAudio;
      this.item = paramAudioItem;
   }

   @Override
   public final void onLoaded(TrackInfo paramResult)
   {
      this.this$0.showTrackInfo(this.item, paramResult);
   }

   @Override
   public final void onError(String paramString, int paramInt)
   {
      // Only these two error codes keep the failed address
      if ((paramInt == -3) || (paramInt == -1))
         this.this$0.lastBadHtml = paramString;
   }
}
