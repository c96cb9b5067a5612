/*
 * Robolectric tests of MainActivity's buttons and of its url extra. Each activity comes from
 * start, which adds the extra only when given one. nextWebPage takes the next started activity,
 * asserts that it is WebviewActivity and returns its intent so the url can be checked. Firebase's
 * init provider is installed before each test.
 */
package com.mitato.luremangione;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void installFirebase() {
        // Android installs the manifest's providers at process start; Robolectric doesn't.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    /**
     * A null url leaves the intent without any extra, which is the plain launch case.
     */
    private static MainActivity start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, url == null ? intent : intent.putExtra("url", url)).setup().get();
    }

    /**
     * This consumes the started activity, so a second call sees the one after it. If nothing was
     * started, getComponent fails on null.
     */
    private static Intent nextWebPage(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void mainScreenButtonsOpenTheirPages() {
        MainActivity activity = start(null);
        shadowOf(activity.getMainLooper()).idle();
        TextView blog = activity.findViewById(R.id.btn_our_blog);
        // 320x470 px: the base is min(320, 0.6 * 470) = 282.
        assertEquals(282 * 0.06f, blog.getTextSize(), 0.01f);
        // The width is 55% of the same base, truncated: (int) (282 * 0.55) = 155.
        assertEquals((int) (282 * 0.55f), blog.getWidth());
        // Nothing opens until a button is tapped.
        assertNull(shadowOf(activity).getNextStartedActivity());

        blog.performClick();
        assertEquals("https://menu.example/site/shop/blog", nextWebPage(activity).getStringExtra("url"));
        activity.findViewById(R.id.btn_order_online).performClick();
        assertEquals("https://menu.example/site/shop?order", nextWebPage(activity).getStringExtra("url"));
    }

    @Test
    public void urlExtraOpensOnlyMenuPages() {
        String page = "http://MENU.example/site/shop/blog.php?nid=3";
        // The host matches without regard to case, http is accepted, and the path and query pass
        // through as given.
        assertEquals(page, nextWebPage(start(page)).getStringExtra("url"));
        // A different host, another scheme or a missing scheme all start nothing.
        for (String dropped : new String[]{"https://other.example/site/shop", "ftp://menu.example/x", "menu.example/x"}) {
            assertNull(dropped, shadowOf(start(dropped)).getNextStartedActivity());
        }
    }
}
