/*
 * Carries one track's load result back to the Audio569491 screen, so the screen knows which item a
 * TrackInfo belongs to.
 */
package com.branodor.syubbanulmuslimin;

/**
 * Listener bound to one AudioItem: a loaded result goes to showTrackInfo with that item, and
 * errors only ever update lastBadHtml.
 */
final class Audio569491_AudioLoadCallback implements TrackInfoLoader.PlaylistLoadListener
{
   final Audio569491 audio;
   final AudioItem item;

   Audio569491_AudioLoadCallback(Audio569491 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackInfo info)
   {
      // The item was fixed at construction, so the info is shown against the track the request was
      // made for.
      audio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String address, int errorCode)
   {
      // Only these two error codes keep the failed address
      if ((errorCode == TrackInfoLoader.ERROR_FORMAT) || (errorCode == TrackInfoLoader.ERROR_FETCH))
         audio.lastBadHtml = address;
   }
}
