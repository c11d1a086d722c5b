/*
 * Drives LoginActivity under Robolectric with AsyncTask work run on the calling thread and
 * GraphStore reset before each test. The current AccessToken and Profile are cleared after each
 * test, so a signed-in state cannot leak into the next. One test goes from the logged-out screen
 * through the login click, the publishing-permission dialog and the continue button to the
 * SettingsActivity it starts. The other starts already signed in, takes the screen through stop
 * and restart, and logs out.
 */
package com.welrilix.blu_user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.GraphStore;
import com.facebook.Profile;
import com.welrilix.blu.SettingsActivity;
import com.welrilix.blu.helper.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

/** The account part's login screen: sign in with its Facebook app, grant publishing, continue. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void startFresh() {
        // Running AsyncTasks inline lets the looper idles below observe their results without
        // waiting on another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GraphStore.reset();
    }

    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    @Test
    public void loginGrantsPublishingAndContinuesToSettings() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, LoginActivity.class.getName());
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launch).setup();
        LoginActivity activity = controller.get();
        TextView name = (TextView) activity.findViewById(R.id.tv_name);
        TextView status = (TextView) activity.findViewById(R.id.tv_status);
        assertEquals("User", name.getText().toString());
        assertEquals("offline", status.getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.image_id)).getDrawable());

        activity.findViewById(R.id.login_button).performClick();
        // The click posts its work to the main looper; idling runs it, so the permission dialog
        // exists before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // Publishing is not approved yet; only the dialog's positive button grants it, as the
        // checks after the next idle confirm.
        assertFalse(Permission.isPermissionApproved(activity, R.string.perm_publish));
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Permission.isPermissionApproved(activity, R.string.perm_publish));
        assertTrue(Permission.isPermissionApproved(activity, R.string.perm_posts));
        assertEquals("Robin Field", name.getText().toString());
        assertEquals("online", status.getText().toString());

        activity.findViewById(R.id.fab_continue).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 tells a missing extra apart from the 0 the screen must send.
        assertEquals(0, next.getIntExtra("launcher activity", -1));
        assertTrue(activity.isFinishing());
        // Ends the activity's lifecycle so its listeners do not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void logOutAfterTheScreenCameBackShowsTheUserLoggedOut() {
        String me = GraphStore.getMeId();
        // The token grants only "email", so the screen shows the profile's name without any
        // publishing rights.
        AccessToken.setCurrentAccessToken(new AccessToken("token", me, GraphStore.grantPermissions(me, Arrays.asList("email"))));
        Profile.setCurrentProfile(new Profile(me, GraphStore.getName(me)));
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        TextView name = (TextView) controller.get().findViewById(R.id.tv_name);
        assertEquals("Robin Field", name.getText().toString());

        // Pause, stop, restart and resume check that the logout button still works after the
        // screen returns to the foreground, and that it updates the same TextView found before.
        controller.pause().stop().restart().resume();
        controller.get().findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("User", name.getText().toString());
        controller.pause().stop().destroy();
    }
}
