/*
 * Robolectric tests that fix values the jobs depend on. They cover recurrence intervals,
 * post-settings defaults and random delay ranges, and a subscription refresh against a local
 * vendor server. They also check settings summaries, a closed group's round trip through a Parcel,
 * and the permission count taken from the current access token. All tests share the Robolectric
 * application; signOut clears the SDK's static token and profile after each one so a sign-in
 * cannot leak into the next test.
 */
package com.welrilix.blu;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.helper.Permission;
import com.welrilix.blu.helper.PostSettings;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.scheduler.Recurrence;
import com.welrilix.blu.server.Response;
import com.welrilix.blu.subscription.Subscription;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import vendor.VendorServer;

/** The rules the jobs rest on: recurrence, post settings, subscription, settings, permissions. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        // The token and profile are static, so without this a test that signs in would change what
        // later tests see.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    @Test
    public void recurrenceRepeatsAndSpacesByOption() {
        // One day in milliseconds; the expected intervals are 1, 7, 31 and 366 days, and the
        // custom option gives 25 minutes.
        long day = 24L * 60 * 60 * 1000;
        assertFalse(new Recurrence(Recurrence.OPTION.ONCE_STRING).repeats());
        assertEquals("ONCE", new Recurrence(Recurrence.OPTION.ONCE_STRING).getDisplayString());
        assertTrue(new Recurrence(Recurrence.OPTION.DAILY_STRING).repeats());
        assertEquals(day, new Recurrence(Recurrence.OPTION.DAILY_STRING).getInterval());
        assertEquals(7 * day, new Recurrence(Recurrence.OPTION.WEEKLY_STRING).getInterval());
        assertEquals(31 * day, new Recurrence(Recurrence.OPTION.MONTHLY_STRING).getInterval());
        assertEquals(366 * day, new Recurrence(Recurrence.OPTION.YEARLY_STRING).getInterval());
        assertEquals(25 * 60 * 1000, new Recurrence(Recurrence.OPTION.CUSTOM_STRING).getInterval());
    }

    @Test
    public void postSettingsDefaultsAndDelays() {
        // Defaults: rate twice, no loop, two retries, status updates on, and a random delay in [30
        // s, 60 s).
        PostSettings settings = new PostSettings(context);
        assertEquals(PostSettings.OPTION_RATE_TWICE, settings.getPostRateOptionDefault());
        assertEquals(0, settings.getLoopCount());
        assertEquals(2, settings.getRetryCount());
        assertTrue(settings.isUpdateStatus());
        long delay = settings.getPostDelay();
        assertTrue(delay >= 30000 && delay < 60000);

        PostSettings.resetOption(context, PostSettings.OPTION_RETRY, PostSettings.OPTION_RETRY_NEVER);
        PostSettings.resetOption(context, PostSettings.OPTION_LOOP, PostSettings.OPTION_LOOP_TWICE);
        // A fresh PostSettings picks up the options just stored: 0 retries and 2 loops.
        settings = new PostSettings(context);
        assertEquals(0, settings.getRetryCount());
        assertEquals(2, settings.getLoopCount());
        settings.setPostRateOption(PostSettings.OPTION_RATE_ONCE_PER_5_MINUTES);
        // The once-per-5-minutes rate gives [300 s, 360 s); the static overload for the once rate
        // gives [60 s, 120 s).
        delay = settings.getPostDelay();
        assertTrue(delay >= 300000 && delay < 360000);
        delay = PostSettings.getPostDelay(PostSettings.OPTION_RATE_ONCE);
        assertTrue(delay >= 60000 && delay < 120000);
    }

    @Test
    public void subscriptionRefreshStaysFreeAgainstVendor() throws Exception {
        // Starts paid with 500 selections, so a successful refresh visibly overwrites both.
        Subscription.setSubscription(context, new Subscription(Subscription.PAID, "Jan 01, 2030"));
        Settings.setMaxSelections(context, 500);
        VendorServer vendor = VendorServer.start();
        // Kept so the second refresh can aim at this server after it has stopped.
        String address = System.getProperty(VendorServer.SETTING);
        try {
            Response response = Subscription.refresh(context, "someone@example.com");
            assertFalse(response.isError());
        } finally {
            vendor.stop();
        }
        // After a successful refresh the stored type is FREE and the maximum of 20 selections is
        // written to the default shared preferences (package name plus "_preferences").
        assertEquals(Subscription.FREE, Subscription.getSubscription(context).getType());
        assertEquals(20, context.getSharedPreferences(context.getPackageName() + "_preferences", 0)
                .getInt(Settings.MAX_SELECTIONS_KEY, 0));

        // the server gone: nothing stored changes and the error comes back
        Subscription.setSubscription(context, new Subscription(Subscription.PAID, "Jan 01, 2030"));
        // Points at the stopped server, so the request fails.
        System.setProperty(VendorServer.SETTING, address);
        try {
            assertTrue(Subscription.refresh(context, "someone@example.com").isError());
        } finally {
            System.clearProperty(VendorServer.SETTING);
        }
        // A failed refresh leaves the stored subscription as it was.
        assertEquals(Subscription.PAID, Subscription.getSubscription(context).getType());

        Subscription.reset(context);
        assertEquals(Subscription.FREE, Subscription.getSubscription(context).getType());
        assertEquals("Your active subscription expires on Jan 01, 3015", Subscription.getSubscription(context).getInfo());
    }

    @Test
    public void settingsRowsShowTheProfileAndTheSubscriptionEmail() {
        // Row 4 shows "Inactive" until an email is stored, then appends it; section header 4 names
        // the current profile.
        assertEquals("Inactive", Settings.getDefault(context).get(4).getSummary());
        Settings.setEmail(context, "me@example.com");
        Profile.setCurrentProfile(new Profile("1", "Ann"));
        assertEquals("Profile: Ann", Settings.getSectionHeader(4));
        assertEquals("Inactive - me@example.com", Settings.getDefault(context).get(4).getSummary());
    }

    @Test
    public void closedGroupKeepsPrivacyAndDescriptionThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        new GraphObject("101", "Garden Swap", "Swaps on Saturdays", false, GraphObject.PRIVACY_CLOSED).writeToParcel(parcel, 0);
        // Rewinds the parcel so the copy reads from the first written byte.
        parcel.setDataPosition(0);
        GraphObject copy = new GraphObject(parcel);
        assertTrue(copy.isClosed());
        assertEquals("Swaps on Saturdays", copy.getDescription());
    }

    @Test
    public void permissionsGrantedFromCurrentToken() {
        // With no token nothing counts as granted, even with a profile set; the count comes only
        // from the token's permission set.
        assertEquals("0/1 granted", Permission.getPermissionsGrantedAsText(context));
        Profile.setCurrentProfile(new Profile("1", "Ann"));
        assertEquals("0/1 granted", Permission.getPermissionsGrantedAsText(context));
        AccessToken.setCurrentAccessToken(new AccessToken("t", "1", new HashSet<>(Arrays.asList("email"))));
        assertTrue(Permission.isPermissionApproved(context, R.string.perm_email));
        assertFalse(Permission.isPermissionApproved(context, R.string.perm_publish));
        assertEquals("1/1 granted", Permission.getPermissionsGrantedAsText(context));
    }
}
