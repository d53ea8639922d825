/*
 * Runs a sticky background service that draws a draggable floating button over other apps, with a
 * circular menu of two actions: add an appointment for today or open today's appointments.
 * onStartCommand builds the floating view once, then refreshFloatingMenuVisibility shows it only
 * while no app activity is open, a user and organization database are set in shared preferences
 * and overlay permission is granted. A related check decides whether CouchDB replication is
 * stopped or started. The button's position is kept in shared preferences across restarts.
 * EventBus events trigger per-user housekeeping at application start, and on database corruption
 * the service wipes user data and restarts the app.
 */
package net.solveza.termin3.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.recruit_lifestyle.android.floatingview.FloatingView;
import jp.co.recruit_lifestyle.android.floatingview.FloatingViewListener;
import jp.co.recruit_lifestyle.android.floatingview.FloatingViewManager;

import net.solveza.termin3.R;
import net.solveza.termin3.eventbus.ApplicationStartingEvent;
import net.solveza.termin3.eventbus.DatabaseCorruptionEvent;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.OrganizationEntity;
import net.solveza.termin3.model.couchdb.entities.UserEntity;
import net.solveza.termin3.model.couchdb.helpers.CrashHelper;
import net.solveza.termin3.model.couchdb.helpers.DeviceHelper;
import net.solveza.termin3.model.couchdb.helpers.LicenceHelper;
import net.solveza.termin3.model.couchdb.helpers.MessageTemplateHelper;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.PermissionsUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.utils.ToastUtil;
import net.solveza.termin3.view.activities.AppointmentsActivity;
import net.solveza.termin3.view.activities.FloatingMenuActivity;
import net.solveza.termin3.view.activities.ServiceChooseActivity;
import net.solveza.termin3.view.activities.ServicesActivity;
import net.solveza.termin3.view.activities.SplashActivity;

/**
 * Plutajuci element klase koja plutа preko svih aplikacija i oblaci od tud do vamo
 *
 */
public class FloatMenuService extends Service {

    /**
     * Set on each onStartCommand: true when the system recreated this sticky service with a null
     * intent, in which case the database layer is re-initialised.
     */
    public static boolean reborn = false;

    private static final String TAG = LogUtil.calculateTag(FloatMenuService.class);

    private static final int NOTIFICATION_ID = 9083150;
    private static final String BUNDLE_SHOW_LANDING_SCREEN = "SHOW_LANDING_SCREEN";

    private static CouchDbFacade couchDbFacade = null;

    private FloatingViewManager mFloatingViewManager;

    private FloatingView floatingView;
    private FloatingActionMenu circularFloatingMenu;

    private IBinder mFloatMenuServiceBinder;

    /**
     * Lazily creates one shared facade on the first call; later calls return the same instance.
     */
    public static CouchDbFacade getCouchDbFacade() {
        if (couchDbFacade == null) {
            Log.d(TAG, "KREIRAMO FASADU");
            couchDbFacade = new CouchDbFacade();
        }
        return couchDbFacade;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY service restarted after its process was killed receives a null intent,
        // which is how a restart is told apart from an explicit start.
        if (intent == null) {
            FloatMenuService.reborn = true;
            Log.d(TAG, "FloatingMenu reborn");
        } else {
            FloatMenuService.reborn = false;
            Log.d(TAG, "FloatingMenu started");

            Log.d(TAG, "Intent akcija: " + intent.getAction());
            Log.d(TAG, "Intent data string: " + intent.getDataString());
            Log.d(TAG, "Intent data uri: " + intent.getData());
            Log.d(TAG, "Intent flags: " + intent.getFlags());
        }

        // Guarded because onStartCommand runs on every start request, and EventBus throws if the
        // same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Created while no view manager exists yet, which is before the first recreateFloatingView
        // call, so onBind has a binder to hand out after the first start.
        if (mFloatingViewManager == null) {
            mFloatMenuServiceBinder = new MenuFloatServiceBinder(this);
        }

        // floatingView is only assigned when overlay permission is granted, so without permission
        // this runs again on every start and builds a fresh manager each time; the view starts
        // hidden until the visibility check below.
        if (floatingView == null) {
            recreateFloatingView();
            hideFloatingMenu();
        }

        if (reborn) {
            Log.d(TAG, "OZIVLJAVANJE SERVISA");
            CouchDbFacade.getInstance().reinitCouch(getApplicationContext());
        }
        // The splash screen opens only when startWithLandingScreen asked for it and the
        // shared-preference counter of open activities is 0, so it is not stacked on a visible
        // activity.
        if (intent != null && intent.getBooleanExtra(BUNDLE_SHOW_LANDING_SCREEN, false)) {
            final int openActivities = SharedPrefsUtil.getInt(getApplicationContext(), SharedPrefsUtil.KEY_ACTIVITIES_OPEN, 0);
            if (openActivities == 0) {
                Log.d(TAG, "STARTUJEMO SPLASH");
                SplashActivity.start(getApplicationContext());
            }
        }

        // Runs last so that visibility and replication reflect the state after any
        // re-initialisation above.
        refreshFloatingMenuVisibility();

        // ! STICKY
        return START_STICKY;
    }

    private boolean isUserLoggedIn() {
        final String currentUserDbName = SharedPrefsUtil.getString(getApplicationContext(), SharedPrefsUtil.KEY_CURRENT_USER_DATABASE, null);
        final String currentOrgDbName = SharedPrefsUtil.getString(getApplicationContext(), SharedPrefsUtil.KEY_CURRENT_ORG_DATABASE, null);
        // Logged in means both the current user database name and the current organization
        // database name are stored; if either one is missing, the user counts as logged out.
        return currentUserDbName != null && currentOrgDbName != null;
    }

    private void recreateFloatingView() {

        // Replaces any previous manager. The listener stops the whole service when the floating
        // view finishes, and closes an open menu with animation as soon as a drag starts.
        mFloatingViewManager = new FloatingViewManager(this, new FloatingViewListener() {
            @Override
            public void onFinishFloatingView() {
                FloatMenuService.this.stopSelf();
            }

            @Override
            public void onMoveStarted() {
                if (circularFloatingMenu.isOpen()) {
                    circularFloatingMenu.close(true);
                }
            }
        });
        mFloatingViewManager.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
        mFloatingViewManager.setActionTrashIconImage(R.drawable.ic_trash_action);

        if (PermissionsUtil.canDrawFloatingMenu(this)) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);

            int xFloating = SharedPrefsUtil.getInt(getApplicationContext(), SharedPrefsUtil.KEY_FLOATING_MENU_X, 0);
            int yFloating = SharedPrefsUtil.getInt(getApplicationContext(), SharedPrefsUtil.KEY_FLOATING_MENU_Y, 0);

            // A value of 0 in both keys is read as no saved position, so the button starts at the
            // right edge, half way down. On a 1080x1920 screen that gives x=1080 and y=960. A drop
            // at exactly 0,0 is therefore not restored.
            if (xFloating == 0 && yFloating == 0) {
                xFloating = metrics.widthPixels;
                yFloating = metrics.heightPixels / 2;
            }

            // The over margin is one density-independent pixel converted to pixels, for example 3
            // at density 3.0.
            floatingView = mFloatingViewManager.createFloatingView(
                    new FloatingViewManager.Options()
                        .withOverMargin((int)(1.0F * metrics.density))
                        .withFloatingViewX(xFloating)
                        .withFloatingViewY(yFloating)
            );

            floatingView.addView(createCircularFloatingButtonAndMenu(floatingView));

            floatingView.setDropListener(new FloatingView.DropListener() {
                @Override
                public void droppedAt(int x, int y, boolean inTrash) {
                    // A drop into the trash is not saved, so the last position outside the trash
                    // stays the starting point next time.
                    if (!inTrash) {
                        SharedPrefsUtil.putInt(getApplicationContext(), SharedPrefsUtil.KEY_FLOATING_MENU_X, x);
                        SharedPrefsUtil.putInt(getApplicationContext(), SharedPrefsUtil.KEY_FLOATING_MENU_Y, y);
                        floatingView.setInitCoords(x, y);
                    }
                }
            });
        }
    }

    private FloatingActionButton createCircularFloatingButtonAndMenu(ViewGroup parent) {

        // subaction buttons

        WindowManager.LayoutParams params = FloatingActionButton.Builder.getDefaultSystemWindowParams(this);

        // System-overlay layout params let the button be drawn over other apps, which is why it is
        // only added when overlay permission holds.
        FloatingActionButton circularFloatingButton = new FloatingActionButton.Builder(this)
                .setBackgroundDrawable(R.drawable.ic_termin3)
                .setSystemOverlay(true)
                .setLayoutParams(params)
                .build()
                ;

        // One builder serves both sub-buttons; each build call takes the content view set just
        // before it.
        SubActionButton.Builder subButtonBuilder = new SubActionButton.Builder(this);

        ImageView addIcon = new ImageView(this);
        ImageView calendarIcon = new ImageView(this);

        addIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_white_24dp));
        calendarIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_date_range_white_24dp));

        SubActionButton subAppointmentAdd = subButtonBuilder.setContentView(addIcon).setTheme(4).build();
        SubActionButton subAppointmentView = subButtonBuilder.setContentView(calendarIcon).setTheme(4).build();

        FloatingActionMenu.Builder builder = new FloatingActionMenu.Builder(this, true)
            .attachTo(parent);
        builder.addSubActionView(subAppointmentAdd, subAppointmentAdd.getLayoutParams().width, subAppointmentAdd.getLayoutParams().height);
        builder.addSubActionView(subAppointmentView, subAppointmentView.getLayoutParams().width, subAppointmentView.getLayoutParams().height);

        circularFloatingMenu = builder.build();

        subAppointmentAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "subAppointmentAdd.setOnClickListener()");
                // Without an organization entity, the user gets a sync-not-complete toast and the
                // menu stays open. Otherwise the licence check decides whether the service chooser
                // opens, and the menu is hidden either way.
                final OrganizationEntity orgEntity = CouchDbFacade.getInstance().getOrganization();
                if (orgEntity == null) {
                    ToastUtil.showLongToast(FloatMenuService.this, getString(R.string.message_sync_not_complete), true);
                } else {
                    if (LicenceHelper.appointmentCanBeAdded(FloatMenuService.this, orgEntity)) {
                        ServiceChooseActivity.startForTodayAsNewTask(getApplicationContext());
                    }
                    hideFloatingMenu();
                }

            }
        });

        subAppointmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "subAppointmentView.setOnClickListener()");
                // Started from the application context as a new task, since a service has no
                // activity stack of its own.
                AppointmentsActivity.startForTodayAsNewTask(getApplicationContext());
                hideFloatingMenu();
            }
        });

        // click na CIRCULAR

        circularFloatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rechecked on each tap because overlay permission can be revoked while the
                // service runs; without it the tap does nothing.
                if (PermissionsUtil.canDrawFloatingMenu(FloatMenuService.this)) {
                    circularFloatingMenu.toggle(true);
                }
            }
        });
        return circularFloatingButton;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Tears down the overlay and the event subscription first, then compacts the database as
        // the last step before the platform callback.
        removeFloatingView();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        CouchDbFacade.getInstance().compactDatabase();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        refreshFloatingMenuVisibility();
        // Each bind and unbind re-runs the visibility check, so the menu and replication follow
        // the current open-activity count; the binder returned is the one made in onStartCommand.
        return mFloatMenuServiceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        refreshFloatingMenuVisibility();
        return super.onUnbind(intent);
    }

    /**
     * An IllegalArgumentException from the removal is logged and ignored; the manager is dropped
     * either way, so a later start builds a new one.
     */
    private void removeFloatingView() {
        if (mFloatingViewManager != null) {
            try {
                mFloatingViewManager.removeAllViewToWindow();
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "view not found");
            }

            mFloatingViewManager = null;
        }
    }

    /**
     * Builds an ongoing, minimum-priority service notification whose tap opens ServicesActivity;
     * FLAG_UPDATE_CURRENT makes repeated calls reuse the one pending intent with request code 0.
     */
    private android.app.Notification createNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.mipmap.ic_termin3);
        builder.setContentTitle(getString(R.string.activity_float_notification_title));
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setCategory(Notification.CATEGORY_SERVICE);

        Intent notifyIntent = new Intent(this, ServicesActivity.class);
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(notifyPendingIntent);

        return builder.build();
    }

    public void refreshFloatingMenuVisibility() {
        boolean repChange = false;

        final int openActivities = SharedPrefsUtil.getInt(getApplicationContext(), SharedPrefsUtil.KEY_ACTIVITIES_OPEN, 0);
        // Shown only when all three conditions hold. Example: counter 0 and logged in, but
        // permission revoked, hides the menu, leaves repChange false and lets the replication
        // refresh run without delay.
        if (openActivities == 0 && isUserLoggedIn() && PermissionsUtil.canDrawFloatingMenu(this)) {
            showFloatingMenu();
            repChange = true;
        } else {
            hideFloatingMenu();
        }

        // The Handler binds to the calling thread's looper. After the menu is shown, the
        // replication switch waits 5000 ms; otherwise it is posted with no delay, but still runs
        // after this method returns.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshReplication();
            }
        }, repChange ? 5000 : 0);
    }

    /**
     * Replication runs while any activity is open or nobody is logged in, and stops only when no
     * activity is open and a user is logged in. Overlay permission is not checked here, so in the
     * revoked-permission example replication is still stopped.
     */
    private void refreshReplication() {
        final int openActivities = SharedPrefsUtil.getInt(getApplicationContext(), SharedPrefsUtil.KEY_ACTIVITIES_OPEN, 0);
        if (openActivities == 0 && isUserLoggedIn()) {
            CouchDbFacade.getInstance().stopReplication();
        } else {
            CouchDbFacade.getInstance().startReplication();
        }
    }

    private void showFloatingMenu() {
        if (mFloatingViewManager != null) {
            mFloatingViewManager.setDisplayMode(3);
        }
    }

    private void hideFloatingMenu() {
        if (mFloatingViewManager != null) {
            mFloatingViewManager.setDisplayMode(2);
        }
        // Closing without animation keeps the menu from staying expanded while the button is
        // hidden.
        if (circularFloatingMenu != null && circularFloatingMenu.isOpen()) {
            circularFloatingMenu.close(false);
        }
    }

    public boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for up to Integer.MAX_VALUE tasks, which is every task the call returns. It reports
        // true as soon as one task's base activity belongs to this package, comparing package
        // names case-insensitively.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }

        return false;
    }

    public static void startForRedraw(Context context) {
        Intent intent = new Intent(context, FloatMenuService.class);
        // An explicit false, so this start only refreshes the view and replication without opening
        // the splash screen.
        intent.putExtra(BUNDLE_SHOW_LANDING_SCREEN, false);
        context.startService(intent);
    }

    public static void startWithLandingScreen(Context context) {
        Intent intent = new Intent(context, FloatMenuService.class);
        intent.putExtra(BUNDLE_SHOW_LANDING_SCREEN, true);
        context.startService(intent);
    }

    public class MenuFloatServiceBinder extends Binder {
        /**
         * A weak reference, so getService returns null once the service object has been collected.
         */
        private final WeakReference<FloatMenuService> mService;

        MenuFloatServiceBinder(FloatMenuService service) {
            mService = new WeakReference<>(service);
        }

        public FloatMenuService getService() {
            return mService.get();
        }
    }

    public void onEvent(ApplicationStartingEvent event) {
        // Each step has its own try, so a failure is reported and the later steps still run; a
        // null user, for example, makes the last step throw, and that exception is reported and
        // swallowed.
        try {
            DeviceHelper.updateDeviceEntity(this);
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        try {
            SharedPrefsUtil.copyDeviceSettingsToSharedPrefs(this);
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        try {
            MessageTemplateHelper.updateDemoMessageTemplateIfNeeded(this);
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        try {
            ReminderService.rescheduleAlarmsForCandidates(this, CouchDbFacade.getInstance().getUserAsStaff(), false);
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        try {
            // RateActivity.startIfConditionsMet reads it
            UserEntity user = CouchDbFacade.getInstance().getUser();
            user.getInfo().setTimeLastActive(DateUtil.now());
            user.save();
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
    }

    public void onEvent(DatabaseCorruptionEvent event) {
        // Unregisters first, so this instance receives no further events while user data is
        // cleared; FloatingMenuActivity is then started from the service context.
        synchronized (this) {
            Log.d(TAG, "EventBus:DatabaseCorruptionEvent");
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            ToastUtil.showLongToast(this, getString(R.string.message_database_corruption_detected_handle), true);
            CrashHelper.clearApplicationUserData(getApplicationContext());
            Log.d(TAG, "DatabaseCorruptionEvent -> restart application");
            FloatingMenuActivity.start(this);
        }
    }
}
