package vn.obvivo.banle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Xcode Bán Lẻ Android: WebView trỏ về http://127.0.0.1:8899 (máy chủ chạy trong app).
 * Cầu JS↔Java: web gọi prompt() với tín hiệu riêng (xem Chrome) → trả chuỗi trạng thái.
 */
public class Main extends Activity {
    public static Process proc;
    public WebView web;
    public TextToSpeech tts;
    public ValueCallback<Uri[]> cb;
    public byte[] pend;
    public WebView pw;

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startServer(this);
        startService(new Intent(this, Keep.class)); // giữ máy chủ sống khi app bị dẹp
        bindSunmi();

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUserAgentString(s.getUserAgentString() + " XcodeBanLe/Android");
        web.setWebViewClient(new Nav());
        web.setWebChromeClient(new Chrome(this));
        setContentView(web);

        // Trang chờ lúc máy chủ chưa kịp lên: dò "/api/whoami" mỗi 500ms, thấy máy chủ sống thì
        // chuyển sang trang thật; sau 40 lần vẫn chưa được thì báo người dùng mở lại ứng dụng.
        web.loadDataWithBaseURL("http://127.0.0.1:8899/",
            "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
            + "</head><body style=\"font-family:sans-serif;text-align:center;padding-top:38vh;color:#333\">"
            + "<b style=\"font-size:20px\">Xcode B&#225;n L&#7867;</b><br><br>"
            + "<span id=\"m\">&#272;ang kh&#7903;i &#273;&#7897;ng...</span>"
            + "<script>var n=0;function t(){fetch(\"/api/whoami?open=1\").then(function(r){return r.json()}).then(function(j)"
            + "{location.replace(j.open||\"/\")}).catch(function(){if(++n==40)document.getElementById(\"m\").innerHTML="
            + "\"Ch&#432;a kh&#7903;i &#273;&#7897;ng &#273;&#432;&#7907;c, h&#227;y t&#7855;t h&#7859;n &#7913;ng d&#7909;ng r&#7891;i m&#7903; l&#7841;i.\";"
            + "setTimeout(t,500)})}t()</script></body></html>",
            "text/html", "utf-8", null);
    }

    public static void startServer(Context c) {
        if (proc != null) return;
        try {
            String nd = c.getApplicationInfo().nativeLibraryDir;
            ProcessBuilder pb = new ProcessBuilder(
                nd + "/libxbl.so", "-nowindow", "-port", "8899",
                "-data", c.getFilesDir().getAbsolutePath() + "/XcodeData");
            Map<String, String> env = pb.environment();
            env.put("XCODE_ANDROID", "1");
            env.put("TZ", TimeZone.getDefault().getID()); // múi giờ của máy
            env.put("XCODE_DEVICE", Build.MODEL);
            String hw = Settings.Secure.getString(c.getContentResolver(),
                Settings.Secure.ANDROID_ID);
            if (hw != null) env.put("XCODE_HWID", hw);
            pb.redirectErrorStream(true); // gộp stderr vào stdout
            proc = pb.start();
            final InputStream log = proc.getInputStream();
            new Thread() { @Override public void run() { // đọc bỏ log của máy chủ, kẻo ống đầy làm máy chủ treo
                try { byte[] b = new byte[4096]; while (log.read(b) >= 0) {} } catch (Throwable t) {}
            } }.start();
        } catch (Throwable t) {}
    }

    // ===== In, đọc, lưu file (web gọi qua JS) =====
    public void printHtml(String s) {
        pw = new WebView(this);
        pw.setWebViewClient(new Pr(this));
        pw.loadDataWithBaseURL(null, s, "text/html", "utf-8", null);
    }
    public void speak(String msg) {
        // prefix "lang\x01rate\x01" tùy chọn; không prefix = vi-VN, giữ tốc độ đọc hiện tại
        try {
            TextToSpeech t = tts != null ? tts : (tts = new TextToSpeech(this, null));
            if (msg.length() == 0) return; // chuỗi rỗng: chỉ khởi tạo TTS
            String lang = "vi-VN";
            int i = msg.indexOf('\u0001');
            if (i > 0) { lang = msg.substring(0, i); msg = msg.substring(i+1);
                i = msg.indexOf('\u0001');
                if (i > 0) { float rate = Float.parseFloat(msg.substring(0, i)); msg = msg.substring(i+1); t.setSpeechRate(rate); }
            }
            t.setLanguage(Locale.forLanguageTag(lang));
            t.speak(msg, TextToSpeech.QUEUE_ADD, null, "kds");
        } catch (Throwable ex) {}
    }
    public void save(String a) { // "tên\nkiểu\n<base64>" - người dùng tự chọn chỗ lưu
        try {
            int p1 = a.indexOf('\n'), p2 = a.indexOf('\n', p1 + 1);
            String name = a.substring(0, p1), type = a.substring(p1 + 1, p2);
            pend = Base64.decode(a.substring(p2 + 1), Base64.DEFAULT);
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE); i.setType(type);
            i.putExtra(Intent.EXTRA_TITLE, name);
            startActivityForResult(i, 2);
        } catch (Throwable ex) {}
    }
    public void pick(ValueCallback<Uri[]> c) { // chọn file cho <input type=file>
        if (cb != null) cb.onReceiveValue(null);
        cb = c;
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(i, 1);
        } catch (Throwable ex) { cb = null; c.onReceiveValue(null); } // không mở được: trả lời ngay cho trang
    }

    // ===== File sao lưu: chia sẻ qua share-sheet (người dùng chọn Zalo) =====
    public String share(String name) {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("application/octet-stream");
        it.putExtra(Intent.EXTRA_STREAM,
            Uri.parse("content://vn.obvivo.banle.files/" + name));
        it.putExtra(Intent.EXTRA_TEXT,
            "File sao l\u01b0u d\u1eef li\u1ec7u b\u00e1n h\u00e0ng - gi\u1eef l\u1ea1i \u0111\u1ec3 kh\u00f4i ph\u1ee5c khi c\u1ea7n");
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent ch = Intent.createChooser(it, "G\u1eedi file sao l\u01b0u (ch\u1ecdn Zalo)");
        ch.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(ch);
        return "ok";
    }

    // ===== Sunmi: dịch vụ in có sẵn của ROM =====
    public void bindSunmi() {
        try {
            if (Worker.sb != null) return;
            Intent i = new Intent();
            i.setPackage("woyou.aidlservice.jiuiv5");
            i.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
            bindService(i, new Sc(), Context.BIND_AUTO_CREATE);
        } catch (Throwable t) {}
    }

    // ===== Lệnh từ web: "lệnh\nđích\nbase64" → đồng bộ trả trạng thái =====
    public static UsbDevice findUsb(UsbManager mgr, String want) {
        for (UsbDevice d : mgr.getDeviceList().values())
            if (want.length() != 0 ? want.equals(d.getDeviceName()) : Worker.findEp(d) != null) return d;
        return null;
    }

    public String btList() { // thiết bị BT đã ghép: "tên|địa chỉ" mỗi dòng
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null) return "err:M\u00e1y n\u00e0y kh\u00f4ng c\u00f3 Bluetooth";
        if (!ba.isEnabled()) return "err:Bluetooth \u0111ang t\u1eaft - h\u00e3y b\u1eadt Bluetooth r\u1ed3i th\u1eed l\u1ea1i";
        StringBuilder s = new StringBuilder();
        for (BluetoothDevice d : ba.getBondedDevices())
            s.append(d.getName()).append("|").append(d.getAddress()).append("\n");
        return s.toString();
    }

    public String usbList() { // thiết bị USB: "tên|vendor:product|tên sản phẩm" mỗi dòng
        UsbManager um = (UsbManager) getSystemService(USB_SERVICE);
        StringBuilder s = new StringBuilder();
        for (UsbDevice d : um.getDeviceList().values())
            s.append(d.getDeviceName()).append("|").append(Integer.toHexString(d.getVendorId())).append(":")
                .append(Integer.toHexString(d.getProductId())).append("|").append(d.getProductName()).append("\n");
        return s.toString();
    }

    @SuppressLint("MissingPermission")
    public String dev(String arg) { // lệnh đồng bộ từ web - trả chuỗi trạng thái
        try {
            String[] x = arg.split("\n", 3); String lenh = x[0];
            if ("status".equals(lenh)) { // trạng thái lệnh in gần nhất
                String st = Worker.st; return st != null ? st : "";
            }
            if ("btlist".equals(lenh)) return btList();
            if ("usblist".equals(lenh)) return usbList();
            if ("sunmihas".equals(lenh)) { // 1 = có dịch vụ in Sunmi, 2 = có máy in BT Sunmi đã ghép, 0 = không
                if (Worker.sb != null) return "1"; bindSunmi();
                return btList().contains(Worker.SUNMI_BT) ? "2" : "0";
            }
            if ("storage".equals(lenh)) { // quyền ghi bộ nhớ ngoài
                if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED) return "1";
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                return "0"; // chưa cấp: đã hiện hộp thoại xin quyền
            }
            if (x.length < 2) return "err:L\u1ec7nh kh\u00f4ng h\u1ee3p l\u1ec7"; // cần ít nhất đủ trường
            String dest = x[1];
            if ("share".equals(lenh)) return share(dest);
            UsbManager um = (UsbManager) getSystemService(USB_SERVICE);
            if ("usbhas".equals(lenh)) { // có máy in USB đã được cấp quyền không
                UsbDevice d = findUsb(um, dest);
                return (d != null && um.hasPermission(d)) ? "1" : "0";
            }
            if ("busy".equals(Worker.st)) return "busy"; // chỉ chạy 1 lệnh in mỗi lúc
            if (x.length < 3) return "err:L\u1ec7nh kh\u00f4ng h\u1ee3p l\u1ec7";
            byte[] data = Base64.decode(x[2], Base64.DEFAULT);
            Worker w;
            if ("bt".equals(lenh) || "sunmi".equals(lenh)) w = new Worker(lenh, dest, data);
            else if ("usb".equals(lenh)) {
                UsbDevice d = findUsb(um, dest);
                if (d == null) return "err:Kh\u00f4ng th\u1ea5y m\u00e1y in USB (ki\u1ec3m tra c\u00e1p OTG v\u00e0 b\u1eadt m\u00e1y in)";
                if (!um.hasPermission(d)) {
                    um.requestPermission(d, PendingIntent.getBroadcast(this, 0,
                        new Intent("vn.obvivo.banle.USB"), 0));
                    return "perm"; // hộp thoại bung: bấm lại sau khi đồng ý
                }
                w = new Worker(lenh, dest, data); w.dev = d; w.um = um;
            } else return "err:L\u1ec7nh kh\u00f4ng h\u1ee3p l\u1ec7";
            Worker.st = "busy"; w.start();
            return "ok";
        } catch (Throwable e) { return "err:" + e; }
    }

    @Override public void onActivityResult(int req, int res, Intent data) {
        if (req == 1 && cb != null) { ValueCallback<Uri[]> c = cb; cb = null;
            c.onReceiveValue(res == RESULT_OK && data != null && data.getData() != null
                ? new Uri[]{data.getData()} : null); }
        else if (req == 2 && pend != null) { byte[] p = pend; pend = null;
            if (res == RESULT_OK && data != null && data.getData() != null) try {
                OutputStream os = getContentResolver().openOutputStream(data.getData());
                try { os.write(p); } finally { os.close(); }
                Toast.makeText(this, "Đã lưu file", Toast.LENGTH_SHORT).show();
            } catch (Throwable e) { Toast.makeText(this, "Không lưu được file", Toast.LENGTH_SHORT).show(); } }
    }

    @Override public void onDestroy() {
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack(); else moveTaskToBack(true);
    }
}
