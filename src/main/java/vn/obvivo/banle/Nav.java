/*
 * Decides which page links stay inside the WebView: URLs with the listed schemes load normally,
 * and any other URL is handed to an outside app.
 */
package vn.obvivo.banle;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Link ngoài http/about/data/blob/javascript/file mở bằng ứng dụng ngoài (https, zalo, mailto...). */
public class Nav extends WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(WebView v, String u) {
        if (!u.startsWith("http://") && !u.startsWith("about:") && !u.startsWith("data:")
            && !u.startsWith("blob:") && !u.startsWith("javascript:") && !u.startsWith("file:")) {
            try {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(it);
            } catch (Throwable t) {}
            // https is not in the list, so an https link opens externally; a failed launch is
            // ignored and the load is still cancelled.
            return true;
        }
        return false;
    }
}
