package com.mivorio.dev842139.app996796;

import android.widget.Toast;

final class Audio553827UnableToGetInfoRunnable implements Runnable {
   final Audio553827 outer;

   Audio553827UnableToGetInfoRunnable(Audio553827 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
