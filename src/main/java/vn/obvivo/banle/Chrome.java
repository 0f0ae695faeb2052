/*
 * Routes JavaScript prompt() calls from the page to Main by matching the prompt message against
 * fixed signal strings, and sends file-input requests to Main.pick.
 */
package vn.obvivo.banle;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Nhận tín hiệu từ web qua prompt(). */
public class Chrome extends WebChromeClient {
    public Main a;
    public Chrome(Main m) { a = m; }

    @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        a.pick(cb); return true;
    }

    @Override public boolean onJsPrompt(WebView v, String u, String msg, String in, JsPromptResult r) {
        // Only the dev signal returns data: the status string from Main.dev becomes the value that
        // prompt() returns in the page.
        if ("__xcode_dev__".equals(msg)) { r.confirm(a.dev(in)); return true; }
        if ("__xcode_tts__".equals(msg)) a.speak(in);
        else if ("__xcode_save__".equals(msg)) a.save(in);
        else if ("__xcode_print__".equals(msg)) a.printHtml(in);
        else return false; // tín hiệu lạ → để WebView xử lý prompt mặc định
        r.confirm();
        return true;
    }
}
