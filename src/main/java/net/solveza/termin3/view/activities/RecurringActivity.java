/*
 * Lets the user edit one recurrence rule, held in a RecurringMetaEntity, and hands the edited rule
 * back to the caller as an activity result. onCreate binds the views. Each onResume runs init(),
 * whose setup methods fill the two spinners, the two date pickers, the occurrence field and the
 * custom-frequency box from the entity. They also attach listeners that write the user's changes
 * straight back into that same entity and then rebuild the HTML description. The toolbar save item
 * copies the typed occurrence count and returns the entity under "RECURRING_META" with RESULT_OK.
 * Back and the toolbar arrow finish without setting a result.
 */
package net.solveza.termin3.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.trello.rxlifecycle.ActivityEvent;

import java.util.Date;
import java.util.LinkedList;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.RecurringMetaEntity;
import net.solveza.termin3.model.couchdb.helpers.RecurringHelper;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.RecurringUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.utils.StringUtil;
import net.solveza.termin3.view.components.DateLeftRight;
import net.solveza.termin3.view.components.Duration;
import net.solveza.termin3.view.components.ImageAndSpinnerAndButton;
import net.solveza.termin3.view.components.materialedittext.MaterialEditText;
import net.solveza.termin3.view.components.materialedittext.validation.RegexpValidator;
import net.solveza.termin3.view.components.recurring.RecurringPeriodSpinnerItem;
import net.solveza.termin3.view.components.recurring.RecurringSpinnerItem;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Screen for editing a RecurringMetaEntity. The entity is only filled in restoreFromBundle, from
 * the intent extras of start(Activity, ...) or the saved state, under "RECURRING_META". Every
 * setup method reads it, so it must be non-null before onResume runs init().
 */
public class RecurringActivity extends Termin3Activity {
    private final static String TAG = LogUtil.calculateTag(RecurringActivity.class);
    /**
     * Gates every LogUtil.log call in this class. It is read once, from the application's
     * per-class debug switch.
     */
    private static final boolean debug = Termin3Application.isClassInDebugMode(RecurringActivity.class);
    /**
     * Listeners and dialogs change this one instance in place. The same instance is what
     * onSavePressed returns and what onSaveInstanceState stores.
     */
    private RecurringMetaEntity recurringMetaEntity;

    @BindView(R.id.id_a_recurring_recurring_spinner)
    ImageAndSpinnerAndButton confirmRecurringSpinner;

    /**
     * Built from RecurringUtil only on the first setup of the frequency spinner, and given to its
     * adapter; later resumes reuse the adapter.
     */
    private LinkedList<RecurringSpinnerItem> recurringList = null;

    @BindView(R.id.id_a_recurring_recurring_period_spinner)
    ImageAndSpinnerAndButton confirmRecurringPeriodSpinner;

    /**
     * Built from RecurringUtil only on the first setup of the end-rule spinner; its items carry
     * the keys "forever", "until_date" and "counter" that the listener switches on.
     */
    private LinkedList<RecurringPeriodSpinnerItem> recurringPeriodList = null;

    @BindView(R.id.id_a_recurring_date_left_right_start_date)
    DateLeftRight startDateLeftRight;

    @BindView(R.id.id_a_recurring_date_left_right_until_date)
    DateLeftRight untilDateLeftRight;

    @BindView(R.id.id_a_recurring_material_edit_text_occurrances)
    MaterialEditText occurrancesMaterialEditText;

    /**
     * Hidden while the frequency code is "once" and shown for any other code, so a single
     * occurrence offers no end rule.
     */
    @BindView(R.id.id_a_ll_recurring_until)
    LinearLayout untilLinearLayout;

    @BindView(R.id.id_a_tv_recurring_description)
    TextView recurringMetaDescription;

    /**
     * Shown only while the frequency is "custom". A click on it reaches onChooseCustom through the
     * generated binding.
     */
    @BindView(R.id.id_a_recurring_custom_freq)
    RelativeLayout customFreqLayout;

    @BindView(R.id.id_f_tv_recurring_custom_freq_summary)
    TextView customFreqSummary;

    // confirm fab
    @BindView(R.id.id_a_recurring_fab_confirm)
    FloatingActionButton fabConfirm;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before ButterKnife.bind, because binding looks up every annotated
        // field by id in the inflated view tree.
        setBasicContentView(this, R.layout.activity_recurring);

        // Fills all @BindView fields and the onChooseCustom click handler through
        // RecurringActivity_ViewBinding. A view missing from the layout fails here, not later.
        ButterKnife.bind(this);

        getToolbarTermin3().setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The arrow goes through onBackPressed, so it also closes the screen without returning a
        // result.
        getToolbarTermin3().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // set toolbar background
        getToolbarTermin3().setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.primary_color_darker)));

        LogUtil.log(debug, TAG, "RecurringActivity onCreate");
    }

    /**
     * Runs on every onResume, so each step must cope with running again. The spinner setups skip
     * adapter and listener creation once the component is initialized, and the date setups use
     * setupIfEmpty. The description goes first so the text view has content before any listener
     * refreshes it.
     */
    private void init() {
        setupRecurringMetaDescription();
        setupRecurringSpinner();
        setupRecurringPeriodSpinner();
        setupStartDateLeftRight();
        setupUntilDateLeftRight();
        setupOccuranceMaterialEditText();
        setupCustomFreqSummary();
    }

    @Override
    public void onBackPressed() {
        // No setResult call is made, so the caller gets the default RESULT_CANCELED and the edits
        // made here are dropped.
        finish();
    }


    /**
     * Only in counter mode is anything re-read here. In the other modes the listeners have already
     * written every change into the entity.
     */
    public void onSavePressed() {

        // extract occurances
        if ("counter".equals(recurringMetaEntity.getUntilType())) {
            if ((occurrancesMaterialEditText.getText() != null) && !occurrancesMaterialEditText.getText().equals("")) {

                occurrancesMaterialEditText.validateWith(new RegexpValidator("Only Integer Valid!", "\\d+"));

                // Blank or all-space input gives 0. A non-numeric value passes the validator call
                // and reaches parseInt; it, or a number above 2147483647, keeps the counter last
                // set by the text watcher, which the description shows.
                try {
                    int untilCounter = StringUtil.isEmpty(occurrancesMaterialEditText.getText().toString().trim()) ?
                            0 : Integer.parseInt(occurrancesMaterialEditText.getText().toString().trim());
                    recurringMetaEntity.setUntilCounter(untilCounter);
                } catch (NumberFormatException e) {
                    // the counter stays as it was
                }
            }
        }

        // The entity goes back under the same "RECURRING_META" key that start(Activity, ...) sends
        // it with, so one key serves both directions.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("RECURRING_META", recurringMetaEntity);
        // The extras go into the same Intent object that was handed to setResult, before finish()
        // is called.
        setResult(Activity.RESULT_OK, intent);
        intent.putExtras(bundle);
        finish();
    }


    /**
     * On the first run this installs the frequency items and the listener, then selects the
     * entity's frequency. On later runs, when the component reports isInitialized, it only
     * reselects that frequency.
     */
    private void setupRecurringSpinner() {

        if (confirmRecurringSpinner.isInitialized()) {
            initRecurringSpinner();
        } else {

            recurringList = RecurringUtil.getRecurringSpinnerItemLinkedList();
            confirmRecurringSpinner.setAdapterRecurring(recurringList);
            confirmRecurringSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The selected item is taken from the component's getSelectedData, not from
                    // the adapter position the callback receives.
                    RecurringSpinnerItem recurringEntity = (RecurringSpinnerItem) confirmRecurringSpinner.getSelectedData();
                    confirmRecurringSpinner.showRightLinearLayout(false);
                    // The frequency code is stored as it comes from the spinner item. The "once"
                    // and "custom" checks below compare against these codes.
                    recurringMetaEntity.setFrequency(recurringEntity.getRecurringFrequencyCode());
                    untilLinearLayout.setVisibility("once".equals(recurringEntity.getRecurringFrequencyCode()) ?
                            View.GONE : View.VISIBLE);
                    // The custom box is refreshed here because the new frequency may have switched
                    // to or from "custom".
                    setupCustomFreqSummary();
                    refreshRecurringMetaDescription();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            initRecurringSpinner();
        }
    }

    /**
     * With no entity the spinner keeps whatever it shows. Otherwise RecurringUtil maps the stored
     * frequency code to its spinner item.
     */
    private void initRecurringSpinner() {

        if (recurringMetaEntity != null) {
            confirmRecurringSpinner.setDataRecurring(
                    RecurringUtil.getRecurringSpinnerItem(recurringMetaEntity.getFrequency()));
        }
    }

    /**
     * Same two-way pattern as the frequency spinner: a first run installs the items and the
     * listener, and a later run only reselects the entity's end rule.
     */
    private void setupRecurringPeriodSpinner() {

        if (confirmRecurringPeriodSpinner.isInitialized()) {
            initRecurringPeriodSpinner();
        } else {

            recurringPeriodList = RecurringUtil.getRecurringPeriodEntityLinkedList();
            confirmRecurringPeriodSpinner.setAdapterRecurringPeriod(recurringPeriodList);
            confirmRecurringPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    RecurringPeriodSpinnerItem recurringPeriodEntity = (RecurringPeriodSpinnerItem) confirmRecurringPeriodSpinner.getSelectedData();

                    // A key outside the three cases leaves the end rule and the visibility
                    // unchanged, but still refreshes the description.
                    switch (recurringPeriodEntity.getKey()) {

                        case "forever":
                            showUntilComponentsByType("forever");
                            recurringMetaEntity.setUntilType("forever");
                            break;

                        case "until_date":
                            showUntilComponentsByType("until_date");
                            recurringMetaEntity.setUntilType("until_date");

                            // Choosing "until_date" with no end date stored sets today both in the
                            // picker and in the entity. The description and the saved result then
                            // show a concrete end day, not an empty one.
                            if (recurringMetaEntity.getEndDate() == null) {
                                // pre-populate, default today
                                untilDateLeftRight.setDate(DateUtil.today(), false);
                                recurringMetaEntity.setEndDate(DateUtil.today());
                            }
                            break;

                        case "counter":
                            showUntilComponentsByType("counter");
                            recurringMetaEntity.setUntilType("counter");
                            break;
                    }

                    // Each case has already refreshed the description through
                    // showUntilComponentsByType. This call also covers keys that match no case.
                    refreshRecurringMetaDescription();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            initRecurringPeriodSpinner();
        }
    }

    /**
     * Besides selecting the stored end rule, this also sets the matching visibility directly
     * rather than waiting for the selection listener.
     */
    private void initRecurringPeriodSpinner() {

        if (recurringMetaEntity != null) {
            confirmRecurringPeriodSpinner.setRecurringPeriodData(RecurringUtil.getRecurringPeriodSpinnerItem(
                    recurringMetaEntity.getUntilType()));
            showUntilComponentsByType(recurringMetaEntity.getUntilType());
        }
    }

    /**
     * Shows at most one of the until-date picker and the occurrence field: "forever" hides both,
     * "until_date" shows the picker, and "counter" shows the field. Any other string changes no
     * visibility. A null untilType throws NullPointerException, because a switch on a String needs
     * a non-null value.
     */
    private void showUntilComponentsByType(String untilType) {

        switch (untilType) {

            case "forever":
                // Each case also collapses the right-hand part of the frequency spinner.
                confirmRecurringSpinner.showRightLinearLayout(false);
                untilDateLeftRight.setVisibility(View.GONE);
                occurrancesMaterialEditText.setVisibility(View.GONE);
                break;

            case "until_date":
                confirmRecurringSpinner.showRightLinearLayout(false);
                untilDateLeftRight.setVisibility(View.VISIBLE);
                occurrancesMaterialEditText.setVisibility(View.GONE);
                break;

            case "counter":
                confirmRecurringSpinner.showRightLinearLayout(false);
                untilDateLeftRight.setVisibility(View.GONE);
                occurrancesMaterialEditText.setVisibility(View.VISIBLE);
                break;
        }

        // This runs even when the type matched no case, so the description still follows the
        // entity.
        refreshRecurringMetaDescription();
    }

    /**
     * setupIfEmpty gives the picker its first date and listener. A new start date is stored in the
     * entity, shown again without its time of day, checked again for overlap and then described.
     */
    private void setupStartDateLeftRight() {
        startDateLeftRight.setupIfEmpty(recurringMetaEntity.getStartDate(), null,
                new DateLeftRight.DateLeftRightListener() {
                    @Override
                    public void onDateChanged(Date selectedDate) {
                        recurringMetaEntity.setStartDate(selectedDate);
                        // trimTime drops the time of day, so the picker shows only the calendar
                        // day. For example, a date at 14:30 is shown as that day at midnight.
                        startDateLeftRight.setDate(DateUtil.trimTime(recurringMetaEntity.getStartDate()), false);
                        updateColorsAndMessageForCurrentTermin();
                        refreshRecurringMetaDescription();
                    }

                    @Override
                    public void onTimeChanged(Date startTime, Date endTime) {
                        // not used
                    }
                });

        // This runs on every resume, even when setupIfEmpty left the picker as it was, so the
        // picker and the overlap colour match the entity after returning to the screen.
        startDateLeftRight.setDate(DateUtil.trimTime(recurringMetaEntity.getStartDate()), false);
        updateColorsAndMessageForCurrentTermin();
        refreshRecurringMetaDescription();
    }

    /**
     * Works like the start-date setup, but it does not check for overlap, and it only sets the
     * picker when an end date exists.
     */
    private void setupUntilDateLeftRight() {
        untilDateLeftRight.setupIfEmpty(recurringMetaEntity.getEndDate(), null,
                new DateLeftRight.DateLeftRightListener() {
                    @Override
                    public void onDateChanged(Date selectedDate) {
                        recurringMetaEntity.setEndDate(selectedDate);
                        untilDateLeftRight.setDate(DateUtil.trimTime(recurringMetaEntity.getEndDate()), false);
                        refreshRecurringMetaDescription();
                    }

                    @Override
                    public void onTimeChanged(Date startTime, Date endTime) {
                        // not used
                    }
                });

        // With no end date the picker keeps whatever setupIfEmpty gave it. The "until_date" branch
        // of the end-rule listener fills in today later.
        if (recurringMetaEntity.getEndDate() != null) {
            untilDateLeftRight.setDate(DateUtil.trimTime(recurringMetaEntity.getEndDate()), false);
        }

        refreshRecurringMetaDescription();
    }

    /**
     * On a new thread, asks CouchDbFacade whether terminEntity overlaps. Then, on the main thread,
     * the start picker's time period turns red for an overlap and dark grey otherwise.
     */
    private void updateColorsAndMessageForCurrentTermin() {

        Observable<Boolean> observable = Observable
                .create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                try {
                                    boolean isOverlapping = CouchDbFacade.getInstance().isTerminOverlaping(terminEntity);
                                    subscriber.onNext(isOverlapping);
                                    subscriber.onCompleted();

                                } catch (Exception e) {
                                    // A failed lookup is reported, then passed to onError, which
                                    // only logs it. The period colour then stays as it was.
                                    LogUtil.reportToDevelopers(e);
                                    subscriber.onError(e);
                                }
                            }
                        }
                );

        observable
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Boolean>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "Rx error: " + e.getMessage());
                    }

                    @Override
                    public void onNext(Boolean overlapping) {

                        // refresh color of the time period
                        if (overlapping) {
                            LogUtil.log(debug, TAG, "OVERLAPING DETECTED for termin: "
                                    + terminEntity.getId());

                            startDateLeftRight.setTimePeriodColor(Color.RED);
                        } else {
                            LogUtil.log(debug, TAG, "OVERLAPING NOT DETECTED for termin: "
                                    + terminEntity.getId());

                            startDateLeftRight.setTimePeriodColor(Color.DKGRAY);
                        }
                    }
                });
    }

    private void setupOccuranceMaterialEditText() {

        // A stored counter of 5, for example, shows as "5". With no counter stored, the field
        // keeps its current text.
        if (recurringMetaEntity.getUntilCounter() != null) {
            occurrancesMaterialEditText.setText(Integer.toString(recurringMetaEntity.getUntilCounter()));
            refreshRecurringMetaDescription();
        }

        // Added only after the prefill above, so setting the initial text does not pass through
        // this watcher.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                LogUtil.log(debug, TAG, "beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                LogUtil.log(debug, TAG, "onTextChanged");

                // Digits are parsed on every keystroke. Non-digits or overflow, like clearing the
                // field, keep the last counter.
                if (s.toString() != null && !s.toString().equals("")) {
                    try {
                        recurringMetaEntity.setUntilCounter(Integer.parseInt(s.toString()));
                    } catch (NumberFormatException e) {
                        // the counter stays as it was
                    }
                }

                // The description is rebuilt even when the input was ignored, so it shows the
                // counter the entity really holds.
                refreshRecurringMetaDescription();
            }

            @Override
            public void afterTextChanged(Editable s) {
                LogUtil.log(debug, TAG, "afterTextChanged");
            }
        };

        // A watcher is added each time init() runs this method.
        occurrancesMaterialEditText.addTextChangedListener(textWatcher);
    }

    /**
     * Unlike refreshRecurringMetaDescription, this writes a "No description" placeholder when
     * there is no entity.
     */
    private void setupRecurringMetaDescription() {

        if (recurringMetaEntity != null) {
            recurringMetaDescription.setText(
                    StringUtil.fromHtml(RecurringHelper.generateDescription(
                            this,
                            recurringMetaEntity
                    ))
            );
        } else {
            recurringMetaDescription.setText("No description");
        }
    }

    /**
     * With no entity, the text shown before is left as it is. RecurringHelper builds HTML from the
     * entity's current fields, and StringUtil.fromHtml turns it into styled text.
     */
    private void refreshRecurringMetaDescription() {
        if (recurringMetaEntity != null) {
            recurringMetaDescription.setText(
                    StringUtil.fromHtml(RecurringHelper.generateDescription(
                            this,
                            recurringMetaEntity
                    ))
            );
        }
    }

    /**
     * Sends the entity under "RECURRING_META" with request code 12, so the caller's result handler
     * can tell this screen's answer apart from others. With FLAG_ACTIVITY_SINGLE_TOP, an instance
     * already on top receives the intent instead of a new one being created.
     */
    public static void start(Activity activity, RecurringMetaEntity recurringMetaEntity) {
        Intent intent = new Intent(activity, RecurringActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("RECURRING_META", recurringMetaEntity);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, 12);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // init() repopulates every view from the entity on each resume, including the first one
        // after onCreate.
        init();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // serialize model object
        if (recurringMetaEntity != null) {
            // Uses the same key that restoreFromBundle reads, so the edited entity survives the
            // activity being recreated.
            savedInstanceState.putParcelable("RECURRING_META",  recurringMetaEntity);
        }
    }

    @Override
    protected void restoreFromBundle(Bundle savedInstanceState) {
        // A null bundle leaves the field unchanged. Otherwise the field becomes whatever is stored
        // under "RECURRING_META", which may be null if nothing was stored.
        super.restoreFromBundle(savedInstanceState);

        // was there a previous creation that we can restore
        if (savedInstanceState != null) {

            // de-serialize model object
            recurringMetaEntity = savedInstanceState.getParcelable("RECURRING_META");
        }
    }

    @Override
    protected boolean redirectToHomeIfDbNotInitialized() {
        return true;
    }

    @Override
    protected boolean isHeaderVisible() {
        return true;
    }

    @Override
    protected boolean isDrawerVisible() {
        return false;
    }

    @Override
    protected String getScreenName() {
        return "Recurring";
    }

    /**
     * Unlike start(Activity, ...), this puts nothing under "RECURRING_META" and uses
     * startActivity, so no result is delivered to the caller.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, RecurringActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // custom toolbar menu
        showMenuOption(R.id.id_menu_action_save);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // save menu choice
        if (item.getItemId() == R.id.id_menu_action_save) {

            onSavePressed();
            result = true;

            // others (such as drawer)
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @OnClick(R.id.id_a_recurring_custom_freq)
    public void onChooseCustom(View view) {

        // The dialog opens only when CodeUtil.canShowDialog allows it. The custom days, weeks and
        // months must be non-null here, since toString is called on each before they are written
        // to shared preferences.
        if (CodeUtil.canShowDialog(this)) {
            // store current custom values in shared prefs
            SharedPrefsUtil.putString(this, "key_duration_days", recurringMetaEntity.getCustomDays().toString());
            SharedPrefsUtil.putString(this, "key_duration_weeks", recurringMetaEntity.getCustomWeeks().toString());
            SharedPrefsUtil.putString(this, "key_duration_months", recurringMetaEntity.getCustomMonths().toString());

            new MaterialDialog.Builder(this)
                    .title(R.string.recurring_custom_dialog_title)
                    .customView(R.layout.dialog_recurring_custom, false)
                    .positiveText(R.string.general_done)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            // The cast needs the root of dialog_recurring_custom to be a Duration
                            // view. Its three values replace the entity's custom values only when
                            // Done is pressed.
                            Duration duration = (Duration) dialog.getCustomView();

                            recurringMetaEntity.setCustomDays(duration.getDurationDays());
                            recurringMetaEntity.setCustomWeeks(duration.getDurationWeeks());
                            recurringMetaEntity.setCustomMonths(duration.getDurationMonths());

                            // The summary and the description are refreshed only after the new
                            // values are stored, so both show the confirmed values.
                            setupCustomFreqSummary();
                            refreshRecurringMetaDescription();
                        }
                    })
                    .show();

            // send google analytics event
            LogUtil.sendGoogleAnalytics(null,
                    getApplication(),
                    new HitBuilders.EventBuilder()
                            .setCategory("Recurring")
                            .setAction("Choose custom")
                            .build());
        }
    }

    /**
     * Setup summary in cutom frequency box (Every X days etc.)
     */
    private void setupCustomFreqSummary() {
        customFreqLayout.setVisibility(
                "custom".equals(recurringMetaEntity.getFrequency())
                        ? View.VISIBLE
                        : View.GONE);

        // The summary text is set even while the box is hidden, so it is already current when the
        // frequency switches to "custom".
        customFreqSummary.setText(RecurringHelper.getCustomRecurringDescHumanFriendly(this, recurringMetaEntity));
    }
}
