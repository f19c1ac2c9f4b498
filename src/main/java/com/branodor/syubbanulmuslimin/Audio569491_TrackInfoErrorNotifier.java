/*
 * Tells the user that track info for Audio569491 could not be fetched; no info dialog is opened on
 * this path.
 */
package com.branodor.syubbanulmuslimin;

import android.widget.Toast;

final class Audio569491_TrackInfoErrorNotifier implements Runnable
{
   final Audio569491 audio;

   Audio569491_TrackInfoErrorNotifier(Audio569491 audio)
   {
      this.audio = audio;
   }

   public final void run()
   {
      // Failure path: dismiss dialog 3, then show a long toast.
      audio.removeDialog(Audio569491.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
