/*
 * onCreate sets the subclass layout and then wires the toolbar. onPostCreate reports the theme's
 * primary colour as the swatch and posts the delayed ad load, and onDestroy withdraws that load.
 * Up always leads back to StartActivity rather than to the previous screen. Subclasses supply the
 * layout and the flags through the abstract methods.
 */
package com.mivorio.dev842139.app996796;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

// base of the screens: content view, toolbar with title and Up, delayed ad load
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MS = 1000;

    // tells whether a theme feature ("material") is available on this device
    public static class ThemeSupportChecker {
        public ThemeSupportChecker() {
        }

        public boolean isSupported(Context context, String feature) {
            // Any other feature name is unsupported; material needs API level 21 or later.
            return "material".equals(feature) && Build.VERSION.SDK_INT >= 21;
        }
    }

    /**
     * Kept in a field so onDestroy can remove the same Runnable it posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    // the class names of the screens the parent (the start screen) lists
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    // sets the screen's layout with setContentView(int)
    protected abstract void setContentView();

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    // the toolbar colour and the text colour on it; -1 for none
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up, since findViewById searches the
        // content view.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Up shows only when the parent is reachable and this screen's full class name appears
            // in the parent's list.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable()
                    && Arrays.asList(getParentClassNamesArray()).contains(getClass().getName()));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The swatch comes from the theme's colorPrimary, and no text colour is given.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending callback keeps onDelayedAdLoad from running on a destroyed screen.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // CLEAR_TOP closes any screens above a StartActivity already in the task; finish()
            // also closes this one.
            startActivity(new Intent(this, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
