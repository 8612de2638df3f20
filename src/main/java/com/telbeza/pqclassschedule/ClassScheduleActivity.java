/*
 * Shows class schedules as web pages. Each club saved in ClubDb gets one page in a swipeable
 * pager, and a ViewFlipper swaps that pager for a Find-a-Club web view that is used to add clubs.
 * onCreate() sets static fields (context, pager, adapter, flipper, database and guide popup) that
 * the static helpers and the ClubViewFragment pages share, so it must run before any of them. A
 * club is added when a link matches the club page pattern: the page is fetched with Jsoup off the
 * main thread, and its ld+json name is stored in ClubDb. After that, or after a reorder or delete,
 * the drawer menu is rebuilt and the pager adapter is notified.
 */
package com.telbeza.pqclassschedule;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Besides being the screen, the activity is the listener for the drawer's NavigationView:
 * populateMenu() casts the static context to OnNavigationItemSelectedListener, so that context
 * must be this activity.
 */
public class ClassScheduleActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Checked in a page's onPageFinished() to decide the title. "[?]" matches the literal question
     * mark before the query, and group 1 holds the club id digits.
     */
    private static final String SCHEDULE_URL_PATTERN =
            "schedule.24hourfitness.com/class-schedule/[?]clubid=([0-9]+)";
    /**
     * Used by handleClubTopUrl() to spot a link to a club's own page. Group 1 captures the digits,
     * so a path ending in "/Club/00123" yields "00123", which Integer.parseInt() turns into 123.
     */
    private static final String CLUB_TOP_URL_PATTERN =
            "www.24hourfitness.com/Website/Club/([0-9]+)";

    /**
     * Child indexes of the ViewFlipper in the layout: 0 is the Find-a-Club web view and 1 is the
     * schedule pager. Every flipper check in this class compares against these two values.
     */
    private static final int VIEW_FLIPPER_ADD_CLUB = 0;
    private static final int VIEW_FLIPPER_SCHEDULE = 1;
    private static final String APP_TAG = "ClassSchedule";
    /**
     * Request code passed to requestPermissions() for coarse location.
     * onRequestPermissionsResult() matches on it to answer the pending geolocation callback.
     */
    private static final int REQUEST_COARSE_LOCATION = 0;

    /**
     * Item ids for the Actions group (group 1) of the drawer. Club items in group 0 use the club
     * id as their item id, so ids can repeat across groups; onNavigationItemSelected() switches on
     * the group first for that reason.
     */
    private static final int MENU_ITEM_USE_NEW_STYLE      = 0x00;
    private static final int MENU_ITEM_ADD_LOCATION_BY_MAP= 0x01;
    private static final int MENU_ITEM_ADD_LOCATION_BY_NAME=0x02;
    private static final int MENU_ITEM_REORDER_LOCATION   = 0x03;
    private static final int MENU_ITEM_DELETE_LOCATION    = 0x04;
    private static final int MENU_ITEM_ABOUT              = 0x05;
    /**
     * %05d zero-pads the club id to five digits, so club 42 becomes clubid=00042. The string is
     * formatted with Locale.US so the digits stay ASCII whatever the device locale is.
     */
    private static final String SCHEDULE_URL_FORMAT = "http://schedule.24hourfitness.com/class-schedule/?clubid=%05d";
    private static final String FIND_A_CLUB_URL =
            "https://www.24hourfitness.com/health_clubs/find-a-gym/#current_location";

    /**
     * Preference key for the version code the user last acknowledged in the what's-new dialog. It
     * is written only when OK is pressed.
     */
    private static final String LAST_VERSION_CODE_KEY = "last_version_code";
    /**
     * Preference key for the pager position. onPageSelected() writes it, and onCreate() reads it
     * to reopen the same club.
     */
    private static final String LAST_PAGE_POSITION = "last_page_position";

    /**
     * These statics are assigned in onCreate() and read by static helpers and fragments with no
     * activity reference. A new onCreate() replaces them all, so helpers always work on the latest
     * activity's views.
     */
    private static Context context = null;
    private static CustomViewPager viewPager = null;
    private static CustomPagerAdapter pagerAdapter = null;
    private SharedPreferences prefs;
    private static ViewFlipper viewFlipper = null;
    private static WebView findClubWebView = null;
    /**
     * Stores a geolocation prompt while the runtime permission dialog is open.
     * onRequestPermissionsResult() later answers this callback for this origin.
     */
    private static GeolocationPermissions.Callback 	mGeolocationCallback;
    private static String						 	mGeolocationOrigin;
    private static View mPopupView = null;
    private static PopupWindow mPopupWindow = null;
    /**
     * Screen position of the guide popup. The drag handler moves it, and it persists for the
     * activity's lifetime.
     */
    private int mPopupWindowX = 20;
    private int mPopupWindowY = 50;
    private static ClubDb clubDb = null;
    /**
     * Becomes true once the Find-a-Club page has finished loading, so later addClub() calls only
     * flip to that view instead of initializing and reloading it. onCreate() resets it because the
     * new layout has a fresh web view.
     */
    private static boolean addClubLoaded = false;
    /**
     * Holds the club-removal list dialog so that the inner confirmation's OK handler can close
     * both dialogs at once.
     */
    private static AlertDialog outerDialog;


    /**
     * Builds the screen in a set order: static context, database, preferences, layout, pager and
     * adapter, flipper, popup, ad, toolbar and drawer. It then resets the busy indicator, builds
     * the drawer menu from ClubDb and may show the what's-new dialog.
     */
    @Override
    @SuppressLint("setJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        log("ClassScheduleActivity.onCreate()");


        // This must be set first, since populateMenu(), showBusy() and the fragments created by
        // the adapter all go through the static context.
        ClassScheduleActivity.context = this;
        // The database must exist before the pager adapter, whose constructor reads the club
        // count. The one a previous onCreate() opened is closed as it is replaced.
        if (clubDb != null)
            clubDb.close();
        clubDb = new ClubDb(this);

        // Preferences hold the last pager position and the last acknowledged version code.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        setContentView(R.layout.activity_class_schedule);

        CookieManager cookieManager = CookieManager.getInstance();
        // The schedule and club sites get cookies stored across loads, and all the web views share
        // them through the singleton CookieManager.
        cookieManager.setAcceptCookie(true);

        // Instantiate a ViewPager and a PagerAdapter.
        pagerAdapter = new ClassScheduleActivity.CustomPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.viewpager);
        // The adapter is also the page-change listener, so a page switch runs its
        // onPageSelected(): menu icons, render priority, title and saved position.
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pagerAdapter);

        // Keeps four pages on each side of the current one alive, so nearby clubs' web views keep
        // their loaded schedules instead of being rebuilt on each swipe.
        viewPager.setOffscreenPageLimit(4);
        // Reopens the page saved by onPageSelected(), defaulting to the first club.
        viewPager.setCurrentItem(prefs.getInt(LAST_PAGE_POSITION, 0));

        viewFlipper   = findViewById(R.id.viewFlipper);
        findClubWebView = findViewById(R.id.findClubWebView);

        // The guide popup is inflated once here with wrap-content size. showPopupWindow() fills
        // and shows it with a text id, or dismisses it when passed 0.
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPopupView = layoutInflater.inflate(R.layout.popup_guide, null);
        mPopupWindow = new PopupWindow(mPopupView,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                false);

        log("mPopupWindow: " + mPopupWindow);

        // make the popup window draggable
        mPopupView.setOnTouchListener(
                new View.OnTouchListener()
                {
                    // Offset from the finger to the popup origin, taken on ACTION_DOWN so that the
                    // popup does not jump to the finger when the drag starts.
                    private int dx = 0;
                    private int dy = 0;

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent)
                    {
                        switch (motionEvent.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                                // save the location delta between the
                                // motion event and the popup window
                                log("motionEvent: " + motionEvent);
                                // With the popup at (20, 50) and a touch at raw (120, 90), dx =
                                // -100 and dy = -40. A move to (150, 100) then places the popup at
                                // (50, 60).
                                dx = (int) (mPopupWindowX - motionEvent.getRawX());
                                dy = (int) (mPopupWindowY - motionEvent.getRawY());
                                log("(dx, dy) = (" + dx + ", " + dy + ")");
                                break;

                            case MotionEvent.ACTION_MOVE:
                                // change the location of popup window
                                mPopupWindowX = (int)(motionEvent.getRawX() + dx);
                                mPopupWindowY = (int)(motionEvent.getRawY() + dy);
                                log("(dx, dy) = (" + dx + ", " + dy + ")");
                                log("(mPopupWindowX, mPopupWindowY) = (" + mPopupWindowX + ", " + mPopupWindowY + ")");
                                // Width and height of -1 keep the popup's current size, and true
                                // forces the update even if nothing else changed.
                                mPopupWindow.update(mPopupWindowX, mPopupWindowY, -1, -1, true);
                                break;
                        }
                        // Consuming every event, ACTION_DOWN included, is what keeps the
                        // ACTION_MOVE events of the same gesture coming to this listener.
                        return true;
                    }
                });

        AdView mAdView = findViewById(R.id.adView);

        // The banner is requested only when the layout has an ad view.
        if (mAdView != null)
        {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Without a drawer in the layout no toggle is attached. The nav menu is still looked up
        // separately by populateMenu().
        if (drawer != null)
        {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer,
                    toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        // Final steps: hide the spinner, list the stored clubs in the drawer, and show the
        // what's-new dialog only when the version code changed.
        showBusy(false);
        populateMenu();
        whatsNew(false);
        addClubLoaded = false;
    }


    @Override
    public void onDestroy()
    {
        log("ClassScheduleActivity.onDestroy()");
        super.onDestroy();
    }

    /**
     * Loads one club's schedule into a web view. Club id -1, which newInstance() gives the
     * placeholder page of an empty database, opens Find-a-Club instead. Otherwise the schedule
     * view is shown, any load in progress is stopped, and render priority is set by visibility
     * before the URL for that club is loaded.
     */
    private static void loadSchedule(final WebView webView, final int clubId, final boolean isVisible)
    {
        log("loadSchedudle() clubId = " + clubId);
        if (clubId == -1)
            addClub();
        else if (webView != null)
        {
            viewFlipper.setDisplayedChild(VIEW_FLIPPER_SCHEDULE);
            webView.stopLoading();
            setWebViewHighPriority(webView, isVisible);
            // For clubId 42 the URL ends in clubid=00042.
            String url = String.format(Locale.US, SCHEDULE_URL_FORMAT, clubId);
            webView.loadUrl(url);
        }
    }

    /**
     * Maps the visible/offscreen flag onto WebView render priority: HIGH for the page on screen
     * and NORMAL for the others.
     */
    private static void setWebViewHighPriority(final WebView webView, final boolean high)
    {
        webView.getSettings().setRenderPriority(high ? WebSettings.RenderPriority.HIGH : WebSettings.RenderPriority.NORMAL);
    }

    /**
     * Reloads the schedule of the page now shown, using the club at the pager's current position.
     * It is used when an added club was already in the list.
     */
    private static void loadSchedule()
    {
        final int position = viewPager.getCurrentItem();
        // getItem() returns the registered fragment for this position, or a new unattached one if
        // none is registered yet.
        final ClubViewFragment fragment = (ClubViewFragment)pagerAdapter.getItem(position);
        final WebView webView = fragment.getWebView();
        final int clubId = clubDb.getClubIdAtPosition(position);

        loadSchedule(webView, clubId, true);
    }

    // This fun is used for curent club schedule and Find-A-Club page
    @SuppressLint("SetJavaScriptEnabled")
    private static void initializeWebView(final WebView webView,
                                          final PageStartedRunnable pageStarted,
                                          final PageFinishedRunnable pageFinished,
                                          final ProgressChangedRunnable progressChanged)
    {
        // Applies the shared settings and clients to a schedule page or to the Find-a-Club view.
        // The three callbacks let each caller decide how page start, finish and progress affect
        // the title and spinner; link handling, error logging and geolocation are the same for
        // every caller.
        WebSettings ws = webView.getSettings();
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);

        // Pages start at normal priority. loadSchedule() and onPageSelected() raise it for the one
        // on screen.
        setWebViewHighPriority(webView, false);

        // LOAD_NO_CACHE makes every load and reload fetch the schedule from the network, so the
        // pages never show stale class times.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setAppCacheEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        ws.setDomStorageEnabled(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        ws.setUseWideViewPort(true);
        ws.setSavePassword(true);
        ws.setSaveFormData(true);
        ws.setEnableSmoothTransition(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        // JavaScript, DOM storage and geolocation are turned on for both the schedule and
        // Find-a-Club pages.
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setGeolocationEnabled(true);

        try
        {
            // The zoom-controls setter is looked up by reflection and called if present. If the
            // lookup or call fails, the exception is only logged and setup continues.
            Method m = ws.getClass().getMethod("setDisplayZoomControls", boolean.class);
            m.invoke(ws, false);
        }
        catch (Exception e)
        {
            log("Method invoke: " + e.getMessage());
        }

        try
        {
            // Writes a private field of the settings object by reflection. Any failure is logged,
            // and the rest of the setup still runs.
            final Field nameField = ws.getClass().getDeclaredField("mBuiltInZoomControls");
            nameField.setAccessible(true);
            nameField.set(ws, false);
        }
        catch (Exception e)
        {
            error(e.getMessage());
        }

        // Page start and finish go to the caller's callbacks. Load and HTTP errors are only
        // logged, and link clicks go through handleClubTopUrl().
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                pageStarted.run(view, url, favicon);
            }

            @Override
            public void onPageFinished(final WebView view, final String url)
            {
                super.onPageFinished(view, url);
                pageFinished.run(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl)
            {
                final String errMsg =
                        "onReceivedError 0: url=\"" + failingUrl +
                                "\", errorCode=" + errorCode +
                                ", description=" + description;

                error(errMsg);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(final WebView view,
                                        final WebResourceRequest request,
                                        final WebResourceError error)
            {
                // This overload is called on M and later. The version check also guards the M-only
                // WebResourceError getters.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    final String errMsg =
                            "onReceivedError 1: url=\"" + request.getUrl().toString() +
                                    "\", errorCode=" + error.getErrorCode() +
                                    ", description=" + error.getDescription();

                    error(errMsg);
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(final WebView webView, final WebResourceRequest request,
                                            final WebResourceResponse errorResponse)
            {
                final String msg = "onReceivedHttpError: " + errorResponse.getReasonPhrase();
                error(msg);
            }

            // Both overloads route the URL through handleClubTopUrl(). A true result stops the
            // WebView from loading the URL itself.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url)
            {
                log("0:Link clicked: " + url);
                return handleClubTopUrl(url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
            {
                final String url = request.getUrl().toString();
                log("1:Link clicked: " + url);
                return handleClubTopUrl(url);
            }

            // Returns capture group 1 of the first match of pattern in url, or null when there is
            // no match. The pattern is compiled again on each call.
            private String findMatch(String pattern, String url)
            {
                String match = null;

                Pattern p = Pattern.compile(pattern);
                Matcher m = p.matcher(url);

                if (m.find())
                    match = m.group(1);

                return match;
            }

            // Returns true when the URL was handled here, so the WebView does not navigate: tel:
            // links go to the dialer, and club page links add the club. Any other URL returns
            // false and loads normally in the WebView.
            private boolean handleClubTopUrl(String url)
            {
                Boolean doNothing = false;

                if (url.startsWith("tel:"))
                {
                    doNothing = true;
                    Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse(url));
                    try
                    {
                        context.startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // A device with no dialer, such as a tablet, just stays on the page.
                        error("No dialer: " + e.getMessage());
                    }
                }
                else
                {
                    // A club page link is never shown in the WebView. Jsoup fetches it in the
                    // background just to read the club's name.
                    final String clubId = findMatch(CLUB_TOP_URL_PATTERN, url);

                    if (clubId != null)
                    {
                        doNothing = true;
                        // The group holds only digits, so parseInt gets a plain number, for
                        // example "00123" becomes 123.
                        final int foundClubId = Integer.parseInt(clubId);
                        // The spinner stays up until onPostExecute() runs, whether the lookup
                        // worked or not.
                        showBusy(true);

                        // The network fetch must stay off the main thread. executeOnExecutor with
                        // the thread pool lets it run alongside other AsyncTasks instead of
                        // queueing behind them.
                        new AsyncTask<Void, Void, Void>()
                        {
                            // Set in doInBackground() and read in onPostExecute() on the main
                            // thread; AsyncTask hands the value across threads. It stays null when
                            // any step fails.
                            String foundClubTitle = null;

                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                try
                                {
                                    // Downloads and parses the club page. IOException and any
                                    // other exception are caught below and leave the title null.
                                    Document doc = Jsoup.connect(url).get();
                                    final String title = doc.title();

                                    log("Title: " + title);
                                    log(doc.toString());

                                    // If the page has no ld+json script, first() returns null and
                                    // the resulting exception is caught below. foundClubTitle then
                                    // stays null, and onPostExecute() hides the busy indicator and
                                    // tells the user that the club was not added.
                                    final String html = doc.select("script[type=application/ld+json]").first().toString();
                                    // Captures what follows the fixed name prefix and any spaces,
                                    // up to the last quote on that line, because (.*) is greedy
                                    // and does not cross a newline. A name value of the prefix
                                    // plus " Downtown" gives "Downtown".
                                    foundClubTitle = findMatch("\"name\": \"24 Hour Fitness *(.*)\"", html);

                                    if (foundClubTitle != null)
                                        log("(1) foundClubId: " + foundClubId + ", foundClubTitle: \"" + foundClubTitle + "\"");
                                    else
                                    {
                                        error("!!!!!!! CoubTitle not found");
                                        log("Doc: " + doc);
                                    }
                                }
                                catch (IOException ie)
                                {
                                    error("Jsoup: " + ie.getMessage());
                                }
                                catch (Exception e)
                                {
                                    error("Exception: " + e.getMessage());
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result)
                            {
                                // The spinner is hidden before either outcome is shown.
                                showBusy(false);

                                if (foundClubTitle != null)
                                {
                                    // A true result means the club changed the list: the menu and
                                    // pages are rebuilt and the guide popup is dismissed. A false
                                    // result is treated as the club being listed already: the
                                    // current schedule reloads and a toast says so.
                                    final boolean updated = clubDb.update(foundClubId, foundClubTitle);
                                    if (updated)
                                    {
                                        populateMenu();
                                        // The adapter is told before the pager jumps below, so
                                        // that its fragment slots already match the new club
                                        // count.
                                        pagerAdapter.notifyDataSetChanged();
                                        showPopupWindow(0);
                                    }
                                    else
                                    {
                                        loadSchedule();
                                        showToast(foundClubTitle + " is already in your club list.", Toast.LENGTH_LONG);
                                    }

                                    // In both outcomes the pager shows the club's page, found by
                                    // id, and swiping is enabled again.
                                    viewFlipper.setDisplayedChild(VIEW_FLIPPER_SCHEDULE);
                                    viewPager.setCurrentItem(clubDb.getClubPositionOfId(foundClubId));
                                    viewPager.setPagingEnabled(true);
                                }
                                else
                                    showToast("The club could not be added. Please try again.", Toast.LENGTH_LONG);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

                return doNothing;
            }
        });

        // Progress goes to the caller's callback. Geolocation prompts from the page are answered
        // here or after the runtime permission result.
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(final WebView view, final int newProgress)
            {
                progressChanged.run(view, newProgress);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
            {
                final String perm = Manifest.permission.ACCESS_COARSE_LOCATION;

                // On M and later, without coarse location, the permission is requested and the
                // prompt is left pending. Otherwise the origin is allowed at once, and
                // retain=false means the WebView does not remember the answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
                {
                    // Ask for the permission; the callback is answered in onRequestPermissionsResult()
                    ActivityCompat.requestPermissions((Activity)context, new String[] {perm}, REQUEST_COARSE_LOCATION);
                    // The origin and callback are stored after the request call. That is enough,
                    // because the result arrives later in onRequestPermissionsResult() on the main
                    // thread.
                    mGeolocationOrigin = origin;
                    mGeolocationCallback = callback;
                }
                else
                {
                    callback.invoke(origin, true, false);
                }
            }
        });

        // The new page starts with an empty cache and no back history, and is drawn on a hardware
        // layer.
        webView.clearCache(true);
        webView.clearHistory();
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Completes the geolocation prompt stored by onGeolocationPermissionsShowPrompt(). An empty
     * grantResults array, as after a cancelled request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
    {
        log("ClassScheduleActivity.onRequestPermissionsResult()");

        switch(requestCode)
        {
            case REQUEST_COARSE_LOCATION:
                final boolean allow = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                mGeolocationCallback.invoke(mGeolocationOrigin, allow, false);
                break;

            default:
                // let android handle other permission requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Clears and rebuilds the whole drawer menu. Group 0 has one item per club, with item id =
     * club id and order = pager position, which onNavigationItemSelected() relies on. Group 1
     * holds the actions, and Reorder and Remove appear only when they can apply.
     */
    private static void populateMenu()
    {
        NavigationView navigationView = ((Activity)context).findViewById(R.id.nav_view);

        if (navigationView == null)
            Log.e(APP_TAG, "findViewById(R.id.nav_view) returned null");
        else
        {
            navigationView.setNavigationItemSelectedListener((NavigationView.OnNavigationItemSelectedListener) context);
            navigationView.setItemIconTintList(null);

            Menu menu = navigationView.getMenu();
            menu.clear();

            SubMenu menuLocation = menu.addSubMenu(0, 0, 0, R.string.my_clubs);

            log("======================== Menu ==========================");
            // Walks the ClubDb cursor until moveToPosition() fails. With three clubs it visits
            // positions 0, 1 and 2 and stops at 3; column 0 is the id and column 1 the title.
            for (int position = 0; clubDb.moveToPosition(position) ; position++)
            {
                final int id = clubDb.getInt(0);
                final String title = clubDb.getString(1);
                // The club on the current page gets the highlighted variant of its icon.
                final boolean selected = viewPager.getCurrentItem() == position;

                log(String.format(Locale.getDefault(), "%05d", id) + ": " + title);

                MenuItem menuItem = menuLocation.add(0, id, position, title);

                // The first matching title pattern picks the icon, so order matters. "Ultra Sport"
                // is tested before "Sport", and "Super Sport" or any "SS" also before "Sport"; for
                // example, a title ending in "Super Sport" gets the super sport icon, not the
                // plain sport one. Titles with none of these get the launcher icon.
                final int icon =
                        title.matches(".*Ultra Sport.*")
                                ?  (selected ? R.mipmap.ic_ultra_sport_selected : R.mipmap.ic_ultra_sport)
                                : title.matches(".*(Super Sport|SS).*")
                                ?  (selected ? R.mipmap.ic_super_sport_selected : R.mipmap.ic_super_sport)
                                : title.matches(".*Sport.*")
                                ?  (selected ? R.mipmap.ic_sport_selected : R.mipmap.ic_sport)
                                : title.matches(".*Active.*")
                                ?  (selected ? R.mipmap.ic_active_selected : R.mipmap.ic_active)
                                :(selected ? R.mipmap.ic_launcher_selected : R.mipmap.ic_launcher);

                menuItem.setIcon(icon);
            }
            log("========================================================");

            SubMenu menuOthers = menu.addSubMenu(1, 0, 1, R.string.actions);
            menuOthers.add(1, MENU_ITEM_ADD_LOCATION_BY_NAME, 0, R.string.add_club_location);
            log("Count = " + clubDb.getCount());
            // Reordering needs at least two clubs, and removal at least one.
            if (clubDb.getCount() > 1)
                menuOthers.add(1, MENU_ITEM_REORDER_LOCATION, 0, R.string.reorder_club);
            if (clubDb.getCount() > 0)
                menuOthers.add(1, MENU_ITEM_DELETE_LOCATION, 0, R.string.remove_club);

            menuOthers.add(1, MENU_ITEM_ABOUT, 0, R.string.about_this_app);
        }
    }

    /**
     * Back first goes back in the visible web view's history. If there is none: on Find-a-Club
     * with no clubs the home screen is opened, and on Find-a-Club with clubs the schedule pager
     * returns. On the pager itself a quit dialog appears. Other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        log("ClassScheduleActivity.onKeyDown()");

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // The web view that gets the back press depends on which flipper child is shown.
                final WebView webView =
                        (viewFlipper.getDisplayedChild() == VIEW_FLIPPER_ADD_CLUB) ?
                                findClubWebView : ((ClubViewFragment)pagerAdapter.
                                getItem(viewPager.getCurrentItem())).getWebView();

                if (webView != null && webView.canGoBack())
                {
                    // Going back dismisses the guide popup and turns pager swiping on again.
                    showPopupWindow(0);
                    viewPager.setPagingEnabled(true);
                    webView.goBack();
                    return true;
                }
                else if (viewFlipper.getDisplayedChild() == VIEW_FLIPPER_ADD_CLUB)
                {
                    if (clubDb.getCount() == 0)
                    {
                        // With no clubs there is no schedule to return to, so the home screen is
                        // launched and this activity stays where it is.
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        return true;
                    }
                    else
                    {
                        viewFlipper.setDisplayedChild(VIEW_FLIPPER_SCHEDULE);
                        setTitle(clubDb.getTitleAtPosition(viewPager.getCurrentItem()));
                        final int progress =
                                ((ClubViewFragment)pagerAdapter.getItem(viewPager.getCurrentItem())).
                                        getWebView().getProgress();

                        // Below 100% the page is still loading, so the title shows e.g.
                        // "Loading... (40%)" with the spinner. Otherwise it shows the club title.
                        if (progress < 100)
                        {
                            log("Seeting title: Loading... (" + progress + "%)");
                            setTitle("Loading... (" + progress + "%)");
                            showBusy(true);
                        }
                        else
                        {
                            log("Setting title: " + clubDb.getTitleAtPosition(viewPager.getCurrentItem()));
                            setTitle(clubDb.getTitleAtPosition(viewPager.getCurrentItem()));
                            showBusy(false);
                        }

                        return true;
                    }
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    AlertDialog dialog =
                            builder   .setMessage(getString(R.string.sure_to_quit))
                                    .setCancelable(true)
                                    .setPositiveButton(getString(R.string.quit),
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int id)
                                                {
                                                    // Quit moves the task to the background instead of
                                                    // finishing the activity.
                                                    moveTaskToBack(true);     // move task to background
                                                }
                                            }).setNegativeButton(getString(R.string.cancel),
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int id)
                                                {
                                                    dialog.cancel();
                                                }
                                            }).create();

                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    return true;
                }
        }

        return false;
    }

    /**
     * Shows the release notes in a dialog when forced (About) or when the installed versionCode
     * differs from the stored one. The stored value defaults to 0, so the first run compares
     * against 0. The version is saved only on OK, so closing the dialog any other way shows it
     * again on the next onCreate().
     */
    void whatsNew(final boolean forceShow)
    {
        try
        {
            final PackageInfo packageInfo =
                    context.getPackageManager().
                            getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

            final long lastVersionCode =
                    prefs.getLong(LAST_VERSION_CODE_KEY, 0);

            if (forceShow || packageInfo.versionCode != lastVersionCode)
            {
                // The notes are an HTML string resource rendered in a throwaway WebView.
                final WebView webView = new WebView(context);
                webView.loadData(context.getString(R.string.whatsnew), "text/html; charset=utf-8", "utf-8");

                final AlertDialog alertDialog = new AlertDialog.Builder(context).
                        setTitle(context.getString(R.string.app_name) + " v" + packageInfo.versionName).
                        setView(webView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong(LAST_VERSION_CODE_KEY, packageInfo.versionCode);
                                editor.apply();

                                dialog.dismiss();
                                log("AlerDialog dismissed");
                            }
                        }).
                        create();

                alertDialog.show();
            }
        }
        catch (Exception e)
        {
            // Any exception, including a failed package lookup, is only logged, and then no dialog
            // appears.
            error("SQLException: " + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        log("ClassScheduleActivity.onCreateOptionsMenu()");
        getMenuInflater().inflate(R.menu.class_schedule, menu);
        return true;
    }

    /**
     * About forces the what's-new dialog. Refresh calls load(null), which reloads whichever web
     * view is visible. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        log("ClassScheduleActivity.onOptionsItemSelected()");

        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_about)
            whatsNew(true);
        else if (id == R.id.action_refresh)
            load(null);
        else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Returns the current page's web view, which may be null. Callers check for null or catch the
     * exception.
     */
    private static WebView getCurrentWebView()
    {
        final int position = viewPager.getCurrentItem();
        log("getCurrentWebView: position=" + position);

        ClubViewFragment fragment = (ClubViewFragment)pagerAdapter.getItem(position);
        log("getCurrentWebView: fragment=" + fragment);

        WebView webView = fragment.getWebView();
        log("getCurrentWebView: webView=" + webView);

        return webView;
    }

    /**
     * Loads url into the visible web view (Find-a-Club or the current page), or reloads it when
     * url is null. It returns true only if the load or reload was started. A missing web view or
     * any exception gives false.
     */
    private static boolean load(String url)
    {
        boolean handled = false;
        log("load(" + url + ")");

        try
        {
            final WebView webView;

            if (viewFlipper.getDisplayedChild() == VIEW_FLIPPER_ADD_CLUB)
            {
                webView = findClubWebView;
                if (webView == null)
                {
                    log("findClubWebView is null");
                    return handled;
                }
            }
            else
            {
                webView = getCurrentWebView();
                if (webView == null)
                {
                    log("getCurrentWebView() returned null");
                    return handled;
                }
            }

            // Any load first dismisses the guide popup and stops the current load.
            showPopupWindow(0);
            webView.stopLoading();

            if (url != null)
            {
                log("webView.loadUrl(" + url + ")");
                webView.loadUrl(url);
            }
            else
            {
                log("webView.reload()");
                webView.reload();
            }

            handled = true;
        }
        catch (Exception e)
        {
            log("Refresh failed: " + e.getMessage());
        }

        return handled;
    }

    /**
     * textId 0 dismisses the guide popup. Any other id sets that string and shows the popup
     * centered over the current page's web view.
     */
    private static void showPopupWindow(final int textId)
    {
        if (textId == 0)
            mPopupWindow.dismiss();
        else
        {
            try
            {
                final WebView webView = getCurrentWebView();

                // Posted to the web view so it runs once the view is attached; showAtLocation
                // needs an attached anchor. A missing web view lands in the catch and is only
                // logged.
                webView.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((TextView)mPopupView.findViewById(R.id.textView1)).setText(textId);
                                mPopupWindow.showAtLocation(webView, Gravity.CENTER, -5, 30);
                            }
                        });
            }
            catch (Exception e)
            {
                log("showPopupWindow failed: " + e.getMessage());
            }
        }
    }

    /**
     * Group 0 items jump to the club at the item's order, which populateMenu() set to the pager
     * position. Group 1 items run the action that matches their id. The drawer is closed and true
     * returned in every case.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        log("ClassScheduleActivity.onNavigationItemSelected()");

        // Handle navigation view item clicks here.
        final int id = item.getItemId();
        final int gid = item.getGroupId();

        log("onNavigationItemSelected: item=" + item + ", group=" + gid + ", order=" + item.getOrder() + ", id=" + id);

        switch (gid)
        {
            case 0:
                viewFlipper.setDisplayedChild(VIEW_FLIPPER_SCHEDULE);
                viewPager.setCurrentItem(item.getOrder());
                setTitle(clubDb.getTitleAtPosition(viewPager.getCurrentItem()));
                break;

            case 1:
                switch (id)
                {
                    case MENU_ITEM_ADD_LOCATION_BY_NAME:
                        addClub();
                        break;
                    case MENU_ITEM_REORDER_LOCATION:
                        reorderClub();
                        break;
                    case MENU_ITEM_DELETE_LOCATION:
                        deleteClub();
                        break;
                    case MENU_ITEM_ABOUT:
                        whatsNew(true);
                        break;
                }
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer != null)
            drawer.closeDrawer(GravityCompat.START);
        else
            Log.e(APP_TAG, "findViewById(R.id.drawer_layout) returned null");

        return true;
    }

    /**
     * The first call, or any call before the page has finished loading, sets up the Find-a-Club
     * web view and loads its page. Later calls only flip to it and clear the spinner. The
     * callbacks touch the title and spinner only while the add-club child is showing, since the
     * page can load behind the schedules.
     */
    private static void addClub()
    {
        log("addClub()");

        setTitle(context.getResources().getString(R.string.add_club_location));

        if (addClubLoaded)
        {
            log("addClubLoaded is already true so remove the busy indicator");
            showBusy(false);
        }
        else
        {
            initializeWebView(findClubWebView,
                    new PageStartedRunnable()
                    {
                        @Override
                        public void run()
                        {
                        }

                        @Override
                        public void run(WebView view, String url, Bitmap favicon)
                        {
                            log("WebViewClient.onPageStarted()");
                            if (viewFlipper.getDisplayedChild() == VIEW_FLIPPER_ADD_CLUB)
                            {
                                showBusy(true);
                                setTitle("Loading...");
                            }
                        }
                    },
                    new PageFinishedRunnable()
                    {
                        @Override
                        public void run()
                        {
                        }

                        @Override
                        public void run(WebView view, String url)
                        {
                            log("WebViewClient.onPageFinished() url = \"" + url + "\"");
                            if (viewFlipper.getDisplayedChild() == VIEW_FLIPPER_ADD_CLUB)
                            {
                                setTitle(context.getResources().getString(R.string.add_club_location));
                                showBusy(false);
                            }

                            // Set on every page finish, even while hidden, so the next addClub()
                            // skips reinitializing.
                            addClubLoaded = true;
                        }
                    },
                    new ProgressChangedRunnable()
                    {
                        @Override
                        public void run()
                        {
                        }

                        @Override
                        public void run(WebView view, int progress)
                        {
                            log("WebChromeClient.onProgressChanged() (" + progress + "%)");
                            if (viewFlipper.getDisplayedChild() == VIEW_FLIPPER_ADD_CLUB)
                                setTitle("Loading... (" + progress + "%)");
                        }
                    });

            findClubWebView.loadUrl(FIND_A_CLUB_URL);
        }

        viewFlipper.setDisplayedChild(VIEW_FLIPPER_ADD_CLUB);
        setTitle(context.getResources().getString(R.string.add_club_location));
    }

    /**
     * Opens a dialog with a draggable list of the clubs in their stored order. On OK the list's
     * order is written with setOrder(), the menu and pages are rebuilt, and the pager stays on the
     * club that was showing before.
     */
    private static void reorderClub()
    {
        final AlertDialog.Builder builderSingle =
                new AlertDialog.Builder(context,R.style.DeleteClubAlertDialogStyle);

        builderSingle.setIcon(R.mipmap.ic_launcher);
        builderSingle.setTitle(R.string.drag_club_to_reorder);

        // This is a list view shown in the alert dialog
        final LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customView = inflater.inflate(R.layout.listview, null, false);

        builderSingle.setView(customView);

        // On cancel, just dismiss this dialog
        builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        final DynamicListView listView = customView.findViewById(R.id.listView);
        final ArrayList<StableArrayAdapter.ClubItem> clubList = new ArrayList<>();

        // Construct club list adapter
        clubDb.moveToPosition(-1);

        while (clubDb.moveToNext())
            clubList.add(new StableArrayAdapter.ClubItem(clubDb.getInt(0), clubDb.getString(1)));

        // Set action to take when the user push O.K. to change the order
        builderSingle.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The current club's id is read before setOrder(), since position-to-id lookups
                // change afterwards.
                final int position = viewPager.getCurrentItem();
                final int currentClubId = clubDb.getClubIdAtPosition(position);
                final int clubId[] = new int[clubList.size()];
                int newPosition = 0;

                // The OK handler reads clubList as it stands at that moment. For example, with ids
                // [5, 9, 2] showing 9 and the list changed to [9, 2, 5], setOrder gets [9, 2, 5]
                // and newPosition is 0.
                for (int i = 0; i < clubList.size(); i++)
                {
                    final StableArrayAdapter.ClubItem item = clubList.get(i);

                    clubId[i] = item.id;

                    if (item.id == currentClubId)
                        newPosition = i;

                    log("(" + i + ") id: " + item.id + ", \"" + item.title + "\"");
                }

                clubDb.setOrder(clubId);
                dialog.dismiss();

                populateMenu();
                pagerAdapter.notifyDataSetChanged();

                viewPager.setCurrentItem(newPosition);
            }
        });

        // Display the list view in the alert dialog
        final StableArrayAdapter adapter = new StableArrayAdapter(context, R.layout.text_view, clubList);

        // The list view and the adapter are both given the same clubList instance that the OK
        // handler reads.
        listView.setArrayList(clubList);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setIgnoreItemLongClick(false);

        builderSingle.show();
    }

    /**
     * Opens a list of clubs. Tapping one asks for confirmation, and OK deletes it by id, rebuilds
     * the menu and pages, and closes both dialogs.
     */
    private static void deleteClub()
    {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(context,R.style.DeleteClubAlertDialogStyle);

        builderSingle.setIcon(R.mipmap.ic_launcher);
        builderSingle.setTitle(R.string.select_club_to_remove);

        // This is a list view shown in the alert dialog
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customView = inflater.inflate(R.layout.listview, null, false);

        builderSingle.setView(customView);

        // On cancel, just dismiss this dialog
        builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        final DynamicListView listView = customView.findViewById(R.id.listView);
        final ArrayList<StableArrayAdapter.ClubItem> clubList = new ArrayList<>();

        // Construct club list adapter
        clubDb.moveToPosition(-1);

        while (clubDb.moveToNext())
            clubList.add(new StableArrayAdapter.ClubItem(clubDb.getInt(0), clubDb.getString(1)));

        // Display the list view in the alert dialog
        final StableArrayAdapter adapter = new StableArrayAdapter(context, R.layout.text_view, clubList);

        listView.setArrayList(clubList);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setIgnoreItemLongClick(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                AlertDialog.Builder builderInner = new AlertDialog.Builder(context);
                final StableArrayAdapter.ClubItem item = clubList.get(position);

                // A club is removed only after the confirmation OK, so Cancel leaves ClubDb
                // unchanged.
                if (item != null)
                {
                    log("position: " + position + ", id: " + item.id + ", title: \"" + item.title + "\"");

                    builderInner.setMessage(item.title);
                    builderInner.setTitle(R.string.confirm_removal);
                    builderInner.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            log("Delete " + item.id + " - " + item.title);
                            clubDb.delete(item.id);
                            populateMenu();
                            pagerAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                            // outerDialog is assigned when the list dialog is shown, before any
                            // item can be tapped, so it is set by the time this runs.
                            outerDialog.dismiss();
                        }
                    });
                    builderInner.setNegativeButton(R.string.cancel, null);
                    builderInner.show();
                }
            }
        });

        outerDialog = builderSingle.show();
    }

    /**
     * Statics go through the context field because they have no activity instance.
     */
    private static void setTitle(final String title)
    {
        ((Activity) context).setTitle(title);
    }

    private static void showBusy(final boolean show)
    {
        // The loading panel is hidden with GONE rather than INVISIBLE.
        final int visibility = show ? View.VISIBLE : View.GONE;
        ((Activity) context).findViewById(R.id.loadingPanel).setVisibility(visibility);
    }

    /**
     * Every showToast overload ends in showToast(String, int), which centers the toast. The
     * overloads without a length use LENGTH_SHORT.
     */
    private static void showToast(final int messageId)
    {
        showToast(messageId, Toast.LENGTH_SHORT);
    }

    private static void showToast(final int messageId, final int length)
    {
        showToast(context.getString(messageId), length);
    }

    private static void showToast(final CharSequence message)
    {
        showToast(message.toString(), Toast.LENGTH_SHORT);
    }

    private static void showToast(final String message)
    {
        showToast(message, Toast.LENGTH_SHORT);
    }

    private static void showToast(final String message, final int length)
    {
        final Toast toast = Toast.makeText(context, message, length);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void log(final String msg)
    {
        Log.d(APP_TAG, msg);
    }

    public static void error(final String msg)
    {
        Log.e(APP_TAG, msg);
    }

    /**
     * One pager page holding one club's schedule web view. newInstance() captures the position,
     * club id and title in arguments, onCreate() reads them back, and onActivityCreated() starts
     * the load.
     */
    public static class ClubViewFragment extends WebViewFragment
    {
        int mClubId;
        int mPosition;
        String mClubTitle;

        static ClubViewFragment newInstance(int position)
        {
            log("ClubViewFragment.newInstance(" + position + ")");
            ClubViewFragment f = new ClubViewFragment();

            Bundle args = new Bundle();
            args.putInt("position", position);
            // With an empty database the one placeholder page gets club id -1, which makes
            // loadSchedule() open Find-a-Club.
            final int clubId = clubDb.getCount() == 0 ? -1 : clubDb.getClubIdAtPosition(position);
            args.putInt("clubId", clubId);
            args.putString("clubTitle", clubDb.getTitle(clubId));
            f.setArguments(args);

            log("ClubViewFragment.newInstance() returns");
            return f;
        }

        @Override
        public void onPause()
        {
            log("ClubViewFragment.onPause() \"" + mClubTitle + "\"");
            super.onPause();
        }

        @Override
        public void onResume()
        {
            log("ClubViewFragment.onResume() \"" + mClubTitle + "\"");
            super.onResume();
        }

        @Override
        public void onDestroy()
        {
            log("ClubViewFragment.onDestroy() \"" + mClubTitle + "\"");
            super.onDestroy();
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            log("ClubViewFragment.onCreate(" + savedInstanceState + ")");
            // A fragment with no arguments falls back to fixed default values.
            mClubId = getArguments() != null ? getArguments().getInt("clubId") : 191;
            mPosition = getArguments() != null ? getArguments().getInt("position") : 0;
            mClubTitle = getArguments() != null ? getArguments().getString("clubTitle") : "???";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            log("ClubViewFragment.onCreateView() \"" + mClubTitle + "\" ********************************************************************************************");

            // The base class builds the WebView. This page then adds the shared setup and
            // callbacks that act only when this page is the one on screen.
            final WebView webView = (WebView) super.onCreateView(inflater, container, savedInstanceState);

            initializeWebView(webView,
                    new PageStartedRunnable()
                    {
                        @Override
                        public void run()
                        {
                        }

                        @Override
                        public void run(WebView view, String url, Bitmap favicon)
                        {
                            log("WebViewClient.onPageStarted() \"" + clubDb.getTitleAtPosition(mPosition) + "\"");
                            // Only the visible page on the schedule child changes the spinner and
                            // title, so offscreen pages loading in the background do not overwrite
                            // them.
                            if (viewFlipper.getDisplayedChild() == VIEW_FLIPPER_SCHEDULE &&
                                    mPosition == viewPager.getCurrentItem())
                            {
                                showBusy(true);
                                setTitle("Loading...");
                            }
                        }
                    },
                    new PageFinishedRunnable()
                    {
                        @Override
                        public void run()
                        {
                        }

                        @Override
                        public void run(WebView view, String url)
                        {
                            log("WebViewClient.onPageFinished() url = \"" + url + "\"");
                            log("WebViewClient.onPageFinished() current club = \"" + clubDb.getTitleAtPosition(mPosition) + "\"");

                            if (viewFlipper.getDisplayedChild() == VIEW_FLIPPER_SCHEDULE &&
                                    mPosition == viewPager.getCurrentItem())
                            {
                                // If the URL is about class schedule, show the club name as the title.
                                // Otherwise, show the app name
                                final Pattern p = Pattern.compile(SCHEDULE_URL_PATTERN);
                                final Matcher m = p.matcher(url);

                                log("Looking for \"" + SCHEDULE_URL_PATTERN + "\" in \"" + url + "\"");

                                // A page on the schedule URL shows the club's title. Any other
                                // page, such as one reached by a link, shows the app name.
                                if (m.find())
                                {
                                    log("Schedule Found");
                                    setTitle(clubDb.getTitleAtPosition(mPosition));
                                }
                                else
                                {
                                    log("Not found");
                                    setTitle(context.getString(R.string.app_name));
                                }

                                showBusy(false);
                            }

                            // Recorded for every finished load, visible or not, at this fragment's
                            // position.
                            pagerAdapter.setRenderingCompleted(mPosition, true);
                        }
                    },
                    new ProgressChangedRunnable()
                    {
                        @Override
                        public void run()
                        {
                        }

                        @Override
                        public void run(WebView view, int progress)
                        {
                            final int currentItem = viewPager.getCurrentItem();
                            log("mPosition: " + mPosition + ", viewPager.getCurrentItem(): " + currentItem);

                            // Progress is shown only for the current page. Offscreen neighbours
                            // load silently apart from the log.
                            if (mPosition == currentItem)
                            {
                                log("WebChromeClient.onProgressChanged() \"" + clubDb.getTitleAtPosition(mPosition) + "\" (" + progress + "%)");
                                if (viewFlipper.getDisplayedChild() == VIEW_FLIPPER_SCHEDULE)
                                {
                                    showBusy(true);
                                    setTitle("Loading... (" + progress + "%)");
                                }
                            }
                            else log("WebChromeClient.onProgressChanged() \"" + clubDb.getTitleAtPosition(mPosition) + "\" (" + progress + "%) not visible");
                        }
                    });

            // Stores this instance at its position so later getItem() calls return it instead of
            // creating a new fragment.
            pagerAdapter.registerFragment(mPosition, this);

            return webView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            // The load starts once the activity is created. The page on screen gets high render
            // priority.
            loadSchedule(getWebView(), mClubId, (mPosition == viewPager.getCurrentItem()));
        }

        @Override
        public void onDestroyView()
        {
            super.onDestroyView();
            log("ClubViewFragment.onDestroyView()");
        }
    }

    /**
     * These extend Runnable, so each anonymous subclass must also implement the no-argument run();
     * those bodies are empty here. initializeWebView() calls only the typed run().
     */
    public abstract static class PageStartedRunnable implements Runnable
    {
        public abstract void run(WebView view, String url, Bitmap favicon);
    }

    public abstract static class PageFinishedRunnable implements Runnable
    {
        public abstract void run(final WebView view, final String url);
    }

    public abstract static class ProgressChangedRunnable implements Runnable
    {
        public abstract void run(final WebView view, final int progress);
    }

    /**
     * A pager adapter that is also the page-change listener. mFragments caches the fragment
     * registered for each position, and renderingCompleted marks positions whose page has finished
     * loading; both have one slot per page.
     */
    public class CustomPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
    {
        private ArrayList<Fragment> mFragments;
        private ArrayList<Boolean>  renderingCompleted;

        /**
         * Sizes both lists to the page count with empty entries. An empty database still gets one
         * slot for the placeholder page: 0 clubs gives 1 slot and 3 clubs gives 3.
         */
        private void initFragments()
        {
            int size = clubDb.getCount();

            if (size == 0)
                size = 1;

            mFragments = new ArrayList<Fragment>(size);
            renderingCompleted = new ArrayList<Boolean>(size);

            for (int i = 0; i < size; i++)
            {
                mFragments.add(null);
                renderingCompleted.add(false);
            }
        }

        CustomPagerAdapter(FragmentManager fm)
        {
            super(fm);
            log("CustomPagerAdapter count=" + clubDb.getCount());
            initFragments();
            log("mFragments.size()=" + mFragments.size());
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager drop and recreate every page on
            // notifyDataSetChanged(). That is needed because adding, deleting or reordering
            // changes which club each position holds.
            return POSITION_NONE;
        }

        @Override
        public void notifyDataSetChanged()
        {
            log("CustomPagerAdapter.notifyDataSetChanged()");
            // The slots are reset before super is called, so that the pager's rebuild asks
            // getItem() against lists sized to the new count.
            initFragments();
            super.notifyDataSetChanged();
        }

        @Override
        public void onPageSelected(int position)
        {
            log("CustomPagerAdapter.onPageSelected(" + position + ")");
            // The menu is rebuilt to move the highlighted icon to the new page.
            populateMenu();

            final int count = getCount();

            for (int i = 0; i < count; i++)
            {
                // Only the selected page gets high render priority. A page whose getWebView()
                // returns null is skipped and logged.
                final WebView webView = ((WebViewFragment) getItem(i)).getWebView();
                if (webView != null)
                {
                    if (i == position)
                    {
                        setWebViewHighPriority(webView, true);
                        final int progress = webView.getProgress();

                        if (progress < 100)
                        {
                            log("Seeting title: Loading... (" + progress + "%)");
                            setTitle("Loading... (" + progress + "%)");
                            showBusy(true);
                        }
                        else
                        {
                            log("Setting title: " + clubDb.getTitleAtPosition(position));
                            setTitle(clubDb.getTitleAtPosition(position));
                            showBusy(false);
                        }
                    }
                    else
                    {
                        setWebViewHighPriority(webView, false);
                    }
                }
                else
                    log("onPageSelected: webView(" + i + ", position:" + position + ") is null");
            }

            // The position is saved so that onCreate() reopens this page next time.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(LAST_PAGE_POSITION, position);
            editor.apply();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            log("CustomPagerAdapter.onPageScrolled");
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            log("CustomPagerAdapter.onPageScrollStateChanged()");
        }

        @Override
        public int getCount()
        {
            // Never returns less than 1, matching initFragments(), so an empty database still
            // shows one page (the Find-a-Club redirect) and mFragments.get(position) stays in
            // range.
            int count = clubDb.getCount();
            if (count == 0) count = 1;
            return count;
        }

        @Override
        public Fragment getItem(int position)
        {
            log("CustomPagerAdapter.getItem(" + position + ")");

            log("clubDb.getCount()=" + clubDb.getCount());

            // A registered fragment is reused. For an empty slot a new one is built but not
            // stored; it fills the slot only when its view is created and it calls
            // registerFragment().
            Fragment f = mFragments.get(position);

            if (f == null)
                f = ClubViewFragment.newInstance(position);

            log("************************** Fragment=" + f);
            return f;
        }

        /**
         * position must be below the current page count, or ArrayList.set throws.
         */
        void registerFragment(int position, Fragment fragment)
        {
            log("registerFragment(" + position + ", " + fragment + ")");
            mFragments.set(position, fragment);
        }

        /**
         * Same index range as the page count. The value is false until that page's
         * onPageFinished() runs.
         */
        Boolean isRenderingCompleted(int position)
        {
            return renderingCompleted.get(position);
        }

        void setRenderingCompleted(int position, Boolean completed)
        {
            renderingCompleted.set(position, completed);
        }
    }
}
