/*
 * Collects email, password and name, sends them to the middleware and, when the response body
 * reports ok, moves to the login screen; every outcome hides the progress bar, shows a toast and
 * sends an analytics event. The register button and the login link both lead through gotoLogin,
 * which finishes this activity.
 */
package net.solveza.termin3.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;

import net.solveza.termin3.R;
import net.solveza.termin3.middleware.MiddlewareFacade;
import net.solveza.termin3.middleware.MiddlewareResponse;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.ProgressUtil;
import net.solveza.termin3.utils.ToastUtil;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Sign-up form. A registered user continues on the login screen.
 */
public class RegistrationActivity extends Termin3Activity {

    private EditText email;
    private EditText password;
    private EditText name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The three fields are looked up once here and read only when register is tapped, so their
        // text is taken at the moment of the tap.
        setBasicContentView(this, R.layout.activity_registration);
        email = (EditText) findViewById(R.id.id_a_et_email);
        password = (EditText) findViewById(R.id.id_a_et_password);
        name = (EditText) findViewById(R.id.id_a_et_name);
        findViewById(R.id.id_a_b_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
        findViewById(R.id.id_a_tv_goto_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoLogin();
            }
        });
    }

    private void register() {
        // The progress bar shown here is hidden in both onResponse and onFailure, so each path of
        // the request closes it.
        ProgressUtil.showProgressHorizontal(this);
        MiddlewareFacade.sendRegistration(email.getText().toString(), password.getText().toString(), name.getText().toString(),
                new Callback<MiddlewareResponse>() {
            @Override
            public void onResponse(Response<MiddlewareResponse> response, Retrofit retrofit) {
                // The text from handleResponse is shown as the toast on success and failure alike,
                // and on failure it is also the analytics error value.
                String responseLine = MiddlewareResponse.handleResponse(RegistrationActivity.this, response);
                ProgressUtil.hideProgressHorizontal(RegistrationActivity.this);
                ToastUtil.showLongToast(RegistrationActivity.this, responseLine, false);

                // An unsuccessful HTTP status leaves body() null in Retrofit, so the null check
                // sends such responses to the failure event instead of dereferencing them.
                if (response.body() != null && response.body().getOk()) {
                    LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                            .setCategory("Registration")
                            .setAction("Successfull Registration")
                            .build());
                    gotoLogin();
                } else {
                    LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                            .setCategory("Registration")
                            .setAction("Registration Failed")
                            .set("error", responseLine)
                            .build());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Reached when no response arrives at all, e.g. a network error; the toast then
                // uses the fixed connection-problem text.
                ProgressUtil.hideProgressHorizontal(RegistrationActivity.this);
                ToastUtil.showLongToast(RegistrationActivity.this, getString(R.string.message_connection_problem), false);

                LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                        .setCategory("Registration")
                        .setAction("Registration Exception")
                        .set("error", t.getLocalizedMessage())
                        .build());
            }
        });
    }

    private void gotoLogin() {
        // Calling finish after starting LoginActivity removes this screen from the back stack, so
        // going back from login does not return to the form.
        LoginActivity.start(this);
        finish();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, RegistrationActivity.class);
        // SINGLE_TOP reuses an instance already on top of the task instead of stacking a second
        // form.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected boolean isDrawerVisible() {
        return false;
    }

    @Override
    protected boolean isHeaderVisible() {
        return true;
    }

    @Override
    protected String getScreenName() {
        return "Registration";
    }

    @Override
    protected boolean redirectToHomeIfDbNotInitialized() {
        return false;
    }
}
