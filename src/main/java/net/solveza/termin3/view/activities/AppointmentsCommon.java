/*
 * Shows the confirmed appointments of one selected staff member for one day in a time panel, and
 * keeps the date arrows, the date scroller, the staff spinner and the panel showing the same day.
 * On each resume, init wires the views, each guarded by a check on whether it is already set up,
 * and fills the staff spinner; initDateAndTime then picks a day only if none is set yet. Every day
 * change goes through changeDateForTermin, which stores the day and calls reloadTerminPanelItems.
 * That method queries and lays out the appointments on a new thread and adds the finished items to
 * the panel on the main thread. Subclasses decide through isConfirmedTerminClickable whether those
 * items react to taps.
 */
package net.solveza.termin3.view.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import butterknife.BindView;

import com.trello.rxlifecycle.ActivityEvent;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.eventbus.NewTerminConfirmedEvent;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.helpers.TerminHelper;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.ProgressUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.components.DateLeftRight;
import net.solveza.termin3.view.components.ImageAndSpinnerAndButton;
import net.solveza.termin3.view.components.datescroller.DateScroller;
import net.solveza.termin3.view.components.terminpanel.ScrollViewLockable;
import net.solveza.termin3.view.components.terminpanel.TerminItem;
import net.solveza.termin3.view.components.terminpanel.TerminPanelTraversal;
import net.solveza.termin3.view.components.terminpanel.TerminPanelViewGroup;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class AppointmentsCommon extends Termin3Activity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected static final String BUNDLE_APPOINTMENT_DATE = "APPOINTMENT_DATE";
    private static final String TAG = LogUtil.calculateTag(AppointmentsCommon.class);
    /**
     * The day on screen, always passed through DateUtil.trimTime by changeDateForTermin; it stays
     * null until the first day is chosen, which is the test initDateAndTime uses. The background
     * query thread also reads it.
     */
    protected Date dateForTermin;

    @BindView(R.id.id_a_staff_spinner)
    ImageAndSpinnerAndButton staffSpinner;
    @BindView(R.id.id_a_date_left_right)
    DateLeftRight dateLeftRight;
    @BindView(R.id.id_a_date_scroller)
    DateScroller dateScroller;
    @BindView(R.id.id_a_termin_panel_scroller)
    ScrollViewLockable terminPanelScroller;
    @BindView(R.id.id_a_termin_panel)
    TerminPanelViewGroup terminPanel;
    @BindView(R.id.id_a_termin_panel_progress)
    protected ProgressBar progressBar;

    /**
     * Filled by the background staff query; setupStaffSpinner reuses it instead of querying again
     * while the spinner stays initialized, until a staff edit returns and drops it.
     */
    private LinkedList<StaffEntity> staffList;
    /**
     * The pending panel load. reloadTerminPanelItems cancels it before starting another, so an
     * older, slower query cannot add its items after a newer one has run.
     */
    private Subscription terminPanelSubscription;
    /**
     * Day last shown, as read from shared preferences by initDateAndTime; 0 means none was stored.
     */
    private long sharedPreffsDate;
    private float sharedPreffsTime;

    /**
     * Date views and panel listeners are set up before the spinner, because the spinner path can
     * call reloadTerminPanelItems, which uses the panel.
     */
    protected void init() {
        setupDateLeftRight();
        setupDateScroller();
        setupTerminPanel();
        setupStaffSpinner();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        init();
        // If the staff list is still loading, the reload started by this date change finds no
        // selected staff and does nothing. The staff callback then reloads, because by that time
        // the day is set.
        initDateAndTime();
    }

    /**
     * invoked when the activity may be temporarily destroyed,
     * save the instance state here
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * this method is invoked after onStart() when the activity
     * is re-initialized from a previously saved state,
     * so all of your state data that you might want to restore
     * from a saved Bundle during onCreate()
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Acts only while no day is set. The default is today, or the next day once the current hour
     * has reached the closing time. Example: closing time is 18.0 and getTimeAsFloat gives 18.6
     * for now; the floor is 18, and 18 >= 18 gives the next day. A stored day replaces either
     * choice.
     */
    private void initDateAndTime(){
        if(dateForTermin == null){
            sharedPreffsDate = SharedPrefsUtil.getLong(this, "key_termin_panel_date", 0L);
            sharedPreffsTime = 0;

            // calculate default date and time
            float currentTime = (float) Math.floor(DateUtil.getTimeAsFloat(new Date()));
            float timeClose = orgEntity.getWorkingHoursToAsFloat();

            Date newDate = new Date();
            if(currentTime >= timeClose){
                // if the closing time is behind current time, show next day
                newDate = DateUtil.addDays(newDate, 1);
            }

            // A stored day wins over the computed default, even when it lies in the past.
            if(sharedPreffsDate != 0){
                newDate = new Date(sharedPreffsDate);
            }
            changeDateForTermin(newDate);
        }
    }

    /**
     * With an initialized spinner and a cached list, the spinner is only preselected again.
     * Otherwise staff are loaded on a new thread while the central progress indicator is shown,
     * and the indicator is hidden on completion or on error. Binding until DESTROY drops a result
     * that arrives after the activity is destroyed.
     */
    protected void setupStaffSpinner() {
        if (staffSpinner.isInitialized() && !CodeUtil.isEmpty(staffList)) {
            initStaffSpinner();
        } else {
            Observable<LinkedList<StaffEntity>> obs = Observable.create(new Observable.OnSubscribe<LinkedList<StaffEntity>>() {
                @Override
                public void call(Subscriber<? super LinkedList<StaffEntity>> subscriber) {
                    try {
                        // Any failure is reported and passed on to onError, which only logs it and
                        // hides the progress, so the spinner keeps its previous content.
                        subscriber.onNext(CouchDbFacade.getInstance().getStaffAll());
                        subscriber.onCompleted();
                    } catch (Exception e){
                        LogUtil.reportToDevelopers(e);
                        subscriber.onError(e);
                    }
                }
            });

            ProgressUtil.showProgressCentral(this);
            obs.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(this.<LinkedList<StaffEntity>>bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribe(new Subscriber<LinkedList<StaffEntity>>() {
                        @Override
                        public void onCompleted() {
                            ProgressUtil.hideProgressCentral(AppointmentsCommon.this);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.d(TAG, "Rx error: " + e.getLocalizedMessage());
                            ProgressUtil.hideProgressCentral(AppointmentsCommon.this);
                        }

                        @Override
                        public void onNext(LinkedList<StaffEntity> staff) {
                            // Cached so that the next resume reuses it instead of querying again.
                            AppointmentsCommon.this.staffList    = staff;

                            staffSpinner.setAdapterStaff(staffList);
                            staffSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // While an appointment entity is held by the activity, picking
                                    // a staff member replaces that entity's staff with the one
                                    // selected. The panel then shows the new staff member's day in
                                    // either case.
                                    if (terminEntity != null) {
                                        terminEntity.clearStaff();
                                        terminEntity.addStaff((StaffEntity) staffSpinner.getSelectedData());
                                    }
                                    reloadTerminPanelItems();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });

                            initStaffSpinner();
                        }
                    });
        }
    }

    /**
     * Preselects the first staff member of the held appointment entity if it has one, otherwise
     * the first loaded staff member. The panel reloads only once a day is set, because the query
     * needs the date.
     */
    private void initStaffSpinner(){
        if (terminEntity != null && !CodeUtil.isEmpty(terminEntity.getStaff())) {
            staffSpinner.setDataStaff(terminEntity.getStaff().get(0));

        } else {
            staffSpinner.setDataStaff(staffList.get(0));
        }

        if (dateForTermin != null) {
            reloadTerminPanelItems();
        }
    }

    private void setupDateLeftRight() {
        // Only date changes are acted on; time changes from this control are ignored.
        dateLeftRight.setupIfEmpty(null, null, new DateLeftRight.DateLeftRightListener() {
            @Override
            public void onDateChanged(Date date) {
                changeDateForTermin(date);
            }

            @Override
            public void onTimeChanged(Date startTime, Date endTime) {
            }
        });
    }

    private void setupDateScroller() {
        if (!dateScroller.isInitialized()) {
            dateScroller.setup(new DateScroller.DateScrollerListener() {
                @Override
                public void onDateChanged(Date date) {
                    changeDateForTermin(date);
                }
            });
        }
    }

    protected void setupTerminPanel() {
        if (!terminPanel.isInitialized()) {
            terminPanel.setListener(new TerminPanelViewGroup.TerminPanelListener() {
                @Override
                public void onSwipe(int direction) {
                    // The swipe direction is added as a number of days, so -1 shows the previous
                    // day.
                    changeDateForTermin(DateUtil.addDays(dateForTermin, direction));
                }

                @Override
                public void onTimeSelected(float clickedTime) {
                }

                @Override
                public void onDataChanged() {
                    reloadTerminPanelItems();
                }
            });

            terminPanel.setScroller(terminPanelScroller);
        }
    }

    /**
     * A day equal to the current one does nothing. Because dateForTermin is updated before the
     * date views are set, a view that reports the new date back hits this check and stops, so no
     * second reload or preference write follows.
     */
    protected void changeDateForTermin(Date date) {
        if (!DateUtil.isSameDay(date, dateForTermin)) {
            dateForTermin = DateUtil.trimTime(date);

            dateLeftRight.setDate(dateForTermin, false);
            dateScroller.setDate(dateForTermin);

            reloadTerminPanelItems();
            // Stored so that initDateAndTime can restore this day when dateForTermin is null
            // again.
            SharedPrefsUtil.putLong(this, "key_termin_panel_date", dateForTermin.getTime());
        }
    }

    /**
     * Does nothing while no staff member is selected. The visible range is the working hours,
     * widened to whole hours, unless the extend preference is on; then it is 0 to 24. Example:
     * working hours 8.5 to 17.25 give 8 and 18. Each bound is passed together with the
     * working-hours bound.
     */
    protected void reloadTerminPanelItems() {
        if (staffSpinner.getSelectedData() != null) {

            boolean displayWorkingHoursOnly = !SharedPrefsUtil.getBoolean(this, "pref_extend_working_hours", false);
            int tmpPosMin = displayWorkingHoursOnly ? (int) Math.floor(orgEntity.getWorkingHoursFromAsFloat()) : 0;
            int tmpPosMax = displayWorkingHoursOnly ? (int) Math.ceil(orgEntity.getWorkingHoursToAsFloat()) : 24;

            terminPanel.setTimeMin(tmpPosMin, (int) Math.floor(orgEntity.getWorkingHoursFromAsFloat()));
            terminPanel.setTimeMax(tmpPosMax, (int) Math.ceil(orgEntity.getWorkingHoursToAsFloat()));

            // The old items and any pending load are removed first, and progress is shown until
            // the new load completes or fails.
            terminPanel.removeAllViews();
            progressBar.setVisibility(View.VISIBLE);
            if (terminPanelSubscription != null) {
                terminPanelSubscription.unsubscribe();
                terminPanelSubscription = null;
            }

            Observable<List<TerminItem>> obs = Observable.create(new Observable.OnSubscribe<List<TerminItem>>() {
                @Override
                public void call(Subscriber<? super List<TerminItem>> subscriber) {
                    // This range starts at 0 to 24 whatever the displayed range is, and it is
                    // passed only to TerminPanelTraversal.
                    int tmpPosMin = 0;
                    int tmpPosMax = 24;

                    try {
                        // The selected staff member and the date are read on the background
                        // thread, at the moment the query runs.
                        List<TerminEntity> termini = TerminHelper.findAppointmentsForDate((StaffEntity) staffSpinner.getSelectedData(), dateForTermin);
                        List<TerminItem> terminItemList = new LinkedList<>();

                        for (TerminEntity t : termini) {
                            // Each appointment has its own try, so a record that fails is reported
                            // and skipped while the others are still shown.
                            try {
                                // Once cancelled, the loop returns at once, and neither onNext nor
                                // onCompleted is called.
                                if (subscriber.isUnsubscribed()) {
                                    return;
                                }

                                // Only confirmed appointments become panel items; change tracking
                                // is started on each one before it is wrapped.
                                if (t.isConfirmed()) {
                                    t.startChangeTrackingIfNot();
                                    TerminItem ti = TerminItem.createTerminItem(
                                            dateForTermin,
                                            AppointmentsCommon.this,
                                            t,
                                            1,
                                            isConfirmedTerminClickable());

                                    if (ti != null) {
                                        terminItemList.add(ti);

                                        // expand terminPanel rectangle when there is a termin behind last hour
                                        if (DateUtil.isSameDay(dateForTermin, t.getTimeStart()) && !DateUtil.isSameDay(dateForTermin, t.getTimeEnd())) {
                                            tmpPosMax = Math.max(tmpPosMax, 37);
                                        }

                                        // expand terminPanel rectangle when there is a termin before first hour
                                        if (DateUtil.isSameDay(dateForTermin, t.getTimeEnd()) && !DateUtil.isSameDay(dateForTermin, t.getTimeStart())) {
                                            tmpPosMin = Math.min(tmpPosMin, -13);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Termin reading error: " + e.getLocalizedMessage());
                                LogUtil.reportToDevelopers(e);
                            }
                        }

                        // resolve overlapping termin items
                        TerminPanelTraversal tpt = new TerminPanelTraversal(terminItemList, tmpPosMin, tmpPosMax);
                        tpt.calculateOverlapping();

                        subscriber.onNext(terminItemList);
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        LogUtil.reportToDevelopers(e);
                        subscriber.onError(e);
                    }
                }
            });

            terminPanelSubscription = obs.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(this.<List<TerminItem>>bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribe(new Subscriber<List<TerminItem>>() {
                        @Override
                        public void onCompleted() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.d(TAG, "Rx error: " + e.getLocalizedMessage());
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onNext(List<TerminItem> terminItemList) {
                            // as onNext is executed in the main (UI) thread,
                            // all preparations are made in the background observable,
                            // here come only UI changes

                            for (TerminItem ti : terminItemList) {
                                ti.createGestureDetector();
                            }

                            terminPanel.addTerminItemList(terminItemList);
                            // Scrolling waits until the items are in the panel, since
                            // positionToTime reads the first appointment's start from it.
                            positionToTime(dateForTermin);
                        }
                    });
        }
    }

    /**
     * Scrolls to the hour of the first appointment, except when the given day is today and the
     * current hour lies within opening hours; then it scrolls to the current hour. Example: open
     * 8, close 18, now 10:45 gives currentTime 10, so the panel scrolls to 10.
     */
    private void positionToTime(Date date) {
        float currentTime = (float) Math.floor(DateUtil.getTimeAsFloat(new Date()));
        float timeOpen  = orgEntity.getWorkingHoursFromAsFloat();
        float timeClose = orgEntity.getWorkingHoursToAsFloat();
        float timeToPosition = terminPanel.getFirstTerminStartTime();

        if (DateUtil.isSameDay(new Date(), date) && currentTime >= timeOpen && currentTime < timeClose) {
            timeToPosition = currentTime;
        }

        terminPanel.scrollToTime((float) Math.floor(timeToPosition));
    }

    /**
     * The work is moved onto the UI thread, and the panel reloads only when the confirmed
     * appointment starts on the day being shown.
     */
    public void onEvent(final NewTerminConfirmedEvent event) {
        Log.d(TAG, "EVENT DETECTED: NewTerminConfirmedEvent" + (event.terminEntity.getClient() != null ? event.terminEntity.getClient().getName() : null));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DateUtil.isSameDay(event.terminEntity.getTimeStart(), dateForTermin)) {
                    reloadTerminPanelItems();
                }
            }
        });
    }

    public abstract boolean isConfirmedTerminClickable();

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // displaying extended working hours in the appontments option was changed
        if (key.equals("pref_extend_working_hours")) {
            // The visible hour range depends on this preference, so the panel is rebuilt with the
            // new bounds.
            reloadTerminPanelItems();
        }

        // week start day has changed
        if (key.equals("pref_week_start_day")) {
            dateScroller.resetWeekStartDay();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK, request code 10 only reloads the panel, while 11 also fetches the staff
        // list again; other codes and other results change nothing here.
        switch (requestCode){
            case 10:{
                if (resultCode == RESULT_OK) {
                    reloadTerminPanelItems();
                }
                break;
            }

            case 11:{
                if (resultCode == RESULT_OK) {
                    // The cached list is dropped so the staff list is loaded again with the
                    // added or changed staff.
                    staffList = null;
                    setupStaffSpinner();
                }
                break;
            }
        }
    }
}
