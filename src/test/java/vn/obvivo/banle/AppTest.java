package vn.obvivo.banle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class AppTest extends Base {
    Application app = RuntimeEnvironment.getApplication();

    @Test public void launchStartsServerKeepAndSunmiThenLoadsWaitingPage() throws Exception {
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "hw42");
        Binder svc = new Binder();
        sunmiService(svc);
        Main m = main();
        assertTrue((m.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(Keep.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertSame(svc, Worker.sb);
        assertTrue(m.web.getSettings().getJavaScriptEnabled() && m.web.getSettings().getDomStorageEnabled()
            && m.web.getSettings().getUserAgentString().endsWith(" XcodeBanLe/Android"));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(m.web).getLastLoadDataWithBaseURL();
        assertEquals("http://127.0.0.1:8899/", page.baseUrl);
        assertTrue(page.data.contains("fetch(\"/api/whoami?open=1\")"));

        String who = null;
        for (int i = 0; who == null && i < 300; i++)
            try (InputStream in = new URL("http://127.0.0.1:8899/api/whoami?open=1").openStream()) {
                who = new String(in.readAllBytes(), "UTF-8");
            } catch (java.io.IOException e) { Thread.sleep(100); }
        assertNotNull(who);
        assertTrue(who, who.contains("\"open\":\"/\"") && who.contains("\"android\":\"1\"") && who.contains("\"hwid\":\"hw42\"")
            && who.contains("\"device\":\"" + Build.MODEL + "\"") && who.contains("\"tz\":\"" + java.util.TimeZone.getDefault().getID() + "\"")
            && who.contains("\"data\":\"" + m.getFilesDir().getAbsolutePath() + "/XcodeData\""));
    }

    @Test public void serverKeepsRunningWhileItLogs() throws Exception {
        File so = new File(app.getCacheDir(), "libxbl.so"); // ghi log nhiều hơn ống chứa được rồi mới tạo thư mục dữ liệu
        java.nio.file.Files.writeString(so.toPath(), "#!/bin/sh\nyes log | head -c 300000\nmkdir -p \"$5\"\n");
        so.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getAbsolutePath();
        Main.startServer(app);
        File data = new File(app.getFilesDir(), "XcodeData");
        for (int i = 0; i < 100 && !data.exists(); i++) Thread.sleep(50);
        assertTrue(data.exists());
    }

    @Test public void keepStartsServerOnceAndStaysInForeground() {
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        Keep k = Robolectric.buildService(Keep.class).create().get();
        assertEquals(Service.START_STICKY, k.onStartCommand(new Intent(), 0, 1));
        Process p = Main.proc;
        assertNotNull(p);
        Notification n = shadowOf(k).getLastForegroundNotification();
        assertEquals("banle", n.getChannelId());
        assertEquals(R.drawable.nf, n.getSmallIcon().getResId());
        k.onStartCommand(new Intent(), 0, 2);
        assertSame(p, Main.proc);
    }

    @Test public void navKeepsHttpAndOpensOtherSchemesOutside() {
        Main m = main();
        Nav nav = (Nav) shadowOf(m.web).getWebViewClient();
        assertFalse(nav.shouldOverrideUrlLoading(m.web, "http://127.0.0.1:8899/ban"));
        assertNull(shadowOf(m).getNextStartedActivity());
        assertTrue(nav.shouldOverrideUrlLoading(m.web, "zalo://chat?id=1"));
        Intent it = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("zalo://chat?id=1", it.getDataString());
    }

    @Test public void fileChooserHandsPickedUriOrNullToPage() {
        Main m = main();
        WebChromeClient c = shadowOf(m.web).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        c.onShowFileChooser(m.web, got::add, null);
        c.onShowFileChooser(m.web, got::add, null);
        assertEquals(1, got.size()); // lần chọn sau trả null cho lần đang chờ
        assertNull(got.get(0));
        ShadowActivity.IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(1, r.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        Uri u = Uri.parse("content://docs/1");
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(u));
        assertArrayEquals(new Uri[]{u}, got.get(1));
        c.onShowFileChooser(m.web, got::add, null);
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, got.size());
        assertNull(got.get(2));
    }

    @Test public void ttsSpeaksWithLanguageOrVietnamese() {
        Main m = main();
        assertNull(prompt(m, "__xcode_tts__", ""));
        assertNotNull(m.tts);
        assertNull(shadowOf(m.tts).getLastSpokenText());
        prompt(m, "__xcode_tts__", "en-US\u00011.5\u0001hello");
        assertEquals("hello", shadowOf(m.tts).getLastSpokenText());
        assertEquals(Locale.forLanguageTag("en-US"), shadowOf(m.tts).getCurrentLanguage());
        prompt(m, "__xcode_tts__", "xin ch\u00e0o");
        assertEquals("xin ch\u00e0o", shadowOf(m.tts).getLastSpokenText());
        assertEquals(Locale.forLanguageTag("vi-VN"), shadowOf(m.tts).getCurrentLanguage());
    }

    @Test public void saveWritesChosenDocumentOrNothingOnCancel() {
        Main m = main();
        assertNull(prompt(m, "__xcode_save__", "a.txt\ntext/plain\naGVsbG8="));
        ShadowActivity.IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(2, r.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, r.intent.getAction());
        assertEquals("a.txt", r.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri u = Uri.parse("content://docs/a.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(m.getContentResolver()).registerOutputStream(u, out);
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(u));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("hello", out.toString());
        assertEquals("\u0110\u00e3 l\u01b0u file", ShadowToast.getTextOfLatestToast());

        prompt(m, "__xcode_save__", "b.txt\ntext/plain\naGk=");
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_CANCELED, new Intent().setData(u));
        assertEquals("hello", out.toString());
        assertNull(m.pend);
    }

    @Test public void printLoadsHtmlIntoPrintingWebView() {
        Main m = main();
        assertNull(prompt(m, "__xcode_print__", "<b>H\u00f3a \u0111\u01a1n</b>"));
        assertEquals("<b>H\u00f3a \u0111\u01a1n</b>", shadowOf(m.pw).getLastLoadDataWithBaseURL().data);
        Pr pr = (Pr) shadowOf(m.pw).getWebViewClient();
        assertSame(m, pr.a);
        pr.onPageFinished(m.pw, "about:blank"); // PrintManager.print: dưới Robolectric không mở gì
    }

    @Test public void backGoesBackInHistoryElseToBackground() {
        Main m = main();
        shadowOf(m.web).setCanGoBack(true);
        m.onBackPressed();
        assertEquals(1, shadowOf(m.web).getGoBackInvocations());
        assertFalse(shadowOf(m).isTaskMovedToBack());
        shadowOf(m.web).setCanGoBack(false);
        m.onBackPressed();
        assertTrue(shadowOf(m).isTaskMovedToBack());
    }

    @Test public void otherPromptIsLeftToWebView() {
        assertEquals("(webview)", prompt(main(), "B\u1ea1n t\u00ean g\u00ec?", ""));
    }
}
