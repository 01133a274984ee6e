/*
 * Drives ActivationActivity under Robolectric against the API started by StandIn.start(). A known
 * code must save a token and open HomeActivity, and Enter in the field must act like the button.
 * Blank and unknown codes must show their messages and leave the screen open. Each test types
 * through launch, triggers activation, then waits with StandIn.waitUntil for the activity to
 * finish or the button to come back.
 */
package tv.norrevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    private ActivationActivity launch(String code) {
        // setup runs the whole create, start and resume cycle before the code is typed, so the
        // text goes into a live view.
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.codeInput)).setText(code);
        return activity;
    }

    private String status(ActivationActivity activity) {
        return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
    }

    @Test public void knownCodeIsSentTrimmedAndUpperCasedThenOpensHome() throws Exception {
        // The padded, lower-case code checks that the input is trimmed and upper-cased before it
        // is sent.
        ActivationActivity activity = launch(" ab12cd ");
        activity.findViewById(R.id.activateButton).performClick();
        StandIn.waitUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Activation complete.", status(activity));
        String token = SessionManager.getToken(activity);
        assertNotNull(token);
        // The saved token is accepted by the server that activated the code.
        assertTrue(new ApiClient(ApiClient.API_BASE).getAccountStatus(token).contains("2027-12-31"));
    }

    @Test public void enterInTheFieldActivatesAsTheButtonDoes() throws Exception {
        ActivationActivity activity = launch("ab12cd");
        EditText input = activity.findViewById(R.id.codeInput);
        // Both the down and the up event are sent, so the test passes whichever one the field acts
        // on.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        StandIn.waitUntil(activity::isFinishing);
        assertEquals("Activation complete.", status(activity));
    }

    @Test public void errorsShowTheirTextAndEnableTheButtonAgain() throws Exception {
        ActivationActivity activity = launch("   ");
        activity.findViewById(R.id.activateButton).performClick();
        // A blank code is rejected with no wait, so its message is checked right after the click.
        assertEquals("Enter your activation code.", status(activity));

        activity = launch("zz99");
        Button button = activity.findViewById(R.id.activateButton);
        button.performClick();
        // The button coming back enabled marks the end of the failed request.
        StandIn.waitUntil(button::isEnabled);
        assertEquals("Code not found. Contact your provider.", status(activity));
        assertEquals(activity.getColor(R.color.king_error), ((TextView) activity.findViewById(R.id.statusText)).getCurrentTextColor());
        assertFalse(activity.isFinishing());
    }
}
