package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lansano.kos.ui.MainActivity;
import com.lansano.rap.pc.app.R;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: launches the app's launcher activity under Robolectric, which plays the Android host.
 * It starts each activity and service the app asks for and prints what each screen shows. Run by
 * README's start command, which also starts the API stand-in of stubs/. A person's input on the
 * sign-in screen comes from -Demail and -Dpassword.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Follows at most 6 screens, so an app that keeps opening activities still ends.
        for (int screens = 0; screens < 6; screens++) {
            Intent next = runHost(activity);
            // A null means the app asked for no activity within runHost's time limit.
            if (next == null) {
                break;
            }
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView(), "  ");
            EditText email = activity.findViewById(R.id.email);
            // Fills the form only on a screen with an email field, only when -Demail is set, and
            // only if the field is still empty. This keeps a later screen from signing in twice.
            if (email != null && System.getProperty("email") != null && email.length() == 0) {
                email.setText(System.getProperty("email"));
                ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("password"));
                // The sign-in result arrives asynchronously; the next runHost call picks up the
                // activity it starts.
                activity.findViewById(R.id.sign_in_button).performClick();
            }
        }
    }

    /** Lets the app run: the main looper, the services it starts, until it asks for an activity. */
    private static Intent runHost(Activity activity) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With nothing happening this gives up after about 200 × 50 ms = 10 s. A handled service
        // does not sleep.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Services run first because a sync may have to finish before the app asks for its
            // next activity.
            Intent service = app.getNextStartedService();
            if (service != null) {
                Service instance = Robolectric.buildService(
                        Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().get();
                if (instance instanceof IntentService) {
                    // onHandleIntent is protected, so it is called by reflection on this thread.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(instance, service);
                } else {
                    // Any other service gets one start with flags 0 and start id 1.
                    instance.onStartCommand(service, 0, 1);
                }
                // A service may start another service or an activity, so the loop checks again
                // without sleeping.
                continue;
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void print(View view, String indent) {
        // Hidden views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty text is printed, and nesting adds no indent, so the output is a flat
        // list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
