/*
 * Checks the manifest. The launcher intent must resolve to LoginActivity, and every declared
 * activity, at least 14 of them, must start while signed in without throwing.
 */
package id.pritevio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {
    @Test
    public void theLauncherIsTheSignInScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void everyActivityStartsWithASignedInUser() throws Exception {
        signIn();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        assertTrue(activities.length >= 14);
        for (ActivityInfo info : activities) {
            Class<? extends Activity> activityClass = Class.forName(info.name).asSubclass(Activity.class);
            // Every activity gets productID and trxID extras of 1, so screens that read either one
            // find a value.
            start(activityClass, new Intent(app, activityClass).putExtra("productID", "1").putExtra("trxID", "1"));
        }
    }
}
