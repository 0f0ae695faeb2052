package vn.obvivo.banle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Giữ tiến trình sống khi app bị dẹp khỏi recents (service tiền cảnh).
 * START_STICKY: hệ thống tự khởi động lại service KÈM máy chủ nếu bị gỡ.
 */
public class Keep extends Service {
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int f, int id) {
        Main.startServer(this);
        try {
            Notification n;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel("banle",
                    "M\u00e1y ch\u1ee7 b\u00e1n h\u00e0ng", NotificationManager.IMPORTANCE_LOW);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(ch);
                n = new Notification.Builder(this, "banle")
                    .setContentTitle("Xcode B\u00e1n L\u1ebb")
                    .setContentText("M\u00e1y ch\u1ee7 b\u00e1n h\u00e0ng \u0111ang ch\u1ea1y")
                    .setSmallIcon(R.drawable.nf).build();
            } else {
                n = new Notification.Builder(this)
                    .setContentTitle("Xcode B\u00e1n L\u1ebb")
                    .setContentText("M\u00e1y ch\u1ee7 b\u00e1n h\u00e0ng \u0111ang ch\u1ea1y")
                    .setSmallIcon(R.drawable.nf).build();
            }
            startForeground(1, n);
        } catch (Throwable t) { /* lỗi thông báo không ảnh hưởng máy chủ đã khởi động */ }
        return START_STICKY;
    }
}
