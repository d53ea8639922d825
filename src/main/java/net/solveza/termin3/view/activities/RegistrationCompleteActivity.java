package net.solveza.termin3.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.solveza.termin3.R;
import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.UserEntity;
import net.solveza.termin3.model.couchdb.helpers.DemoHelper;

/**
 * Welcome screen, shown by the router while the user has never entered the app. Entering seeds
 * the demo service and appointment, marks the user as entered and routes again, which now starts
 * the application.
 */
public class RegistrationCompleteActivity extends Termin3Activity {

    /**
     * Runs after super.onCreate, which has already registered this screen with EventBus and read
     * the intent extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBasicContentView(this, R.layout.activity_registration_complete);
        findViewById(R.id.id_a_b_registration_complete_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterApp();
            }
        });
    }

    private void enterApp() {
        // The demo data is written before the entered flag is saved and before routing, so the
        // application starts with it in place.
        DemoHelper.createDemoServicesIfNeeded(this);
        DemoHelper.createDemoAppointment(this);

        // The flag is saved before route(), which reads it to choose between this screen and the
        // application.
        UserEntity user = CouchDbFacade.getInstance().getUser();
        user.getInfo().setUserEnteredApp(true);
        user.save();

        ((Termin3Application) getApplication()).route();
        // The router opens the next screen; this one only has to leave the stack.
        finish();
    }

    /**
     * Started by the router with the application context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, RegistrationCompleteActivity.class);
        // NEW_TASK is required when starting an activity from a non-activity context such as the
        // application context; CLEAR_TASK drops every screen below this one.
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
        return true;
    }

    @Override
    protected String getScreenName() {
        return "Registration Complete";
    }

    @Override
    protected boolean redirectToHomeIfDbNotInitialized() {
        return true;
    }
}
