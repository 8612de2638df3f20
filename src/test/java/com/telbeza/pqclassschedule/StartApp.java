/*
 * Prints what the screen shows right after launch: the title, which flipper child is up and the
 * URL its WebView loaded, and each drawer group with its items. It makes no assertions.
 */
package com.telbeza.pqclassschedule;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its Android host: the launcher activity of the manifest is
 * launched, its main looper runs, and what the screen then shows is printed. Not in the default
 * test run; start it with  mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launcher intent, so this runs whatever activity the
        // manifest names.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        // Drains posted work, so first loads and dialogs have run before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipper);
        WebView shown = null;
        // The flipper shows either the find-a-club WebView or the schedule pager; for the pager,
        // the WebView comes from the fragment whose position is the current item, and stays null
        // if none matches.
        if (flipper.getCurrentView() instanceof WebView) {
            shown = (WebView) flipper.getCurrentView();
        }
        else {
            int page = ((ViewPager) flipper.getCurrentView()).getCurrentItem();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof ClassScheduleActivity.ClubViewFragment && ((ClassScheduleActivity.ClubViewFragment) f).mPosition == page) {
                    shown = ((ClassScheduleActivity.ClubViewFragment) f).getWebView();
                }
            }
        }
        System.out.println("Title: " + activity.getTitle());
        // The entry name of the current view's id tells which flipper child is up, and a missing
        // WebView prints as null.
        System.out.println("On screen: " + activity.getResources().getResourceEntryName(flipper.getCurrentView().getId())
                + " (flipper child " + flipper.getDisplayedChild() + "), loaded " + (shown == null ? null : shadowOf(shown).getLastLoadedUrl()));
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Each top-level item is a drawer group, and its submenu items are printed indented below
        // it.
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Drawer: " + menu.getItem(i).getTitle());
            Menu items = menu.getItem(i).getSubMenu();
            for (int j = 0; j < items.size(); j++) {
                System.out.println("    " + items.getItem(j).getTitle());
            }
        }
    }
}
