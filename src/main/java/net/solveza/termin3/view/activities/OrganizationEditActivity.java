/*
 * Edits an organization's name, business and working hours. On the first resume the fields are
 * filled from orgEntity, or the hours default to 00:00–24:00 when it is null. The hours are held
 * as fractional floats that two time pickers update along with their labels. Saving from the menu
 * validates the name, the business field and that the start is before the end, then writes the
 * label strings into orgEntity, saves it and returns RESULT_OK to the caller that used start. Back
 * and the toolbar arrow close without saving.
 */
package net.solveza.termin3.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import net.solveza.termin3.R;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.components.materialedittext.MaterialEditText;
import net.solveza.termin3.view.components.materialedittext.validation.METValidator;

public class OrganizationEditActivity extends Termin3Activity {
    private static final String TAG = LogUtil.calculateTag(OrganizationEditActivity.class);

    @BindView(R.id.id_a_et_name)
    MaterialEditText nameEditText;
    @BindView(R.id.id_a_et_business)
    MaterialEditText businessEditText;
    @BindView(R.id.id_a_tv_working_hours_from)
    TextView workingHoursFromTextView;
    @BindView(R.id.id_a_tv_working_hours_to)
    TextView workingHoursToTextView;

    /**
     * Hours as fractional numbers, e.g. 8.5 for 08:30; used for the pickers and the range check,
     * while saving writes the label text instead.
     */
    private float workingHoursFrom;
    private float workingHoursTo;
    // Set once the fields are filled, so a later resume keeps the user's unsaved edits.
    private boolean fieldsSetUp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBasicContentView(this, R.layout.activity_organization_edit);

        ButterKnife.bind(this);

        // change toolbar back icon to arrow
        getToolbarTermin3().setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The toolbar arrow behaves as Back, which finishes without saving.
        getToolbarTermin3().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (!fieldsSetUp) {
            // The guard also keeps addValidators from adding the name validator again on each
            // resume.
            setupFields();
            fieldsSetUp = true;
        }
    }


    @Override
    public void onBackPressed() {
        // Finishing without setResult leaves the default RESULT_CANCELED for the caller, and
        // unsaved edits are dropped.
        finish();
    }


    private void setupFields() {
        if (orgEntity != null) {
            nameEditText.setText(orgEntity.getName());
            businessEditText.setText(orgEntity.getBusiness());

            workingHoursFrom = orgEntity.getWorkingHoursFromAsFloat();
            workingHoursTo = orgEntity.getWorkingHoursToAsFloat();
        } else {
            // Without an entity the range covers the whole day, and the name and business fields
            // are left as laid out.
            workingHoursFrom = 0.0F;
            workingHoursTo = 24.0F;
        }

        int fromHour = (int) Math.floor(workingHoursFrom);
        // Splits the float into hour and rounded minutes: 8.75 gives 8 and 45, shown as 08:45, and
        // 24.0 shows as 24:00.
        int fromMinute = (int) Math.round((workingHoursFrom - Math.floor(workingHoursFrom)) * 60);
        workingHoursFromTextView.setText(String.format("%02d:%02d", fromHour, fromMinute));

        int toHour = (int) Math.floor(workingHoursTo);
        int toMinute = (int) Math.round((workingHoursTo - Math.floor(workingHoursTo)) * 60);
        workingHoursToTextView.setText(String.format("%02d:%02d", toHour, toMinute));

        addValidators();
    }


    private void addValidators() {
        nameEditText.addValidator(new METValidator(getString(R.string.activity_organization_error_name)) {
            @Override
            public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
                return !isEmpty;
            }
        });
    }


    @OnClick(R.id.id_a_tv_working_hours_from)
    public void chooseWorkingHoursFrom() {
        // The picker opens at the current value, split into hour and minute as in setupFields; the
        // last argument chooses 12- or 24-hour display from preferences.
        TimePickerDialog dpd = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                        // The float cast keeps minute / 60 from being integer division, so 9:45
                        // becomes 9.75 rather than 9.0.
                        workingHoursFrom = (float) hourOfDay + (float) minute / 60;
                        workingHoursFromTextView.setText(String.format("%02d:%02d", hourOfDay, minute));
                    }
                },
                (int) Math.floor(workingHoursFrom),
                (int) Math.round((workingHoursFrom - Math.floor(workingHoursFrom)) * 60),
                SharedPrefsUtil.getPrefTimeFormatIs24(this));
        dpd.show(getFragmentManager(), "ORGANIZATION_ACTIVITY:DATE_PICKER_DIALOG:FROM");
    }


    @OnClick(R.id.id_a_tv_working_hours_to)
    public void chooseWorkingHoursTo() {
        TimePickerDialog dpd = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                        workingHoursTo = (float) hourOfDay + (float) minute / 60;
                        workingHoursToTextView.setText(String.format("%02d:%02d", hourOfDay, minute));
                    }
                },
                (int) Math.floor(workingHoursTo),
                (int) Math.round((workingHoursTo - Math.floor(workingHoursTo)) * 60),
                SharedPrefsUtil.getPrefTimeFormatIs24(this));
        dpd.show(getFragmentManager(), "ORGANIZATION_ACTIVITY:DATE_PICKER_DIALOG:TO");
    }


    private boolean validate() {
        boolean ok = true;

        // Both field checks run before any decision, so each field can show its own error at once.
        boolean isValidName = nameEditText.validate();
        boolean isValidBusiness = businessEditText.validate();
        // The comparison is strict, so equal times such as 09:00 to 09:00 fail.
        boolean isValidHours = workingHoursFrom < workingHoursTo;

        if (isValidBusiness && isValidHours && isValidName) {
            ok = true;
        } else {
            ok = false;
        }

        // At most one dialog appears: a bad range shows the working-hours message, and only
        // otherwise does a field error show the general one.
        if (!isValidHours) {
            if (CodeUtil.canShowDialog(this)) {
                new MaterialDialog.Builder(this)
                        .content(R.string.activity_organization_error_working_hours)
                        .positiveText(R.string.dialog_button_ok)
                        .show();
            }
            ok = false;
        } else {
            if (!ok && CodeUtil.canShowDialog(this)) {
                new MaterialDialog.Builder(this)
                        .content(R.string.activity_organization_error)
                        .positiveText(R.string.dialog_button_ok)
                        .show();
            }
        }

        return ok;
    }


    public void onSave() {
        final String nameF = nameEditText.getText().toString();
        final String businessF = businessEditText.getText().toString();
        // The labels hold HH:MM strings, and these, not the floats, are passed to the entity
        // setters.
        String workingHoursFromF = workingHoursFromTextView.getText().toString();
        String workingHoursToF = workingHoursToTextView.getText().toString();

        // Validation runs before the entity is touched, so invalid input leaves it unchanged.
        if (!validate()) {
            return;
        }

        // With a null orgEntity, valid input is neither saved nor closes the screen.
        if (orgEntity != null) {
            orgEntity.setName(nameF);
            orgEntity.setBusiness(businessF);
            orgEntity.setWorkingHoursFrom(workingHoursFromF);
            orgEntity.setWorkingHoursTo(workingHoursToF);
            orgEntity.save();

            // Return to caller with result OK
            Intent returnIntent = new Intent();
            // The caller receives RESULT_OK in onActivityResult under request code 10 from start.
            setResult(Activity.RESULT_OK, returnIntent);
            finish();

            LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                    .setCategory("Organization")
                    .setAction("Organization Edited")
                    .build());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // showMenuOption makes the save action visible on this screen; returning true lets the
        // menu be displayed.
        showMenuOption(R.id.id_menu_action_save);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        if (item.getItemId() == R.id.id_menu_action_save) {
            onSave();
        } else {
            // Items other than save, such as toolbar actions from the base class, are handled
            // there and report their own result.
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }


    public static void start(Activity act, String id){
        Intent start = new Intent(act, OrganizationEditActivity.class);
        start.putExtra("ORGANIZATION_ID", id);
        // Request code 10 lets the caller match the RESULT_OK set after a successful save.
        act.startActivityForResult(start, 10);
    }


    @Override
    protected boolean redirectToHomeIfDbNotInitialized() {
        // Unlike login, this screen keeps the base class redirect for an uninitialized database.
        return true;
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
        return "Organization Edit";
    }
}
