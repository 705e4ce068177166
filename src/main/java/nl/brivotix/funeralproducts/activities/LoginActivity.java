/*
 * Runs the login form. handleLogin hands the three typed fields to AuthenticationService, whose
 * callback arrives off the main thread, so both outcomes are moved onto the UI thread before any
 * view is touched. On success, openNextScreen asks LocationService for a stored location and
 * either goes straight to CaseDetailsActivity or first opens LocationPickerActivity for a result.
 * onActivityResult continues to the case screen only when the picker reports RESULT_OK. A failed
 * login shows a toast and leaves the form as it was.
 */
package nl.brivotix.funeralproducts.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import nl.brivotix.funeralproducts.R;
import nl.brivotix.funeralproducts.interfaces.AuthenticationCallback;
import nl.brivotix.funeralproducts.services.AuthenticationService;
import nl.brivotix.funeralproducts.services.LocationService;

/**
 * Launcher screen: logs the user in, then opens the location picker when the user has no location
 * yet, and the case screen after that. It stays under the later screens.
 */
public class LoginActivity extends ActivityBase {

    /**
     * Request code for the location picker; onActivityResult matches on it to tell the picker's
     * answer apart from any other result.
     */
    private static final int REQUEST_LOCATION = 1;

    private EditText mNameEditText;
    private EditText mPasswordEditText;
    private EditText mCompanyEditText;
    private Button mLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mLoginButton is only assigned in initiateLayoutViews, so that method must have run by
        // the time super.onCreate returns, or this call throws a NullPointerException.
        mLoginButton.setOnClickListener(this);
    }

    @Override
    void initiateLayoutViews() {
        mNameEditText = findViewById(R.id.editTextName);
        mPasswordEditText = findViewById(R.id.editTextPassword);
        mCompanyEditText = findViewById(R.id.editTextCompany);
        mLoginButton = findViewById(R.id.buttonLogin);
    }

    @Override
    public void onClick(View view) {
        // Only the login button is registered with this listener; any other id falls through to
        // the empty default.
        switch (view.getId()) {
            case R.id.buttonLogin:
                handleLogin();
                break;
            default:
                break;
        }
    }

    private void handleLogin() {
        // The texts are passed exactly as typed, without trimming, so leading or trailing spaces
        // reach the service.
        AuthenticationService authenticationService = new AuthenticationService(this);
        authenticationService.login(mNameEditText.getText().toString(), mPasswordEditText.getText().toString(), mCompanyEditText.getText().toString(), new AuthenticationCallback() {
            @Override
            public void onSuccess() {
                // The callback runs on the request's thread.
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openNextScreen();
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                // A toast must be shown from the main thread, hence the second hop through
                // runOnUiThread.
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private void openNextScreen() {
        LocationService locationService = new LocationService(this);
        // A null location means none has been chosen yet, so the picker comes first and the case
        // screen waits for its result.
        if (locationService.getUserLocation() == null) {
            startActivityForResult(LocationPickerActivity.class, REQUEST_LOCATION);
        } else {
            startActivity(CaseDetailsActivity.class);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Backing out of the picker gives RESULT_CANCELED, which leaves the user on the login
        // screen without opening the case screen.
        if (requestCode == REQUEST_LOCATION && resultCode == RESULT_OK) {
            startActivity(CaseDetailsActivity.class);
        }
    }

    @Override
    void onConnectivityChanged(boolean isConnected) {
    }

    @Override
    int getActivityLayout() {
        return R.layout.activity_login;
    }

    @Override
    int getActivityMenu() {
        return 0; // 0 = no menu
    }
}
