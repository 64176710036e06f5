/*
 * Binds to a service only when the target package is not in the stopped state. Callers share one
 * lazily created instance through getInstance.
 */
package connection.stats;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ConnectionTracker {
    
    public static final Object lock = new Object();
    
    public static ConnectionTracker instance;
    
    public ConnectionTracker() {
    }
    
    /**
     * Creates the instance under the lock on the first call, so concurrent first calls still
     * create just one object; later calls return that same object.
     */
    public static ConnectionTracker getInstance() {
        synchronized (ConnectionTracker.lock) {
            if (ConnectionTracker.instance == null) {
                ConnectionTracker.instance = new ConnectionTracker();
            }
        }
        return ConnectionTracker.instance;
    }
    
    @SuppressLint("UntrackedBindService")
    public boolean bindServiceIfAllowed(final Context context, final Intent intent, final ServiceConnection serviceConnection, final int flags) {
        // An intent with no explicit component skips the stopped check and goes straight to
        // bindService.
        final ComponentName component = intent.getComponent();
        boolean isStopped = false;
        if (component != null) {
            try {
                if ((context.getPackageManager().getApplicationInfo(component.getPackageName(), 0).flags & ApplicationInfo.FLAG_STOPPED) != 0x0) {
                    isStopped = true;
                }
            }
            catch (PackageManager.NameNotFoundException ex) {
                // A package the package manager can't find counts as not stopped, so the bind is
                // still attempted and bindService decides the outcome.
                isStopped = false;
            }
        }
        if (isStopped) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            // Returning false without binding gives the same result as a failed bindService, so
            // callers handle both cases the same way.
            return false;
        }
        return context.bindService(intent, serviceConnection, flags);
    }
}
