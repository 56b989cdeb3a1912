/*
 * Failure handler for an Audio553827 info request: it closes PROGRESS_DIALOG, then shows a long
 * toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev842139.app996796;

import android.widget.Toast;

final class Audio553827UnableToGetInfoRunnable implements Runnable {
   final Audio553827 owner;

   Audio553827UnableToGetInfoRunnable(Audio553827 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(Audio553827.PROGRESS_DIALOG);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
