/*
 * Opens SettingsActivity under Robolectric with no signed-in user and checks its ten-row list:
 * which rows show a section header, and what tapping each row does, whether it starts an activity,
 * shows a dialog or toasts. A second test chooses web login in the login-behaviour dialog. It
 * checks that PostSettings stores the choice, that the row summary changes, and that a freshly
 * built activity reads the same value back. Started activities are taken from the shadow's queue,
 * and dialogs from ScreenSteps.dialog().
 */
package com.welrilix.blu;

import static com.welrilix.blu.ScreenSteps.dialog;
import static com.welrilix.blu.ScreenSteps.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.welrilix.blu.helper.Account;
import com.welrilix.blu.helper.PostSettings;
import com.welrilix.blu_user.constants.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings: each of the ten rows does what it names; the login behaviour chosen is kept. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same application context the activity writes PostSettings to, so the stored login option
     * can be read back directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signedOut() {
        // Clearing the token and the profile before each test makes the login-dependent rows take
        // their logged-out path: the permissions toast, the Logged out profile header and the
        // request for the email permission.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    @Test
    public void eachRowReachesItsTarget() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.scroll);
        // The count pins the list at ten rows, so the positions used below map to fixed entries.
        assertEquals(10, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Facebook", text(first, R.id.tv_header));
        assertEquals("Accounts", text(first, R.id.tv_title));
        // Only rows that begin a section show a header: row 0 and row 6 do and row 1 hides it,
        // while row 4's header carries the login state.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.tv_header).getVisibility());
        assertEquals("Profile: Logged out", text(list.getAdapter().getView(4, null, list), R.id.tv_header));
        assertEquals(View.VISIBLE, list.getAdapter().getView(6, null, list).findViewById(R.id.tv_header).getVisibility());

        // Accounts: the account part's package opened through its launch intent
        click(list, 0);
        MaterialDialog accounts = dialog();
        assertEquals("User", accounts.getListView().getAdapter().getItem(0).toString());
        // Choosing the first account entry builds a launcher intent, with CATEGORY_LAUNCHER, aimed
        // at the login screen of the other package.
        accounts.onItemClick(accounts.getListView(), null, 0, 0);
        Intent open = next(activity);
        assertEquals(com.welrilix.blu_user.LoginActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));

        // Without a login the permissions row stops at a toast and starts nothing.
        click(list, 1); // Permissions, logged out
        assertEquals("Login with Facebook", ShadowToast.getTextOfLatestToast());

        click(list, 3);
        assertEquals(AlarmsActivity.class.getName(), next(activity).getComponent().getClassName());

        // Without an email permission the subscription row shows a permission request instead of
        // going to payment.
        click(list, 4); // Subscription asks for the e-mail permission first
        assertEquals("Allow BLU to access your Facebook email", dialog().getContentView().getText().toString());

        click(list, 5);
        // The donate row reuses WebActivity and passes the link and the title through the same two
        // extras that the subscription page uses.
        Intent donate = next(activity);
        assertEquals(WebActivity.class.getName(), donate.getComponent().getClassName());
        assertEquals(Constant.Link.DONATE, donate.getStringExtra("payment link"));
        assertEquals(Constant.Link.DONATE_TITLE, donate.getStringExtra("page title"));

        click(list, 6);
        assertEquals("Help", dialog().getTitleView().getText().toString());

        click(list, 7);
        assertEquals("Watch YouTube tutorial on how to set up and use BLU", dialog().getContentView().getText().toString());

        click(list, 8);
        assertEquals(context.getString(R.string.action_policy), dialog().getTitleView().getText().toString());

        click(list, 9);
        assertEquals(ChangeLogActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void chosenLoginBehaviourIsKept() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.scroll);
        assertEquals("Native - default", text(list.getAdapter().getView(2, null, list), R.id.tv_summary));

        click(list, 2);
        MaterialDialog dialog = dialog();
        assertEquals("Login behaviour", dialog.getTitleView().getText().toString());
        // The option constant doubles as the list index, so selecting OPTION_LOGIN_WEB picks the
        // Web row.
        dialog.setSelectedIndex(PostSettings.OPTION_LOGIN_WEB);
        // No idle follows this click, so the option is written as part of the click itself.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(PostSettings.OPTION_LOGIN_WEB, PostSettings.getOption(context, PostSettings.OPTION_LOGIN));
        assertEquals("Web", text(list.getAdapter().getView(2, null, list), R.id.tv_summary));
        // A new activity built after the write still shows Web, so the choice comes from stored
        // settings and not from the old activity's state.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.scroll);
        assertEquals("Web", text(list.getAdapter().getView(2, null, list), R.id.tv_summary));
    }

    private static void click(ListView list, int position) {
        list.performItemClick(null, position, position);
        idle();
    }

    private static Intent next(SettingsActivity activity) {
        // getNextStartedActivity removes the intent it returns from the queue, so each call reads
        // the next launch in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
