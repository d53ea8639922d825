/*
 * Fixes a lifecycle contract shared by every screen. onCreate registers for EventBus and
 * preference changes, restores terminEntity and edit mode through restoreFromBundle, and loads the
 * organization. onStart and onStop adjust a shared open-screen count and ask FloatMenuService to
 * redraw, and onDestroy undoes the registrations. Subclasses call setBasicContentView to get the
 * frame, toolbar and optional drawer, and answer the four abstract questions that pick header,
 * drawer, analytics name and redirect behaviour. A closed database reaches screens as
 * DbNotInitializedEvent and sends redirecting screens back to the splash screen.
 */
package net.solveza.termin3.view.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileActionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import de.greenrobot.event.EventBus;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.eventbus.DbNotInitializedEvent;
import net.solveza.termin3.eventbus.ReplicationEvent;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.OrganizationEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.entities.UserEntity;
import net.solveza.termin3.model.couchdb.helpers.DeviceHelper;
import net.solveza.termin3.services.FloatMenuService;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.PermissionsUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;

/**
 * Base of all screens: common frame (toolbar, progress frames, optional drawer), common options
 * menu, the termin and edit mode read from intent extras or saved state, EventBus and preference
 * registration, and the open-activity counter read by FloatMenuService.
 */
public abstract class Termin3Activity extends RxAppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = LogUtil.calculateTag(Termin3Activity.class);
    private static final boolean debug = Termin3Application.isClassInDebugMode(Termin3Activity.class);

    /**
     * Drawer item identifiers, matched in the click switch of buildDrawer; they only need to be
     * distinct.
     */
    private static final int DRAWER_ACCOUNT = 1;
    private static final int DRAWER_APPOINTMENTS = 2;
    private static final int DRAWER_CLIENTS = 3;
    private static final int DRAWER_SERVICES = 4;
    private static final int DRAWER_REMINDERS = 5;
    private static final int DRAWER_ORGANIZATION = 6;

    /**
     * Read from "TERMIN_ENTITY" or "TERMIN_ID" by restoreFromBundle; null when neither is present.
     */
    protected TerminEntity terminEntity;
    /**
     * Reloaded in onCreate and on every onResume, but only on screens that redirect when the
     * database is closed; on other screens it stays null.
     */
    protected OrganizationEntity orgEntity;
    /**
     * A mailto intent addressed to the help address from resources, built in onCreate.
     */
    protected Intent emailIntent;

    private Toolbar toolbar;
    private Drawer drawer;
    private Menu menu;
    private boolean editMode;
    /**
     * True from onStop until the next onStart; the DbNotInitializedEvent handler skips stopped
     * screens.
     */
    private boolean stopped;
    /**
     * Zero until the first checkpoint call, so that first call logs the full current time in
     * milliseconds as its difference.
     */
    private long checkpointTime;

    /**
     * Whether setBasicContentView builds the navigation drawer.
     */
    protected abstract boolean isDrawerVisible();

    /**
     * false hides the toolbar, which is still set as the action bar.
     */
    protected abstract boolean isHeaderVisible();

    /**
     * Name sent to analytics on every onResume.
     */
    protected abstract String getScreenName();

    /**
     * true makes the screen read the organization in onCreate and onResume and leave for the
     * splash screen on DbNotInitializedEvent.
     */
    protected abstract boolean redirectToHomeIfDbNotInitialized();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before restoreFromBundle and loadOrganization, so the screen is already
        // subscribed when those database reads may post DbNotInitializedEvent.
        EventBus.getDefault().register(this);
        SharedPrefsUtil.registerSharedPreferenceChangeListener(this, this);
        emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.help_email_address), null));
        // Saved state wins over the intent, so after a restart the termin and edit mode are those
        // last saved. A subclass override of restoreFromBundle runs here, before the subclass's
        // own onCreate body.
        restoreFromBundle(savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
        loadOrganization();
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
        // Incremented here and decremented in onStop, so the value counts started screens. Moving
        // between screens briefly counts both, because the new screen starts before the old one
        // stops.
        SharedPrefsUtil.putInt(this, "key_activities_open", SharedPrefsUtil.getInt(this, "key_activities_open", 0) + 1);
        FloatMenuService.startForRedraw(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadOrganization();
        // Sent on every resume, so returning to a screen counts as another view.
        LogUtil.sendGoogleAnalytics(getScreenName(), getApplication(), new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        // Clamped so an extra decrement leaves 0 rather than -1.
        SharedPrefsUtil.putInt(this, "key_activities_open", Math.max(0, SharedPrefsUtil.getInt(this, "key_activities_open", 0) - 1));
        FloatMenuService.startForRedraw(this);
    }

    @Override
    protected void onDestroy() {
        // Undoes the preference listener registration made in onCreate.
        SharedPrefsUtil.unregisterSharedPreferenceChangeListener(this, this);
        // Subclasses may already have unregistered themselves (LoginActivity, OrganizationNewActivity)
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Screens opened before the databases exist do not read the organization, so they post no
     * DbNotInitializedEvent.
     */
    private void loadOrganization() {
        if (redirectToHomeIfDbNotInitialized()) {
            // Each call reads from the database, so resuming a screen picks up organization
            // changes made elsewhere.
            orgEntity = CouchDbFacade.getInstance().getOrganization();
        }
    }

    /**
     * Reads "TERMIN_ENTITY" (new, unsaved termins) or else "TERMIN_ID", and "EDIT_MODE", from the
     * intent extras or from the saved state.
     */
    protected void restoreFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Checked first, so when both keys are present, as onSaveInstanceState writes them,
            // the parcelled copy is used instead of a reload by id.
            if (savedInstanceState.getParcelable("TERMIN_ENTITY") != null) {
                terminEntity = savedInstanceState.getParcelable("TERMIN_ENTITY");
            } else if (savedInstanceState.getString("TERMIN_ID") != null) {
                terminEntity = CouchDbFacade.getInstance().getTerminById(savedInstanceState.getString("TERMIN_ID"));
            }
            // Read from any non-null bundle, intent extras included; a missing key gives false.
            setEditMode(savedInstanceState.getBoolean("EDIT_MODE", false));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (terminEntity != null) {
            // The whole termin is written along with its id, which is null for a termin not yet
            // saved.
            savedInstanceState.putParcelable("TERMIN_ENTITY", terminEntity);
            savedInstanceState.putString("TERMIN_ID", terminEntity.getId());
        }
        // Always written, so a restored screen keeps its mode even without a termin.
        savedInstanceState.putBoolean("EDIT_MODE", editMode);
    }

    /**
     * Puts layoutResID into the common frame and sets its toolbar as the action bar.
     */
    protected void setBasicContentView(Termin3Activity activity, @LayoutRes int layoutResID) {
        activity.setContentView(R.layout.activity_termin3);
        // The screen layout is added inside the common frame's content container, so findViewById
        // finds ids from both layouts.
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.id_termin3_content), true);
        toolbar = (Toolbar) findViewById(R.id.id_termin3_toolbar);
        setSupportActionBar(toolbar);
        // GONE only removes the toolbar from the layout; it stays the action bar.
        if (!isHeaderVisible()) {
            toolbar.setVisibility(View.GONE);
        }
        if (isDrawerVisible()) {
            // Runs after the toolbar is set, because the drawer is attached to it.
            buildDrawer(activity);
        }
    }

    private void buildDrawer(Termin3Activity activity) {
        // Read once when the drawer is built. Without a user, the name and email are null and the
        // account entry does nothing.
        final UserEntity user = CouchDbFacade.getInstance().getUser();
        drawer = new DrawerBuilder()
                .withActivity(activity)
                .withToolbar(toolbar)
                .addDrawerItems(
                        new ProfileActionDrawerItem()
                                .withName(user == null ? null : user.getName())
                                .withEmail(user == null ? null : user.getUsername())
                                .withIcon(R.mipmap.ic_termin3)
                                .withActionIcon(R.drawable.ic_exit_to_app_black_24dp)
                                .withActionClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        signOut();
                                    }
                                })
                                .withIdentifier(DRAWER_ACCOUNT),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_appointments).withIdentifier(DRAWER_APPOINTMENTS),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_clients).withIdentifier(DRAWER_CLIENTS),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_services).withIdentifier(DRAWER_SERVICES),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_reminders).withIdentifier(DRAWER_REMINDERS),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_organization).withIdentifier(DRAWER_ORGANIZATION))
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        switch (drawerItem.getIdentifier()) {
                            case DRAWER_ACCOUNT:
                                if (user != null) {
                                    // Guarded because the drawer may have been built without a
                                    // user.
                                    AccountEditActivity.start(Termin3Activity.this, user.getId());
                                }
                                break;
                            case DRAWER_APPOINTMENTS:
                                AppointmentsActivity.start(Termin3Activity.this);
                                break;
                            case DRAWER_CLIENTS:
                                ClientsMainActivity.start(Termin3Activity.this);
                                break;
                            case DRAWER_SERVICES:
                                ServicesActivity.start(Termin3Activity.this);
                                break;
                            case DRAWER_REMINDERS:
                                ReminderActivity.start(Termin3Activity.this, null, null, ReminderActivity.SCREEN_REMINDERS_BY_STATUS);
                                break;
                            case DRAWER_ORGANIZATION:
                                OrganizationEditActivity.start(Termin3Activity.this, orgEntity.getId());
                                break;
                        }
                        // false lets the drawer close itself
                        return false;
                    }
                })
                .build();
    }

    private void signOut() {
        // Replication stops before the sign-out, and the database preferences are cleared after
        // it; only then does the router choose the next screen.
        CouchDbFacade.getInstance().stopReplication();
        CouchDbFacade.getInstance().signOut();
        SharedPrefsUtil.clearDbPrefs(this);
        // Without a user database the router opens the intro screen as a new task
        ((Termin3Application) getApplication()).route();
        finish();
    }

    public Toolbar getToolbarTermin3() {
        return toolbar;
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first; only with the drawer closed or absent does
        // the activity go back.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every item of the common menu starts hidden; each screen shows the ones it uses.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_termin3, menu);
        // Kept so showMenuOption and hideMenuOption can change items later. Subclasses call super
        // first and then show the items they use.
        this.menu = menu;
        hideDefaultMenuOptions();
        return true;
    }

    public void showMenuOption(@IdRes int itemId) {
        setMenuOptionVisible(itemId, true);
    }

    protected void hideMenuOption(@IdRes int itemId) {
        setMenuOptionVisible(itemId, false);
    }

    protected void hideDefaultMenuOptions() {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    private void setMenuOptionVisible(@IdRes int itemId, boolean visible) {
        // Before onCreateOptionsMenu there is no menu, and the call changes nothing
        if (menu != null) {
            // itemId must be in the inflated menu, because findItem returns null for an unknown
            // id.
            menu.findItem(itemId).setVisible(visible);
        }
    }

    /**
     * Restored from "EDIT_MODE" and written on every save; the base class only stores it.
     */
    protected boolean isEditMode() {
        return editMode;
    }

    protected void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Debug timing: logs the time since the previous checkpoint.
     */
    protected void checkpoint() {
        // Example: calls at 1000 ms and then at 1250 ms make the second call log 250 ms. Output
        // depends on the debug flag that Termin3Application.isClassInDebugMode gives this class.
        long now = System.currentTimeMillis();
        LogUtil.log(debug, TAG, "%s checkpoint: %d ms", getClass().getSimpleName(), now - checkpointTime);
        checkpointTime = now;
    }

    /**
     * Empty here. A subclass that overrides it receives replication events through the
     * registration made in onCreate.
     */
    public void onEvent(ReplicationEvent event) {
    }

    /**
     * Posted by the CouchDbFacade getters while a database is closed. A screen that needs the
     * database goes back to the splash screen, which routes again; stopped screens further back
     * wait until they are shown.
     */
    public void onEvent(DbNotInitializedEvent event) {
        // Checked on the posting thread; only screens that need the database react.
        if (redirectToHomeIfDbNotInitialized()) {
            // The event can arrive on any thread, so the screen change and finish run on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rechecked when the runnable runs. A screen that is finishing or stopped by
                    // then does not open a second splash screen.
                    if (!isFinishing() && !stopped) {
                        SplashActivity.start(Termin3Activity.this);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Empty default; every screen is registered in onCreate, and subclasses override this to react
     * to preference changes.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1 = overlay settings opened by PermissionsUtil.askForPermissions
        if (requestCode == 1) {
            // Runs before the overlay flag is written below.
            PermissionsUtil.updateSettingsForPermissions(this);
            // The user's answer is kept: updateSettingsForPermissions only turns prefs off once asked
            SharedPrefsUtil.putBoolean(this, "pref_draw_on_top_allowed", Settings.canDrawOverlays(this));
            // The device settings are updated only after the preference is written.
            SharedPrefsUtil.copySharedPrefsToDeviceSettings(this, DeviceHelper.getDevice(this));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 4 = runtime permissions asked by PermissionsUtil.askForPermissions
        if (requestCode == 4) {
            PermissionsUtil.updateSettingsForPermissions(this);
            // Pairs each permission with the result at the same index; a permission other than
            // these three writes no preference.
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])) {
                    SharedPrefsUtil.putBoolean(this, "pref_incoming_phone_read", granted);
                } else if (Manifest.permission.READ_CONTACTS.equals(permissions[i])) {
                    SharedPrefsUtil.putBoolean(this, "pref_contacts_read_allowed", granted);
                } else if (Manifest.permission.SEND_SMS.equals(permissions[i])) {
                    SharedPrefsUtil.putBoolean(this, "pref_send_sms_allowed", granted);
                }
            }
            // Runs after the loop, so the device settings get all three updated preferences at
            // once.
            SharedPrefsUtil.copySharedPrefsToDeviceSettings(this, DeviceHelper.getDevice(this));
        }
    }
}
