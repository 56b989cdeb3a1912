/*
 * Tests Website753707, the screen that shows shipped web pages in a WebView. Each test reaches it
 * as a user would: it taps the screen's row on the start screen and builds the activity from the
 * intent that tap sends. Robolectric's WebView never calls its clients, so the tests call the
 * installed WebViewClient, WebChromeClient and DownloadListener themselves. They read the outcome
 * from shadows: last loaded URL, started intents, toasts, dialogs and history. The tests cover
 * which asset page opens, how each link scheme in index.html is routed, refresh and back,
 * main-page errors, downloads and geolocation.
 */
package com.mivorio.dev842139.app996796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Website753707Test {
    /**
     * The asset folder the screen's pages are served from; relative links and navigation pages are
     * resolved under it.
     */
    private static final String PAGES = "file:///android_asset/Website753707";
    /**
     * Intents started by the screen are read from the application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // taps the web screen on the start screen and starts it with the intent that tap sends
    private Website753707 launch(String navigationPage) {
        StartActivity start = StartActivityTest.launch();
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        // The row's position is the class name's index in the array the start screen lists.
        int position = Arrays.asList(start.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Website753707.class.getName());
        // The item listener handles a null view here; the intent it starts is taken off the queue
        // by getNextStartedActivity.
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(start).getNextStartedActivity();
        if (navigationPage != null) {
            // A navigation page is a path appended to PAGES, e.g. "/about.html" opens PAGES +
            // "/about.html".
            intent.putExtra("com.mivorio.dev842139.app996796.NAVIGATION_PAGE", navigationPage);
        }
        // setup runs the activity through create, start and resume; idling then runs anything it
        // posted, such as the first load.
        Website753707 activity = Robolectric.buildActivity(Website753707.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private Website753707 launchAndStartLoading(String page) {
        Website753707 activity = launch(null);
        // Puts the screen into its loading state as if the page had started loading.
        client(activity).onPageStarted(activity.webView, page, null);
        return activity;
    }

    private static WebViewClient client(Website753707 activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void opensTheShippedStartPageOrTheNamedAssetPage() throws Exception {
        Website753707 activity = launch(null);
        String start = activity.getString(R.string.Website753707_webview_content);
        assertEquals(start, shadowOf(activity.webView).getLastLoadedUrl());
        // Strips the asset prefix; open throws IOException, failing the test, when the start page
        // is not a shipped asset.
        activity.getAssets().open(start.substring("file:///android_asset/".length())).close();
        assertEquals(activity.getString(R.string.Website753707_activity_title), activity.getSupportActionBar().getTitle());

        assertEquals(PAGES + "/about.html", shadowOf(launch("/about.html").webView).getLastLoadedUrl());
        // A path that leaves the folder, plainly or as %2E%2E (encoded dots), is refused and the
        // start page opens instead.
        assertEquals(start, shadowOf(launch("/../Audio553812/x.html").webView).getLastLoadedUrl());
        assertEquals(start, shadowOf(launch("/%2E%2E/x.html").webView).getLastLoadedUrl());
    }

    @Test
    public void theStartPageLinksOpenTheirAppsOrStayInTheView() throws Exception {
        Website753707 activity = launch(null);
        // Each scheme is removed when its link is checked, so a second link of the same scheme
        // gets null as expected action and fails.
        Map<String, String> actions = new LinkedHashMap<String, String>();
        actions.put("tel", Intent.ACTION_DIAL);
        actions.put("sms", Intent.ACTION_SENDTO);
        actions.put("smsto", Intent.ACTION_SENDTO);
        actions.put("mailto", Intent.ACTION_VIEW);
        actions.put("geo", Intent.ACTION_VIEW);
        actions.put("market", Intent.ACTION_VIEW);
        actions.put("vnd.youtube", Intent.ACTION_VIEW);
        InputStream in = activity.getAssets().open("Website753707/index.html");
        // The \A delimiter makes the whole file one token.
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // Only double-quoted href values are found.
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        int links = 0;
        while (href.find()) {
            String url = href.group(1);
            String scheme = Uri.parse(url).getScheme();
            if (scheme == null) {
                // a relative link: the view loads it itself
                assertFalse(url, client(activity).shouldOverrideUrlLoading(activity.webView, PAGES + "/" + url));
                assertNull(shadowOf(app).getNextStartedActivity());
            } else if (scheme.equals("mivorio")) {
                assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, url));
                // A mivorio link names its screen in the last path segment, and the started class
                // is the package name plus that segment.
                String screen = Uri.parse(url).getLastPathSegment();
                assertEquals(app.getPackageName() + "." + screen,
                        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            } else {
                assertTrue(url, client(activity).shouldOverrideUrlLoading(activity.webView, url));
                Intent started = shadowOf(app).getNextStartedActivity();
                assertEquals(url, actions.remove(scheme), started.getAction());
                // A tel link's dial intent must carry exactly tel:+15550100; every other scheme
                // passes the URL through unchanged.
                String expected = scheme.equals("tel") ? "tel:+15550100" : url;
                assertEquals(expected, started.getDataString());
            }
            links++;
        }
        // Seven schemes each used once plus the relative and mivorio links must come to exactly
        // nine, e.g. 7 + 2.
        assertTrue("a link of each kind", actions.isEmpty() && links == 9);

        // a screen the start screen does not list is refused
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "mivorio://open/NoSuchScreen"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Could not open open/NoSuchScreen", ShadowToast.getTextOfLatestToast());

        // an empty link is consumed, and a later about:blank replays it in the view
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, (String) null));
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "about:blank"));
        assertEquals("", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void linksWithoutAnAppToastTheirMessage() {
        Website753707 activity = launch(null);
        // From here, starting an intent no activity resolves throws ActivityNotFoundException,
        // driving each link into its no-app branch.
        shadowOf(app).checkActivities(true);
        String[][] cases = {
            { "tel:555-0100", activity.getString(R.string.dialer_not_available) },
            { "sms:5550100", activity.getString(R.string.no_app_found_to_open_url) },
            { "mailto:a@example.com", activity.getString(R.string.no_email_clients_configured) },
            { "geo:0,0", activity.getString(R.string.no_app_found_to_open_map_location) },
            { "market://details?id=x", activity.getString(R.string.no_app_found_to_open_market_link) },
            { "vnd.youtube:x", activity.getString(R.string.no_app_found_to_open_url) },
        };
        for (String[] c : cases) {
            assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, c[0]));
            // The URL is the assertion message, so a failure names the link.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshShowsTheSpinnerAndReloadsTheLastPage() {
        String page = PAGES + "/about.html";
        Website753707 activity = launchAndStartLoading(page);
        WebView view = activity.webView;
        // The refresh item's expanded action view is the loading spinner; onPageFinished collapses
        // it.
        assertTrue(activity.itemRefresh.isActionViewExpanded());
        client(activity).onPageFinished(view, page);
        assertFalse(activity.itemRefresh.isActionViewExpanded());

        // The view last loads about:blank, so the refresh below must reload the page the client
        // saw start, not the view's last URL.
        view.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughTheWebHistory() {
        Website753707 activity = launch(null);
        // Two history entries, with about.html current.
        shadowOf(activity.webView).pushEntryToHistory(PAGES + "/index.html");
        shadowOf(activity.webView).pushEntryToHistory(PAGES + "/about.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // The first Back is handled and goes to the earlier entry.
        assertEquals(PAGES + "/index.html", activity.webView.getOriginalUrl());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // At the first entry the second Back does not go back again, so goBack stays at one call.
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        // Back does not fail once the render process is gone
        client(activity).onRenderProcessGone(activity.webView, null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    }

    @Test
    public void aMainPageErrorBlanksTheViewAndRetryReloads() {
        String page = PAGES + "/about.html";
        Website753707 activity = launchAndStartLoading(page);
        WebView view = activity.webView;
        // The failing URL is not the page that started, so a failed sub-resource shows no dialog.
        client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGES + "/logo.png");
        assertNull(ShadowDialog.getLatestDialog());

        client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", page);
        // A failure of the started page blanks the view and shows the retry dialog.
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry's reload is posted, so it only lands after the looper idles.
        ShadowLooper.idleMainLooper();
        // The blanked view reloads the page that failed, not about:blank.
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aDownloadGoesToAViewerOrTheUrlOpenerOrAToast() {
        Website753707 activity = launch(null);
        String url = "https://example.com/song.mp3";
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "", "audio/mpeg", "", 10);
        // With activity checks off, any intent starts, so the first download goes out as a typed
        // viewer intent.
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("audio/mpeg", viewer.getType());
        assertEquals(url, viewer.getDataString());

        shadowOf(app).checkActivities(true);
        // Activity checks are on, and nothing handles this type or a plain https URL yet, so only
        // the toast remains.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "", "audio/x-none", "", 10);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());

        // a browser takes the plain URL when no viewer takes its type
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        // With a browser registered for https, the fallback intent resolves; it carries the URL
        // without a type.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, https);
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "", "audio/x-none", "", 10);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNull(opened.getType());
        assertEquals(url, opened.getDataString());
    }

    @Test
    public void geolocationStaysOff() {
        Website753707 activity = launch(null);
        // Starts true, so false afterwards proves invoke was called with allow false.
        final boolean[] answer = { true };
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = allow;
                    }
                });
        assertFalse(answer[0]);
        // The prompt also asks for no runtime location permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
