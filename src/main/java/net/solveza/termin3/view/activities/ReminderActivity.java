/*
 * Chooses one of three layouts from the "SCREEN" extra: a tab pager for reminders grouped by
 * status, or a single container holding either the reminder form or the reminder list fragment.
 * The reminder travels as "REMINDER_ID" in the launching intent and in saved state. The base
 * onCreate calls restoreFromBundle before the body here runs, and that call turns the id back into
 * reminderEntity. When a termin arrives without a reminder, a default reminder is built before the
 * first fragment is shown. Public accessors expose the reminder and the termin, and the two goTo
 * methods swap the shown fragment.
 */
package net.solveza.termin3.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.ReminderEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.helpers.ReminderHelper;
import net.solveza.termin3.view.adapters.ReminderTabViewPagerAdapter;
import net.solveza.termin3.view.components.tabs.SlidingTabLayout;
import net.solveza.termin3.view.fragments.ReminderFragment;
import net.solveza.termin3.view.fragments.ReminderListFragment;

/**
 * Hosts the reminder screens: one reminder ("SCREEN_REMINDER"), the reminders of a termin
 * ("SCREEN_REMINDER_LIST") or all reminders in tabs by status ("SCREEN_REMINDERS_BY_STATUS").
 * The termin is read by Termin3Activity into terminEntity.
 */
public class ReminderActivity extends Termin3Activity {

    /**
     * Value of the "SCREEN" extra that selects the status tabs; the other two screen names are
     * compared as literals.
     */
    public static final String SCREEN_REMINDERS_BY_STATUS = "SCREEN_REMINDERS_BY_STATUS";

    /**
     * Set from "REMINDER_ID" by restoreFromBundle during super.onCreate, or built below; it stays
     * null on the status tabs unless an id was passed.
     */
    private ReminderEntity reminderEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when started without a screen. The equals calls accept a null argument, so null
        // falls through to the single reminder form.
        String screen = getIntent().getStringExtra("SCREEN");
        if (SCREEN_REMINDERS_BY_STATUS.equals(screen)) {
            setBasicContentView(this, R.layout.activity_reminders_by_status);
            setTitle(R.string.activity_reminder_main_title);
            ViewPager viewPager = (ViewPager) findViewById(R.id.id_a_vp_reminders_pager);
            viewPager.setAdapter(new ReminderTabViewPagerAdapter(getSupportFragmentManager(), this));
            SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.id_a_st_reminder_tabs);
            // Tabs share the strip width equally instead of sizing to their titles.
            slidingTabLayout.setDistributeEvenly(true);
            slidingTabLayout.setViewPager(viewPager);
        } else {
            setBasicContentView(this, R.layout.activity_reminder);
            // Only a reminder that was not restored from an id is replaced. The literals "sms" and
            // "client" go to the helper as they stand. A default reminder whose getId is null is
            // not restored after a restart, so it is built again here.
            if (reminderEntity == null && terminEntity != null) {
                reminderEntity = ReminderHelper.createDefaultReminder(this, terminEntity, "sms", "client", false);
            }
            // After a restart the fragment manager restores the shown fragment
            if (savedInstanceState == null) {
                if ("SCREEN_REMINDER_LIST".equals(screen)) {
                    goToReminderListFragment();
                } else {
                    goToReminderFragment();
                }
            }
        }

        // Runs for every screen variant, so setBasicContentView must already have set the toolbar;
        // the arrow acts like the back key.
        getToolbarTermin3().setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        getToolbarTermin3().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * The reminder travels by id, because a parcelled ReminderEntity arrives empty.
     */
    @Override
    protected void restoreFromBundle(Bundle savedInstanceState) {
        super.restoreFromBundle(savedInstanceState);
        // The base class also passes the launching intent's extras here, so a "REMINDER_ID" put by
        // start is read the same way as one from saved state.
        if (savedInstanceState != null && savedInstanceState.getString("REMINDER_ID") != null) {
            reminderEntity = CouchDbFacade.getInstance().getReminderById(savedInstanceState.getString("REMINDER_ID"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Nothing is stored while reminderEntity is null. A reminder without an id stores null,
        // which restoreFromBundle ignores.
        if (reminderEntity != null) {
            savedInstanceState.putString("REMINDER_ID", reminderEntity.getId());
        }
    }

    public ReminderEntity getReminderEntity() {
        return reminderEntity;
    }

    public void setReminderEntity(ReminderEntity reminderEntity) {
        this.reminderEntity = reminderEntity;
    }

    /**
     * The termin as restored by the base class: the parcel for an unsaved termin, otherwise
     * reloaded by id.
     */
    public TerminEntity getTerminOriginal() {
        return terminEntity;
    }

    public void goToReminderFragment() {
        showFragment(new ReminderFragment());
    }

    public void goToReminderListFragment() {
        showFragment(new ReminderListFragment());
    }

    /**
     * replace drops whatever fragment the container held. No back stack entry is added, so Back
     * leaves the activity instead of returning to the previous fragment.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.id_a_fl_reminder_container, fragment).commit();
        // The fragments show their menu items in onCreateOptionsMenu
        invalidateOptionsMenu();
    }

    /**
     * reminderEntity may be null (a new reminder is created), and so may terminEntity on the
     * status tabs. Like ConfirmActivity.start, only a termin without id travels as a whole.
     */
    public static void start(Context context, ReminderEntity reminderEntity, TerminEntity terminEntity, String screen) {
        Intent intent = new Intent(context, ReminderActivity.class);
        // A reminder is sent only by its id and reloaded in restoreFromBundle.
        if (reminderEntity != null) {
            intent.putExtra("REMINDER_ID", reminderEntity.getId());
        }
        if (terminEntity != null) {
            // The id is always put, even when null; the base class prefers the parcel whenever
            // both are present.
            intent.putExtra("TERMIN_ID", terminEntity.getId());
            if (terminEntity.getId() == null) {
                intent.putExtra("TERMIN_ENTITY", terminEntity);
            }
        }
        // A null screen shows the single reminder form.
        intent.putExtra("SCREEN", screen);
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
        return "Reminder";
    }

    /**
     * true: this screen reads the organization and goes back to the splash screen when a database
     * is closed.
     */
    @Override
    protected boolean redirectToHomeIfDbNotInitialized() {
        return true;
    }
}
