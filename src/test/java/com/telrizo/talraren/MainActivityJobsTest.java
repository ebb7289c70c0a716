/*
 * Exercises the home activity's jobs, one per test. Links the page follows resize the header or
 * change the cart badge, and other links are handed to outside apps. The tests also cover the
 * search field with its enter and clear buttons, voice input with and without a recognizer, and
 * the cart, logo and home buttons. setUp stores Italy, Italian and the country name Italia, then
 * launches the home activity through UiSteps, so each test starts with the home page posted once.
 */
package com.telrizo.talraren;

import static com.telrizo.talraren.UiSteps.follow;
import static com.telrizo.talraren.UiSteps.lastScript;
import static com.telrizo.talraren.UiSteps.launchedHome;
import static com.telrizo.talraren.UiSteps.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.SetupHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        SetupHost.start();
        GlobalValues.setCountryAndLocale(context, "IT", "it", "Italia");
        activity = launchedHome(context);
    }

    /**
     * Reads the laid-out height, which is where the page's header links show their effect.
     */
    private int headerHeight() {
        return activity.findViewById(R.id.header_layout).getHeight();
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.edtSearch)).setText(text);
    }

    @Test
    public void pageDrivesTheHeaderSearchRowAndCartBadge() {
        int open = headerHeight();
        int top = activity.findViewById(R.id.top_layout).getHeight();
        // The open header must be taller than the top row, and the top row must have height.
        // Otherwise the three header states below could not be told apart.
        assertTrue(open > top && top > 0);

        // Each native link is consumed (true). dropHeader:0 shrinks the header to 1, dropHeader:1
        // restores it, and dropSearch:0 leaves only the top row.
        assertTrue(follow(activity, "appvimar://native/dropHeader:0"));
        assertEquals(1, headerHeight());
        assertTrue(follow(activity, "appvimar://native/dropHeader:1"));
        assertEquals(open, headerHeight());
        assertTrue(follow(activity, "appvimar://native/dropSearch:0"));
        assertEquals(top, headerHeight());

        VNotifyButton cart = activity.findViewById(R.id.btnCart);
        // 3 sets the badge, and +2 and -1 then add to it, taking it from 3 to 5 to 4.
        assertTrue(follow(activity, "appvimar://native/updateCartNum:3"));
        assertEquals(3, cart.getNotifyCount());
        follow(activity, "appvimar://native/updateCartNum:+2");
        assertEquals(5, cart.getNotifyCount());
        follow(activity, "appvimar://native/updateCartNum:-1");
        assertEquals(4, cart.getNotifyCount());
    }

    @Test
    public void documentsOpenOutsideWhatsAppLinksShareAndPagesStay() {
        // A PDF link opens in an outside viewer with ACTION_VIEW, the application/pdf type and the
        // link as its data.
        assertTrue(follow(activity, "https://www.setup-host.example/files/catalogue.pdf"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("https://www.setup-host.example/files/catalogue.pdf", viewer.getDataString());

        // A WhatsApp share link becomes an ACTION_SEND aimed at the WhatsApp package, with %20 in
        // its text decoded to a space.
        assertTrue(follow(activity, "https://wa.me/?text=hello%20there"));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("hello there", share.getStringExtra(Intent.EXTRA_TEXT));

        // A page of the site is left to the web view: the call returns false and no activity
        // starts.
        assertFalse(follow(activity, "https://www.setup-host.example/it/it/lamps/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void enterSearchesTheQuotedTextAndBlankTextNothing() {
        View clear = activity.findViewById(R.id.btnClearText);
        // Spaces alone send no script, so the last script is still empty.
        type("   ");
        activity.findViewById(R.id.btnEnter).performClick();
        assertNull(lastScript(activity));

        // Double quotes in the text are escaped with backslashes, so the whole query stays one
        // string inside the runSearch call.
        type("lamp \"A\"");
        assertEquals(View.VISIBLE, clear.getVisibility());
        activity.findViewById(R.id.btnEnter).performClick();
        assertEquals("javascript:runSearch(\"lamp \\\"A\\\"\");", lastScript(activity));

        // Clearing empties the field and hides the clear button again.
        clear.performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.edtSearch)).getText().toString());
        assertEquals(View.INVISIBLE, clear.getVisibility());
    }

    @Test
    public void micFillsTheFieldWithTheFirstResult() {
        // The recognizer is started for a result, and the shadow then delivers that result back to
        // the activity.
        activity.findViewById(R.id.btnMic).performClick();
        Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());

        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("red lamp", "bed lamp")));
        // Of the returned results, only the first, red lamp, is put in the field.
        shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK, result);
        assertEquals("red lamp", ((EditText) activity.findViewById(R.id.edtSearch)).getText().toString());
    }

    @Test
    public void withNoRecognizerTheMicToastsAndIsDisabled() {
        // With checkActivities on, Robolectric refuses to start an activity that nothing resolves,
        // so no recognizer is found. The mic shows a toast and then stays disabled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btnMic).performClick();
        assertEquals(context.getString(R.string.feature_not_supported), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.btnMic).isEnabled());
    }

    @Test
    public void cartButtonOpensThenClosesThePageCart() {
        // Each press flips the page's cart: the first opens it (1) and the next closes it (0).
        activity.findViewById(R.id.btnCart).performClick();
        assertEquals("javascript:dropCart(1);", lastScript(activity));
        activity.findViewById(R.id.btnCart).performClick();
        assertEquals("javascript:dropCart(0);", lastScript(activity));
    }

    @Test
    public void logoOpensTheLogoUrlOutside() {
        // The logo's link leaves the app in an ACTION_VIEW intent instead of loading in the web
        // view.
        activity.findViewById(R.id.btnTalraren).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.setup-host.example/about/", intent.getDataString());
    }

    @Test
    public void homeEmptiesTheFieldAndPostsHomeAgain() {
        // Home clears the typed text and posts the home page again. That makes two posts, the
        // first from the launch in setUp.
        type("lamp");
        activity.findViewById(R.id.btnHome).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.edtSearch)).getText().toString());
        assertEquals(2, webView(activity).getPostCount());
        assertEquals("https://www.setup-host.example/it/it/", webView(activity).getPostedUrl());
    }
}
