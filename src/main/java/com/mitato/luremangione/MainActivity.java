/*
 * Builds the home screen: a logo and three text buttons sized from the display. Two buttons open
 * WebviewActivity on menu-site pages. The third starts ScannerActivity for a result, and the
 * scanned text becomes a table-order URL. A launch carrying a url extra from a tapped notification
 * goes straight to the web view when isMenuUrl accepts it. Otherwise the push token is fetched,
 * stored and sent through MenuApi, and the topic subscription is requested.
 */
package com.mitato.luremangione;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends AppCompatActivity {

    ImageView img_logo;
    TextView btn_our_blog, btn_order_online, btn_table_order;
    private static final String TAG = "MainActivity";

    /**
     * Masks the size bits out of screenLayout and returns true for the large and extra-large size
     * classes; small and normal screens give false.
     */
    public boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This sizing base is in pixels: the smaller of the full width and 60% of
        // the height. 1080x1920 gives min(1080, 1152) = 1080, and 1920x1080 gives min(1920, 648) =
        // 648.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float sizeBase = outMetrics.widthPixels;
        float heightShare = outMetrics.heightPixels * 0.6f;
        sizeBase = Math.min(sizeBase, heightShare);

        img_logo = findViewById(R.id.img_logo);
        btn_our_blog = findViewById(R.id.btn_our_blog);
        btn_order_online = findViewById(R.id.btn_order_online);
        btn_table_order = findViewById(R.id.btn_table_order);

        // All sizes are fractions of sizeBase, so the layout scales with the screen. At a base of
        // 1080 the button text is 64.8 px and each button is 594 px wide. The logo is at most 1069
        // px wide, because the int cast drops the fraction of 1069.2.
        float logo_factor = 0.99f;

        btn_our_blog.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeBase * 0.06f);
        btn_order_online.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeBase * 0.06f);
        btn_table_order.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeBase * 0.06f);
        img_logo.setMaxWidth((int) (sizeBase * logo_factor));
        btn_our_blog.setWidth((int) (sizeBase * 0.55f));
        btn_order_online.setWidth((int) (sizeBase * 0.55f));
        btn_table_order.setWidth((int) (sizeBase * 0.55f));

        btn_our_blog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWebviewActivity("https://menu.example/site/shop/blog");
            }
        });

        btn_order_online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWebviewActivity("https://menu.example/site/shop?order");
            }
        });

        btn_table_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScannerActivity();
            }
        });

        // Check if notificaiton triggered this activity open.

        Intent intent = getIntent();
        // The url extra is set by the notification built in MyFirebaseMessagingService; a launch
        // without that extra gives null here.
        String url = intent.getStringExtra("url");
        Log.d(TAG, "onCreate: " + url);

        // A url whose scheme is not http or https, or whose host is not menu.example, is dropped,
        // so such a launch behaves like a normal start.
        if (url != null && !isMenuUrl(url)) {
            url = null;
        }

        // On a normal start the token is fetched and the topic subscribed; a launch that forwards
        // to the web view skips both.
        if (url == null) {
            retrieveRegistrationToken();
            subscribeTopic();
        } else {
            showWebviewActivity(url);
        }
    }

    private static boolean isMenuUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && "menu.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Any exception from building or starting the intent is logged under MainActivity_output and
     * swallowed, so a failed start leaves the user on this screen.
     */
    private void showWebviewActivity(String url) {
        try{
            Intent intent = new Intent(MainActivity.this, WebviewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }catch (Exception e){
            Log.i("MainActivity_output", e.getMessage() == null ? "Message is empty" : e.getMessage());
        }
    }

    private void showScannerActivity(){
        try{
            Intent intent = new Intent(MainActivity.this, ScannerActivity.class);
            // Request code 10001 is the value onActivityResult matches to recognise the scanner's
            // reply.
            startActivityForResult(intent, 10001);
        }catch (Exception e){
            Log.i("MainActivity_output", e.getMessage() == null ? "Message is empty" : e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply carries resultText. The scanner's back button finishes without
        // setting a result, so nothing opens. A scanned text T12 is appended as is, giving
        // .../table_order?qrcode=T12.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            String url = "https://menu.example/site/shop/table_order?qrcode=" + data.getStringExtra("resultText");
            showWebviewActivity(url);
        }
    }

    /**
     * The token arrives asynchronously. It is stored before signupApi runs because signupApi reads
     * TOKEN and NEW from preferences, and apply updates the in-memory preferences at once. A
     * failed lookup is only logged, with no retry here.
     */
    public void retrieveRegistrationToken() {
        // Retrieve a registration token
        // Function called in onCreate of main.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.d(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        Log.d("retrive token: ", "token received");

                        // Save the token.
                        MenuApi.saveToken(getApplicationContext(), token);

                        // Call signup api.
                        MenuApi.signupApi(getApplicationContext());
                    }
                });
    }

    /**
     * The completion listener only logs the outcome; a failed subscription is not retried.
     */
    public void subscribeTopic() {

        // Observe the restaurant's topic
        // Function called in onCreate of main.
        FirebaseMessaging.getInstance().subscribeToTopic("menuof-7998")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = task.isSuccessful() ? "subscribed" : "failed";
                        Log.d(TAG, msg);
                    }
                });
    }
}
