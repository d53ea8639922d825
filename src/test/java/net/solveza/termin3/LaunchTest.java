package net.solveza.termin3;

import android.content.Intent;

import net.solveza.termin3.services.FloatMenuService;
import net.solveza.termin3.view.activities.FloatingMenuActivity;
import net.solveza.termin3.view.activities.RegistrationCompleteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

    @Test
    public void launcherStartsFloatMenuService() {
        Robolectric.buildActivity(FloatingMenuActivity.class).setup();
        Intent service;
        do {
            service = host.getNextStartedService();
        } while (!service.getComponent().getClassName().equals(FloatMenuService.class.getName()));
    }

    @Test
    public void licencedAccountRoutesToRegistrationCompletion() throws Exception {
        registeredWithLicence("ana@example.com", "secret1");
        next(RegistrationCompleteActivity.class);
    }
}
