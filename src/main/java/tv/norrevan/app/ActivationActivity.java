/*
 * Lets the user type an activation code, exchanges it on a background thread for a token through
 * ApiClient.activateDevice, stores that token with SessionManager and then opens HomeActivity. If
 * the request fails, the exception message is turned into a status line and the button is enabled
 * again. The button is disabled from the start of a request until it fails or the screen closes.
 */
package tv.norrevan.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ActivationActivity extends Activity {
    private EditText codeInput;
    private TextView statusText;
    private Button activateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        codeInput = findViewById(R.id.codeInput);
        statusText = findViewById(R.id.statusText);
        activateButton = findViewById(R.id.activateButton);

        activateButton.setOnClickListener(v -> activate());
        codeInput.setOnEditorActionListener((v, actionId, event) -> {
            // A null event comes from a soft-keyboard action button. A non-null event comes from a
            // hardware key, and only Enter triggers activation.
            if (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                activate();
                return true;
            }
            return false;
        });
    }

    private void activate() {
        // The code is normalised before sending, so " ab12 " is sent as "AB12".
        String code = codeInput.getText().toString().trim().toUpperCase();
        // An empty code never reaches the network and leaves the button enabled.
        if (code.isEmpty()) {
            statusText.setText("Enter your activation code.");
            return;
        }

        statusText.setText("Activating...");
        activateButton.setEnabled(false);

        // The HTTP call blocks, so it runs off the main thread, and every view change is posted
        // back with runOnUiThread.
        new Thread(() -> {
            try {
                ApiClient api = new ApiClient(ApiClient.API_BASE);
                String token = api.activateDevice(ActivationActivity.this, code);
                // The token is stored before HomeActivity starts, so the next screen can find it.
                SessionManager.saveToken(ActivationActivity.this, token);
                runOnUiThread(() -> {
                    statusText.setTextColor(getColor(R.color.king_success));
                    statusText.setText("Activation complete.");
                    startActivity(new Intent(ActivationActivity.this, HomeActivity.class));
                    // Finishing removes this screen from the back stack after a successful
                    // activation.
                    finish();
                });
            } catch (Exception exc) {
                runOnUiThread(() -> {
                    String raw = exc.getMessage();
                    // This fallback is used when the exception carries no usable message, such as
                    // an IOException with a null message.
                    if (raw == null || raw.trim().isEmpty()) raw = "Errore sconosciuto.";
                    statusText.setTextColor(getColor(R.color.king_error));
                    // These are substring tests on messages built by ApiClient.httpError, for
                    // example "HTTP 404 - not_found". They are checked in order, so the first
                    // match wins. "invalid_activation_response" matches none of them and falls to
                    // the generic branch.
                    if (raw.contains("device_code") || raw.contains("not_found")) {
                        statusText.setText("Code not found. Contact your provider.");
                    } else if (raw.contains("app_update_required")) {
                        statusText.setText("App update required. Versione app non accettata.");
                    } else if (raw.contains("server_error")) {
                        statusText.setText("Server error. Try again later.");
                    } else {
                        statusText.setText("Activation error: " + raw);
                    }
                    // The button is re-enabled only here, because a successful activation leaves
                    // the screen.
                    activateButton.setEnabled(true);
                });
            }
        }).start();
    }
}
