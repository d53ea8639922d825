/*
 * Shows the login form and drives sign-in against the middleware. Submit sends the entered email
 * and password, and on an ok response stores the returned database name and the password in shared
 * preferences, then asks the application to route onward. While routing, replication events arrive
 * through the event bus, and a PULL with more than ten items opens a progress dialog that later
 * events update. A RouteFinishedEvent unregisters and closes the activity. The other buttons open
 * registration or an email client for help, and each action reports an analytics event.
 */
package net.solveza.termin3.view.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;

import de.greenrobot.event.EventBus;

import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.eventbus.ReplicationEvent;
import net.solveza.termin3.eventbus.RouteFinishedEvent;
import net.solveza.termin3.middleware.MiddlewareFacade;
import net.solveza.termin3.middleware.MiddlewareResponse;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.ProgressUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.utils.ToastUtil;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class LoginActivity extends Termin3Activity {
    private static final String TAG = LogUtil.calculateTag(LoginActivity.class);

    @BindView(R.id.id_a_et_email)
    EditText email;
    @BindView(R.id.id_a_et_password)
    EditText password;

    /**
     * Created by the first large PULL event and kept afterwards; onStop only dismisses it, so
     * later events reuse and reshow the same dialog instead of building a new one.
     */
    private MaterialDialog syncProgressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBasicContentView(this, R.layout.activity_login);

        // Must run after the layout is set, because binding looks up the email and password fields
        // and the click targets by id in the inflated views.
        ButterKnife.bind(this);
    }


    @OnClick(R.id.id_a_b_login)
    public void submit(View view) {
        final String emailF = email.getText().toString();
        final String passF = password.getText().toString();

        // The progress bar stays up on success, since the activity remains until routing finishes;
        // only the two failure paths hide it.
        ProgressUtil.showProgressHorizontal(this);
        MiddlewareFacade.login(emailF, passF, new Callback<MiddlewareResponse>() {
            @Override
            public void onResponse(Response<MiddlewareResponse> response, Retrofit retrofit) {
                // Computed for every response but used only in the failure branch, as the toast
                // text and the analytics error value.
                String responseLine = MiddlewareResponse.handleResponse(LoginActivity.this, response);

                // Success needs a non-null body whose ok flag is set; any other response,
                // including one with no body, takes the failure branch.
                if (response.body() != null && response.body().getOk()) {
                    SharedPrefsUtil.putString(LoginActivity.this, "key_current_user_database", response.body().getDb());
                    SharedPrefsUtil.putString(LoginActivity.this, "key_current_user_pass", passF);

                    ((Termin3Application) LoginActivity.this.getApplication()).route();

                    LogUtil.sendGoogleAnalytics(null, LoginActivity.this.getApplication(), new HitBuilders.EventBuilder()
                            .setCategory("Login")
                            .setAction("Successfull Login")
                            .build());
                } else {
                    ProgressUtil.hideProgressHorizontal(LoginActivity.this);
                    ToastUtil.showLongToast(LoginActivity.this, responseLine, false);

                    LogUtil.sendGoogleAnalytics(null, LoginActivity.this.getApplication(), new HitBuilders.EventBuilder()
                            .setCategory("Login")
                            .setAction("Login Failed")
                            .set("error", responseLine)
                            .build());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Reached when the request itself could not complete, as opposed to a server
                // answer that is not ok; the throwable's message goes to analytics.
                ProgressUtil.hideProgressHorizontal(LoginActivity.this);
                ToastUtil.showLongToast(LoginActivity.this, getString(R.string.message_connection_problem), false);

                LogUtil.sendGoogleAnalytics(null, LoginActivity.this.getApplication(), new HitBuilders.EventBuilder()
                        .setCategory("Login")
                        .setAction("Login Exception")
                        .set("error", t.getLocalizedMessage())
                        .build());
            }
        });
    }


    @OnClick(R.id.id_a_tv_goto_registration)
    public void gotoRegistration(View view) {
        RegistrationActivity.start(this);
        // Finishing after starting registration removes login from the back stack, so Back from
        // registration does not return here.
        finish();

        LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                .setCategory("Login")
                .setAction("Goto Registration")
                .build());
    }


    @OnClick(R.id.id_a_tv_need_help)
    public void needHelp(View view) {
        Log.d(TAG, "Need help!");

        try {
            List<ResolveInfo> activities =
                    getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // More than one matching app shows a chooser, and exactly one starts directly; with
            // none, startActivity throws ActivityNotFoundException, which the catch turns into a
            // toast.
            if (activities.size() > 1) {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.help_email_client_start_choose)));
            } else {
                startActivity(emailIntent);
            }
        } catch (ActivityNotFoundException e) {
            ToastUtil.showShortToast(this, getString(R.string.help_email_client_start_error));
        }

        // Sent whether or not an email app could be opened.
        LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                .setCategory("Login")
                .setAction("Need Help")
                .build());
    }


    public static void start(Context ctx) {
        Intent start = new Intent(ctx, LoginActivity.class);
        // NEW_TASK lets a non-Activity context start this screen, and together with CLEAR_TASK it
        // discards every activity already in the task, so login becomes its only screen.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        start.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ctx.startActivity(start);
    }


    @Override
    protected boolean redirectToHomeIfDbNotInitialized() {
        // Opts this screen out of the base class redirect, since the database name is saved only
        // after a successful login.
        return false;
    }


    @Override
    protected boolean isDrawerVisible() {
        return false;
    }


    public void onEvent(RouteFinishedEvent event) {
        // Unregistering before finish stops further bus events from reaching the closing activity.
        EventBus.getDefault().unregister(this);
        finish();
    }


    @Override
    public void onEvent(final ReplicationEvent event) {
        // The base handler runs first on the calling thread; the dialog work is posted with
        // runOnUiThread because views may only be touched on the UI thread.
        super.onEvent(event);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event.replicationStatus) {
                    case REPLICATION_ACTIVE:
                        switch (event.direction) {
                            case PULL:
                                synchronized (this) {
                                    Log.d(TAG, String.format("SYNC TOTAL: %d", event.syncTotal));
                                    // Pulls of ten items or fewer never show a dialog. The first
                                    // event above ten creates it with a max of 100 and no progress
                                    // set; later events set the real max and count, e.g. total 50
                                    // and current 20 shows 20 of 50.
                                    if (event.syncTotal > 10) {
                                        if (syncProgressDialog == null) {
                                            Log.d(TAG, String.format("SYNC DIALOG IS NULL"));
                                            // If a dialog cannot be shown yet, the field stays
                                            // null and a later event tries again.
                                            if (CodeUtil.canShowDialog(LoginActivity.this)) {
                                                Log.d(TAG, String.format("SYNC DIALOG CREATE"));
                                                syncProgressDialog = new MaterialDialog.Builder(LoginActivity.this)
                                                        .title(R.string.activity_login_sync_title)
                                                        .content(R.string.activity_login_sync_content)
                                                        .progress(false, 100, true)
                                                        .cancelable(false)
                                                        .show();
                                            }
                                        } else {
                                            syncProgressDialog.setMaxProgress(event.syncTotal);
                                            syncProgressDialog.setProgress(event.syncCurrent);
                                            // Reshows the dialog after onStop dismissed it, once
                                            // showing a dialog is possible again.
                                            if (CodeUtil.canShowDialog(LoginActivity.this) && !syncProgressDialog.isShowing()) {
                                                syncProgressDialog.show();
                                            }
                                        }
                                    }
                                }
                                // Logged for every active PULL event, including small ones that
                                // show no dialog.
                                Log.d(TAG, String.format("SYNC PROGRESS: %.2f%%", event.getSyncProgress()));
                                break;
                        }
                        break;
                    case REPLICATION_STOPPED:
                        switch (event.direction) {
                        }
                        break;
                    case REPLICATION_OFFLINE:
                        switch (event.direction) {
                        }
                        break;
                }
            }
        });
    }


    @Override
    protected boolean isHeaderVisible() {
        return true;
    }


    @Override
    protected String getScreenName() {
        return "Login";
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (syncProgressDialog != null) {
            // Dismissing here keeps the dialog window from outliving the visible activity; the
            // reference is kept for reuse.
            syncProgressDialog.dismiss();
        }
    }
}
