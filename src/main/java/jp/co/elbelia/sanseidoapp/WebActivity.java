/*
 * Shows one web page in a WebView with back, forward and reload buttons under a titled header. The
 * URL, title, close-icon flag, rotation flag and Type colour come from intent extras. Links open
 * inside the same WebView. After each page finishes, the back and forward buttons are enabled or
 * greyed out to match the history. The screen finishes itself whenever it is paused.
 */
package jp.co.elbelia.sanseidoapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class WebActivity extends AppCompatActivity {

    ImageView prev, next;
    WebView webview;

    /**
     * Constants for callers that start this screen for a result; RESULT_CODE_ON_PAUSE is the code
     * set when it closes on pause.
     */
    public final static int REQUEST_CODE = 12345;
    public final static int RESULT_CODE_ON_PAUSE = 99999;
    public final static String EXTRA_URL = "URL";
    public static final String EXTRA_ALLOW_SCREEN_ROTATION = "allow_screen_rotation";
    public static final String EXTRA_TYPE = "type";

    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Locked to portrait unless the rotation extra is true. This is set before the layout is
        // inflated.
        if (!getAllowScreenRotationFromIntent()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_web);

        // A missing type leaves the default colorPrimary background.
        WebActivity.Type type = (WebActivity.Type) getIntent().getSerializableExtra(EXTRA_TYPE);
        int resourceId = R.color.colorPrimary;
        if (type != null) {
            switch (type) {
                case SlideMenu:
                    resourceId = R.color.colorPrimary;
                    break;
                case LLAH:
                    resourceId = R.color.orange;
                    break;
                case Vuforia:
                    resourceId = R.color.green;
                    break;
            }
        }
        findViewById(R.id.root).setBackgroundResource(resourceId);

        ((ImageView)findViewById(R.id.default_back)).setImageResource(R.drawable.navbar_back);

        ((ImageView)findViewById(R.id.default_back)).setOnClickListener(v -> {
            finish();



        });

        Intent i = getIntent();
        // "URL" is the same key as EXTRA_URL, so both createIntent and MainActivity's own extras
        // reach this value. createIntent sets no TITLE, so its header text is empty.
        url = i.getStringExtra("URL");
        String title = i.getStringExtra("TITLE");
        boolean crossButton = i.getBooleanExtra("CrossButton", false);


        ((TextView)findViewById(R.id.default_text)).setText(title);
        // The close icon replaces the back arrow, but the button still just finishes the screen.
        if(crossButton == true){
            ((ImageView)findViewById(R.id.default_back)).setImageResource(R.drawable.menu_close);
        }
        prev = findViewById(R.id.prev);
        next = findViewById(R.id.next);
        webview = findViewById(R.id.webview);

        webview.getSettings().setJavaScriptEnabled(true);
        // Cache is bypassed, so every load and reload goes to the network.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webview.setWebViewClient(new WebViewClient(){

            // Returning false lets the WebView load the link itself instead of handing it to
            // another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //リンク先もこのWebView内で読み込む
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // History changes only after a load, so the buttons are refreshed here.
                checkButtonState();
            }

        });
        webview.loadUrl(url);

        prev.setOnClickListener(v -> {
            if(webview.canGoBack()) webview.goBack();
        });

        next.setOnClickListener(v -> {
            if(webview.canGoForward()) webview.goForward();
        });

        findViewById(R.id.reload).setOnClickListener(v -> {
            webview.reload();
        });



    }

    /**
     * Builds the intent with URL, rotation flag and type; it does not set a title or the
     * close-icon flag.
     */
    public static Intent createIntent(Context context, String targetUrl, WebActivity.Type type, boolean allowScreenRotation) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_URL, targetUrl);
        intent.putExtra(EXTRA_ALLOW_SCREEN_ROTATION, allowScreenRotation);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    private boolean getAllowScreenRotationFromIntent() {
        return getIntent().getBooleanExtra(EXTRA_ALLOW_SCREEN_ROTATION, false);
    }

    /**
     * Enabled buttons have no tint. Disabled ones get a translucent grey filter, with alpha 0xAA
     * over mid grey.
     */
    public void checkButtonState() {
        if(webview.canGoBack()) {
            prev.setEnabled(true);
            prev.setColorFilter(Color.TRANSPARENT);
        }else {
            prev.setEnabled(false);
            prev.setColorFilter(0xAA808080);
        }

        if(webview.canGoForward()) {
            next.setEnabled(true);
            next.setColorFilter(Color.TRANSPARENT);
        }else{
            next.setEnabled(false);
            next.setColorFilter(0xAA808080);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();

        // The result is set before finish, so a caller that used startActivityForResult sees
        // RESULT_CODE_ON_PAUSE whenever this screen leaves the foreground.
        this.setResult(RESULT_CODE_ON_PAUSE);
        finish();
    }

    /**
     * Each constant carries a colour resource id; onCreate picks the same colours through its own
     * switch.
     */
    public enum Type {
        SlideMenu(R.color.colorPrimary),
        LLAH(R.color.orange),
        Vuforia(R.color.green),
        ;


        Type(int colorResId) {
            this.colorResId = colorResId;
        }

        int colorResId;

        public int getColorResId() {
            return colorResId;
        }

    }

}
