package com.branodor.syubbanulmuslimin;

import android.widget.Toast;

final class Audio569491$19 implements Runnable
{
   final Audio569491 this$0;

   Audio569491$19(Audio569491 paramAudio)
   {
      this.this$0 = paramAudio;
   }

   public final void run()
   {
      // Failure path: dismiss dialog 3, then show a long toast (duration 1 is Toast.LENGTH_LONG).
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
