/*
 * Stand-in part of the host that runs the app: Robolectric's WebView records loadUrl but not
 * postUrl. This shadow counts the posts and records the last URL and body that the app posted, as
 * a phone's WebView would have sent them.
 */
package stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    private String mPostedUrl = null;
    private byte[] mPostedData = null;
    private int mPostCount = 0;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        mPostedUrl = url;
        mPostedData = postData;
        mPostCount++;
    }

    public int getPostCount() {
        return mPostCount;
    }

    public String getPostedUrl() {
        return mPostedUrl;
    }

    public String getPostedBody() {
        return mPostedData == null ? null : new String(mPostedData);
    }
}
