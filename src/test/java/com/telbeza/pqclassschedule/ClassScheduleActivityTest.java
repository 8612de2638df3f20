/*
 * Drives ClassScheduleActivity end to end under Robolectric, one test per user job, and checks the
 * results through views, menus, dialogs and Robolectric shadows. Each test first stores clubs
 * through ClubDb. Then start() launches the activity from the launcher intent and drains the main
 * looper, and helpers read back the pager page, drawer groups, icons, flipper child and busy
 * panel. The looper is paused, so each action that posts work is followed by idle() before its
 * result is asserted. The club order used throughout follows the store's rule that a newly stored
 * club goes on top, so the club stored last is page 0.
 */
package com.telbeza.pqclassschedule;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import clubsite.ClubSite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test a job of shared/JOBS.md, each through the app as it starts from the manifest's launcher
 * entry; the test plays only the host's part (taps, links followed, key presses, permission answers,
 * pages finished by Robolectric's WebView).
 */
@RunWith(RobolectricTestRunner.class)
public class ClassScheduleActivityTest {

    /**
     * Prefix of each club's schedule URL; the tests expect the club id appended as five
     * zero-padded digits, so club 101 loads SCHEDULE + "00101" and club 42 loads SCHEDULE +
     * "00042".
     */
    private static final String SCHEDULE = "http://schedule.24hourfitness.com/class-schedule/?clubid=";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startWithClubSite(); it stays null in tests that fetch no club page, and then
     * stopSite() does nothing.
     */
    private ClubSite site;

    @Before
    public void seeWhatsNewOnce() {
        // Jobs other than "What's new" start as a user who has pressed its OK already.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_version_code", 1).commit();
    }

    @After
    public void stopSite() {
        // The proxy properties are JVM-wide, so they are cleared along with stopping the site;
        // otherwise later tests' HTTP fetches would go to a port nothing listens on.
        if (site != null) {
            site.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * Writes through a fresh ClubDb, as the app would find it on start; each new club goes on top,
     * so storing 101 then 102 gives pages 102, 101.
     */
    private void store(int clubId, String title) {
        new ClubDb(app).update(clubId, title);
    }

    private ClassScheduleActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry names any activity other than
        // ClassScheduleActivity.
        assertEquals(ClassScheduleActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, and idle() then
        // lets posted work, such as first page loads or a dialog, run.
        ClassScheduleActivity activity = Robolectric.buildActivity(ClassScheduleActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    // The club page fetch goes through the JVM's proxy setting to the club site stand-in, and runs
    // at once on the test's thread; its result still comes through the main looper.
    private ClassScheduleActivity startWithClubSite() throws Exception {
        site = new ClubSite(0, Paths.get(ClubSite.CLUBS_FILE));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.port()));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return start();
    }

    private static void idle() {
        // Runs every main-looper task that is due now; with the paused looper nothing posted runs
        // until this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView page(ClassScheduleActivity activity, int position) {
        // Pages are matched by the position each fragment holds, since the fragment manager's list
        // need not be in pager order; the WebView returned may be null while the fragment has no
        // view.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ClassScheduleActivity.ClubViewFragment && ((ClassScheduleActivity.ClubViewFragment) f).mPosition == position) {
                return ((ClassScheduleActivity.ClubViewFragment) f).getWebView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static List<String> drawer(ClassScheduleActivity activity, int group) {
        // As the tests below read it, group 0 of the drawer menu holds the clubs and group 1 the
        // actions; each group is a submenu, and its item titles are returned in menu order.
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(group).getSubMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private static int icon(ClassScheduleActivity activity, int clubId) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Each club's drawer item has the club id as its menu id, and the icon's source resource
        // id tells which mipmap the app chose, such as ic_active_selected for the club on screen.
        return shadowOf(menu.findItem(clubId).getIcon()).getCreatedFromResId();
    }

    private static void tapDrawer(ClassScheduleActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static AlertDialog shownDialog() {
        // The idle comes first so that a dialog whose show was posted is up; the latest dialog may
        // still be an older one, which tests detect with assertSame.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // performClick runs the dialog's listener for that button, and idle() then lets the work
        // it posts finish.
        dialog.getButton(button).performClick();
        idle();
    }

    private static int displayed(ClassScheduleActivity activity) {
        // Child 0 of the flipper is the find-a-club WebView and child 1 the schedule pager, as the
        // tests below show.
        return ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild();
    }

    private static int busy(ClassScheduleActivity activity) {
        // VISIBLE while a page or club fetch is loading, GONE once it is done.
        return activity.findViewById(R.id.loadingPanel).getVisibility();
    }

    private static ViewPager pager(ClassScheduleActivity activity) {
        return (ViewPager) activity.findViewById(R.id.viewpager);
    }

    private static int[] storedIds() {
        // Reads the stored order back position by position, top first, through a fresh ClubDb.
        ClubDb db = new ClubDb(RuntimeEnvironment.getApplication());
        int[] ids = new int[db.getCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = db.getClubIdAtPosition(i);
        }
        return ids;
    }

    @Test
    public void startOpensStoreToolbarDrawerAndLastPage() {
        store(101, "Alpha Sport");
        store(102, "Beta Active");
        // Of the two stored clubs, page 1 is 101, because 102 was stored last and sits on top; so
        // the start must reopen on 101's schedule.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("last_page_position", 1).commit();
        ClassScheduleActivity activity = start();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getTitle(), toolbar.getTitle());
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals(SCHEDULE + "00101", shadowOf(page(activity, 1)).getLastLoadedUrl());

        // The drawer toggle is the toolbar's navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicks every ImageButton child of the toolbar, and the navigation toggle is one of
            // them.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Robolectric draws no frames, so the test plays the drawer's slide animation.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Twenty steps of 50 ms give one second of looper time, and computeScroll() moves the
        // drawer to each step's offset.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void whatsNewShowsOnceThenFromAbout() {
        // Clearing all preferences undoes the @Before setting, so this start counts as a first run
        // and the dialog must appear.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        start();
        AlertDialog dialog = shownDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Class Schedule v1.0", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // OK records version code 1, the same value @Before writes, so later starts skip the
        // dialog.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getLong("last_version_code", 0));

        ClassScheduleActivity activity = start();
        // The second start shows no new dialog: the latest one is still the first.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        shadowOf(activity).clickMenuItem(R.id.action_about);
        AlertDialog fromMenu = shownDialog();
        assertNotSame(dialog, fromMenu);
        // Drawer item 5 is About, which shows a fresh dialog again, just as the About menu entry
        // does.
        tapDrawer(activity, 5);
        assertNotSame(fromMenu, shownDialog());
    }

    @Test
    public void noClubsRoutesToFindAClub() {
        ClassScheduleActivity activity = start();
        WebView findClub = (WebView) activity.findViewById(R.id.findClubWebView);

        // With the store empty, the app loads the find-a-club page at its current-location anchor
        // and shows flipper child 0.
        assertEquals("https://www.24hourfitness.com/health_clubs/find-a-gym/#current_location", shadowOf(findClub).getLastLoadedUrl());
        assertEquals(0, displayed(activity));
        assertEquals("Add club location", activity.getTitle().toString());
        // With no clubs, the action group holds only Add and About, because Reorder and Remove
        // need clubs.
        assertEquals(List.of("Add club location", "About"), drawer(activity, 1));
        shadowOf(findClub).getWebChromeClient().onProgressChanged(findClub, 40);
        assertEquals("Loading... (40%)", activity.getTitle().toString());
    }

    @Test
    public void followingAClubLinkAddsItOnce() throws Exception {
        ClassScheduleActivity activity = startWithClubSite();
        WebView findClub = (WebView) activity.findViewById(R.id.findClubWebView);
        WebViewClient client = shadowOf(findClub).getWebViewClient();

        // Returning true keeps the WebView from loading the club link; the app fetches that club's
        // page instead.
        assertTrue(client.shouldOverrideUrlLoading(findClub, "http://www.24hourfitness.com/Website/Club/00433"));
        idle();
        // The five-digit id 00433 in the link is stored as club 433, with the title from the
        // fetched page.
        assertArrayEquals(new int[] {433}, storedIds());
        assertEquals("Hillcrest Sport", new ClubDb(app).getTitle(433));
        assertEquals("Hillcrest Sport", drawer(activity, 0).get(0));
        // Once the first club is added, the flipper shows the schedule pager, and page 0 is the
        // new club.
        assertEquals(1, displayed(activity));
        assertEquals(SCHEDULE + "00433", shadowOf(page(activity, 0)).getLastLoadedUrl());

        // Following the same link again stores nothing and shows a toast that names the club.
        client.shouldOverrideUrlLoading(findClub, "http://www.24hourfitness.com/Website/Club/00433");
        idle();
        assertEquals("Hillcrest Sport is already in your club list.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new ClubDb(app).getCount());
    }

    @Test
    public void unknownClubIsNotAdded() throws Exception {
        ClassScheduleActivity activity = startWithClubSite();
        WebView findClub = (WebView) activity.findViewById(R.id.findClubWebView);

        assertTrue(shadowOf(findClub).getWebViewClient().shouldOverrideUrlLoading(findClub, "http://www.24hourfitness.com/Website/Club/99999"));
        // The busy panel is up as soon as the link is taken, before the fetch result arrives on
        // the looper.
        assertEquals(View.VISIBLE, busy(activity));
        idle();
        // A club the site has no page for stores nothing, clears the busy panel and keeps the
        // find-a-club view.
        assertEquals(0, new ClubDb(app).getCount());
        assertEquals(View.GONE, busy(activity));
        assertEquals(0, displayed(activity));
    }

    @Test
    public void telLinkOpensDialer() {
        ClassScheduleActivity activity = start();
        WebView findClub = (WebView) activity.findViewById(R.id.findClubWebView);

        WebViewClient client = shadowOf(findClub).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(findClub, "tel:5551234"));
        // The tel: link goes to the dialer as ACTION_DIAL with the same URI, and the WebView does
        // not load it.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5551234"), dial.getData());

        // With no dialer, as on a tablet, the link still stays off the page and nothing throws.
        shadowOf(app).checkActivities(true);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // no activity answers, so this returning true means the app handles that case.
        assertTrue(client.shouldOverrideUrlLoading(findClub, "tel:5551234"));
    }

    @Test
    public void locationPromptAnswersWithPermissionResult() {
        ClassScheduleActivity activity = start();
        WebView findClub = (WebView) activity.findViewById(R.id.findClubWebView);
        final List<String> answers = new ArrayList<>();
        // Each answer is recorded as origin, allow and retain, so all three calls can be checked
        // together.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);

        shadowOf(findClub).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://club", callback);
        // The prompt asks for coarse location only.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Three results arrive: granted, denied, and empty arrays as for an interrupted request;
        // each answers the same prompt, allowing only on a grant and never retaining.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(List.of("https://club true false", "https://club false false", "https://club false false"), answers);
    }

    @Test
    public void schedulesLoadAndTitleFollowsLoading() {
        // The club id in the URL keeps ASCII digits on a device set to Arabic.
        Locale.setDefault(new Locale("ar"));
        // 42 and 102 are stored in that order, so page 0 is 102 and page 1 is 42, whose URL must
        // read 00042 in ASCII digits despite the Arabic default locale.
        store(42, "Alpha Sport");
        store(102, "Beta Active");
        ClassScheduleActivity activity = start();
        WebView first = page(activity, 0);

        assertEquals(SCHEDULE + "00102", shadowOf(first).getLastLoadedUrl());
        assertEquals(SCHEDULE + "00042", shadowOf(page(activity, 1)).getLastLoadedUrl());
        // At 30% the title shows the percentage and the busy panel is up; finishing the schedule
        // URL then sets the title to the club's name and hides the panel.
        shadowOf(first).getWebChromeClient().onProgressChanged(first, 30);
        assertEquals("Loading... (30%)", activity.getTitle().toString());
        assertEquals(View.VISIBLE, busy(activity));
        WebViewClient client = shadowOf(first).getWebViewClient();
        client.onPageFinished(first, SCHEDULE + "00102");
        assertEquals("Beta Active", activity.getTitle().toString());
        assertEquals(View.GONE, busy(activity));

        // Any page that is not a schedule shows the app name.
        client.onPageFinished(first, "http://schedule.24hourfitness.com/class-details");
        assertEquals("Class Schedule", activity.getTitle().toString());
    }

    @Test
    public void swipingSwitchesClubAndIsRemembered() {
        store(101, "Alpha Sport");
        store(102, "Beta Active");
        ClassScheduleActivity activity = start();
        // The club on screen, 102 on page 0, gets the selected form of its icon.
        assertEquals(R.mipmap.ic_active_selected, icon(activity, 102));

        // After the swipe to page 1, the new page starts over at 0% and the selected icon moves
        // from 102 to 101.
        pager(activity).setCurrentItem(1);
        idle();
        assertEquals("Loading... (0%)", activity.getTitle().toString());
        assertEquals(View.VISIBLE, busy(activity));
        assertEquals(R.mipmap.ic_active, icon(activity, 102));
        assertEquals(R.mipmap.ic_sport_selected, icon(activity, 101));
        // A fresh start() reopens page 1, so the page reached by swiping was saved.
        assertEquals(1, pager(start()).getCurrentItem());
    }

    @Test
    public void drawerListsClubsWithIconsAndActions() {
        // The clubs are stored from 106 down to 101, so 101 ends on top and the drawer lists them
        // in the reverse of storing order.
        store(106, "Elm");
        store(105, "Dale Active");
        store(104, "Cove Sport");
        store(103, "Bay SS");
        store(102, "Ash Super Sport");
        store(101, "Oak Ultra Sport");
        ClassScheduleActivity activity = start();

        assertEquals(List.of("Oak Ultra Sport", "Ash Super Sport", "Bay SS", "Cove Sport", "Dale Active", "Elm"), drawer(activity, 0));
        assertEquals(List.of("Add club location", "Reorder", "Remove", "About"), drawer(activity, 1));
        // Icons follow the title: Ultra Sport, Super Sport or SS, Sport, Active, and the launcher
        // icon for any other title; only the club on screen, 101, has the selected form.
        assertEquals(R.mipmap.ic_ultra_sport_selected, icon(activity, 101));
        assertEquals(R.mipmap.ic_super_sport, icon(activity, 102));
        assertEquals(R.mipmap.ic_super_sport, icon(activity, 103));
        assertEquals(R.mipmap.ic_sport, icon(activity, 104));
        assertEquals(R.mipmap.ic_active, icon(activity, 105));
        assertEquals(R.mipmap.ic_launcher, icon(activity, 106));

        // Club 104 is at position 3 (101, 102, 103, 104), so tapping it moves the pager there and
        // the title follows.
        tapDrawer(activity, 104);
        assertEquals(3, pager(activity).getCurrentItem());
        assertEquals("Cove Sport", activity.getTitle().toString());

        // Item 2 is Add club location, which flips back to the find-a-club view.
        tapDrawer(activity, 2);
        assertEquals(0, displayed(activity));
        assertEquals("Add club location", activity.getTitle().toString());
    }

    @Test
    public void drawerOffersReorderAndRemoveByClubCount() {
        store(101, "Oak");
        // With one club, the action group has Remove but no Reorder.
        assertEquals(List.of("Add club location", "Remove", "About"), drawer(start(), 1));
    }

    @Test
    public void reorderByLongPressAndDrag() {
        store(101, "Alpha");
        store(102, "Beta");
        store(103, "Gamma");
        ClassScheduleActivity activity = start();
        // Item 3 opens the reorder dialog, whose rows start as Gamma, Beta, Alpha, newest on top.
        tapDrawer(activity, 3);
        AlertDialog dialog = shownDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listView);
        View first = list.getChildAt(0);
        float x = first.getWidth() / 2f;

        // Long press Gamma, drag it over the last row and lift.
        long down = SystemClock.uptimeMillis();
        // The press on row 0, Gamma, is held past the long-press timeout with a margin, so the
        // long click fires and starts the drag.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, first.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // Two pixels below row 2's top still lies inside row 2, so the move puts Gamma at position
        // 2.
        float lastY = list.getChildAt(2).getTop() + 2;
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, lastY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, lastY, 0));
        idle();
        // The dialog's list changes at once, but the store stays 103, 102, 101 until OK.
        assertEquals("Gamma", ((TextView) list.getChildAt(2)).getText().toString());
        assertArrayEquals(new int[] {103, 102, 101}, storedIds());

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // OK writes the new order, and the pager follows Gamma, the club that was on page 0, to
        // page 2.
        assertArrayEquals(new int[] {102, 101, 103}, storedIds());
        assertEquals(List.of("Beta", "Alpha", "Gamma"), drawer(activity, 0));
        assertEquals(2, pager(activity).getCurrentItem());

        tapDrawer(activity, 3);
        // Cancel leaves the stored order as it was.
        press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(new int[] {102, 101, 103}, storedIds());
    }

    @Test
    public void removeAsksThenDeletes() {
        store(101, "Alpha");
        store(102, "Beta");
        ClassScheduleActivity activity = start();
        // Item 4 opens the remove dialog; since 102 was stored last, row 1 is Alpha.
        tapDrawer(activity, 4);
        AlertDialog list = shownDialog();
        ListView rows = (ListView) list.findViewById(R.id.listView);

        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        // Tapping a row asks for confirmation, and Cancel keeps both clubs.
        press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, new ClubDb(app).getCount());

        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        AlertDialog confirm = shownDialog();
        // The confirmation's message is the club's title; OK deletes that club, updates the drawer
        // and closes both dialogs.
        assertEquals("Alpha", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new int[] {102}, storedIds());
        assertEquals(List.of("Beta"), drawer(activity, 0));
        assertFalse(confirm.isShowing());
        assertFalse(list.isShowing());
    }

    @Test
    public void refreshReloadsTheWebViewOnScreen() {
        store(101, "Alpha");
        ClassScheduleActivity activity = start();
        // Refresh reloads the WebView on screen: first the schedule page, then, after switching to
        // the find-a-club view, that one.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(1, shadowOf(page(activity, 0)).getReloadInvocations());

        tapDrawer(activity, 2);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(1, shadowOf((WebView) activity.findViewById(R.id.findClubWebView)).getReloadInvocations());
    }

    @Test
    public void backStepsBackThenReturnsThenAsksToQuit() {
        store(101, "Alpha");
        ClassScheduleActivity activity = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // While clubs exist, back from the find-a-club view returns to the schedule pager.
        tapDrawer(activity, 2);
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(1, displayed(activity));

        WebView schedule = page(activity, 0);
        // With two history entries the schedule page can go back, so back calls goBack() once
        // instead of leaving.
        shadowOf(schedule).pushEntryToHistory(SCHEDULE + "00101");
        shadowOf(schedule).pushEntryToHistory("http://schedule.24hourfitness.com/class-details");
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(1, shadowOf(schedule).getGoBackInvocations());

        // The next back asks before quitting; Cancel keeps the task, and OK moves it to the back.
        assertTrue(activity.dispatchKeyEvent(back));
        AlertDialog quit = shownDialog();
        press(quit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.dispatchKeyEvent(back);
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backWithNoClubsGoesHome() {
        ClassScheduleActivity activity = start();
        // With no clubs there is no schedule to return to, so back starts the home screen intent.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
