/*
 * Drives the home activity's jobs end to end under Robolectric. Links the page follows resize the
 * header and change the cart badge, while document and WhatsApp links leave the app. The search
 * row, voice input, scanner, cart, logo and home buttons each send the page a script, start an
 * activity or post the page again. setUp brings up the stub setup host, stores Germany and German,
 * and waits for the first post of the home page, so every check on the last script or the post
 * count starts from one loaded page.
 */
package com.talraren.prodotti;

import static com.telrizo.talraren.ScanSteps.frame;
import static com.telrizo.talraren.ScanSteps.givePhoneACamera;
import static com.telrizo.talraren.ScanSteps.openScanner;
import static com.telrizo.talraren.ScanSteps.showFrame;
import static com.telrizo.talraren.UiSteps.follow;
import static com.telrizo.talraren.UiSteps.lastScript;
import static com.telrizo.talraren.UiSteps.untilPosted;
import static com.telrizo.talraren.UiSteps.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;

import com.telrizo.talraren.ScanCodeActivity;
import com.telrizo.talraren.VNotifyButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.SetupHost;

@RunWith(RobolectricTestRunner.class)
public class OlderJobsTest {
    /**
     * Application context, used to store the country and language and to read the strings the
     * toast checks compare against.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so the scanner test can pause the home activity while the scanner runs and resume it
     * afterwards.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The host must answer before the activity is built, because the home page is only posted
        // once a usable setup has arrived.
        SetupHost.start();
        // The stored choice picks the posted home page, here the German pages for Germany.
        GlobalValues.setCountryAndLocale(context, "DE", "de");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits for the first post, so later scripts and post counts are measured from a loaded
        // page.
        untilPosted(activity);
    }

    private EditText field() {
        return activity.findViewById(R.id.edtSearch);
    }

    @Test
    public void pageDrivesTheHeaderSearchRowAndCartBadge() {
        View header = activity.findViewById(R.id.header_layout);
        // Both heights are read before any link is followed, so each later state can be compared
        // with the fully open header and with the top row alone.
        int open = header.getHeight();
        int top = activity.findViewById(R.id.top_layout).getHeight();

        // dropHeader:0 collapses the header to a height of 1 and dropHeader:1 restores the open
        // height. dropSearch:0 hides the search row, which leaves exactly the top row's height.
        follow(activity, "appvimar://native/dropHeader:0");
        assertEquals(1, header.getHeight());
        follow(activity, "appvimar://native/dropHeader:1");
        assertEquals(open, header.getHeight());
        follow(activity, "appvimar://native/dropSearch:0");
        assertEquals(top, header.getHeight());

        VNotifyButton cart = activity.findViewById(R.id.btnCart);
        // A bare number sets the badge and a signed number adjusts it: 3, then +2 gives 5, then -1
        // gives 4.
        follow(activity, "appvimar://native/updateCartNum:3");
        follow(activity, "appvimar://native/updateCartNum:+2");
        assertEquals(5, cart.getNotifyCount());
        follow(activity, "appvimar://native/updateCartNum:-1");
        assertEquals(4, cart.getNotifyCount());
    }

    @Test
    public void documentsOpenOutsideAndWhatsAppNeedsItsApp() {
        // The link is consumed (true) and handed to an outside viewer. The viewer's type follows
        // the file's extension, here the spreadsheet MIME type, and the URL is its data.
        assertTrue(follow(activity, "https://www.vendor.example/files/list.xlsx"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", viewer.getType());
        assertEquals("https://www.vendor.example/files/list.xlsx", viewer.getDataString());

        // If the WhatsApp package is not installed, the link is still consumed, but the app only
        // shows a toast asking to install the app and starts nothing.
        assertTrue(follow(activity, "whatsapp://send?text=hello%20there"));
        assertEquals(context.getString(R.string.install_app), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registering a package under the WhatsApp name in the shadow package manager is enough
        // for the next share to go through.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        whatsApp.applicationInfo = new ApplicationInfo();
        whatsApp.applicationInfo.packageName = "com.whatsapp";
        shadowOf(context.getPackageManager()).installPackage(whatsApp);
        assertTrue(follow(activity, "whatsapp://send?text=hello%20there"));
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share intent is aimed at that package and carries the link's text, with %20 decoded
        // to a space.
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("hello there", share.getStringExtra(Intent.EXTRA_TEXT));

        // An ordinary page of the site returns false, which leaves its loading to the web view.
        assertFalse(follow(activity, "https://www.vendor.example/de/de/lamps/"));
    }

    @Test
    public void enterSearchesTheEscapedTextAndVoiceFillsTheField() {
        // Text made only of whitespace sends no script.
        field().setText(" ");
        activity.findViewById(R.id.btnEnter).performClick();
        assertNull(lastScript(activity));
        // Quotes and backslashes are each escaped with a backslash before the text is placed in
        // the runSearch call. Typed lamp "A\B" therefore arrives as a single string literal.
        field().setText("lamp \"A\\B\"");
        // The clear button becomes visible once the field has text, and hides again after it
        // empties the field.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnClearText).getVisibility());
        activity.findViewById(R.id.btnEnter).performClick();
        assertEquals("javascript:runSearch(\"lamp \\\"A\\\\B\\\"\");", lastScript(activity));
        activity.findViewById(R.id.btnClearText).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnClearText).getVisibility());

        // The mic starts speech recognition for a result. Of the results handed back, only the
        // first fills the field.
        activity.findViewById(R.id.btnMic).performClick();
        Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("red lamp", "bed lamp"))));
        assertEquals("red lamp", field().getText().toString());

        // With checkActivities on, Robolectric refuses to start an activity that nothing resolves.
        // With no recognizer, the mic shows the unsupported-feature toast and disables itself.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btnMic).performClick();
        assertEquals(context.getString(R.string.feature_not_supported), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.btnMic).isEnabled());
    }

    @Test
    public void aScannedCodeReachesTheSearch() throws Exception {
        // The camera and its permission must exist before the scan button is pressed. The home
        // activity is paused while the scanner is open.
        givePhoneACamera();
        controller.pause();
        ScanCodeActivity scanner = openScanner(activity);
        // A frame showing a QR code of the text is decoded, and the scanner finishes itself once
        // it has a result.
        showFrame(scanner, frame(scanner, "4006381333931"));
        assertTrue(scanner.isFinishing());
        // Only after the resume do the scanned text and its search script appear in the home
        // activity.
        controller.resume();
        assertEquals("4006381333931", field().getText().toString());
        assertEquals("javascript:runSearch(\"4006381333931\");", lastScript(activity));
    }

    @Test
    public void cartLogoAndHomeButtons() {
        // The cart button alternates: the first press asks the page to open its cart (1), and the
        // next asks it to close it (0).
        activity.findViewById(R.id.btnCart).performClick();
        assertEquals("javascript:dropCart(1);", lastScript(activity));
        activity.findViewById(R.id.btnCart).performClick();
        assertEquals("javascript:dropCart(0);", lastScript(activity));

        // The logo opens its page in an outside activity, not in the web view.
        activity.findViewById(R.id.btnTalraren).performClick();
        assertEquals("https://www.vendor.example/about/", shadowOf(activity).getNextStartedActivity().getDataString());

        field().setText("lamp");
        // Home empties the field and posts the home page again, which makes two posts when the one
        // from setUp is counted.
        activity.findViewById(R.id.btnHome).performClick();
        assertEquals("", field().getText().toString());
        assertEquals(2, webView(activity).getPostCount());
        assertEquals("https://www.vendor.example/de/de/", webView(activity).getPostedUrl());
    }
}
