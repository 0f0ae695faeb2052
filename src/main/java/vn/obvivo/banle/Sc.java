/*
 * Stores the Sunmi print service binder in Worker.sb when it connects, and clears it when it
 * disconnects.
 */
package vn.obvivo.banle;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class Sc implements ServiceConnection {
    @Override public void onServiceConnected(ComponentName n, IBinder s) { Worker.sb = s; }
    @Override public void onServiceDisconnected(ComponentName n) { Worker.sb = null; }
}
