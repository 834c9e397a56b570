package in.dorledor.novelseeds;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import fcm.FcmServer;
import in.dorledor.novelseeds.welcome.WelcomeActivity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared ground of the job tests: a clean database, device and FCM stand-in for each test, the
 * host's sign-in, and the steps a person takes on the screens (taps, typing, dialogs).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static FcmServer fcm;
    static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    @Before
    public void cleanDevice() throws Exception {
        if (fcm == null) {
            fcm = FcmServer.start(0);
            System.setProperty("novelseeds.fcm.url", fcm.getUrl());
        }
        fcm.clearMessages();
        FirebaseDatabase.getInstance().reset();
        FirebaseInstanceId.getInstance().reset();
        FirebaseMessaging.getInstance().reset();
        FirebaseAuth.getInstance().signOut();
        screens.clear();
    }

    static void signIn(String uid, String name, String email) {
        FirebaseAuth.getInstance().signIn(uid, name, email, null);
    }

    /** Writes a value as the Firebase console or another device would, and lets it settle. */
    static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    static Object read(String path) {
        return FirebaseDatabase.getInstance().readNow(path).getValue();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static void later(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        T activity = screen.get();
        screens.put(activity, screen);
        idle();
        return activity;
    }

    /** The app's start: the launcher, then its button to Account Type. */
    static UserRoleActivity start() {
        WelcomeActivity welcome = launch(WelcomeActivity.class, null);
        return (UserRoleActivity) click(welcome, R.id.welcome_next_button);
    }

    /** Clicks a view and opens the screen that the click started, if any. */
    static Activity click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        return next(activity);
    }

    /** Opens the screen that the activity started last, with the intent it was started with. */
    @SuppressWarnings("unchecked")
    static Activity next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) return null;
        try {
            return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen is destroyed, as when the person leaves it or Android reclaims it. */
    static void destroy(Activity activity) {
        screens.remove(activity).destroy();
        idle();
    }

    static void denyWrites(boolean deny) {
        FirebaseDatabase.getInstance().denyWrites(deny);
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Account Type, then Admin login with the stored credentials: the admin dashboard. */
    static Activity adminDashboard() {
        signIn("a1", "Asha Rao", "asha@example.com");
        put("admin", map("username", "boss", "password", "s3cret"));
        Activity login = click(start(), R.id.admin_user_role_button_id);
        type(login, R.id.usernameAdminLoginWrapper, "boss");
        type(login, R.id.passwordAdminLoginWrapper, "s3cret");
        login.findViewById(R.id.login_admin_button_id).performClick();
        later(1);
        return next(login);
    }

    /** Account Type, then Dealer sign-up with the given dealer code: the dealer dashboard. */
    static Activity dealerDashboard(String code) {
        signIn("d1", "Ravi Kumar", "ravi@example.com");
        Activity setup = click(start(), R.id.agent_user_role_button_id);
        type(setup, R.id.storeNameSetupWrapper, "Kumar Agro");
        type(setup, R.id.phoneSetupWrapper, "98765");
        type(setup, R.id.addressSetupWrapper, "Main Road, Pune");
        type(setup, R.id.agentcodeSetupWrapper, code);
        click(setup, R.id.save_button_id);
        later(1);
        return next(setup);
    }

    static void type(Activity activity, int wrapperId, String text) {
        ((TextInputLayout) activity.findViewById(wrapperId)).getEditText().setText(text);
    }

    static String field(Activity activity, int wrapperId) {
        return ((TextInputLayout) activity.findViewById(wrapperId)).getEditText().getText().toString();
    }

    static String error(View root, int wrapperId) {
        CharSequence error = ((TextInputLayout) root.findViewById(wrapperId)).getError();
        return error == null ? null : error.toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static android.support.v7.app.AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (android.support.v7.app.AlertDialog) dialog;
    }

    /** Picks an item of the latest list dialog. */
    static void choose(int which) {
        android.support.v7.app.AlertDialog d = dialog();
        d.getListView().performItemClick(null, which, which);
        idle();
    }

    /** Types into the latest dialog's text field (if given) and presses one of its buttons. */
    static void answer(String input, int button) {
        android.support.v7.app.AlertDialog d = dialog();
        if (input != null) ((TextView) find(d.getWindow().getDecorView(), android.widget.EditText.class)).setText(input);
        d.getButton(button).performClick();
        idle();
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A person's tap on the row at position, as RecyclerItemClickListener receives it. */
    static void tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("no row " + position, row);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static RecyclerView list(View root, int id) {
        return (RecyclerView) root.findViewById(id);
    }

    /** The texts of a list's rows, as shown (laid out first). */
    static String rowText(RecyclerView list, int position, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return text(list.getLayoutManager().findViewByPosition(position), id);
    }

    /** Waits (a few seconds at most) for the FCM stand-in to have received count messages. */
    static List<FcmServer.Message> messages(int count) throws InterruptedException {
        for (int i = 0; i < 100 && fcm.getMessages().size() < count; i++) Thread.sleep(50);
        return fcm.getMessages();
    }
}
