package com.branodor.syubbanulmuslimin;

/**
 * Listener bound to one AudioItem: a loaded result goes to showTrackInfo with that item, and
 * errors only ever update errorMessage.
 */
final class Audio569485$16 implements PlaylistFetcher.PlaylistLoadListener
{
   final Audio569485 this$0;
   final AudioItem item;

   Audio569485$16(Audio569485 paramAudio, AudioItem paramAudioItem)
   {
      this.this$0 = paramAudio;
      this.item = paramAudioItem;
   }

   @Override
   public final void onLoaded(PlaylistResult paramResult)
   {
      Audio569485.showTrackInfo(this.this$0, this.item, paramResult);
   }

   @Override
   public final void onError(String paramString, int paramInt)
   {
      // Only these two error codes carry a message worth keeping
      if ((paramInt == -3) || (paramInt == -1))
         this.this$0.errorMessage = paramString;
   }
}
