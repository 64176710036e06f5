package app.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the system for the app's account type; hands out the authenticator's binder.
 */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh AccountAuthenticator per bind, tied to this service as its context.
        return new AccountAuthenticator(this).getIBinder();
    }

}
