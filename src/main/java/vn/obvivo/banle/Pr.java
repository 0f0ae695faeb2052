/*
 * Waits for the separate WebView created by Main.printHtml to finish loading its HTML, then sends
 * that page to the system print dialog.
 */
package vn.obvivo.banle;

import android.content.Context;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/** Tải xong HTML mới mở hộp thoại in của hệ thống. */
public class Pr extends WebViewClient {
    public Main a;
    public Pr(Main m) { a = m; }

    @Override public void onPageFinished(WebView v, String u) {
        try {
            PrintManager pm = (PrintManager) a.getSystemService(Context.PRINT_SERVICE);
            // A null attributes argument leaves the page settings to the print dialog.
            pm.print("Hoa don", v.createPrintDocumentAdapter("Hoa don"), null);
        } catch (Throwable x) { Toast.makeText(a, "Không mở được hộp thoại in", Toast.LENGTH_SHORT).show(); }
    }
}
