/*
 * Robolectric tests of WebviewActivity: page loading and progress, sign-up from the uid cookie,
 * back and state restore, the offline dialog, and link routing. open builds the activity with the
 * blog page as its url extra, and webView fetches its WebView, whose client the tests call
 * directly to play page events. intentOf turns one link decision into a string: whether the client
 * took over the load, then the started intent's action and data, or null if nothing started.
 */
package com.mitato.luremangione;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    private static final String PAGE = "https://menu.example/site/shop/blog";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file in which MenuApi keeps its sign-up state.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(MenuApi.MENU_API, Context.MODE_PRIVATE);

    private ActivityController<WebviewActivity> open() {
        return Robolectric.buildActivity(WebviewActivity.class, new Intent(context, WebviewActivity.class).putExtra("url", PAGE)).setup();
    }

    private static WebView webView(WebviewActivity activity) {
        return activity.findViewById(R.id.mainwebview);
    }

    private static String intentOf(WebviewActivity activity, WebViewClient client, String url) {
        boolean overridden = client.shouldOverrideUrlLoading(webView(activity), url);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // For example, a tel link gives "true android.intent.action.DIAL tel:0123456".
        return overridden + " " + (next == null ? null : next.getAction() + " " + next.getData());
    }

    @Test
    public void loadsPageSignsUpGoesBackAndKeepsPage() throws Exception {
        // The token is saved first so that the sign-up after page load can be accepted.
        MenuApi.saveToken(context, "token-web");
        ActivityController<WebviewActivity> controller = open();
        WebviewActivity activity = controller.get();
        WebView view = webView(activity);
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        View progress = activity.findViewById(R.id.progressLayout);
        // The progress layout shows from creation until the first onPageStarted hides it.
        assertEquals(View.VISIBLE, progress.getVisibility());

        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, PAGE, null);
        assertEquals(View.GONE, progress.getVisibility());
        // Two cookies are set, so the uid value has to be picked out of the page's cookie string.
        CookieManager.getInstance().setCookie(PAGE, "squid=7");
        CookieManager.getInstance().setCookie(PAGE, "uid=42");
        // Finishing the page reads uid, saves 42 as USER_ID and starts a sign-up that completes on
        // a worker, which is why await follows.
        client.onPageFinished(view, PAGE);
        // Signed up with the menu backend stand-in, which assigned a record id.
        assertEquals("42", prefs.getString(MenuApi.USER_ID, null));
        PushTest.await(() -> !prefs.getBoolean(MenuApi.NEW, true));
        assertNotEquals("0", prefs.getString(MenuApi.UPDATE_ID, "0"));

        // With history, back goes back in the WebView instead of finishing.
        shadowOf(view).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(view).pushEntryToHistory(PAGE);
        controller.recreate();
        WebView restored = webView(controller.get());
        // The recreated activity's WebView reports the page pushed into history before recreation.
        assertEquals(PAGE, restored.getUrl());
        controller.get().onBackPressed();
        // The restored view has no history to go back to, so back finishes the activity.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void cookieWithoutUidLeavesUserIdEmpty() {
        WebviewActivity activity = open().get();
        CookieManager.getInstance().setCookie(PAGE, "session=7");
        // An empty uid counts as none: USER_ID stays empty and NEW is never written.
        CookieManager.getInstance().setCookie(PAGE, "uid=");
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), PAGE);
        assertEquals("", prefs.getString(MenuApi.USER_ID, ""));
        assertFalse(prefs.contains(MenuApi.NEW));
    }

    @Test
    public void offlineShowsDialogAndReloadLoadsOnceOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, DetectConnection reports offline when the activity starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebviewActivity activity = open().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lost internet connection!", shadowOf(dialog).getMessage());

        // A reload while still offline shows a new dialog and loads nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(dialog, again);
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Once the network is back, reload loads the page and the dialog closes.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
        assertFalse(again.isShowing());
    }

    @Test
    public void linksGoToDialerOutsideOrStay() {
        WebviewActivity activity = open().get();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // Tel links, with or without slashes, go to the dialer.
        assertEquals("true android.intent.action.DIAL tel://0123456", intentOf(activity, client, "tel://0123456"));
        assertEquals("true android.intent.action.DIAL tel:0123456", intentOf(activity, client, "tel:0123456"));
        // A page on another host is taken over and opened with a VIEW intent.
        assertEquals("true android.intent.action.VIEW https://other.example/menu", intentOf(activity, client, "https://other.example/menu"));
        // Shop pages on the menu host stay in the WebView, and the activity stays open.
        assertEquals("false null", intentOf(activity, client, "https://menu.example/site/shop/item?id=3"));
        assertFalse(activity.isFinishing());
        // The shop's root over http isn't taken over, yet it finishes the activity.
        assertEquals("false null", intentOf(activity, client, "http://menu.example/site/shop"));
        assertTrue(activity.isFinishing());
    }
}
