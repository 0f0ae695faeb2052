/*
 * Drives Main.dev commands and the Worker print path against Robolectric's Bluetooth, USB and
 * binder shadows, covering device listing, permission prompts, the share intent, refusals and
 * every print route. Tests stage hardware through helpers: usb() registers one printer,
 * socketBytes() drains what was written to the shared RFCOMM socket, and the Conn shadow records
 * USB chunk sizes. A print's result lands in the static Worker.st, which tests poll with waitPrint
 * and read back through dev("status").
 */
package vn.obvivo.banle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.util.Base64;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Installs Conn for every test in this class, so USB transfers are counted instead of streamed.
 */
@Config(shadows = DevTest.Conn.class)
public class DevTest extends Base {
    /** Ghi lại từng lần bulkTransfer (ShadowUsbDeviceConnection ghi vào ống bị chặn quá 1 KiB). */
    @Implements(android.hardware.usb.UsbDeviceConnection.class)
    public static class Conn extends ShadowUsbDeviceConnection {
        /**
         * Static and not cleared by Base.reset, so a test that checks it must clear it first.
         */
        static List<Integer> sizes = new ArrayList<>();
        /**
         * Returning n reports each chunk as fully sent.
         */
        @Implementation @Override protected int bulkTransfer(UsbEndpoint e, byte[] b, int off, int n, int t) {
            sizes.add(n); return n;
        }
    }

    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();

    /**
     * Registers one device whose single interface has class 7 (USB printer) with a bulk IN
     * endpoint 0x81 and a bulk OUT endpoint 0x02; calling it again with true grants permission to
     * the same device.
     */
    void usb(boolean permitted) {
        UsbConfiguration c = new UsbConfiguration(1, "c", 0, 0);
        UsbInterface i = new UsbInterface(0, 0, "i", 7, 1, 2);
        i.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        c.setInterfaces(new UsbInterface[]{i});
        // The path is the device id used by usblist and usbhas; vendor 0x0416 and product 0x5011
        // are listed as 416:5011, hex without leading zeros.
        UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "W", "POS-58", "1",
            new UsbConfiguration[]{c}, "s", false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() { @Override public String getSerial(String p) { return "s"; } });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, permitted);
    }

    /**
     * NO_WRAP keeps the payload on one line, since dev commands separate their fields with
     * newlines.
     */
    static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }

    /** Ổ cắm RFCOMM mà Robolectric trao cho mọi thiết bị, cũng là ổ Worker dùng. */
    BluetoothSocket socket() throws IOException {
        return ba.getRemoteDevice(Worker.SUNMI_BT).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    byte[] socketBytes() throws IOException {
        // Reads only the bytes already waiting in the sink, so it never blocks.
        java.io.InputStream in = shadowOf(socket()).getOutputStreamSink();
        return in.readNBytes(in.available());
    }

    /**
     * sunmihas traces "0" with nothing bonded, "2" once SUNMI_BT is bonded, and "1" once a service
     * binder sits in Worker.sb.
     */
    @Test public void listsAndChecksDevices() throws Exception {
        Main m = main();
        assertEquals("", m.dev("status"));
        assertTrue(m.dev("btlist").startsWith("err:")); // Bluetooth tắt
        shadowOf(ba).setEnabled(true);
        assertEquals("0", m.dev("sunmihas"));
        BluetoothDevice d = ba.getRemoteDevice(Worker.SUNMI_BT);
        shadowOf(d).setName("InnerPrinter");
        shadowOf(ba).setBondedDevices(new java.util.HashSet<>(List.of(d)));
        assertEquals("InnerPrinter|" + Worker.SUNMI_BT + "\n", m.dev("btlist"));
        assertEquals("2", m.dev("sunmihas"));
        Worker.sb = new Binder();
        assertEquals("1", m.dev("sunmihas"));

        // An empty id asks about any USB printer; a path asks about that device.
        assertEquals("0", m.dev("usbhas\n"));
        usb(false);
        assertEquals("0", m.dev("usbhas\n")); // có máy nhưng chưa được cấp quyền
        usb(true);
        assertEquals("/dev/bus/usb/001/002|416:5011|POS-58\n", m.dev("usblist"));
        assertEquals("1", m.dev("usbhas\n"));
        assertEquals("1", m.dev("usbhas\n/dev/bus/usb/001/002"));
    }

    /**
     * Without the permission dev answers "0" and requests it with code 3.
     */
    @Test public void storageAsksForPermissionWhenMissing() {
        Main m = main();
        assertEquals("0", m.dev("storage"));
        assertEquals(3, shadowOf(m).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("1", m.dev("storage"));
    }

    /**
     * The backup name becomes a content URI on the app's files authority, sent inside a chooser
     * with a read grant.
     */
    @Test public void shareSendsBackupThroughShareSheet() {
        Main m = main();
        assertEquals("ok", prompt(m, "__xcode_dev__", "share\ndb-20260101.zip"));
        Intent ch = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
        Intent send = ch.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://vn.obvivo.banle.files/db-20260101.zip"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void badCommandsAreRefused() {
        Main m = main();
        assertTrue(m.dev("xyz\na\nAAA=").startsWith("err:"));
        assertTrue(m.dev("share").startsWith("err:"));
        assertTrue(m.dev("bt\n" + Worker.SUNMI_BT).startsWith("err:"));
        assertTrue(m.dev("usb\n\nAAA=").startsWith("err:")); // không có máy in USB
        // Base.reset clears Worker.st, so busy is set by hand; a new print request then answers
        // "busy".
        Worker.st = "busy";
        assertEquals("busy", m.dev("bt\n" + Worker.SUNMI_BT + "\nAAA="));
    }

    /**
     * The first request answers "perm"; after the grant 5000 bytes leave as 4096 then 904.
     */
    @Test public void usbPrintsInChunksAfterPermission() throws Exception {
        Main m = main();
        usb(false);
        assertEquals("perm", m.dev("usb\n\nAAA="));
        usb(true);
        Conn.sizes.clear();
        assertEquals("ok", prompt(m, "__xcode_dev__", "usb\n\n" + b64(new byte[5000])));
        waitPrint();
        assertEquals("ok", m.dev("status"));
        assertEquals(List.of(4096, 904), Conn.sizes);
    }

    /**
     * The binder checks the IWoyouService token, then records the transaction code and byte array,
     * giving code 11 and the printed text.
     */
    @Test public void sunmiServiceGetsTransact11WithBytes() throws Exception {
        List<Object> got = new ArrayList<>();
        Binder svc = new Binder() {
            @Override protected boolean onTransact(int code, Parcel q, Parcel r, int f) {
                q.enforceInterface("woyou.aidlservice.jiuiv5.IWoyouService");
                got.add(code); got.add(new String(q.createByteArray()));
                r.writeNoException(); return true;
            }
        };
        sunmiService(svc);
        Main m = main();
        assertEquals("ok", m.dev("sunmi\n\n" + b64("in".getBytes())));
        waitPrint();
        assertEquals("ok", Worker.st);
        assertEquals(List.of(11, "in"), got);
    }

    @Test public void bluetoothPrintsOverRfcommAndSunmiFallsBack() throws Exception {
        Main m = main();
        shadowOf(ba).setEnabled(true);
        assertEquals("ok", m.dev("bt\nAA:BB:CC:DD:EE:01\n" + b64("bt".getBytes())));
        waitPrint();
        assertEquals("ok", Worker.st);
        assertEquals("bt", new String(socketBytes()));

        // Resetting the shadow gives the next socket a fresh sink, so socketBytes returns only the
        // following print.
        ShadowBluetoothDevice.reset();
        Worker w = new Worker("sunmi", "", "s".getBytes());
        w.run(); // không có dịch vụ in Sunmi: gửi qua BT tới SUNMI_BT
        assertEquals(Worker.SUNMI_BT, w.addr);
        assertEquals("ok", Worker.st);
        assertEquals("s", new String(socketBytes()));

        ShadowBluetoothDevice.reset();
        BluetoothSocket s = socket();
        shadowOf(s).setOutputStream(new PipedOutputStream()); // ống không nối: ghi hỏng như máy in tắt
        new Worker("bt", Worker.SUNMI_BT, "x".getBytes()).run();
        assertTrue(Worker.st, Worker.st.startsWith("err:"));
        assertFalse(s.isConnected()); // lỗi vẫn đóng kết nối
    }
}
