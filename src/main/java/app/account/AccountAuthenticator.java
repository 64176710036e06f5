/*
 * Answers Android account manager requests for the app's account type. It allows one account at
 * most, and sends the caller to SignInActivity both to add that account and to get a token when
 * none is cached. Every reply is a Bundle. A reply holding an intent under KEY_INTENT makes the
 * account manager launch that activity, which gets the response object so it can report back. The
 * other operations return null or a fixed false.
 */
package app.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.lansano.kos.ui.SignInActivity;
import com.lansano.rap.pc.app.R;

public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used for string resources, for AccountManager lookups and as the component context of the
     * sign-in intents.
     */
    public final Context context;

    /**
     * Posts the duplicate-account toast on the main thread.
     */
    public Handler handler;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
        // Binding to the main looper lets addAccount post a toast from any calling thread, since
        // toasts need a Looper thread.
        this.handler = new Handler(context.getMainLooper());
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        AccountManager accountManager = AccountManager.get(context);
        Bundle result = new Bundle();

        // Any existing account of this type blocks the add. With one account present the length is
        // 1 > 0, so the caller gets error code -1 and a message instead of a sign-in intent.
        if (accountManager.getAccountsByType(accountType).length > 0) {
            // The field is public and may be set to null. In that case only the toast is skipped
            // and the error bundle is still returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.account_error_multiple), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            result.putInt(AccountManager.KEY_ERROR_CODE, -1);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, context.getString(R.string.account_error_multiple));

        } else {
            Intent intent = new Intent(context, SignInActivity.class);
            intent.putExtra("ACCOUNT_TYPE", accountType);
            intent.putExtra("AUTH_TYPE", context.getString(R.string.auth_token_type));
            // Only the add path sets this flag, which lets SignInActivity tell a new account apart
            // from a token refresh.
            intent.putExtra("IS_ADDING_ACCOUNT", true);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        Bundle result = new Bundle();

        AccountManager accountManager = AccountManager.get(context);
        // peekAuthToken reads only the cached token. A null or empty result sends the caller to
        // sign in again, using the resource token type rather than the authTokenType argument.
        String authToken = accountManager.peekAuthToken(account, authTokenType);

        if (TextUtils.isEmpty(authToken)) {
            Intent intent = new Intent(context, SignInActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra("AUTH_TYPE", context.getString(R.string.auth_token_type));
            intent.putExtra("ACCOUNT_TYPE", account.type);
            result.putParcelable(AccountManager.KEY_INTENT, intent);

        } else {
            // A cached token is returned at once with the account name and type, which make up the
            // success result the account manager expects.
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        }
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The app name is formatted into the label resource, and authTokenType plays no part in
        // it.
        return context.getString(R.string.authentication_type_label, context.getString(R.string.app_name));
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle result = new Bundle();
        // Every feature query answers false, whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

}
