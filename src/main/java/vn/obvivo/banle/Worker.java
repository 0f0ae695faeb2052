package vn.obvivo.banle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcel;

import java.io.OutputStream;
import java.util.UUID;

/** Gửi dữ liệu tới máy in BT/USB/Sunmi. */
public class Worker extends Thread {
    public static final String SUNMI_BT = "00:11:22:33:44:55"; // địa chỉ BT dùng khi không có dịch vụ in Sunmi
    public static volatile String st; // trạng thái lệnh in, web đọc qua lệnh "status"
    public static IBinder sb; // dịch vụ in Sunmi (null nếu chưa kết nối)
    public UsbDevice dev; public UsbManager um; public static UsbInterface itf; // interface chứa endpoint tìm được ở findEp
    public String kind, addr; public byte[] data;
    public Worker(String k, String a, byte[] d) { kind = k; addr = a; data = d; }

    // Endpoint bulk-OUT đầu tiên của thiết bị; ghi nhớ interface chứa nó vào itf.
    public static synchronized UsbEndpoint findEp(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface x = d.getInterface(i);
            for (int j = 0; j < x.getEndpointCount(); j++) {
                UsbEndpoint e = x.getEndpoint(j);
                if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && e.getDirection() == UsbConstants.USB_DIR_OUT) { itf = x; return e; }
            }
        }
        return null;
    }

    @Override public void run() {
        try {
            IBinder svc = sb;
            if ("sunmi".equals(kind) && svc != null) { // dịch vụ in có sẵn của ROM - transact 11
                Parcel q = Parcel.obtain(), r = Parcel.obtain();
                q.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
                q.writeByteArray(data); q.writeStrongBinder(null); // callback null
                svc.transact(11, q, r, 0); r.readException();
                q.recycle(); r.recycle();
                st = "ok"; return;
            }
            if ("sunmi".equals(kind)) addr = SUNMI_BT; // không có dịch vụ in: gửi qua BT
            if ("bt".equals(kind) || "sunmi".equals(kind)) {
                BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                ba.cancelDiscovery();
                BluetoothSocket s = ba.getRemoteDevice(addr).createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                try {
                    s.connect(); // RFCOMM - máy in nhiệt dùng SPP
                    OutputStream os = s.getOutputStream(); os.write(data); os.flush();
                    Thread.sleep(data.length / 8 + 1500); // đợi dữ liệu gửi hết rồi mới đóng
                } finally { s.close(); } // kết nối/ghi hỏng cũng đóng
                st = "ok"; return;
            }
            UsbEndpoint ep; UsbInterface f; // endpoint bulk-OUT bất kỳ; lấy itf ngay kẻo luồng khác ghi đè
            synchronized (Worker.class) { ep = findEp(dev); f = itf; }
            if (ep == null) { st = "err:M\u00e1y in USB kh\u00f4ng c\u00f3 c\u1ed5ng ghi d\u1eef li\u1ec7u"; return; }
            UsbDeviceConnection c = um.openDevice(dev);
            if (c == null) { st = "err:Kh\u00f4ng m\u1edf \u0111\u01b0\u1ee3c m\u00e1y in USB"; return; }
            c.claimInterface(f, true);
            for (int off = 0, n; off < data.length; off += n) { // gửi từng khối tối đa 4096 byte
                n = data.length - off; if (n > 4096) n = 4096;
                if (c.bulkTransfer(ep, data, off, n, 8000) <= 0) {
                    c.close();
                    st = "err:G\u1eedi d\u1eef li\u1ec7u USB th\u1ea5t b\u1ea1i (m\u00e1y in t\u1eaft / h\u1ebft gi\u1ea5y?)";
                    return;
                }
            }
            c.releaseInterface(f); c.close();
            st = "ok";
        } catch (Throwable t) { st = "err:" + t; }
    }
}
