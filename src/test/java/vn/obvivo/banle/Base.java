package vn.obvivo.banle;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.JsPromptResult;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Chung cho các test: trả lại trạng thái tĩnh, dựng Main, gửi tín hiệu prompt() như trang web. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    @Before @After public void reset() throws InterruptedException {
        if (Main.proc != null) Main.proc.destroyForcibly().waitFor();
        Main.proc = null; Worker.st = null; Worker.sb = null;
    }

    /** Dịch vụ in Sunmi mà bindSunmi sẽ nhận (đặt trước khi dựng Main). */
    public static void sunmiService(IBinder b) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5"),
            new ComponentName("woyou.aidlservice.jiuiv5", "S"), b);
    }

    public static Main main() { return Robolectric.buildActivity(Main.class).setup().get(); }

    /** Câu trả lời của app cho prompt(sig, v); "(webview)" khi app để WebView tự xử lý. */
    public static String prompt(Main m, String sig, String v) {
        String[] a = {"(ch\u01b0a tr\u1ea3 l\u1eddi)"};
        boolean took = shadowOf(m.web).getWebChromeClient().onJsPrompt(m.web, "http://127.0.0.1:8899/", sig, v,
            new JsPromptResult(r -> a[0] = ((JsPromptResult) r).getStringResult()));
        shadowOf(Looper.getMainLooper()).idle();
        return took ? a[0] : "(webview)";
    }

    public static void waitPrint() throws InterruptedException {
        for (int i = 0; i < 200 && "busy".equals(Worker.st); i++) Thread.sleep(50);
    }
}
