/*
 * Template for the screens: each subclass answers the abstract questions and the base drives the
 * lifecycle. onCreate calls the subclass's layout hook before it looks up the toolbar, so the
 * layout must hold R.id.toolbar by then. onPostCreate reports the colours after every onCreate has
 * run. The toolbar field is shared by the colour report and the menu tinting, and both cope with
 * it being null. Up navigation and ActivityParentChecker use the same firstParent rule, so the
 * arrow and the action agree on which parent counts.
 */
package com.mivorio.dev547329.app554478;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base. onCreate lays the screen out through its setContentView() hook and sets up
 * the toolbar (R.id.toolbar): title, and the Up arrow when the parent screen can be started. Once
 * the screen has made its views, it hears the toolbar's colours through onToolbarSwatchReady. Up
 * returns to the parent, the first class getParentClassNamesArray() names. The analytics hooks
 * are kept, but nothing is sent anywhere.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Set in onCreate only when the toolbar is enabled and found in the layout; null otherwise.
     */
    private Toolbar toolbar;

    /** Lays out the screen, e.g. setContentView(R.layout.audio_main). */
    protected abstract void setContentView();

    /**
     * The toolbar's colours, told once after onCreate. color is the swatch colour for the screen's
     * bars, -1 for none (there is no swatch here); textColor is the colour of the toolbar's text,
     * -1 when there is no toolbar.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /** The screen's title, for analytics (nothing is sent). */
    protected abstract String getActivityTitleForAnalytics();

    /** The kind of screen, for analytics (nothing is sent). */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours the window itself. The base never does: with false the theme
     * colours it.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the screen's parents; Up goes to the first. */
    public abstract String[] getParentClassNamesArray();

    /** True for a screen that shows one item of another screen's list. */
    protected abstract boolean isDetailActivity();

    /** True when the toolbar shows the Up arrow. */
    protected abstract boolean isParentReachable();

    /** True when the screen's layout has a toolbar (R.id.toolbar) to set up. */
    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById: the toolbar exists only once the subclass has set its
        // layout.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // An enabled toolbar missing from the layout is skipped instead of failing; the screen
            // then keeps whatever action bar its theme gives.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // Not null here, because setSupportActionBar has just installed the toolbar as the
                // action bar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Told here rather than in onCreate: the screen makes some views in its own onCreate,
        // after ours (the player controls from their stub).
        if (isToolbarEnabled()) {
            // The colour is always -1, since no swatch is worked out; the text colour comes from
            // the toolbar's own themed context, which can differ from the activity's theme.
            onToolbarSwatchReady(-1, toolbar != null ? ThemeUtils.getPrimaryTextColor(toolbar.getContext()) : -1);
        }
    }

    /** Shows the string as the screen's title. */
    protected void setToolbarTitle(int resId) {
        // With no support action bar, e.g. on a screen whose toolbar is disabled, the activity
        // title is set instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Finishes the options menu the screen has filled with inflater: unless keepIconColors, the
     * icons take the colour of the toolbar's text, so they show on the toolbar. Returns true, so
     * the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        if (!keepIconColors && toolbar != null) {
            int color = ThemeUtils.getPrimaryTextColor(toolbar.getContext());
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this icon its own drawable state, so the filter does not tint
                    // the same icon where it is shared elsewhere; SRC_IN keeps the icon's shape
                    // and replaces its colour.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the toolbar's Up arrow sends.
        if (item.getItemId() == android.R.id.home) {
            String parent = firstParent(getParentClassNamesArray());
            if (parent != null) {
                // Back to the parent already in the task, closing the screens above it
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP brings a parent already in the task forward and closes the screens
                // above it; if none is there, a new one starts, and finish() still removes this
                // screen so Back does not return to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Other items, and Up when no parent is named, get the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the ad service would have an ad for a screen shown earlier. The screens load
     * their ad box again; the base has none.
     */
    public void onDelayedAdLoad() {
    }

    /** Registers a receiver that only accepts this app's broadcasts, as AudioCacheService does. */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The registerReceiver form that takes an export flag exists from API 33; older versions
        // only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private static String firstParent(String[] classNames) {
        // A null or empty array, or an empty first name, counts as no parent, so Up falls through
        // and the checker reports false.
        if (classNames == null || classNames.length == 0 || classNames[0] == null || classNames[0].isEmpty()) {
            return null;
        }
        return classNames[0];
    }

    /**
     * Tells whether a screen's parent, the first class its getParentClassNamesArray() names, is an
     * activity of this app that can be started.
     */
    public static class ActivityParentChecker {

        /** theme names the screen's look; the Up arrow shows in every look here. */
        public boolean isReachable(Activity activity, String theme) {
            // Only this base type can name a parent, so any other activity counts as unreachable.
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String parent = firstParent(((MivorioActivity) activity).getParentClassNamesArray());
            // resolveActivity returns null when no activity the package manager knows matches the
            // class, so a name not declared in the manifest counts as unreachable.
            return parent != null
                    && new Intent().setClassName(activity, parent).resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
