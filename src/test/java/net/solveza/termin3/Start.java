/*
 * Runs the app under Robolectric with a Host that plays Android's part. The Host drains the
 * service and activity intents that ShadowApplication records, reuses or creates service
 * controllers, and moves activity controllers through their lifecycles on a stack. It prints the
 * texts of each screen shown, plus each new dialog and toast. The start test launches the app and
 * keeps stepping until three seconds pass with nothing started or ended. It then expects
 * IntroActivity on top and closes everything. The Host's state is the activity deque, the services
 * keyed by class name, and the last dialog and toast count, which make sure each dialog and toast
 * is printed only once.
 */
package net.solveza.termin3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.solveza.termin3.view.activities.FloatingMenuActivity;
import net.solveza.termin3.view.activities.IntroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app as its users do: the stand-in server, then the launcher's activity, and then, as
 * the host, each service and activity the app asks for in turn, printing every screen it shows.
 * Run: mvn -B test -Dtest=Start
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Host h = new Host(host);
        h.launch();
        // The time is kept in an array so the lambda can update it.
        long[] last = {System.currentTimeMillis()};
        // Each step that starts or ends something resets the clock. If changes happen at 0 ms and
        // 1200 ms and then stop, the wait ends once more than 4200 ms have passed.
        waitFor("the start to settle", () -> {
            if (h.step()) {
                last[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - last[0] > 3000;
        });
        assertTrue(h.top() instanceof IntroActivity);
        h.close();
    }

    /** Android's part: starts services and activities when asked, ends finished activities. */
    public static class Host {

        private final ShadowApplication host;
        /**
         * Services are keyed by class name, so a second start of the same service reuses its
         * controller and only runs startCommand again.
         */
        private final Map<String, ServiceController<?>> services = new HashMap<>();
        /** Activities of the app, the shown one first; those below it are stopped. */
        private final Deque<ActivityController<?>> activities = new ArrayDeque<>();
        /** Intents for other apps (e-mail, settings), which the host only records. */
        public final List<Intent> outside = new ArrayList<>();
        /**
         * This is the last dialog printed, compared by identity so the same dialog is not printed
         * twice.
         */
        private Dialog dialog;
        /**
         * This is the toast count already printed.
         */
        private int toasts;
        /**
         * Incremented before each startCommand, so the first start id is 1.
         */
        private int startId;

        public Host(ShadowApplication host) {
            this.host = host;
        }

        /** Starts the stand-in, and the app as a tap on its launcher icon would. */
        public void launch() throws Exception {
            StubServer.url();
            show(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(BuildConfig.APPLICATION_ID, FloatingMenuActivity.class.getName()));
            // This first step handles whatever the launcher activity asked for while it was being
            // created and shown.
            step();
        }

        public Activity top() {
            // The head of the deque is the activity shown, and the result is null when no activity
            // is open.
            return activities.isEmpty() ? null : activities.peek().get();
        }

        /** Does the host's part until an activity of the given class is shown. */
        public <T extends Activity> T screen(final Class<T> cls) throws Exception {
            // Each poll does one step before checking which activity is on top.
            waitFor(cls.getSimpleName(), () -> {
                step();
                return cls.isInstance(top());
            });
            return cls.cast(top());
        }

        /** One turn; true when anything was started or ended. */
        public boolean step() throws Exception {
            boolean any = false;
            Intent intent;
            // Each pass takes a started service before any started activity, and the loop runs
            // until both queues are empty, so intents raised while handling others are dealt with
            // in the same step.
            while ((intent = host.getNextStartedService()) != null
                    || (intent = host.getNextStartedActivity()) != null) {
                any = true;
                // Intents with no component, or a component in another package, are only recorded
                // and never run.
                if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(BuildConfig.APPLICATION_ID)) {
                    outside.add(intent);
                    System.out.println("-> outside the app: " + intent);
                } else if (android.app.Service.class.isAssignableFrom(component(intent))) {
                    startService(intent);
                } else {
                    show(intent);
                }
            }
            // Only the top activity is checked. If it is finishing, it is ended and the one below
            // is restarted, resumed and printed again.
            ActivityController<?> top = activities.peek();
            if (top != null && top.get().isFinishing()) {
                activities.pop().pause().stop().destroy();
                if (!activities.isEmpty()) {
                    activities.peek().restart().resume();
                    print(activities.peek().get());
                }
                any = true;
            }
            // A dialog is printed only when it is still showing and differs from the one printed
            // last.
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != dialog && latest.isShowing()) {
                dialog = latest;
                System.out.println("== dialog");
                dump(latest.getWindow().getDecorView(), "  ");
            }
            // Comparing counts prints only the latest toast, even if several appeared since the
            // last step.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            }
            return any;
        }

        @SuppressWarnings("unchecked")
        private static <T> Class<T> component(Intent intent) throws ClassNotFoundException {
            // Throws ClassNotFoundException when the named class cannot be loaded.
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        }

        private void startService(Intent intent) throws Exception {
            ServiceController<?> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(Host.<android.app.Service>component(intent), intent).create();
                services.put(intent.getComponent().getClassName(), service);
            }
            // The flags are always 0, and the start id grows with each start across all services.
            service.withIntent(intent).startCommand(0, ++startId);
        }

        private void show(Intent intent) throws Exception {
            // Only onCreate has run at this point, which lets the next line catch an activity that
            // finishes at once.
            ActivityController<?> next = Robolectric.buildActivity(Host.<Activity>component(intent), intent).create();
            if (next.get().isFinishing()) {
                // finished in onCreate: Android never shows it
                next.destroy();
                return;
            }
            // The order follows Android's: the previous activity is paused, the new one is
            // started, resumed and made visible, and only then is the previous one stopped.
            ActivityController<?> previous = activities.peek();
            if (previous != null) {
                previous.pause();
            }
            next.start().postCreate(null).resume().visible();
            if (previous != null) {
                previous.stop();
            }
            // FLAG_ACTIVITY_CLEAR_TASK destroys every earlier activity. Without it, only a
            // previous activity that finished during the switch is removed.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!activities.isEmpty()) {
                    activities.pop().destroy();
                }
            } else if (previous != null && previous.get().isFinishing()) {
                activities.pop().destroy();
            }
            activities.push(next);
            print(next.get());
        }

        private static void print(Activity activity) {
            System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
            dump(activity.getWindow().getDecorView(), "  ");
        }

        private static void dump(View view, String indent) {
            for (String text : texts(view)) {
                System.out.println(indent + text);
            }
        }

        /** The texts a user sees in a view: labels and buttons as they read, fields as [hint: text]. */
        public static List<String> texts(View view) {
            List<String> texts = new ArrayList<>();
            // Invisible views and toolbars add nothing, and neither do any of their children.
            if (view.getVisibility() != View.VISIBLE || view instanceof Toolbar) {
                return texts;
            }
            // EditText is checked before TextView because it extends TextView, so for an empty
            // field with hint "Email" this gives "[Email: ]".
            if (view instanceof EditText) {
                texts.add("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                // Children are visited depth-first in layout order.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
            return texts;
        }

        /** Ends what is still running, as a process end would. */
        public void close() {
            // Activities are ended from the shown one downward.
            while (!activities.isEmpty()) {
                activities.pop().pause().stop().destroy();
            }
            // Services are destroyed after all activities, and the map is left as it is.
            for (ServiceController<?> service : services.values()) {
                service.destroy();
            }
        }
    }
}
