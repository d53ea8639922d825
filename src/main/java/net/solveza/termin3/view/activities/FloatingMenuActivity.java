/*
 * An invisible activity that starts the floating menu service and closes at once, and that can
 * later shut the service down. On a fresh start, onCreate asks FloatMenuService to start with its
 * landing screen and then finishes. clearFloatMenuHead, the callback from the floating head
 * fragment, binds to the service. When onServiceConnected receives the binder, it unbinds and
 * tells the service to stop itself. Replication events from the base class are handled on the UI
 * thread, where a debug toast shows any error.
 */
package net.solveza.termin3.view.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import net.solveza.termin3.common.Enums;
import net.solveza.termin3.eventbus.ReplicationEvent;
import net.solveza.termin3.services.FloatMenuService;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.ToastUtil;
import net.solveza.termin3.view.fragments.FloatMenuHeadFragment;

public class FloatingMenuActivity extends Termin3Activity implements ServiceConnection,
        FloatMenuHeadFragment.FloatMenuActionCallback {

    private static final String TAG = LogUtil.calculateTag(FloatingMenuActivity.class);

    /**
     * Set from the binder in onServiceConnected; it stays null until a bind has completed.
     */
    private FloatMenuService mFloatMenuService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh creation starts the service and finishes. An instance recreated from saved
        // state neither starts the service again nor closes itself.
        if (savedInstanceState == null) {
            FloatMenuService.startWithLandingScreen(this);
            finish();
        }
    }

    @Override
    public void clearFloatMenuHead() {

        // BIND_AUTO_CREATE creates the service if it is not running, so the connection callback
        // arrives even when the service had already stopped.
        bindService(new Intent(this, FloatMenuService.class), this,
                Context.BIND_AUTO_CREATE);
    }

    public void onServiceConnected(ComponentName name, IBinder service) {

        // The cast assumes the binder is the service's own MenuFloatServiceBinder, which holds
        // only when the service runs in this process.
        mFloatMenuService = ((FloatMenuService.MenuFloatServiceBinder) service)
                .getService();

        if (mFloatMenuService != null) {

            ToastUtil.showDebugShortToast(this, "onServiceConnected:" );
            // Unbinding comes before stopSelf because a service that still has clients bound with
            // BIND_AUTO_CREATE is not destroyed by stopSelf alone.
            unbindService(this);
            mFloatMenuService.stopSelf();
        }
    }

    /**
     * Android calls this only when the service's connection is lost unexpectedly, not after
     * unbindService, so the normal stop path never reaches it.
     */
    public void onServiceDisconnected(ComponentName name) {
        ToastUtil.showDebugShortToast(this, "onServiceDisconnected:" );
    }

    public static void start(Context context) {
        final Intent intent = new Intent(context, FloatingMenuActivity.class);
        // NEW_TASK allows starting from a non-activity context, and together with CLEAR_TASK it
        // makes this activity the only one in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onEvent(final ReplicationEvent event) {
        super.onEvent(event);
        // runOnUiThread runs the block immediately when already on the main thread and otherwise
        // posts it there, which toasts require.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A non-null error is the only case that shows anything to the user, as a debug
                // toast carrying the error's localized message.
                if (event.error != null) {
                    ToastUtil.showDebugShortToast(FloatingMenuActivity.this,
                            String.format(
                                    "Replication error: %s",
                                    event.error.getLocalizedMessage()));
                }

                if (event.databaseType == Enums.DatabaseType.ORG) {

                }

                switch (event.replicationStatus) {

                    case REPLICATION_OFFLINE:

                        switch (event.direction) {
                            case PULL:
                                break;
                            case PUSH:
                                break;
                        }
                        break;
                    case REPLICATION_ACTIVE:
                        switch (event.direction) {
                            case PULL:
                                break;
                            case PUSH:
                                break;
                        }
                        break;
                    case REPLICATION_STOPPED:

                        switch (event.direction) {
                            case PULL:
                                break;
                            case PUSH:
                                break;
                        }

                        break;
                }
            }
        });
    }

    @Override
    protected boolean isDrawerVisible() {
        return false;
    }

    @Override
    protected String getScreenName() {
        return "Floating Menu Invisible Activity";
    }

    @Override
    protected boolean isHeaderVisible() {
        return false;
    }

    /**
     * This screen has no header or drawer, and it is not redirected home when the database is
     * uninitialized, so it can start the service before any data exists.
     */
    @Override
    protected boolean redirectToHomeIfDbNotInitialized() {
        return false;
    }
}
