/*
 * Collects a new organization's name, business and working-hours range, checks them, and asks the
 * middleware to create the organization on the server. Each resume resets the hour range to 0 to
 * 24 and shows it as HH:mm text. The two time pickers update both the float hour fields and their
 * labels. submit runs validate and needs the stored CouchDB user before it calls
 * MiddlewareFacade.createOrganization; the callback reports success to analytics, or hides the
 * progress bar and shows an error.
 */
package net.solveza.termin3.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import de.greenrobot.event.EventBus;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.eventbus.NewLicenceEvent;
import net.solveza.termin3.eventbus.RouteFinishedEvent;
import net.solveza.termin3.middleware.MiddlewareFacade;
import net.solveza.termin3.middleware.MiddlewareResponse;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.UserEntity;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.ProgressUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.utils.ToastUtil;
import net.solveza.termin3.view.components.materialedittext.MaterialEditText;
import net.solveza.termin3.view.components.materialedittext.validation.METValidator;

import retrofit.Response;
import retrofit.Retrofit;

public class OrganizationNewActivity extends Termin3Activity {

  private static final String TAG = LogUtil.calculateTag(OrganizationNewActivity.class);

  @BindView(R.id.id_a_et_name) MaterialEditText nameEditText;
  @BindView(R.id.id_a_et_business) MaterialEditText businessEditText;
  @BindView(R.id.id_a_tv_working_hours_from) TextView workingHoursFromTextView;
  @BindView(R.id.id_a_tv_working_hours_to) TextView workingHoursToTextView;
  /**
   * Working hours are kept as fractional hours of the day, so 8.5 means 08:30; the default end
   * value 24 is shown as 24:00, and validate needs from to be strictly below to.
   */
  private float workingHoursFrom;
  private float workingHoursTo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must be set before ButterKnife.bind, since binding looks up required views by id
    // and fails if they are not there yet.
    setBasicContentView(OrganizationNewActivity.this, R.layout.activity_organization_new);
    ButterKnife.bind(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // setupFields runs on every resume, not only once in onCreate, so coming back to the screen
    // puts both times back to 00:00 and 24:00.
    setupFields();
  }

  private void setupFields() {
    workingHoursFrom = 0;
    workingHoursTo = 24;
    int h;
    int m;
    // Splits the fractional hour into whole hours and minutes: 8.5 gives h=8 and m=(0.5*60)=30,
    // shown as "08:30"; the default 24 gives "24:00".
    h = (int) Math.floor(workingHoursFrom);
    m = (int) ((workingHoursFrom - Math.floor(workingHoursFrom)) * 60);
    workingHoursFromTextView.setText(String.format("%02d:%02d", h, m));
    h = (int) Math.floor(workingHoursTo);
    m = (int) ((workingHoursTo - Math.floor(workingHoursTo)) * 60);
    workingHoursToTextView.setText(String.format("%02d:%02d", h, m));

    addValidators();
  }

  private void addValidators() {
    // Rejects only an empty name; any non-empty text passes this validator.
    nameEditText.addValidator(new METValidator(getString(R.string.activity_organization_error_name)) {
      @Override
      public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
        return !isEmpty;
      }
    });
  }

  @OnClick(R.id.id_a_tv_working_hours_from)
  public void chooseWorkingHoursFrom() {
    // The picker opens at the current from time, split into hour and minute as in setupFields,
    // with 12- or 24-hour display taken from the user's preference; on set the time is stored back
    // as a fraction, e.g. 9:45 becomes 9 + 45/60 = 9.75.
    TimePickerDialog dpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        workingHoursFrom = (float) hourOfDay + ((float) minute / 60);
        workingHoursFromTextView.setText(String.format("%02d:%02d", hourOfDay, minute));
      }
    },
        (int) Math.floor(workingHoursFrom),
        (int) ((workingHoursFrom - Math.floor(workingHoursFrom)) * 60),
        SharedPrefsUtil.getPrefTimeFormatIs24(this));
    dpd.show(getFragmentManager(), "ORGANIZATION_ACTIVITY:DATE_PICKER_DIALOG:FROM");
  }

  @OnClick(R.id.id_a_tv_working_hours_to)
  public void chooseWorkingHoursTo() {
    // Works like the from picker but for the end time, so picking 17:30 stores 17.5; its own
    // fragment tag keeps the two dialogs apart in the fragment manager.
    TimePickerDialog dpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        workingHoursTo = (float) hourOfDay + ((float) minute / 60);
        workingHoursToTextView.setText(String.format("%02d:%02d", hourOfDay, minute));
      }
    },
        (int) Math.floor(workingHoursTo),
        (int) ((workingHoursTo - Math.floor(workingHoursTo)) * 60),
        SharedPrefsUtil.getPrefTimeFormatIs24(this));
    dpd.show(getFragmentManager(), "ORGANIZATION_ACTIVITY:DATE_PICKER_DIALOG:TO");
  }

  private boolean validate() {
    boolean ok = true;

    // Both fields are validated before the results are combined, not inside a short-circuit ||, so
    // each invalid field shows its own error at once.
    boolean isValidName = nameEditText.validate();
    boolean isValidBusiness = businessEditText.validate();
    // Equal times also fail: 09:00 to 09:00 gives 9 < 9, which is false.
    boolean isValidHours = workingHoursFrom < workingHoursTo;

    if (!isValidName || !isValidBusiness || !isValidHours) {
      ok = false;
    }

    // A bad hour range shows its own dialog and takes precedence over the generic one, so with
    // both a bad name and bad hours only the hours message appears; either dialog is shown only
    // when CodeUtil.canShowDialog allows it.
    if (!isValidHours) {
      if (CodeUtil.canShowDialog(OrganizationNewActivity.this)) {
        new MaterialDialog.Builder(OrganizationNewActivity.this)
            .content(R.string.activity_organization_error_working_hours)
            .positiveText(R.string.dialog_button_ok)
            .show();
      }
      ok = false;
    } else if (!ok) {
      if (CodeUtil.canShowDialog(OrganizationNewActivity.this)) {
        new MaterialDialog.Builder(OrganizationNewActivity.this)
            .content(R.string.activity_organization_error)
            .positiveText(R.string.dialog_button_ok)
            .show();
      }
    }

    return ok;
  }

  @OnClick(R.id.id_a_b_create_org)
  public void submit(View view) {
    final String nameF = nameEditText.getText().toString();
    final String businessF = businessEditText.getText().toString();
    // The hours are sent as the label text in HH:mm form, not as the float fields; the two stay in
    // step because setupFields and both pickers always set them together.
    final String workingHoursFromF = workingHoursFromTextView.getText().toString();
    final String workingHoursToF = workingHoursToTextView.getText().toString();

    if (validate()) {

      // The user record must already be in the local database; if it is missing, no request is
      // sent, a sync message is shown and the state is reported.
      UserEntity user = CouchDbFacade.getInstance().getUser();

      if (user == null) {
        ToastUtil.showLongToast(OrganizationNewActivity.this, getString(R.string.message_sync_not_complete), true);
        LogUtil.reportToDevelopers(new IllegalStateException("User database not initialized"));
        return;
      }

      // The progress bar is shown before the async request; the callback hides it on both failure
      // paths, while the success branch leaves it showing.
      ProgressUtil.showProgressHorizontal(OrganizationNewActivity.this);
      MiddlewareFacade.createOrganization(
          user.getUsername(),
          user.getId(),
          nameF,
          businessF,
          workingHoursFromF,
          workingHoursToF,
          new retrofit.Callback<MiddlewareResponse>() {
            @Override
            public void onResponse(Response<MiddlewareResponse> response, Retrofit retrofit) {
              // handleResponse runs for every response, so its message is ready for the toast when
              // the body is missing or not ok.
              String responseLine = MiddlewareResponse.handleResponse(OrganizationNewActivity.this, response);
              // Success needs both a body and its ok flag; a reply without a body counts as a
              // failure.
              if (response.body() != null && response.body().getOk()) {
                Log.d(TAG, String.format("Organization database %s created on server ", response.body().getDb()));
                LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                    .setCategory("Organization")
                    .setAction("Organization Created")
                    .set("info", response.body().toString())
                    .build());
              } else {
                ProgressUtil.hideProgressHorizontal(OrganizationNewActivity.this);
                ToastUtil.showLongToast(OrganizationNewActivity.this, responseLine, false);
                LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                    .setCategory("Organization")
                    .setAction("Organization Create Failure")
                    .set("error", responseLine)
                    .build());
              }
            }

            @Override
            public void onFailure(Throwable t) {
              // Transport failures arrive here instead of onResponse; the user sees a generic
              // connection message and analytics gets the exception's message.
              ProgressUtil.hideProgressHorizontal(OrganizationNewActivity.this);
              ToastUtil.showLongToast(OrganizationNewActivity.this, getString(R.string.message_connection_problem), false);
              LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                  .setCategory("Organization")
                  .setAction("Organization Create Exception")
                  .set("error", t.getLocalizedMessage())
                  .build());
            }
          });
    }
  }

  /*
    Event Bus
  */
  @SuppressWarnings("unused")
  public void onEvent(NewLicenceEvent event) {
    ((Termin3Application) getApplication()).route();
  }

  /**
   * Unregisters from the default bus before finishing, so the closed activity receives no further
   * events.
   */
  @SuppressWarnings("unused")
  public void onEvent(RouteFinishedEvent event) {
    EventBus.getDefault().unregister(this);
    finish();
  }

  /**
   * Starts the screen as the root of a fresh task: NEW_TASK with CLEAR_TASK removes the activities
   * already in that task, so back from here does not return to an earlier screen.
   */
  public static void start(Context context) {
    Intent intent = new Intent(context, OrganizationNewActivity.class);
    intent.putExtra("EDIT_MODE", false);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    context.startActivity(intent);
  }

  @Override
  protected boolean redirectToHomeIfDbNotInitialized() {
    return false;
  }

  @Override
  protected boolean isDrawerVisible() {
    return false;
  }

  @Override
  protected String getScreenName() {
    return "Organization New";
  }

  @Override
  protected boolean isHeaderVisible() {
    return true;
  }
}
