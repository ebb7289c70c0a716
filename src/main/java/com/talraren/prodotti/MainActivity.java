/*
 * Hosts a WebView shop page under a native header with logo, home, settings, cart, search, scan
 * and voice controls. onCreate wires the views, measures the header once it is laid out, and
 * requests the app data, which is reported back through didLoadAppDataCb. That callback chooses a
 * country and locale and posts a uid=token body to the home URL through openHome, which is the
 * only place the buttons get enabled. Every page navigation passes through onWebViewRequest:
 * recognised action URLs become header animations or cart badge changes, and WhatsApp or document
 * links are handed to other apps. Text, voice and scanner input all fill the search field, and a
 * search ends in runSearchForCode calling a page JavaScript function named by the app data.
 */
package com.talraren.prodotti;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import com.telrizo.talraren.ScanCodeActivity;
import com.telrizo.talraren.VHelper;
import com.telrizo.talraren.VNotifyButton;

/**
 * Implements the app-data callback so that didLoadAppDataCb receives the outcome of the
 * retrieveAppData call made at the end of onCreate.
 */
public class MainActivity extends AppCompatActivity implements TalrarenAppData.TalrarenAppDataCallBack {

    /**
     * Duration in milliseconds used by both header animations.
     */
    final private static int TALRAREN_ANIMATION_TIME = 500;
    /**
     * Request code that onActivityResult matches to pick out the speech recogniser's result.
     */
    final private static int REQ_CODE_SPEECH_INPUT = 1000;
    /**
     * Request code that onRequestPermissionsResult matches for the camera prompt raised in onScan.
     */
    private static final int PERMISSION_CAMERA_REQUEST = 1;

    /**
     * Static, so the cart toggle is shared by every instance of this activity and survives
     * recreation within the process; runCart flips it and passes 1 or 0 to the page.
     */
    private static boolean gCartOn = false;

    private WebView mWebView;
    private ImageButton btnTalraren = null;
    private ImageButton btnHome = null;
    private ImageButton btnSettings = null;
    private VNotifyButton btnCart = null;
    private ImageButton btnEnter = null;
    private ImageButton btnScan = null;
    private ImageButton btnMic = null;
    private ImageButton btnClearTxt = null;
    private EditText edtSearch = null;
    private ConstraintLayout lyoHeader = null;
    private ConstraintLayout lyoHeaderTop = null;

    /**
     * Full header height and the height of its top row alone, in pixels, read after layout; both
     * stay 0 until then, so an animation started earlier runs between zero values.
     */
    private int m_headerHeight = 0;
    private int m_headerTopHeight = 0;
    /**
     * True while the header shows its search row as well as the top row; decides which measured
     * height animHeader closes from or opens to.
     */
    private boolean m_headerSearchOpen = true;

    /**
     * Country and locale reused by the home button; null until app data loads or a reload_home
     * resume, and openHome falls back to the device locale when either is null or empty.
     */
    private String m_selectedCountry = null;
    private String m_selectedLocale = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        lyoHeader = findViewById(R.id.header_layout);
        lyoHeaderTop = findViewById(R.id.top_layout);
        final ConstraintLayout lyo_root = findViewById(R.id.root_layout);
        // Views report height 0 before layout, so the listener reads both on every layout pass and
        // removes itself only once both heights are non-zero.
        lyo_root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_headerHeight = lyoHeader.getHeight();
                m_headerTopHeight = lyoHeaderTop.getHeight();
                if (m_headerHeight > 0 && m_headerTopHeight > 0)
                    lyo_root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mWebView = findViewById(R.id.webView);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the app consumed the URL and it must not load
                // it; otherwise the default decision applies.
                return onWebViewRequest(url) || super.shouldOverrideUrlLoading(view, url);
            }

            // This request-based overload is called by newer WebViews and routes through the same
            // onWebViewRequest as the string overload.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return onWebViewRequest(request.getUrl().toString()) || super.shouldOverrideUrlLoading(view, request);
                }
                return shouldOverrideUrlLoading(view, request);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient());
        // JavaScript must stay on, because cart and search work by loading javascript: URLs into
        // the page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        mWebView.getSettings().setDisplayZoomControls(false);

        btnTalraren = findViewById(R.id.btnTalraren);
        btnTalraren.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onTalraren();
            }
        });

        btnHome = findViewById(R.id.btnHome);
        btnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onHome();
            }
        });

        btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onSettings();
            }
        });

        btnCart = findViewById(R.id.btnCart);
        btnCart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onCart();
            }
        });

        btnEnter = findViewById(R.id.btnEnter);
        btnEnter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onEnter();
            }
        });

        btnScan = findViewById(R.id.btnScan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onScan();
            }
        });

        btnMic = findViewById(R.id.btnMic);
        btnMic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onMic();
            }
        });

        btnClearTxt = findViewById(R.id.btnClearText);
        btnClearTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Emptying the field fires the text watcher below, which hides this button again.
                edtSearch.setText("");
            }
        });

        edtSearch = findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field rather than the changed span; the clear button is visible
                // only while the field holds text.
                String text = edtSearch.getText().toString();
                btnClearTxt.setVisibility(text.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Drops session cookies held by the WebView cookie store before the home page is posted.
        CookieManager.getInstance().removeSessionCookies(null);

        // Controls stay disabled until openHome finds both a URL and a complete setup key.
        enableButtons(false);

        // The result, data or an error string, comes back through didLoadAppDataCb.
        TalrarenAppData.retrieveAppData(MainActivity.this,this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The scanner hands its result over once, so a code runs only one search, not one per
        // resume.
        String code = ScanCodeActivity.getScannedCode();
        if(code != null) {
            edtSearch.setText(code);
            searchProduct(code);
        }
        // reload home page if requested
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            boolean reloadHome = extras.getBoolean("reload_home",false);
            if(reloadHome) {
                // Removing the extra stops later resumes of the same intent from reloading again;
                // country and locale are reread from GlobalValues so the page follows the stored
                // choice.
                getIntent().removeExtra("reload_home");
                m_selectedCountry = GlobalValues.getCountry(this);
                m_selectedLocale = GlobalValues.getLocale(this);
                openHome(m_selectedCountry,m_selectedLocale);
            }
        }
    }

    /**
     * Collapses or restores the whole header by animating its layout height. A height of 1 stands
     * for closed: the guards treat 1 or less as closed and the end listener parks the header at 1
     * rather than 0. Example: closing with the search row open animates from m_headerHeight down
     * to 0 over 500 ms, then sets the top row to 0 and the header to 1.
     */
    private void animHeader(boolean close) {

        int fromVal, toVal;
        if(close) {
            if(lyoHeader.getHeight() <= 1) return; // already close
            fromVal = m_headerSearchOpen ? m_headerHeight : m_headerTopHeight;
            toVal = 0;
        }
        else {
            if(lyoHeader.getHeight() > 1) return; // already open
            fromVal = 1;
            toVal = m_headerSearchOpen ? m_headerHeight : m_headerTopHeight;
            // Closing left the top row at height 0, so it is restored to its measured height
            // before the header starts growing.
            ViewGroup.LayoutParams topParams = lyoHeaderTop.getLayoutParams();
            if(topParams != null) {
                topParams.height = m_headerTopHeight;
                lyoHeaderTop.setLayoutParams(topParams);
            }
        }

        ValueAnimator anim = ValueAnimator.ofInt(fromVal, toVal);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams headerParms = lyoHeader.getLayoutParams();
                if(headerParms!=null) {
                    headerParms.height = val;
                    lyoHeader.setLayoutParams(headerParms);
                }
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ViewGroup.LayoutParams topParams =  lyoHeaderTop.getLayoutParams();
                if(topParams != null) {
                    topParams.height = close ? 0 : m_headerTopHeight;
                    lyoHeaderTop.setLayoutParams(topParams);
                }
                // After a close the header is set to 1 rather than left at 0, matching the <= 1
                // closed test above.
                if(close) {
                    ViewGroup.LayoutParams headerParms = lyoHeader.getLayoutParams();
                    if(headerParms != null) {
                        headerParms.height = 1;
                        lyoHeader.setLayoutParams(headerParms);
                    }
                }
            }
        });
        anim.setDuration(TALRAREN_ANIMATION_TIME);
        anim.start();
    }

    /**
     * Shows or hides only the search row by animating the header between the full height and the
     * top-row height. m_headerSearchOpen changes when the animation starts, so a later animHeader
     * opens to the height that matches.
     */
    private void animSearchHeader(boolean close) {

        int fromVal, toVal;
        if(close) {
            if(!m_headerSearchOpen) return;
            if(lyoHeader.getHeight() <= 1) return; // already close
            fromVal = m_headerHeight;
            toVal = m_headerTopHeight;
            m_headerSearchOpen = false;
        }
        else {
            // Opening also proceeds when the header is collapsed at 1 px with the flag still true;
            // the height then jumps to the top-row height and grows from there.
            if(m_headerSearchOpen && lyoHeader.getHeight() > 1) return; // already open
            fromVal = m_headerTopHeight;
            toVal = m_headerHeight;
            m_headerSearchOpen = true;
            ViewGroup.LayoutParams topParams = lyoHeaderTop.getLayoutParams();
            if(topParams != null) {
                topParams.height = m_headerTopHeight;
                lyoHeaderTop.setLayoutParams(topParams);
            }
        }

        ValueAnimator anim = ValueAnimator.ofInt(fromVal, toVal);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams headerParms = lyoHeader.getLayoutParams();
                if(headerParms!=null) {
                    headerParms.height = val;
                    lyoHeader.setLayoutParams(headerParms);
                }
            }
        });
        anim.setDuration(TALRAREN_ANIMATION_TIME);
        anim.start();
    }

    /**
     * Decides whether the WebView should skip a navigation. findActionInRequest names the action
     * and fills reqParams with its parameters; header, search and cart actions are always
     * consumed, even with no parameters, and any other URL is passed to parseUrlForDocuments.
     */
    private boolean onWebViewRequest(String url) {
        boolean urlIntercepted = false;
        TalrarenAppData.RequestParams reqParams = new TalrarenAppData.RequestParams();
        TalrarenAppData.VJS_ACTION action = TalrarenAppData.findActionInRequest(url,reqParams);
        switch(action) {
            case VJS_ACTION_HEADER:
                if(reqParams.params.length > 0) {
                    // A first parameter of 0 or less closes and anything greater opens, so "0"
                    // closes and "1" opens.
                    animHeader(Integer.parseInt(reqParams.params[0]) <= 0);
                }
                urlIntercepted = true;
                break;
            case VJS_ACTION_SEARCH:
                if(reqParams.params.length > 0) {
                    animSearchHeader(Integer.parseInt(reqParams.params[0]) <= 0);
                }
                urlIntercepted = true;
                break;
            case VJS_ACTION_CART:
                if(reqParams.params.length > 0) {
                    String param = reqParams.params[0];
                    int value = Integer.parseInt(param);
                    // A leading sign marks a relative change: with a badge of 3, "+2" gives 5 and
                    // "-1" gives 2, while an unsigned "4" sets the badge to 4 outright.
                    char firstChar = param.charAt(0);
                    if( firstChar == '+' || firstChar == '-') {
                        btnCart.setNotifyCount(btnCart.getNotifyCount() + value);
                    } else {
                        btnCart.setNotifyCount(value > 0 ? value : 0);
                    }
                }
                urlIntercepted = true;
                break;
            default:
                // not an app action: check for documents to open externally
                urlIntercepted = parseUrlForDocuments(url);
                break;
        }
        return urlIntercepted;
    }

    private boolean parseUrlForDocuments(String url) {
        if((url.indexOf("whatsapp://") == 0)) {
            PackageManager pm = getPackageManager();
            if (pm != null) {
                boolean handled = false;
                try {
                    // getPackageInfo throws when WhatsApp is not installed, and the catch below
                    // turns that into the install-app toast.
                    PackageInfo info = pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                    if (info == null) {
                        handled = true;
                    } else {
                        String shareStr = "send?text=";
                        int id = url.indexOf(shareStr);
                        if (id > shareStr.length()) {
                            // Only the text after send?text= is forwarded, URL-decoded, as a
                            // plain-text share addressed to WhatsApp.
                            String text = url.substring(id + shareStr.length());
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(text, "UTF-8"));
                            sendIntent.setType("text/plain");
                            sendIntent.setPackage("com.whatsapp");
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    handled = true;
                }
                // When WhatsApp is installed but the link carries no text in that form, handled
                // stays false and the URL continues to the document checks below.
                if (handled) {
                    Toast.makeText(getApplicationContext(), getString(R.string.install_app), Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
        }

        // Lowercased so that .JPG and .jpg match alike.
        String urlLC = url.toLowerCase();

        if (urlLC.endsWith("jpg") || urlLC.endsWith("jpeg")) {
            openAppForContent(url,"image/jpeg");
            return true;
        }
        else if (urlLC.endsWith("png")) {
            openAppForContent(url,"image/png");
            return true;
        }
        else if (urlLC.endsWith("gif")) {
            openAppForContent(url,"image/gif");
            return true;
        }
        else if (urlLC.endsWith("zip")) {
            openAppForContent(url,"application/zip");
            return true;
        }
        else if (urlLC.endsWith("pdf") || urlLC.contains("pdf")) {
            openAppForContent(url,"application/pdf");
            return true;
        }
        else if (urlLC.endsWith("xlsx") || urlLC.contains("xlsx")) {
            openAppForContent(url,"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            return true;
        }
        else if (urlLC.endsWith("xls")) {
            openAppForContent(url,"application/vnd.ms-excel");
            return true;
        }
        else if (urlLC.endsWith("docx")) {
            openAppForContent(url,"application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            return true;
        }
        else if (urlLC.endsWith("doc")) {
            openAppForContent(url,"application/msword");
            return true;
        }
        else if (urlLC.endsWith("dxf")) {
            openAppForContent(url,"application/dxf");
            return true;
        }
        else if (urlLC.endsWith("mp4")) {
            openAppForContent(url,"video/mp4");
            return true;
        }
        else if (urlLC.endsWith("mov")) {
            openAppForContent(url,"video/mov");
            return true;
        }
        else if (urlLC.endsWith("flv")) {
            openAppForContent(url,"application/flv");
            return true;
        }
        else if (urlLC.endsWith("webm")) {
            openAppForContent(url,"video/webm");
            return true;
        }
        else if (urlLC.endsWith("ogv")) {
            openAppForContent(url,"video/ogv");
            return true;
        }
        else if (urlLC.endsWith("ogg")) {
            openAppForContent(url,"application/ogg");
            return true;
        }
        else if (urlLC.endsWith("m4v")) {
            openAppForContent(url,"video/m4v");
            return true;
        }
        else if (urlLC.endsWith("mpeg") || urlLC.endsWith("mpg")) {
            openAppForContent(url,"video/mpg");
            return true;
        }
        else if (urlLC.endsWith("wmv")) {
            openAppForContent(url,"video/wmv");
            return true;
        }
        else if (urlLC.endsWith("avi")) {
            openAppForContent(url,"video/x-msvideo");
            return true;
        }
        return false;
    }

    /**
     * Opens a URL in an external viewer in three steps: an ACTION_VIEW with the given MIME type,
     * then the same intent without a type, then the install-app toast if neither start succeeded.
     */
    private void openAppForContent(String url, String contentType) {
        boolean handled = false;
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setDataAndType(uri, contentType);
        // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            startActivity(intent);
            handled = true;
        } catch (android.content.ActivityNotFoundException ex) {
        }
        // no app for this content type: retry without the type
        if(!handled) {
            final Intent intent2 = new Intent(Intent.ACTION_VIEW);
            intent2.setData(uri);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            try {
                startActivity(intent2);
                handled = true;
            }
            catch (Exception ex) {
            }
        }
        if(!handled) {
            Toast.makeText(getApplicationContext(), getString(R.string.install_app), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears focus first, then hides the soft keyboard using the search field's window token.
     */
    private void dismissKeyboard() {
        edtSearch.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(imm != null) imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
    }

    /**
     * Trims the input, so null, empty or whitespace-only text runs no search; the keyboard is
     * hidden in every case.
     */
    private void searchProduct(String search) {
        dismissKeyboard();
        if(search != null) {
            search = search.trim();
            if (!search.isEmpty()) {
                runSearchForCode(search);
            }
        }
    }

    /**
     * Toggles the cart flag and calls the page's cart function: with a method name m, the first
     * press loads javascript:m(1); and the next javascript:m(0);. With no method name configured
     * the flag is left unchanged.
     */
    private void runCart() {
        String method = TalrarenAppData.getCartMethodSign();
        if(method != null && !method.isEmpty()) {
            gCartOn = !gCartOn;
            String url = "javascript:" + method + "(" + (gCartOn ? "1" : "0") + ");";
            mWebView.loadUrl(url);
        }
    }

    private void runSearchForCode(String search) {
        if(search == null || search.isEmpty()) return;
        String method = TalrarenAppData.getSearchMethodSign();
        if(method != null && !method.isEmpty()) {
            // escape the text so it stays inside the JavaScript string literal
            String escaped = search.replace("\\", "\\\\").replace("\"", "\\\"");
            // Example: with method fn, the text a"b becomes javascript:fn("a\"b");. Backslashes
            // are doubled before quotes are escaped, so the backslashes added for quotes are not
            // doubled again.
            String url = "javascript:" + method + "(\"" + escaped + "\");";
            mWebView.loadUrl(url);
        }
    }

    /**
     * A control is enabled only when enable is true and its app-data flags are on: the header flag
     * gates all of them, the cart button also needs the cart flag, and the search controls need
     * the search flag. The logo button is never touched here.
     */
    private void enableButtons(boolean enable) {
        boolean headerEnabled = TalrarenAppData.getHeaderActive();
        boolean searchEnabled = TalrarenAppData.getSearchActive();
        boolean cartEnabled = TalrarenAppData.getCartActive();

        btnSettings.setEnabled(enable && headerEnabled);

        btnCart.setEnabled(enable && headerEnabled && cartEnabled);

        btnHome.setEnabled(enable && headerEnabled);

        btnMic.setEnabled(enable && headerEnabled && searchEnabled);
        btnScan.setEnabled(enable && headerEnabled && searchEnabled);
        btnEnter.setEnabled(enable && headerEnabled && searchEnabled);
        edtSearch.setEnabled(enable && headerEnabled && searchEnabled);
        btnClearTxt.setEnabled(enable && headerEnabled && searchEnabled);
    }

    /**
     * Resolves the home URL and posts the setup key to it. The country and locale are replaced
     * together, so country IT with no locale uses the device's country and language. An unknown
     * pair retries with the device locale. With no URL, or a key lacking uid or token, nothing
     * loads and the buttons keep their state.
     */
    private void openHome(String country, String locale) {

        Locale deflocale = Locale.getDefault();
        String defCountry = deflocale.getCountry();
        String defLocale = deflocale.getLanguage();

        if(country == null || country.isEmpty() ||
                locale == null || locale.isEmpty()) {
            country = defCountry;
            locale = defLocale;
        }

        String url = TalrarenAppData.getUrlForCountry(country,locale);
        if(url == null) {
            url = TalrarenAppData.getUrlForCountry(defCountry,defLocale);
        }

        if(url != null && !url.isEmpty()) {
            TalrarenAppData data = TalrarenAppData.getData();
            if (data != null) {
                TalrarenAppData.VSetupKey key = data.key();
                if (key != null) {
                    String uid = key.uid();
                    String token = key.keyValue();
                    if (uid != null && !uid.isEmpty() && token != null && !token.isEmpty()) {
                        enableButtons(true);
                        final String postData = uid + '=' + token;
                        // The body is the single pair uid=token as bytes in the platform default
                        // charset, which on Android is UTF-8.
                        mWebView.postUrl(url, postData.getBytes());
                    }
                }
            }
        }
    }

    @Override
    public void didLoadAppDataCb(TalrarenAppData appData, String error) {
        if(error==null) {
            m_selectedCountry = GlobalValues.getCountry(MainActivity.this);
            m_selectedLocale = GlobalValues.getLocale(MainActivity.this);
            openHome(m_selectedCountry,m_selectedLocale);
        }
        else {
            Log.e("TALRAREN","error retrieving app data:" + error);
            VHelper.message(MainActivity.this, getString(R.string.error), getString(R.string.offline),
                    getString(R.string.ok), null, null);

        }
    }

    /**
     * Opens the logo link in an external viewer; nothing happens when the app data supplies no
     * URL.
     */
    void onTalraren() {
        Log.i("Talraren","On Talraren");
        String url = TalrarenAppData.getUrlLogoHome();
        if(url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Clears the search field and posts the home page again with the current country and locale.
     */
    void onHome() {
        Log.i("Talraren","On Home");
        dismissKeyboard();
        edtSearch.setText("");
        openHome(m_selectedCountry,m_selectedLocale);
    }

    void onSettings() {
        Log.i("Talraren","On Settings");
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    void onCart() {
        Log.i("Talraren","On Cart");
        runCart();
    }

    void onEnter() {
        Log.i("Talraren","On Enter");
        searchProduct(edtSearch.getText().toString());
    }

    /**
     * Opens the scanner at once when the camera is already allowed. Otherwise it requests the
     * permission, first showing an explanation dialog when the system says one is due, and
     * onRequestPermissionsResult opens the scanner once access is granted.
     */
    void onScan() {
        Log.i("Talraren","On Scan");

        dismissKeyboard();
        // The scanned code comes back through ScanCodeActivity and is searched in onResume.
        edtSearch.setText("");

        // the scanner needs the camera permission
        int checkCameraPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        if (checkCameraPermission == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(MainActivity.this, ScanCodeActivity.class));
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                final Activity activity = this;
                VHelper.message(MainActivity.this, getString(R.string.warning),
                        getString(R.string.app_name) + getString(R.string.camera_access),
                        getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.CAMERA},
                                        PERMISSION_CAMERA_REQUEST);
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        PERMISSION_CAMERA_REQUEST );
            }
        }
    }

    /**
     * Starts free-form speech recognition in the device language, and the text comes back in
     * onActivityResult. When no recogniser is installed a toast is shown and the mic button is
     * disabled until enableButtons runs again.
     */
    void onMic() {
        Log.i("Talraren","On Mic");

        dismissKeyboard();
        edtSearch.setText("");

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // toLanguageTag yields a BCP 47 tag such as en-US, the form this extra takes.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));

        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.feature_not_supported),
                    Toast.LENGTH_SHORT).show();
            btnMic.setEnabled(false);
        }
    }

    /**
     * An empty grantResults, which occurs when the request is interrupted, counts as a denial and
     * shows the camera warning.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == PERMISSION_CAMERA_REQUEST) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(MainActivity.this, ScanCodeActivity.class));
            } else {
                VHelper.message(MainActivity.this, getString(R.string.warning),
                        getString(R.string.camera_feature),
                        getString(R.string.ok), null, null);
            }
        }
    }

    /**
     * Only the first hypothesis fills the search field; it is not searched until the user presses
     * enter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_SPEECH_INPUT) {
            if (resultCode == RESULT_OK && null != data) {
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if(result.size() > 0) edtSearch.setText(result.get(0));
            }
        }
    }
}
