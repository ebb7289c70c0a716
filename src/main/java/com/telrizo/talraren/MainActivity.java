/*
 * Hosts the shop's web content in a WebView and wraps it in a native header with home, settings,
 * cart, search, barcode scan and voice buttons. At startup the app data is fetched through
 * TalrarenAppData. Its callback picks the country and locale, posts the uid/key pair to the home
 * URL and only then enables the buttons. Each navigation request from the page is checked in turn:
 * first against app actions that collapse the header, hide the search row or change the cart
 * badge, then against WhatsApp share links and document or media extensions handed to other apps.
 * Anything left loads in the WebView. Native buttons talk back to the page by loading javascript:
 * URLs whose function names come from the app data.
 */
package com.telrizo.talraren;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements TalrarenAppData.TalrarenAppDataCallBack {

    /**
     * Duration in milliseconds of both header animations.
     */
    private final static int TALRAREN_ANIMATION_TIME = 500;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the camera
     * permission request.
     */
    private final static int PERMISSION_CAMERA_REQUEST = 1;
    /**
     * Cart open state passed to the page's cart function. Being static, it is shared by every
     * instance of this activity and outlives activity recreation while the process lives; runCart
     * flips it on each tap.
     */
    private static boolean gCartOn = false;

    private WebView mWebView = null;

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
     * Full header height with the search row, and height of the top row alone. Both stay 0 until
     * the first layout pass measures them, and the animations move lyoHeader between these values
     * and 0 or 1.
     */
    private int m_headerHeight = 0;
    private int m_headerTopHeight = 0;
    /**
     * True while the search row is shown; decides whether the header reopens to the full or the
     * top-only height.
     */
    private boolean m_headerSearchOpen = true;

    private String m_selectedCountry = null;
    private String m_selectedLocale = null;
    /**
     * Set when loading app data failed, so that the next onResume retries the load.
     */
    private boolean m_reloadAppData = false;

    /**
     * Registered in onCreate, before the activity starts, as the activity result API requires;
     * onMic launches it.
     */
    private ActivityResultLauncher<Intent> m_startActivityForSpeechRecognition = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        lyoHeader = findViewById(R.id.header_layout);
        lyoHeaderTop = findViewById(R.id.top_layout);

        ConstraintLayout lyo_root = findViewById(R.id.root_layout);

        // Heights are read after layout because they are 0 before it. The listener fires on every
        // layout until both rows report a positive height, then removes itself so that later
        // animated heights never overwrite the saved full values.
        lyo_root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                m_headerHeight = lyoHeader.getHeight();
                m_headerTopHeight = lyoHeaderTop.getHeight();

                if(m_headerHeight > 0 && m_headerTopHeight > 0) {
                    lyo_root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        mWebView = findViewById(R.id.webView);
        // Both overloads route the URL through onWebViewRequest. Returning true stops the WebView
        // from loading it, so app actions and handed-off links never navigate the page.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return onWebViewRequest(url) || super.shouldOverrideUrlLoading(view, url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                return onWebViewRequest(request.getUrl().toString()) || super.shouldOverrideUrlLoading(view, request);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());
        // JavaScript must be on because runCart and runSearchForCode call page functions through
        // javascript: URLs.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);

        ImageButton btnTalraren = findViewById(R.id.btnTalraren);
        btnTalraren.setOnClickListener(view -> onTalraren());

        btnHome = findViewById(R.id.btnHome);
        btnHome.setOnClickListener(view -> onHome());

        btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(view -> onSettings());

        btnCart = findViewById(R.id.btnCart);
        btnCart.setOnClickListener(view -> onCart());

        btnEnter = findViewById(R.id.btnEnter);
        btnEnter.setOnClickListener(view -> onEnter());

        btnScan = findViewById(R.id.btnScan);
        btnScan.setOnClickListener(view -> onScan());

        btnMic = findViewById(R.id.btnMic);
        btnMic.setOnClickListener(view -> onMic());

        btnClearTxt = findViewById(R.id.btnClearText);
        btnClearTxt.setOnClickListener(view -> edtSearch.setText(""));

        edtSearch = findViewById(R.id.edtSearch);
        // Shows the clear button only while the box has text. INVISIBLE rather than GONE keeps the
        // header layout from shifting.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String searchValue = edtSearch.getText().toString();
                btnClearTxt.setVisibility(searchValue.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });

        m_startActivityForSpeechRecognition = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
            // Only the first recognition result, the top match, goes into the search box. It is
            // not searched until the user presses enter.
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if(data != null) {
                    ArrayList<String> speech = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (speech.size() > 0) {
                        edtSearch.setText(speech.get(0));
                    }
                }
            }
        });

        // Drops session cookies left from an earlier run, so each start opens a new web session
        // before the home page is posted.
        CookieManager.getInstance().removeSessionCookies(null);

        // Attention: the buttons will be enabled by on enable buttons
        enableButtons(false);

        // A launch carrying reload_home skips the fetch here. onResume then reopens home from
        // TalrarenAppData as it stands, without fetching it again.
        Bundle extras = getIntent().getExtras();
        if(extras == null || !extras.getBoolean("reload_home", false)) {
            // Retrieve app data
            TalrarenAppData.retrieveAppData(this, this);
        }
    }

    protected void onResume() {
        super.onResume();

        // Retries the app data load after a failure reported to didLoadAppDataCb.
        if(m_reloadAppData) {
            m_reloadAppData = false;
            TalrarenAppData.retrieveAppData(this, this);
        }

        // A non-null scanned code from ScanCodeActivity is shown in the box and searched right
        // away.
        String scanned = ScanCodeActivity.getScannedCode();
        if(scanned != null) {
            edtSearch.setText(scanned);
            searchProduct(scanned);
        }

        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.getBoolean("reload_home", false)) {
            // Removing the extra makes the reload happen once rather than on every later resume of
            // the same intent.
            getIntent().removeExtra("reload_home");

            m_selectedCountry = GlobalValues.getCountry(this);
            m_selectedLocale = GlobalValues.getLocale(this);
            // Update home page
            openHome(m_selectedCountry, m_selectedLocale);
        }
    }

    /**
     * Collapses (bClose) or expands the whole header by animating lyoHeader's height. A height of
     * 1 or less marks the header as closed, so a repeated close or open does nothing. Closing
     * starts from the full or the top-only height, depending on m_headerSearchOpen. Opening grows
     * from 1, for example from 1 to 160 with search open or from 1 to 56 without.
     */
    private void animHeader(boolean bClose) {

        int start, end;
        if(bClose) {
            if(lyoHeader.getHeight() <= 1) return;
            start = m_headerSearchOpen ? m_headerHeight : m_headerTopHeight;
            end = 0;
        } else {
            if(lyoHeader.getHeight() > 1) return;
            // The last close set the top row to 0, so its height is restored before the header
            // grows to show it.
            ViewGroup.LayoutParams params = lyoHeaderTop.getLayoutParams();
            if(params != null) {
                params.height = m_headerTopHeight;
                lyoHeaderTop.setLayoutParams(params);
            }
            start = 1;
            end = m_headerSearchOpen ? m_headerHeight : m_headerTopHeight;
        }

        final ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener((ValueAnimator animation) -> {
            // Each frame writes the header's layout height, which triggers a new layout pass with
            // the new size.
            int v = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams params =lyoHeader.getLayoutParams();
            if(params != null) {
                params.height = v;
                lyoHeader.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Runs after the last frame. A closed header is left at height 1, not 0, because 1
                // is the marker the guards above test.
                ViewGroup.LayoutParams params = lyoHeaderTop.getLayoutParams();
                if(params != null) {
                    params.height = (bClose ? 0 : m_headerTopHeight);
                    lyoHeaderTop.setLayoutParams(params);
                }
                if(bClose) {
                    params = lyoHeader.getLayoutParams();
                    if(params != null) {
                        params.height = 1;
                        lyoHeader.setLayoutParams(params);
                    }
                }
            }
        });
        animator.setDuration(TALRAREN_ANIMATION_TIME);
        animator.start();
    }

    /**
     * Hides (bClose) or shows the search row by animating the header between the full and the
     * top-only height, leaving the top row visible. The flag changes before the animation runs, so
     * a second call during the animation sees the new state. Closing does nothing if the row is
     * already hidden or the header is collapsed. Opening also works from a collapsed header: it
     * jumps to the top-only height and grows to full.
     */
    private void animSearchHeader(boolean bClose) {

        int start, end;
        if(bClose) {
            if(!m_headerSearchOpen || lyoHeader.getHeight() <= 1) return;
            start = m_headerHeight;
            end = m_headerTopHeight;
            m_headerSearchOpen = false;
        } else {
            if(m_headerSearchOpen && lyoHeader.getHeight() > 1) return;
            ViewGroup.LayoutParams params = lyoHeaderTop.getLayoutParams();
            if(params != null) {
                params.height = m_headerTopHeight;
                lyoHeaderTop.setLayoutParams(params);
            }
            start = m_headerTopHeight;
            end = m_headerHeight;
            m_headerSearchOpen = true;
        }

        final ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener((ValueAnimator animation) -> {
            int v = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams params =lyoHeader.getLayoutParams();
            if(params != null) {
                params.height = v;
                lyoHeader.setLayoutParams(params);
            }
        });
        animator.setDuration(TALRAREN_ANIMATION_TIME);
        animator.start();
    }

    /**
     * Returns true when the URL was consumed here. TalrarenAppData parses the app action and its
     * string parameters out of the URL into params; URLs with no action go on to
     * parseUrlForDocuments.
     */
    private boolean onWebViewRequest(String request) {

        TalrarenAppData.RequestParams params = new TalrarenAppData.RequestParams();

        switch (TalrarenAppData.findActionInRequest(request, params)) {

            case VJS_ACTION_HEADER:
                if(params.params.length > 0) {
                    // A first parameter of 0 or less closes the header and any positive value
                    // opens it; for example, "0" closes and "1" opens.
                    animHeader(Integer.parseInt(params.params[0]) <= 0);
                }
                return true;
            case VJS_ACTION_SEARCH:
                if(params.params.length > 0) {
                    // Same rule for the search row: 0 or less hides it, a positive value shows it.
                    animSearchHeader(Integer.parseInt(params.params[0]) <= 0);
                }
                return true;
            case VJS_ACTION_CART:
                if(params.params.length > 0) {
                    // A leading + or - makes the value a change to the current badge count;
                    // otherwise it is the new count, floored at 0. Integer.parseInt accepts both
                    // signs. So "+2" on a badge of 3 gives 5, "-1" on 3 gives 2, and "4" gives 4
                    // whatever the badge showed.
                    int count = Integer.parseInt(params.params[0]);
                    char sign = params.params[0].charAt(0);
                    if(sign != '+' && sign != '-') {
                        btnCart.setNotifyCount(Math.max(count, 0));
                    } else {
                        btnCart.setNotifyCount(btnCart.getNotifyCount() + count);
                    }
                }
                return true;
            default:
                return parseUrlForDocuments(request);
        }
    }

    /**
     * Hands URLs that the WebView should not open itself to other apps. Returns true when it did,
     * or when a WhatsApp hand-off failed and the user was told. Checks run in order and the first
     * match wins, so xlsx is tested before xls.
     */
    private boolean parseUrlForDocuments(String url) {

        // for send para use whatsapp://send?text= + text
        if(url.indexOf("whatsapp://") == 0) {
            try {
                final int PATH_OFFSET = 10;
                int pos = url.indexOf("send?text=");
                if(pos > PATH_OFFSET) {
                    String whatsAppMessage = url.substring(pos + PATH_OFFSET);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(whatsAppMessage, "UTF-8"));
                    sendIntent.setType("text/plain");
                    sendIntent.setPackage("com.whatsapp");
                    startActivity(sendIntent);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.install_app), Toast.LENGTH_LONG).show();
                return true;
            }
        }

        // for send url use https://wa.me/?text= + text
        if(url.indexOf("https://wa.me") == 0) {
            try {
                final String SEARCH_ME = "?text=";
                final int PATH_OFFSET = SEARCH_ME.length();
                int pos = url.indexOf(SEARCH_ME);
                if(pos > PATH_OFFSET + SEARCH_ME.length()) {
                    String whatsAppMessage = url.substring(pos + PATH_OFFSET);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(whatsAppMessage, "UTF-8"));
                    sendIntent.setType("text/plain");
                    sendIntent.setPackage("com.whatsapp");
                    startActivity(sendIntent);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.install_app), Toast.LENGTH_LONG).show();
                return true;
            }
        }

        // Match the extension case-insensitively, but open the original url
        String lowerUrl = url.toLowerCase();

        if(lowerUrl.endsWith("jpg") || lowerUrl.endsWith("jpeg")) {
            openAppForContent(url, "image/jpeg");
            return true;
        }
        if(lowerUrl.endsWith("png")) {
            openAppForContent(url, "image/png");
            return true;
        }
        if(lowerUrl.endsWith("gif")) {
            openAppForContent(url, "image/gif");
            return true;
        }
        if(lowerUrl.endsWith("zip")) {
            openAppForContent(url, "application/zip");
            return true;
        }

        // Also matches a URL that contains pdf anywhere, such as in its query, not only at its
        // end.
        if(lowerUrl.endsWith("pdf") || lowerUrl.contains("pdf")) {
            openAppForContent(url, "application/pdf");
            return true;
        }

        // xlsx likewise matches anywhere in the URL. Because it is tested before xls, it takes
        // .xlsx files.
        if(lowerUrl.endsWith("xlsx") || lowerUrl.contains("xlsx")) {
            openAppForContent(url, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            return true;
        }

        if(lowerUrl.endsWith("xls")) {
            openAppForContent(url, "application/vnd.ms-excel");
            return true;
        }

        if(lowerUrl.endsWith("docx")) {
            openAppForContent(url, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            return true;
        }
        if(lowerUrl.endsWith("doc")) {
            openAppForContent(url, "application/msword");
            return true;
        }
        if(lowerUrl.endsWith("dxf")) {
            openAppForContent(url, "application/dxf");
            return true;
        }
        if(lowerUrl.endsWith("mp4")) {
            openAppForContent(url, "video/mp4");
            return true;
        }
        if(lowerUrl.endsWith("mov")) {
            openAppForContent(url, "video/mov");
            return true;
        }
        if(lowerUrl.endsWith("flv")) {
            openAppForContent(url, "application/flv");
            return true;
        }
        if(lowerUrl.endsWith("webm")) {
            openAppForContent(url, "video/webm");
            return true;
        }
        if(lowerUrl.endsWith("ogv")) {
            openAppForContent(url, "video/ogv");
            return true;
        }
        if(lowerUrl.endsWith("ogg")) {
            openAppForContent(url, "application/ogg");
            return true;
        }
        if(lowerUrl.endsWith("m4v")) {
            openAppForContent(url, "video/m4v");
            return true;
        }
        if(lowerUrl.endsWith("mpeg") || lowerUrl.endsWith("mpg")) {
            openAppForContent(url, "video/mpg");
            return true;
        }
        if(lowerUrl.endsWith("wmv")) {
            openAppForContent(url, "video/wmv");
            return true;
        }
        if(lowerUrl.endsWith("avi")) {
            openAppForContent(url, "video/x-msvideo");
            return true;
        }

        // Anything else, including ordinary web pages, loads in the WebView.
        return false;
    }

    /**
     * Opens the URL in another app, first with the given MIME type. If no app handles that type,
     * it retries with the URL alone so the system picks an app by scheme. If both attempts fail,
     * only a toast is shown. FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once
     * the user leaves it.
     */
    private void openAppForContent(String url, String idMimeType) {

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), idMimeType);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            try {
                startActivity(i);
            } catch (Exception e2) {
                Toast.makeText(getApplicationContext(), getString(R.string.install_app), Toast.LENGTH_SHORT).show();
                // gracefully handle failure
            }
        }
    }

    private void dismissKeyboard() {

        // Focus is cleared before the keyboard is hidden, so the box does not keep its cursor.
        edtSearch.clearFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null){
            imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
        }
    }

    /**
     * Dismisses the keyboard even for null or blank input. Surrounding spaces are trimmed before
     * the search runs, and blank text searches nothing.
     */
    private void searchProduct(String value) {

        // Dismiss keyboard
        dismissKeyboard();

        if(value == null) {
            return;
        }

        value = value.trim();
        if(!value.isEmpty()) {
            // check if it s a product
            runSearchForCode(value);
        }
    }

    /**
     * Does nothing until the app data supplies a cart function name. Otherwise it flips gCartOn
     * and calls that function; for example, with the name m the first tap loads javascript:m(1);
     * and the next loads javascript:m(0);.
     */
    private void runCart() {

        final String method = TalrarenAppData.getCartMethodSign();

        if(method == null || method.isEmpty()) {
            return;
        }

        gCartOn = !gCartOn;
        final String js = "javascript:" + method + "(" + (gCartOn ? "1" : "0") + ");";
        mWebView.loadUrl(js);
    }

    /**
     * Calls the page's search function named in the app data; for example, with the name m and
     * code 42 the URL is javascript:m("42");.
     */
    private void runSearchForCode(String code) {

        if(code == null || code.isEmpty()) {
            return;
        }

        final String method = TalrarenAppData.getSearchMethodSign();

        if(method == null || method.isEmpty()) {
            return;
        }

        // Quote the code as a JavaScript string literal so it cannot break out of the call
        final String js = "javascript:" + method + "(" + JSONObject.quote(code) + ");";
        mWebView.loadUrl(js);
    }

    /**
     * A control works only when status is true and the app data turns the header on. Cart also
     * needs the cart flag, and scan, mic, enter, the text box and clear also need the search flag.
     * Settings and home depend only on the header flag, so with that flag off every control set
     * here stays disabled.
     */
    private void enableButtons(boolean status) {

        boolean headerActive = TalrarenAppData.getHeaderActive();
        boolean searchActive = TalrarenAppData.getSearchActive();
        boolean cartActive = TalrarenAppData.getCartActive();

        btnSettings.setEnabled(status && headerActive);

        btnCart.setEnabled(status && headerActive && cartActive);

        btnHome.setEnabled(status && headerActive);

        btnMic.setEnabled(status && headerActive && searchActive);
        btnScan.setEnabled(status && headerActive && searchActive);
        btnEnter.setEnabled(status && headerActive && searchActive);
        edtSearch.setEnabled(status && headerActive && searchActive);
        btnClearTxt.setEnabled(status && headerActive && searchActive);
    }

    /**
     * Loads the home page for a country and locale. It falls back to the device's when either is
     * missing or the locale is empty, and to the device's URL when the chosen pair has none. The
     * page is posted with the body uid=key from the app data key, and only then are the buttons
     * enabled. Without a URL or a complete key nothing loads and the buttons stay as they were.
     */
    private void openHome(String country, String locale) {

        // Retrieve language settings
        Locale defaultLocale = Locale.getDefault();
        String defaultCountry = defaultLocale.getCountry();
        String defaultLang = defaultLocale.getLanguage();

        if(country == null || locale == null || locale.isEmpty()) {
            country = defaultCountry;
            locale = defaultLang;
        }

        // Retrieve home url
        String homeUrl = TalrarenAppData.getUrlForCountry(country, locale);
        if(homeUrl == null) {
            homeUrl = TalrarenAppData.getUrlForCountry(defaultCountry, defaultLang);
        }

        if(homeUrl != null && !homeUrl.isEmpty()) {

            // Get Key
            TalrarenAppData data = TalrarenAppData.getData();
            if(data != null) {
                TalrarenAppData.VSetupKey key = data.key();
                if(key != null) {
                    String uid = key.uid();
                    String keyv = key.keyValue();
                    if(uid != null && !uid.isEmpty() && keyv != null && !keyv.isEmpty()) {

                        // Update page
                        enableButtons(true);
                        String web_pars = uid + "=" + keyv;
                        // getBytes encodes the body with the platform default charset.
                        mWebView.postUrl(homeUrl, web_pars.getBytes());
                    }
                }
            }
        }
    }

    /**
     * Called with a null message on success. Any message means failure: it shows the offline
     * dialog and arms a retry on the next resume.
     */
    @Override
    public void didLoadAppDataCb(TalrarenAppData data, String message) {

        if(message == null) {

            // Country and locale come from the saved settings; openHome falls back to the device
            // locale when they are not set.
            m_selectedCountry = GlobalValues.getCountry(this);
            m_selectedLocale = GlobalValues.getLocale(this);
            // Load data
            openHome(m_selectedCountry, m_selectedLocale);
        } else {
            m_reloadAppData = true;
            // Display error to user
            Log.e("TALRAREN", "error retrieving app data:" + message);
            VHelper.message(MainActivity.this,
                    getString(R.string.error),
                    getString(R.string.offline),
                    getString(R.string.ok), null, null);
        }
    }

    /**
     * Opens the logo link from the app data in whichever app handles it; nothing happens when none
     * is set.
     */
    void onTalraren() {

        Log.i("Talraren", "On Talraren");

        String url = TalrarenAppData.getUrlLogoHome();
        if(url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    void onHome() {

        // Open home page for country
        Log.i("Talraren", "On Home");
        dismissKeyboard();
        // The search text is cleared before the home page is posted again with the current
        // selection.
        edtSearch.setText("");
        openHome(m_selectedCountry, m_selectedLocale);
    }

    void onSettings() {

        Log.i("Talraren", "On Settings");
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    void onCart() {

        Log.i("Talraren", "On Cart");
        runCart();
    }

    void onEnter() {

        Log.i("Talraren", "On Enter");
        searchProduct(edtSearch.getText().toString());
    }

    /**
     * Starts the scanner directly when camera access is granted. Otherwise it asks for access,
     * first explaining why if the system suggests it, and onRequestPermissionsResult starts the
     * scanner on a grant.
     */
    void onScan() {

        Log.i("Talraren", "On Scan");
        // Dismiss keyboard
        dismissKeyboard();
        edtSearch.setText("");

        // Check permission
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Scan for code
            Intent intent = new Intent(this, ScanCodeActivity.class);
            startActivity(intent);
        }
        else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

            // Ask for permission with explanation
            MainActivity activity = MainActivity.this;
            VHelper.message(activity,
                    getString(R.string.warning),
                    getString(R.string.app_name) + getString(R.string.camera_access),
                    getString(R.string.ok), null,
                    (dialog, which) -> {
                dialog.dismiss();
                // Request permission progammatically
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST);
            });
        } else {
            // Ask for permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST);
        }
    }

    /**
     * Clears the box and launches speech recognition in the device language; the result arrives in
     * the launcher registered in onCreate. On a device without a recognizer it shows a toast and
     * disables the mic button until the buttons are next enabled.
     */
    void onMic() {

        Log.i("Talraren", "On Mic");
        // Dismiss keyboard
        dismissKeyboard();
        edtSearch.setText("");

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
        try {
            if (m_startActivityForSpeechRecognition != null) {
                m_startActivityForSpeechRecognition.launch(intent);
            }
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(), getString(R.string.feature_not_supported), Toast.LENGTH_SHORT).show();
            btnMic.setEnabled(false);
        }
    }

    /**
     * Only the camera request is handled here. A grant opens the scanner; a refusal or a cancelled
     * request with empty results shows a warning.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if(requestCode == PERMISSION_CAMERA_REQUEST) {

            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Start Activity
                Intent intent = new Intent(this, ScanCodeActivity.class);
                startActivity(intent);
            } else {
                VHelper.message(this,
                        getString(R.string.warning),
                        getString(R.string.camera_feature),
                        getString(R.string.ok), null, null);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
