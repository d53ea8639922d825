/*
 * Shows and edits one reminder entity that belongs to a termin, reading the reminder and the
 * original termin from the hosting ReminderActivity when the view is created. The reminderEntity
 * is shared, mutable state. The spinner listener, the custom-duration dialog and the menu actions
 * all write into it. Save and cancel then persist it and finish the activity. Whenever the
 * "before" type or the custom duration changes, the scheduled time and message are recomputed
 * through ReminderHelper and the current device is attached. Then initComponentsWithData redraws
 * every widget from the entity; it also runs on each resume.
 */
package net.solveza.termin3.view.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;

import java.util.LinkedList;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.model.couchdb.codes.ReminderErrorCode;
import net.solveza.termin3.model.couchdb.entities.DeviceEntity;
import net.solveza.termin3.model.couchdb.entities.ReminderEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.helpers.DeviceHelper;
import net.solveza.termin3.model.couchdb.helpers.ReminderHelper;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.ReminderUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.utils.StringUtil;
import net.solveza.termin3.utils.ToastUtil;
import net.solveza.termin3.view.activities.ConfirmActivity;
import net.solveza.termin3.view.activities.ReminderActivity;
import net.solveza.termin3.view.components.Duration;
import net.solveza.termin3.view.components.ImageAndSpinnerAndButton;
import net.solveza.termin3.view.components.materialedittext.MaterialEditText;
import net.solveza.termin3.view.components.reminder.ReminderSpinnerItem;

public class ReminderFragment extends Fragment {

    private static final String TAG = LogUtil.calculateTag(ReminderFragment.class);
    private static final boolean debug = Termin3Application.isClassInDebugMode(ReminderFragment.class);

    private Unbinder unbinder;
    /**
     * Loaded once in setupReminderStatusButtons and reused on every refresh, so the status buttons
     * only swap backgrounds and never reload resources.
     */
    private Drawable buttonDrawablePending, buttonDrawableScheduled, buttonDrawableSent, buttonDrawableFailed, buttonDrawableUnselected;
    private LinkedList<ReminderSpinnerItem> reminderList;
    private ReminderEntity reminderEntity;
    /**
     * terminEntityFromReminder is reread from the reminder after each recomputation, because save
     * and the view-termin action use it. terminOriginal is the base that ReminderHelper computes
     * the schedule from.
     */
    private TerminEntity terminEntityFromReminder, terminOriginal;

    @BindView(R.id.id_f_reminder_spinner)
    ImageAndSpinnerAndButton reminderSpinner;
    @BindView(R.id.id_f_reminder_message_template)
    MaterialEditText materialEditReminderTextTemplate;
    @BindView(R.id.id_a_tv_reminder_summary_description)
    TextView reminderSummary;
    @BindView(R.id.id_f_tv_custom_reminder_summary)
    TextView customReminderSummary;
    @BindView(R.id.id_f_ll_custom_reminder_layout)
    LinearLayout customReminderLayout;
    @BindView(R.id.id_f_b_reminder_scheduled_button)
    Button buttonScheduled;
    @BindView(R.id.id_f_b_reminder_sent_button)
    Button buttonSent;
    @BindView(R.id.id_f_b_reminder_failed_button)
    Button buttonFailed;

    public ReminderFragment() {}

    public ReminderEntity getReminderEntity() {
        return reminderEntity;
    }

    public void setReminderEntity(ReminderEntity reminderEntity) {
        this.reminderEntity = reminderEntity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.log(debug, TAG, "REMINDER ReminderFragment.onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_reminder, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        // The host must be a ReminderActivity, and its reminder must be non-null, since the next
        // line calls into it.
        reminderEntity = ((ReminderActivity)getActivity()).getReminderEntity();
        terminEntityFromReminder = reminderEntity.getTerminEntity();
        terminOriginal = ((ReminderActivity)getActivity()).getTerminOriginal();
        // Runs before onResume, so the drawables exist by the time initComponentsWithData sets
        // button backgrounds.
        setupComponents();
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        LogUtil.log(debug, TAG, "REMINDER ReminderFragment.onDestroyView");
    }

    @Override
    public void onResume() {
        super.onResume();
        initComponentsWithData();
        LogUtil.log(debug, TAG, "REMINDER ReminderFragment.onResume");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().setTitle(StringUtil.fromHtml(getResources().getString(R.string.reminder_title) +
                "<sup><small>" + "<font color='#bdbdbd'>β</font>" + "</small></sup>"));
        // Save is offered only while the reminder is not in a final state. Delete and both
        // navigation options are always shown.
        if (reminderEntity == null || !reminderEntity.isFinalState()) {
            ((ReminderActivity) getActivity()).showMenuOption(R.id.id_menu_action_save);
        }
        ((ReminderActivity) getActivity()).showMenuOption(R.id.id_menu_action_delete);
        ((ReminderActivity) getActivity()).showMenuOption(R.id.id_menu_action_view_list);
        ((ReminderActivity) getActivity()).showMenuOption(R.id.id_menu_action_view_single_termin);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.id_menu_action_save) {
            // Saving needs a termin. Without one, only a general error toast appears and nothing
            // is persisted.
            if (terminEntityFromReminder != null) {
                ReminderHelper.saveReminder(reminderEntity, terminEntityFromReminder, getContext(), new ReminderHelper.ReminderSaveListener() {
                    @Override
                    public void onError() {
                        LogUtil.log(debug, TAG, "Save reminder failed!");
                    }

                    @Override
                    public void onSave() {
                        LogUtil.log(debug, TAG, "Save reminder!");
                        // The activity closes only on a successful save. On error the screen stays
                        // open with the edited values.
                        getActivity().finish();
                    }
                });
            } else {
                ToastUtil.showLongToast(getContext(), getString(R.string.general_error), true);
            }
        }

        if (id == R.id.id_menu_action_delete) {
            if (CodeUtil.canShowDialog(getContext())) {
                new MaterialDialog.Builder(getContext())
                        .content(R.string.reminder_cancel_confirm)
                        .positiveText(R.string.dialog_button_yes)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Cancel writes the status straight onto the entity and
                                        // saves it, bypassing ReminderHelper and the termin check
                                        // used by save.
                                        reminderEntity.setReminderStatus("canceled");
                                        reminderEntity.save();
                                        LogUtil.log(debug, TAG, "Reminder canceled!");
                                        getActivity().finish();

                                        LogUtil.sendGoogleAnalytics(null, getActivity().getApplication(), new HitBuilders.EventBuilder()
                                                        .setCategory("Reminder")
                                                        .setAction("Cancel reminder")
                                                        .build());
                            }
                        })
                        .negativeText(R.string.dialog_button_no)
                        .show();
            }
        }

        if (id == R.id.id_menu_action_view_list) {
            ((ReminderActivity)getActivity()).goToReminderListFragment();
        }

        if (id == R.id.id_menu_action_view_single_termin) {
            ConfirmActivity.start(getContext(), terminEntityFromReminder);
        }

        // No branch consumes the item, so the result always comes from the superclass.
        return super.onOptionsItemSelected(item);
    }


    private void setupComponents() {
        setupReminderSpinner();
        setupReminderStatusButtons();
        setupReminderMessageTemplate();
    }

    private void setupReminderSpinner() {
        reminderList = new LinkedList<>();
        reminderList.addAll(ReminderUtil.getReminderSpinnerItemLinkedList());
        reminderSpinner.setAdapterReminder(reminderList);

        reminderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the component's selected data rather than from the
                // position argument.
                ReminderSpinnerItem reminderSpinnerItem = (ReminderSpinnerItem) reminderSpinner.getSelectedData();
                // Keeping the previous type lets the code tell a real change from a re-selection
                // of the same type. A re-selection only redraws and does not recompute the time or
                // the device.
                String beforeTypeOriginal = reminderEntity.getBeforeType();
                reminderEntity.setBeforeType(reminderSpinnerItem.getBeforeType());
                reminderSpinner.showRightLinearLayout(false);
                customReminderLayout.setVisibility(View.GONE);

                // An "immediately" reminder is never recurring. Any other type copies the termin's
                // recurrence, and is false when there is no termin.
                if ("immediately".equals(reminderSpinnerItem.getBeforeType())) {
                    reminderEntity.setRecurring(false);
                } else {
                    reminderEntity.setRecurring(terminEntityFromReminder != null && terminEntityFromReminder.isRecurring());
                }

                if ("custom_before".equals(reminderSpinnerItem.getBeforeType())) {
                    customReminderLayout.setVisibility(View.VISIBLE);
                    // The duration dialog opens automatically only when switching into
                    // custom_before. If it was already custom, the user taps the layout to change
                    // it.
                    if (!"custom_before".equals(beforeTypeOriginal)) {
                        onChooseCustom(customReminderLayout);
                    }
                }

                // Example: going from "none" to "custom_before" opens the dialog, recomputes the
                // time with the stored custom values and attaches the device. Confirming the
                // dialog then recomputes once more.
                if (!beforeTypeOriginal.equals(reminderSpinnerItem.getBeforeType())) {
                    calculateScheduledTime();
                    setDeviceForSummary();
                }
                initComponentsWithData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void setDeviceForSummary() {
        DeviceEntity device = DeviceHelper.getDevice(getContext());
        // Without a device the reminder keeps no device id. The user sees a toast and a non-fatal
        // report is sent, but editing continues.
        if (device == null) {
            ToastUtil.showLongToast(getContext(), getContext().getString(R.string.reminder_device_null), true);
            LogUtil.reportToDevelopers(new LogUtil.Termin3NonFatalException("device is null while setting up reminder"));
            reminderEntity.setDeviceId(null);
        } else {
            reminderEntity.setDeviceId(device.getId());
        }
    }

    private void calculateReminderStatus() {
        // Final states are left as they are. Otherwise status is "not_set" when the type is
        // "none", there is no time, or the time is already past. Example: scheduled 10:00 with now
        // 10:05 gives "not_set".
        if (!reminderEntity.isFinalState()) {
            if (reminderEntity.getBeforeType().equals("none") || reminderEntity.getScheduledTime() == null
                    || DateUtil.isTime1BeforeTime2(reminderEntity.getScheduledTime(), DateUtil.now())) {
                reminderEntity.setReminderStatus("not_set");
            } else {
                reminderEntity.setReminderStatus("scheduled");
            }
        }
    }

    private void setupReminderStatusButtons() {
        buttonDrawablePending = ContextCompat.getDrawable(getContext(), R.drawable.circle_button_pending);
        buttonDrawableScheduled = ContextCompat.getDrawable(getContext(), R.drawable.circle_button_scheduled);
        buttonDrawableSent = ContextCompat.getDrawable(getContext(), R.drawable.circle_button_sent);
        buttonDrawableFailed = ContextCompat.getDrawable(getContext(), R.drawable.circle_button_failed);
        buttonDrawableUnselected = ContextCompat.getDrawable(getContext(), R.drawable.circle_button);
    }

    private void setupReminderMessageTemplate() {
        // The template is display-only. Its text always comes from the reminder's message in
        // initReminderMessageTemplate.
        materialEditReminderTextTemplate.setEnabled(false);
    }

    private void calculateScheduledTime() {
        if (!reminderEntity.isFinalState()) {
            // Skipped for final reminders, so a sent or failed reminder keeps its recorded time
            // and message.
            ReminderHelper.setScheduledTimeAndMessage(getContext(), reminderEntity, terminOriginal);
            terminEntityFromReminder = reminderEntity.getTerminEntity();
        }
    }

    private void initComponentsWithData() {
        // Status is computed first because the buttons and the summary read it.
        calculateReminderStatus();
        initReminderSpinner();
        initReminderStatusButtons();
        initReminderMessageTemplate();
        initReminderSummary();
        initCustomSummary();
    }

    private void initReminderSpinner() {
        reminderSpinner.setDataReminder(ReminderUtil.getReminderSpinnerItem(reminderEntity.getBeforeType()));
        // Editing is allowed only when a termin exists and the reminder is not final. Otherwise
        // the spinner and the custom layout are locked.
        if (terminEntityFromReminder != null && !reminderEntity.isFinalState()) {
            reminderSpinner.setEnabled(true);
            reminderSpinner.setClickable(true);
            customReminderLayout.setClickable(true);
        } else {
            reminderSpinner.setEnabled(false);
            reminderSpinner.setClickable(false);
            customReminderLayout.setClickable(false);
        }
    }

    private void initReminderStatusButtons() {
        // Exactly one button is highlighted for "scheduled", "sent" or "failed". Any other status,
        // such as "not_set" or "canceled", leaves all three unselected.
        if (reminderEntity.getReminderStatus().equals("scheduled")) {
            buttonScheduled.setBackground(buttonDrawableScheduled);
            buttonSent.setBackground(buttonDrawableUnselected);
            buttonFailed.setBackground(buttonDrawableUnselected);
        } else if (reminderEntity.getReminderStatus().equals("sent")) {
            buttonScheduled.setBackground(buttonDrawableUnselected);
            buttonSent.setBackground(buttonDrawableSent);
            buttonFailed.setBackground(buttonDrawableUnselected);
        } else if (reminderEntity.getReminderStatus().equals("failed")) {
            buttonScheduled.setBackground(buttonDrawableUnselected);
            buttonSent.setBackground(buttonDrawableUnselected);
            buttonFailed.setBackground(buttonDrawableFailed);
        } else {
            buttonScheduled.setBackground(buttonDrawableUnselected);
            buttonSent.setBackground(buttonDrawableUnselected);
            buttonFailed.setBackground(buttonDrawableUnselected);
        }
    }

    private void initReminderMessageTemplate() {
        materialEditReminderTextTemplate.setText(StringUtil.fromHtml(reminderEntity.getMessage()));
    }

    private void initReminderSummary() {
        reminderSummary.setText(StringUtil.fromHtml(getSummary()));
    }

    private void initCustomSummary() {
        customReminderSummary.setText(ReminderHelper.getCustomReminderBeforeHumanFriendly(getContext(), reminderEntity));
    }

    /**
     * Without a scheduled time the result is always the no-reminder text, whatever the status.
     * Statuses other than the four cases below also keep that default. Only "scheduled" can add
     * the recurring suffix, and only "failed" adds the error-code text.
     */
    private String getSummary() {
        boolean isTimeFormat24h = SharedPrefsUtil.getPrefTimeFormatIs24(getContext());
        String message = getContext().getString(R.string.reminder_summary_no_reminder);
        if (reminderEntity.getScheduledTime() != null) {
            final String deviceStaffName, deviceManufacturer, deviceModel;
            // With no device entity, placeholder asterisks are used. The device part is formatted
            // as "name (manufacturer model)", for example "Anna (Acme X1)".
            deviceStaffName = reminderEntity.getDeviceEntity() == null ? "***" : reminderEntity.getDeviceEntity().getStaffEntity().getName();
            deviceManufacturer = reminderEntity.getDeviceEntity() == null ? "**" : reminderEntity.getDeviceEntity().getManufacturer();
            deviceModel = reminderEntity.getDeviceEntity() == null ? "*" : reminderEntity.getDeviceEntity().getModel();
            switch (reminderEntity.getReminderStatus()) {
                case "not_set":
                    message = getContext().getString(R.string.reminder_summary_no_reminder);
                    break;
                case "scheduled":
                    message = getContext().getString(R.string.reminder_summary_scheduled,
                            deviceStaffName + " (" + deviceManufacturer + " " + deviceModel + ")",
                            reminderEntity.getSnapRecipientName(),
                            DateUtil.getDateAsString(getContext(), reminderEntity.getScheduledTime(), DateUtil.DATE_FORMAT_RECURRING_HELPER_LONG),
                            DateUtil.getHourAsString(reminderEntity.getScheduledTime(), isTimeFormat24h));
                    if (reminderEntity.isRecurring()) {
                        message += getContext().getString(R.string.reminder_summary_scheduled_recurring);
                    }
                    break;
                case "sent":
                    message = getContext().getString(R.string.reminder_summary_sent,
                            deviceStaffName + " (" + deviceManufacturer + " " + deviceModel + ")",
                            reminderEntity.getSnapRecipientName(),
                            DateUtil.getDateAsString(getContext(), reminderEntity.getScheduledTime(), DateUtil.DATE_FORMAT_RECURRING_HELPER_LONG),
                            DateUtil.getHourAsString(reminderEntity.getScheduledTime(), isTimeFormat24h));
                    break;
                case "failed":
                    message = getContext().getString(R.string.reminder_summary_failed,
                            deviceStaffName + " (" + deviceManufacturer + " " + deviceModel + ")",
                            reminderEntity.getSnapRecipientName(),
                            DateUtil.getDateAsString(getContext(), reminderEntity.getScheduledTime(), DateUtil.DATE_FORMAT_RECURRING_HELPER_LONG),
                            DateUtil.getHourAsString(reminderEntity.getScheduledTime(), isTimeFormat24h));
                    message += getContext().getString(R.string.reminder_summary_failed_info,
                            ReminderErrorCode.getStringFromResources(getContext(), reminderEntity.getErrorCode()));
                    break;
            }
        }
        LogUtil.log(debug, TAG, "REMINDER getTemplateMessage: " +  message);
        return message;
    }

    @OnClick(R.id.id_f_ll_custom_reminder_layout)
    public void onChooseCustom(View view) {
        if (CodeUtil.canShowDialog(getContext())) {
            // The current custom minutes, hours and days are stored under these keys before the
            // dialog is built. Each getter must return a non-null value here, since toString is
            // called on it.
            SharedPrefsUtil.putString(getContext(), "key_duration_minutes", reminderEntity.getCustomBeforeMin().toString());
            SharedPrefsUtil.putString(getContext(), "key_duration_hours", reminderEntity.getCustomBeforeHours().toString());
            SharedPrefsUtil.putString(getContext(), "key_duration_days", reminderEntity.getCustomBeforeDays().toString());

            new MaterialDialog.Builder(getContext())
                    .title(R.string.reminder_custom_dialog_title)
                    .customView(R.layout.dialog_reminder_before, false)
                    .positiveText(R.string.general_done)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The dialog's custom layout root must be a Duration view, or this
                            // cast fails.
                            Duration duration = (Duration) dialog.getCustomView();
                            reminderEntity.setCustomBeforeMin(duration.getDurationMinutes());
                            reminderEntity.setCustomBeforeHours(duration.getDurationHours());
                            reminderEntity.setCustomBeforeDays(duration.getDurationDays());
                            // The new durations are stored first, because recomputing the schedule
                            // reads them. The device and the redraw follow so the summary matches
                            // the new time.
                            calculateScheduledTime();
                            setDeviceForSummary();
                            initComponentsWithData();
                        }
                    })
                    .show();

            // The event is logged when the dialog is shown, whether or not the user confirms it.
            LogUtil.sendGoogleAnalytics(null, getActivity().getApplication(), new HitBuilders.EventBuilder()
                    .setCategory("Reminder")
                    .setAction("Choose custom before")
                    .build());
        }
    }
}
