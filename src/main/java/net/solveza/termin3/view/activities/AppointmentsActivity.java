/*
 * Main appointments screen: it shows the termin panel for one date, changes that date when the
 * panel is swiped, and opens the add-appointment flow from a floating button. onCreate binds the
 * views, asks for permissions and starts the asynchronous user-stats update. The panel setup
 * inherited from AppointmentsCommon is extended with a listener that turns swipes into date
 * changes and data changes into a reload. Static starters open the screen either on top of the
 * current stack or as the only entry of a fresh task, and one variant first clears the stored
 * panel date.
 */
package net.solveza.termin3.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.helpers.BackgroundTaskHelper;
import net.solveza.termin3.model.couchdb.helpers.LicenceHelper;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.PermissionsUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.components.terminpanel.TerminPanelViewGroup;

/**
 * Activity used to view appointments and add new ones
 */

public class AppointmentsActivity extends AppointmentsCommon {
    private static final String TAG = LogUtil.calculateTag(AppointmentsActivity.class);

    @BindView(R.id.id_a_fab_add_termin)
    FloatingActionButton fabNewTermin;

    // ============= Lifecycle events =================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialization
        setBasicContentView(this, R.layout.activity_appointments);
        ButterKnife.bind(this);
        PermissionsUtil.askForPermissions(this);
        BackgroundTaskHelper.updateUserStatsAsync(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The colour is parsed from a hex string on each onStart, so it is reapplied whenever the
        // screen becomes visible again.
        getToolbarTermin3().setBackground(new ColorDrawable(Color.parseColor("#e7a300")));
    }

    // ============= Common setup settings =================

    @Override
    public boolean isConfirmedTerminClickable() {
        return true;
    }

    @Override
    protected void setupTerminPanel() {
        // The isInitialized guard keeps repeated calls from re-running the base setup or replacing
        // the listener.
        if (!terminPanel.isInitialized()) {
            super.setupTerminPanel();
            terminPanel.setListener(new TerminPanelViewGroup.TerminPanelListener() {
                @Override
                public void onSwipe(int direction) { // swipe through days
                    // Change date
                    changeDateForTermin(DateUtil.addDays(dateForTermin, direction));
                }

                @Override
                public void onTimeSelected(float selectedTime) {
                    // nothing here
                }

                @Override
                public void onDataChanged() {
                    // Any change reported by the panel triggers a full reload of its items for the
                    // current date.
                    reloadTerminPanelItems();
                }
            });
        }
    }

    // ============= Custom - UI Events =================

    @OnClick(R.id.id_a_fab_add_termin)
    public void onFabClick(View v) {
        // When the licence check refuses, nothing happens; the analytics event is sent only after
        // the service chooser has been started.
        if (LicenceHelper.appointmentCanBeAdded(this, orgEntity)) {
            ServiceChooseActivity.start(this);

            // Tracking
            LogUtil.sendGoogleAnalytics(
                    null,
                    getApplication(),
                    new HitBuilders.EventBuilder()
                            .setCategory("Appointment")
                            .setAction("Add New Appointment")
                            .build()
            );
        }
    }

    // ============ Static methods ================

    public static void startAsNewTask(Context context) {
        Intent intent = new Intent(context, AppointmentsActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the existing task so this activity becomes its
        // only entry, and NEW_TASK also allows a start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void startForTodayAsNewTask(Context context) {
        // Initially start for current date
        SharedPrefsUtil.remove(context, "key_termin_panel_date");

        Intent intent = new Intent(context, AppointmentsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, AppointmentsActivity.class);
        // SINGLE_TOP reuses an instance already at the top of the stack instead of placing a
        // second one above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    // ============= Activity Overriding =======================

    @Override
    protected boolean isDrawerVisible() {
        return true;
    }

    @Override
    protected String getScreenName() {
        return "View Appointments";
    }

    @Override
    protected boolean isHeaderVisible() {
        return true;
    }

    @Override
    protected boolean redirectToHomeIfDbNotInitialized() {
        return true;
    }

    // ============= Actionbar methods =================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The base menu entries are hidden first, leaving search as the only entry this screen
        // turns on.
        super.hideDefaultMenuOptions();
        showMenuOption(R.id.id_menu_action_search);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Search opens SmartSearchActivity; every other item falls through to the base class
        // handling.
        if (item.getItemId() == R.id.id_menu_action_search) {
            SmartSearchActivity.start(this);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
