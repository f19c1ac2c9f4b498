/*
 * Tells the user that track info for Audio569485 could not be fetched; no info dialog is opened on
 * this path.
 */
package com.branodor.syubbanulmuslimin;

import android.widget.Toast;

final class Audio569485_TrackInfoErrorNotifier implements Runnable
{
   final Audio569485 audio;

   Audio569485_TrackInfoErrorNotifier(Audio569485 audio)
   {
      this.audio = audio;
   }

   public final void run()
   {
      // Failure path: dismiss dialog 3, then show a long toast.
      audio.removeDialog(Audio569485.BUSY_DIALOG);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
