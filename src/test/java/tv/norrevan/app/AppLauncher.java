/*
 * Looks up the launcher intent, builds that activity with setup and prints every visible text by
 * walking the view tree. With a code given, it fills the first EditText, clicks the first Button,
 * and waits until the screen finishes or the button is enabled again. It then prints the screen
 * again. If an activity was started, it builds that activity from its intent and prints it after a
 * three-second wait.
 */
package tv.norrevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part when the app is started here, Robolectric standing in for the device: launches
 * the manifest's launcher activity against the API at -Dnorrevan.api.base and prints what the
 * screen shows. With -Dnorrevan.code it types that code and presses the button first, and prints
 * the screen that opens next. Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = start(intent);
        print(activity);
        String code = System.getProperty("norrevan.code");
        // Without the code property, the run ends after printing the first screen.
        if (code == null) return;
        // find returns the first match in depth-first order, so the screen's code field and button
        // must come before any other EditText or Button.
        EditText input = find(activity.getWindow().getDecorView(), EditText.class);
        input.setText(code);
        find(activity.getWindow().getDecorView(), Button.class).performClick();
        Activity screen = activity;
        // Finishing means activation went through; an enabled button means it failed and the
        // screen stays open.
        StandIn.waitUntil(() -> screen.isFinishing() || find(screen.getWindow().getDecorView(), Button.class).isEnabled());
        print(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // No started intent means activation opened nothing, so there is nothing more to print.
        if (next == null) return;
        Activity home = start(next);
        // The home screen loads over the network: let it run for three seconds.
        long until = System.currentTimeMillis() + 3000;
        StandIn.waitUntil(() -> System.currentTimeMillis() > until);
        print(home);
    }

    private static Activity start(Intent intent) throws Exception {
        // The class is looked up by the component's name, so any activity the intent names can be
        // built; asSubclass throws if the class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Hidden views are skipped together with all their children, so only what is on screen
        // gets printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Shows the text if there is any, otherwise the hint in brackets; an empty field with
            // the hint Code prints [Code], and a view with neither prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) System.out.println(shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first: a match returns at once, and a non-matching leaf gives null so the
        // search moves on to the next sibling.
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
