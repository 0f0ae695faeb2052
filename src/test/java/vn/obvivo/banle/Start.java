package vn.obvivo.banle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Chạy app dưới Robolectric (phần của Android, không hơn): mvn -q test-compile </dev/null && mvn -q exec:java@start.
 * Mỗi dòng vào "TÍN_HIỆU GIÁ_TRỊ" (\n trong giá trị là xuống dòng, \1 là dấu \u0001) được trao cho
 * WebChromeClient mà Main gắn vào WebView, như trang web gọi prompt(); hết dòng vào thì dừng máy chủ.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] a) {
        Result r = JUnitCore.runClasses(Start.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath(); // nơi Android đặt thư viện native
        Main m = Base.main();
        Robolectric.buildService(Keep.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        System.out.println("M\u00e1y ch\u1ee7: " + (Main.proc != null ? "http://127.0.0.1:8899/" : "kh\u00f4ng kh\u1edfi \u0111\u1ed9ng \u0111\u01b0\u1ee3c"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = in.readLine()) != null; ) {
            int i = l.indexOf(' ');
            String sig = i < 0 ? l : l.substring(0, i);
            String v = i < 0 ? "" : l.substring(i + 1).replace("\\n", "\n").replace("\\1", "\u0001");
            int toasts = ShadowToast.shownToastCount();
            String ans = Base.prompt(m, sig, v);
            System.out.println("-> " + (ans == null ? "(\u0111\u00e3 nh\u1eadn)" : "(webview)".equals(ans) ? "(WebView t\u1ef1 x\u1eed l\u00fd prompt)" : ans));
            for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null; )
                System.out.println("   m\u1edf: " + it + (it.getExtras() != null ? " " + it.getExtras() : ""));
            if (ShadowToast.shownToastCount() > toasts) System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (Main.proc != null) Main.proc.destroy();
    }
}
