/*
 * Robolectric tests of push sign-up and Firebase messaging. Sign-up state sits in the MenuApi
 * preferences read through prefs: NEW marks a sign-up still to be accepted, and UPDATE_ID holds
 * the record id the backend assigned. deliver routes an intent through Firebase's receiver to
 * MyFirebaseMessagingService and waits for the service to stop itself. await polls a condition
 * while draining the main looper, because sign-up runs on a worker thread and posts its next run
 * back to the main looper.
 */
package com.mitato.luremangione;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(MenuApi.MENU_API, Context.MODE_PRIVATE);
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void installFirebase() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    /** Hands an intent to the messaging service as the host does: through Firebase's receiver. */
    private void deliver(Intent intent) throws InterruptedException {
        // The broadcast is sent explicitly to the receiver, and idling the main looper runs it.
        context.sendBroadcast(intent.setClass(context, FirebaseInstanceIdReceiver.class).addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = null;
        // This polls up to 500 times, 10 ms apart (about 5 s), until the receiver's service start
        // is recorded.
        for (int i = 0; i < 500 && started == null; i++, Thread.sleep(10)) {
            started = shadowOf(context).getNextStartedService();
        }
        // Robolectric only records started services, so the service is built from the recorded
        // intent and given one startCommand, with start id 1.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, started).create().startCommand(0, 1).get();
        // The service stops itself once its worker thread has handled the intent.
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Waits for what a worker does, as signupApi called on the main thread signs up on one. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each turn runs the main-looper tasks so that work posted back from the worker goes
        // ahead. After about 5 s, the final assertTrue fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The next task is due after now only while a delayed run is pending. An empty queue gives
     * Duration.ZERO, and so false.
     */
    private static boolean retryScheduled() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis();
    }

    /**
     * Keys and values alternate. An odd count throws on the last key, at i + 1.
     */
    private Intent message(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        return intent;
    }

    @Test
    public void signUpRetriesUntilAcceptedThenSendsNothing() throws Exception {
        // The main thread does not wait for the request, held here behind another task.
        CountDownLatch held = new CountDownLatch(1);
        // The serial executor runs one task at a time, so the sign-up queued after this one waits
        // until held counts down, or for up to 2 s.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        MenuApi.saveUserId(context, "42");
        MenuApi.signupApi(context);
        // A zero time means nothing is scheduled yet, because signupApi returned before its
        // request ran.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        held.countDown();
        await(PushTest::retryScheduled);
        // No token: the backend refuses, NEW stays set and the sign-up is tried again 30 s later.
        assertTrue(prefs.getBoolean(MenuApi.NEW, false));
        assertFalse(prefs.contains(MenuApi.UPDATE_ID));
        assertEquals(SystemClock.uptimeMillis() + 30000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

        MenuApi.saveToken(context, "token-1");
        // Advancing 30 s runs the pending retry, which now finds a token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // An accepted sign-up clears NEW and still schedules the next run.
        await(() -> !prefs.getBoolean(MenuApi.NEW, true) && retryScheduled());
        String updateId = prefs.getString(MenuApi.UPDATE_ID, "0");
        assertTrue(Integer.parseInt(updateId) > 0);

        // Accepted: the next run finds NEW clear, sends nothing and schedules nothing.
        int runs = ShadowLog.getLogsForTag("signup").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Saving the same token and user id again does not set NEW, as the asserts below show.
        MenuApi.saveToken(context, "token-1");
        MenuApi.saveUserId(context, "42");
        MenuApi.signupApi(context);
        await(() -> ShadowLog.getLogsForTag("signup").size() == runs + 2);
        assertFalse(prefs.getBoolean(MenuApi.NEW, true));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // An unchanged UPDATE_ID means no second record was made.
        assertEquals(updateId, prefs.getString(MenuApi.UPDATE_ID, "0"));
    }

    @Test
    public void newTokenIsSavedAndSignedUp() throws Exception {
        // The service stores the token and signs up at once on its worker, so NEW is already clear
        // once deliver returns.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"));
        assertEquals("token-2", prefs.getString(MenuApi.TOKEN, null));
        assertFalse(prefs.getBoolean(MenuApi.NEW, true));
        // The worker thread scheduled the next sign-up on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // A second of slack allows for the uptime that passed while the worker ran.
        assertEquals(SystemClock.uptimeMillis() + 30000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis(), 1000);
    }

    @Test
    public void dataMessagePostsNotificationThatOpensBlogPost() throws Exception {
        deliver(message("id", "5", "user_id", "2", "title", "Soup", "message", "Fresh today"));
        // A message without text posts nothing, so only Soup and Pie are expected.
        deliver(message("id", "3", "user_id", "1", "title", "Cake"));
        deliver(message("id", "4", "user_id", "1", "title", "Pie", "message", "Warm"));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(2, posted.size());
        // The order of posting isn't relied on; the Soup notification is picked by its title.
        Notification soup = posted.get(0).extras.getString(Notification.EXTRA_TITLE).equals("Soup") ? posted.get(0) : posted.get(1);
        assertEquals("Fresh today", soup.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("MENU SERVICE CHANNEL ID", soup.getChannelId());
        // Slots are base + id + user_id * 100000.
        int soupId = shadowOf(notifications).getActiveNotifications()[0].getId();
        int pieId = shadowOf(notifications).getActiveNotifications()[1].getId();
        // Soup is base + 5 + 200000 and Pie is base + 4 + 100000; the base cancels, leaving
        // 100001.
        assertEquals(5 + 200000 - (4 + 100000), Math.abs(soupId - pieId));

        // The later notifications left the first one's tap working.
        soup.contentIntent.send();
        // The tap opens MainActivity, which turns the id extra into the blog page for nid 5.
        Intent tap = shadowOf(context).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://menu.example/site/shop/blog.php?nid=5", page.getStringExtra("url"));
    }
}
