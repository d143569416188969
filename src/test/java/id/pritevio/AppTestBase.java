package id.pritevio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TabHost;

import com.dapay.app.R;
import android.widget.TextView;

import id.pritevio.library.HttpRequest;
import id.pritevio.util.AppHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh API stand-in, with AsyncTasks run at execute(), and with the
 * framework's own TabHost in place of Robolectric's shadows, which shows no tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTestBase.FrameworkTabHost.class, AppTestBase.FrameworkTabSpec.class })
public abstract class AppTestBase {
    // With no methods of its own, this shadow lets the real TabHost code run.
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    ApiServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs doInBackground at execute(); onPostExecute is still posted to the paused main
        // looper, so results show only after idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new ApiServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in through the API as the sign-in screen does, storing the "user" file. */
    JSONObject signIn(String username, String password) throws Exception {
        HttpRequest request = HttpRequest.post(AppHelper.buildUrl("/api/main/login"));
        request.form("username", username);
        request.form("password", password);
        // Sent empty, as readFile gives when no reg_id is stored.
        request.form("reg_id", "");
        JSONObject user = new JSONObject(request.body()).getJSONObject("results");
        AppHelper.writeFile(app, "user", user.toString());
        return user;
    }

    JSONObject signIn() throws Exception {
        return signIn("budi", "rahasia123");
    }

    /** Posts an API call as the signed-in user. */
    JSONObject call(String path, String... fields) throws Exception {
        JSONObject user = new JSONObject(AppHelper.readFile(app, "user"));
        HttpRequest request = HttpRequest.post(AppHelper.buildUrl(path));
        request.form("auth_username", user.getString("username"));
        request.form("auth_token", user.getString("token"));
        // fields are name, value pairs: call(path, "page", "2") sends page=2; an odd count throws
        // on the last name.
        for (int i = 0; i < fields.length; i += 2) {
            request.form(fields[i], fields[i + 1]);
        }
        return new JSONObject(request.body());
    }

    // Runs everything already posted to the main looper, task results included, without moving the
    // clock.
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Also moves the clock, running what was posted with a delay of up to millis.
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() takes the screen through create, start and resume; idle() then delivers the
        // first tasks' results.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(app, activityClass));
    }

    /** The activity that the app started last and that no call here took yet, or null. */
    Intent nextStarted() {
        // Taking it removes it, so each started activity is returned once.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The site address of that activity, or its class name. */
    String nextOpened() {
        Intent intent = nextStarted();
        if (intent == null) {
            return null;
        }
        // A browser start carries the address as its data; an in-app start has only its component.
        return intent.getData() != null ? intent.getData().toString() : intent.getComponent().getClassName();
    }

    /** The rows that the screen's list shows, the loading row included. */
    static List<View> rows(Activity activity) {
        // recycleView's one child holds the rows, so that child's children are the rows.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycleView)).getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Scrolls the screen's list to its end. */
    static void scrollToEnd(Activity activity) {
        ScrollView list = activity.findViewById(R.id.recycleView);
        // The child's height as scroll offset reaches the bottom of the content.
        list.scrollTo(0, list.getChildAt(0).getHeight());
        idle();
    }

    /** Scrolls to the end while the API stand-in is down, then again from the top once it is back. */
    void scrollToEndOnceFailing(Activity activity) throws Exception {
        scrollToEnd(activity);
        server.stop();
        idleFor(1000);
        server.start();
        // Going back to the top first makes the next scroll to the end a real change, which a
        // scroll to the same place would not report.
        activity.findViewById(R.id.recycleView).scrollTo(0, 0);
        idle();
        scrollToEnd(activity);
        idleFor(1000);
    }

    /** The texts of the shown TextViews below the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also needs every ancestor visible, so text in hidden groups is left out.
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
