/*
 * Keeps the push registration state in the private MENU_API preferences and sends it to the menu
 * server. saveUserId and saveToken raise the NEW flag when a value changes. When NEW is set,
 * signupApi sends the token, user id and last update id to push_sign_up through the blocking
 * getResponse. An OK answer stores the server's update id through saveUpdateId, which clears NEW.
 * Each attempt schedules another through signupApiDelay, so the state is resent every 30 seconds
 * until it is accepted.
 */
package com.mitato.luremangione;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuApi {
    /**
     * These are key names in the MENU_API preferences file shared by every method here. NEW marks
     * stored data the server has not yet confirmed.
     */
    static String MENU_API = "MENU_API";
    static String USER_ID = "USER_ID";
    static String NEW = "NEW";
    static String TOKEN = "TOKEN";
    static String UPDATE_ID = "UPDATE_ID";

    /**
     * NEW is raised only when the id differs from the stored one. The stored default is the empty
     * string, so saving an empty id when none was stored changes nothing and triggers no signup.
     */
    static void saveUserId(Context context, String user_id) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(MENU_API, Context.MODE_PRIVATE);
        if (!user_id.equals(sharedPreferences.getString(USER_ID, ""))) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(USER_ID, user_id);
            editor.putBoolean(NEW, true);
            editor.apply();
        }
    }

    /**
     * This follows the same rule as saveUserId: a changed token is stored and raises NEW, and an
     * unchanged one is ignored.
     */
    public static void saveToken(Context context, String token){

        SharedPreferences sharedPreferences = context.getSharedPreferences(MENU_API, Context.MODE_PRIVATE);
        if (!token.equals(sharedPreferences.getString(TOKEN, ""))) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(TOKEN, token);
            editor.putBoolean(NEW, true);
            editor.apply();
        }
    }

    /**
     * signupApi calls this after the server answers OK. It stores the returned id and clears NEW,
     * which ends the retry chain.
     */
    public static void saveUpdateId(Context context, String update_id) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(MENU_API, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(UPDATE_ID, update_id);
        editor.putBoolean(NEW, false);
        editor.apply();
    }

    /**
     * Does nothing unless NEW is set. update_id is "0" until the server has assigned one. Called on
     * the main thread, it returns at once and signs up on a worker.
     */
    static void signupApi(Context context) {

        // The request below blocks its thread, so a call on the main thread moves to a worker.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

                @Override
                public void run() {
                    signupApi(context);
                }
            });
            return;
        }

        // Retrive data from sharedPreference
        SharedPreferences sharedPreferences = context.getSharedPreferences(MENU_API, Context.MODE_PRIVATE);
        boolean isNew = sharedPreferences.getBoolean(NEW, false);
        String user_id = sharedPreferences.getString(USER_ID, "");
        String token = sharedPreferences.getString(TOKEN, "");
        String update_id = sharedPreferences.getString(UPDATE_ID, "0");

        Log.d("signup", String.format("%s ; %s ; %s ", isNew, user_id, update_id));

        if (isNew) {

            HttpUrl.Builder urlBuilder = HttpUrl.parse("https://menu.example/API/push_sign_up").newBuilder();
            urlBuilder.addQueryParameter("phone_id", token);
            urlBuilder.addQueryParameter("rid", "7998");
            urlBuilder.addQueryParameter("uid", user_id);
            urlBuilder.addQueryParameter("type", "0");
            urlBuilder.addQueryParameter("update_id", update_id);
            String url = urlBuilder.build().toString();
            Log.d("signup: ", "push_sign_up request");

            // This blocks until the request ends; null means the call failed and goes straight to
            // rescheduling.
            String res = getResponse(url);
            if (res != null) {
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    // Example: {"response":"OK","update_id":42} stores "42" and clears NEW. Any
                    // other response, or a body missing these keys, leaves NEW set, so the next
                    // attempt sends the same data.
                    if (jsonObject.getString("response").equals("OK")) {
                        saveUpdateId(context, String.valueOf(jsonObject.getInt("update_id")));
                        Log.d("signup", "success");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // This is rescheduled after every attempt. After a success the delayed call finds NEW
            // cleared and does nothing, so retries run every 30 seconds until the server answers
            // OK.
            signupApiDelay(context);
        }
    }

    static void signupApiDelay(Context context) {

        // The main looper's handler, as a service's worker thread has no looper of its own.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                signupApi(context);
            }
        }, 30000);
    }

    /**
     * Runs the GET in an AsyncTask and waits for it with get(), so it must not be called on the
     * main thread, which signupApi ensures. It returns the body text, or null when the request
     * throws IOException or the wait fails.
     */
    static String getResponse(String url) {
        try {
            return new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... urls) {
                    OkHttpClient client = new OkHttpClient();
                    String res = null;
                    Request request = new Request.Builder()
                            .url(urls[0])
                            .build();
                    try {
                        Response response = client.newCall(request).execute();
                        res = response.body().string();
                        Log.d("signup: ", res);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return res;
                }
            }.execute(url).get();
        } catch (Exception e) {
            return null;
        }

    }

}
