/*
 * Makes the user press back twice within 2000 ms to leave. The first press sets a flag and shows a
 * hint toast, and a delayed task clears the flag when the window ends.
 */
package com.pririvik.app.ui;

import android.os.Handler;

import com.pririvik.app.R;

public class BaseDoubleBackActivity extends BaseFragmentActivity {
  private boolean doubleBackToExitPressedOnce = false;

    @Override
  public void onBackPressed() {
    // A second press while the flag is still set goes to the normal back handling, which leaves
    // the screen.
    if (doubleBackToExitPressedOnce) {
      super.onBackPressed();
      return;
    }

    this.doubleBackToExitPressedOnce = true;
    showToast(R.string.tap_again_exit);
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {
        doubleBackToExitPressedOnce = false;
      }
    }, 2000);
  }

}
