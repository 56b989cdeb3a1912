/*
 * Runnable bound to one owner, used when track info cannot be obtained. The owner is also passed
 * to Toast.makeText as its Context.
 */
package com.mivorio.dev842139.app996796;

import android.widget.Toast;

final class Audio553810UnableToGetInfoRunnable implements Runnable {
  final Audio553810 owner;

  @Override
  public final void run() {
    // Closes the progress dialog and reports the failure as a toast.
    owner.removeDialog(Audio553810.PROGRESS_DIALOG);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio553810UnableToGetInfoRunnable(Audio553810 owner) {
    this.owner = owner;
  }
}
