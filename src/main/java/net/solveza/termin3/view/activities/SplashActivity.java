/*
 * Has no toolbar or drawer and does not read the organization. Creating it triggers
 * Termin3Application.route, and its RouteFinishedEvent handler closes it once routing is done.
 */
package net.solveza.termin3.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.eventbus.RouteFinishedEvent;

/**
 * Landing screen: starts the router and stays until the router has opened the next screen.
 */
public class SplashActivity extends Termin3Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBasicContentView(this, R.layout.activity_splash);
        ((Termin3Application) getApplication()).route();
    }

    /**
     * EventBus delivers this through the registration made in the base onCreate. Finishing here
     * keeps the splash screen out of the back stack.
     */
    public void onEvent(RouteFinishedEvent event) {
        finish();
    }

    /**
     * Started from FloatMenuService with the application context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected boolean isDrawerVisible() {
        return false;
    }

    @Override
    protected boolean isHeaderVisible() {
        return false;
    }

    @Override
    protected String getScreenName() {
        return "Splash";
    }

    /**
     * false: the splash screen must open while the databases are closed, so it neither reads the
     * organization nor answers DbNotInitializedEvent by restarting itself.
     */
    @Override
    protected boolean redirectToHomeIfDbNotInitialized() {
        return false;
    }
}
