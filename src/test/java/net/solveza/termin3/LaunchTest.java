package net.solveza.termin3;

import android.content.Intent;

import net.solveza.termin3.services.FloatMenuService;
import net.solveza.termin3.view.activities.FloatingMenuActivity;
import net.solveza.termin3.view.activities.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchStartsFloatMenuService() {
        Robolectric.buildActivity(FloatingMenuActivity.class).setup();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent service;
        do {
            service = app.getNextStartedService();
        } while (!service.getComponent().getClassName().equals(FloatMenuService.class.getName()));
    }
}
