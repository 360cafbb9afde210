/*
 * Checks that phone number and password are not empty and marks each empty field. When both are
 * filled, it saves them in private preferences and opens MainActivity. Nothing is sent to the
 * server at this point.
 */
package de.obretia.getsmart.base.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;

import de.obretia.getsmart.base.R;

/**
 * launcher: stores phone number and password in the preferences every screen reads, then opens the main screen
 */
public class LoginActivity extends SherlockActivity {

    private EditText phoneView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        phoneView = (EditText) findViewById(R.id.email);
        passwordView = (EditText) findViewById(R.id.password);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    public void attemptLogin() {
        // Reset errors.
        phoneView.setError(null);
        passwordView.setError(null);

        String phone = phoneView.getText().toString();
        String pw = passwordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(pw)) {
            passwordView.setError(getString(R.string.error_field_required));
            focusView = passwordView;
            cancel = true;
        }

        // The phone check runs last, so when both fields are empty the phone field gets the focus,
        // while both still show the error.
        if (TextUtils.isEmpty(phone)) {
            phoneView.setError(getString(R.string.error_field_required));
            focusView = phoneView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // commit writes synchronously, so both values are stored before MainActivity starts.
            SharedPreferences prefs = getSharedPreferences("de.obretia.userprefs", MODE_PRIVATE);
            prefs.edit().putString("de.obretia.phonenumber", phone).putString("de.obretia.pw", pw).commit();

            startActivity(new Intent(this, MainActivity.class));
            // finish takes the login screen off the back stack, so Back from the main screen does
            // not come here.
            finish();
        }
    }
}
