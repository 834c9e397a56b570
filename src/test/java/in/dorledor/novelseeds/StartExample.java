/*
 * Runs the launcher once under Robolectric and prints what each screen shows. First it does the
 * setup that a device and the console would do: it starts FcmServer and passes its URL through the
 * novelseeds.fcm.url property, signs an account in, and writes the admin credentials node. It then
 * opens WelcomeActivity and prints its visible texts and slide count. Next it presses the next
 * button and builds UserRoleActivity from the Intent the welcome screen started. Finally it prints
 * that screen and stops the server.
 */
package in.dorledor.novelseeds;

import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import fcm.FcmServer;
import in.dorledor.novelseeds.welcome.WelcomeActivity;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The README's start example, not a test: does the host's part (FCM stand-in, a signed-in account,
 * the admin node as the Firebase console would store it), opens the launcher and prints the screens.
 * mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        FcmServer fcm = FcmServer.start(0);
        System.setProperty("novelseeds.fcm.url", fcm.getUrl());
        FirebaseAuth.getInstance().signIn("u1", "Ravi Kumar", "ravi@example.com", null);
        Map<String, Object> admin = new HashMap<>();
        admin.put("username", "admin");
        admin.put("password", "admin123");
        FirebaseDatabase.getInstance().getReference("admin").setValue(admin);
        // The database applies a write at once but posts its listener calls and its completion to
        // the main looper. Idling runs them before the launcher opens.
        idleMainLooper();

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idleMainLooper();
        show(welcome);
        ViewPager slides = (ViewPager) welcome.findViewById(R.id.welcome_view_pager);
        System.out.println("  slides: " + slides.getAdapter().getCount());

        welcome.findViewById(R.id.welcome_next_button).performClick();
        idleMainLooper();
        // Robolectric records started activities instead of opening them, so the welcome screen's
        // Intent is taken and built into UserRoleActivity by hand.
        AppCompatActivity role = (AppCompatActivity) Robolectric
                .buildActivity(UserRoleActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        idleMainLooper();
        show(role);
        fcm.stop();
    }

    private static void show(AppCompatActivity activity) {
        System.out.println("== " + activity.getClass().getSimpleName()
                + " (title: " + activity.getSupportActionBar().getTitle() + ")");
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // Skips hidden views, and views with no visible area on screen, together with all their
        // children, so that only what a user would see gets printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        // Only views with text print. Buttons extend TextView, so their labels are included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
