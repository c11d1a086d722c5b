/*
 * Checks the dialogs and screens several parts of the app share: help and web pages, policy and
 * risk, the subscription and payment flow, and managing accounts, including adding one. Dialogs
 * are hosted on a plain ChangeLogActivity, and sign-in goes through LoginManager. Tests that reach
 * the network either start VendorServer or run a local HttpServer and point VendorServer.SETTING
 * at it. setUp makes AsyncTask work run inline and resets GraphStore. tearDown signs out, stops
 * whichever server a test started and clears the property, so nothing leaks into the next test.
 */
package com.welrilix.blu;

import static com.welrilix.blu.ScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.GraphStore;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.sun.net.httpserver.HttpServer;
import com.welrilix.blu.fragment.ManageAccountsFragment;
import com.welrilix.blu.fragment.dialog.Dialog;
import com.welrilix.blu.helper.Permission;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.subscription.Subscription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import vendor.VendorServer;

/** The shared screens and dialogs: help and web pages, policy and risk, subscription, accounts. */
@RunWith(RobolectricTestRunner.class)
public class SharedScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started only by tests that need it, so tearDown skips it when it is null.
     */
    private VendorServer vendor;
    /**
     * When set, a test also set VendorServer.SETTING, which is why tearDown clears that property
     * in the same branch.
     */
    private HttpServer accountsServer;

    @Before
    public void setUp() {
        // The same inline executor as in the schedules tests, so subscription checks and account
        // loads finish inside idle() or waitFor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GraphStore.reset();
    }

    @After
    public void tearDown() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        if (vendor != null) {
            vendor.stop();
        }
        if (accountsServer != null) {
            // A delay of 0 closes the server at once, and clearing the property stops a later test
            // from being sent to the port just closed.
            accountsServer.stop(0);
            System.clearProperty(VendorServer.SETTING);
        }
    }

    private static String content(MaterialDialog dialog) {
        return dialog.getContentView().getText().toString();
    }

    /**
     * ChangeLogActivity serves only as an AppCompat host for the dialogs; its own title is checked
     * once, in the first test.
     */
    private static ChangeLogActivity host() {
        return Robolectric.buildActivity(ChangeLogActivity.class).setup().get();
    }

    private static void signIn(Activity activity, String... permissions) {
        // The permissions passed in decide what the token grants: with none, as in the payment
        // test, the email permission is missing.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permissions));
        idle();
    }

    @Test
    public void helpDialogOpensChosenPageInWebActivity() {
        ChangeLogActivity host = host();
        assertEquals("Change Log", host.getSupportActionBar().getTitle());

        Dialog.showHelp(host);
        assertEquals("Help", dialog().getTitleView().getText().toString());
        // In the help dialog the negative button opens the website page in WebActivity.
        click(DialogAction.NEGATIVE);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("Website", web.getSupportActionBar().getTitle());
        WebView webView = (WebView) web.findViewById(R.id.web_view);
        // The page title and the URL come from the intent built by the help dialog, so the
        // WebActivity built from it loads website_url.
        assertEquals(context.getString(R.string.website_url), shadowOf(webView).getLastLoadedUrl());
        // The home button finishes the web screen instead of navigating up to a parent.
        shadowOf(web).clickMenuItem(android.R.id.home);
        assertTrue(web.isFinishing());
    }

    @Test
    public void policyLeadsToHelpAndRiskKeepsNeverShowAgain() {
        ChangeLogActivity host = host();
        Dialog.showPolicy(host);
        assertEquals(context.getString(R.string.policy_info), content(dialog()));
        // From the policy dialog the negative button moves on to the help dialog.
        click(DialogAction.NEGATIVE);
        assertEquals("Help", dialog().getTitleView().getText().toString());

        // OK without the box ticked keeps the warning
        Dialog.showRisk(host);
        click(DialogAction.POSITIVE);
        assertTrue(Settings.showRiskDialog(context));

        Dialog.showRisk(host);
        // Ticking the first choice is the never-show-again box; only OK with that box ticked turns
        // the risk dialog off.
        dialog().setSelectedIndices(new Integer[]{0});
        click(DialogAction.POSITIVE);
        assertFalse(Settings.showRiskDialog(context));
    }

    @Test
    public void freePlanOffersGoProToSubscriptionPageAndStaysFree() throws Exception {
        vendor = VendorServer.start();
        ChangeLogActivity host = host();
        signIn(host, "email");

        // the account part's dialog, as its screens open it for a limited feature
        com.welrilix.blu_user.fragment.dialog.Dialog.showFeatureLimitedDialog(host, "Groups Management");
        // Going on from the feature-limited dialog runs the subscription check, which finishes
        // asynchronously, so the test polls for the reply dialog.
        click(DialogAction.POSITIVE);
        waitFor(() -> dialog().isShowing() && content(dialog()).startsWith("You have no active subscription"));
        assertEquals("GO PRO", dialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        // The check stores the signed-in email and leaves the plan free when the vendor reports no
        // active subscription.
        assertEquals("robin.field@example.com", Settings.getEmail(context));
        assertEquals(Subscription.FREE, Subscription.getSubscription(context).getType());

        click(DialogAction.POSITIVE);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Subscription", intent.getStringExtra("page title"));
        // The link is subscription_url followed by the display name, with its space turned into +,
        // then a slash and the email, with @ encoded as %40 and the domain's dot turned into an
        // underscore.
        assertEquals(context.getString(R.string.subscription_url) + "Robin+Field/robin.field%40example_com",
                intent.getStringExtra("payment link"));
        // Opening the subscription page does not change the plan; it stays free until the vendor
        // says otherwise.
        assertEquals(Subscription.FREE, Subscription.getSubscription(context).getType());
    }

    @Test
    public void paymentWithoutEmailPermissionOrProfileTakesItsPath() {
        ChangeLogActivity host = host();
        // Signing in with no permissions leaves the email permission missing, so the payment
        // dialog asks for it first.
        signIn(host);
        Dialog.showPaymentDialog(host);
        assertEquals("Allow BLU to access your Facebook email", content(dialog()));
        // Confirming runs a new login for the email permission; the extra idle lets that callback
        // record the approval.
        click(DialogAction.POSITIVE);
        idle();
        assertTrue(Permission.isPermissionApproved(context, R.string.perm_email));

        // a token with the permission but no profile: told to log in, the plan reset to free
        Subscription.setSubscription(context, new Subscription(Subscription.PAID, "Jan 01, 2030"));
        Profile.setCurrentProfile(null);
        Dialog.showPaymentDialog(host);
        assertEquals("Login with Facebook", ShadowToast.getTextOfLatestToast());
        assertEquals(Subscription.FREE, Subscription.getSubscription(context).getType());
    }

    private static Intent manageIntent() {
        // The transaction id SUB-1 becomes part of the vendor path that the accounts test serves,
        // and the admin email goes with it.
        return new Intent(RuntimeEnvironment.getApplication(), ManageAccountsActivity.class)
                .putExtra("manage accounts admin email", "robin.field@example.com")
                .putExtra("manage accounts transaction id", "SUB-1");
    }

    @Test
    public void accountsScreenListsSearchesAndSorts() throws Exception {
        // a vendor answering three accounts for the subscription
        accountsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        accountsServer.createContext("/index.php/Subscriptions/getAccounts/SUB-1", exchange -> {
            StringBuilder accounts = new StringBuilder();
            // The accounts are listed out of alphabetical order so that the sort check below has
            // something to change.
            for (String user : new String[]{"carol@example_com", "alice@example_com", "bob@example_com"}) {
                accounts.append(accounts.length() == 0 ? "" : ",").append("{\"user_id\":\"").append(user)
                        .append("\",\"expiry_date\":\"Jan 01, 2030\",\"expired\":false,\"payment_type\":\"Monthly\"}");
            }
            byte[] body = ("{\"accounts\":[" + accounts + "]}").getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length, so the client reads the whole
            // JSON and stops.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        accountsServer.start();
        // Points the vendor address at this local server; the property is cleared again in
        // tearDown.
        System.setProperty(VendorServer.SETTING, "http://127.0.0.1:" + accountsServer.getAddress().getPort());

        ActivityController<ManageAccountsActivity> screen = Robolectric.buildActivity(ManageAccountsActivity.class, manageIntent()).setup();
        ManageAccountsActivity activity = screen.get();
        ListView list = (ListView) activity.findViewById(R.id.scroll);
        // The adapter is set only after the accounts load, so a null adapter means the load has
        // not finished yet.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("3 accounts", activity.getSupportActionBar().getSubtitle());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        // The search menu item toggles a search row inside the layout; a second click hides it and
        // restores the full list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search).getVisibility());
        ((android.widget.EditText) activity.findViewById(R.id.et_search)).setText("bob");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("bob@example_com", list.getAdapter().getItem(0).toString());
        shadowOf(activity).clickMenuItem(R.id.action_search);
        waitFor(() -> list.getAdapter().getCount() == 3);

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        // Sorting orders the accounts by user id, alice before carol, with no further wait, so the
        // sort runs on the main thread.
        assertEquals("alice@example_com", list.getAdapter().getItem(0).toString());
        assertEquals("carol@example_com", list.getAdapter().getItem(2).toString());

        // a rotation: the label reaches the new activity, and one connectivity receiver is left
        ManageAccountsActivity rotated = screen.recreate().get();
        waitFor(() -> "3 accounts".equals(String.valueOf(rotated.getSupportActionBar().getSubtitle())));
        // Counts registered connectivity receivers whose class names start with the fragment's
        // class name, which takes in its inner and anonymous classes. After the recreate exactly
        // one must remain, so the receiver of the destroyed instance was removed.
        long receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).stream()
                .filter(r -> r.getClass().getName().startsWith(ManageAccountsFragment.class.getName())).count();
        assertEquals(1, receivers);
    }

    @Test
    public void addingAccountRunsNewAccountLoginAndVendorRefuses() throws Exception {
        vendor = VendorServer.start();
        // A paid plan is stored locally; the vendor's refusal at the end must leave it unchanged.
        Subscription.setSubscription(context, new Subscription(Subscription.PAID, "Jan 01, 2030"));
        ManageAccountsActivity activity = Robolectric.buildActivity(ManageAccountsActivity.class, manageIntent()).setup().get();
        // Signing in with email before the add flow is the state the new-account login then
        // clears.
        signIn(activity, "email");
        ListView list = (ListView) activity.findViewById(R.id.scroll);
        waitFor(() -> list.getAdapter() != null);
        // The started VendorServer lists no accounts, so the subtitle reads 0.
        assertEquals("0 accounts", activity.getSupportActionBar().getSubtitle());

        activity.findViewById(R.id.fab).performClick();
        assertEquals("Add account", dialog().getTitleView().getText().toString());
        click(DialogAction.POSITIVE);
        Intent loginIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Adding an account starts a separate login screen for result, so that a second account
        // can sign in.
        assertEquals(NewAccountLoginActivity.class.getName(), loginIntent.getComponent().getClassName());

        // the new account's login: signed out on arrival, then in with the email permission
        NewAccountLoginActivity login = Robolectric.buildActivity(NewAccountLoginActivity.class, loginIntent).setup().get();
        // The login screen signs out on arrival, so no profile is left over from the admin's
        // session.
        assertNull(Profile.getCurrentProfile());
        login.findViewById(R.id.login_button).performClick();
        idle();
        assertEquals("online", ((android.widget.TextView) login.findViewById(R.id.tv_status)).getText().toString());
        login.findViewById(R.id.fab_continue).performClick();
        // Continue checks the new account's subscription asynchronously; the dialog with an ADD
        // button and the no-subscription message only appears once that check is done.
        waitFor(() -> dialog().isShowing() && "ADD".equals(dialog().getActionButton(DialogAction.POSITIVE).getText().toString()));
        assertEquals("You have no active subscription. Upgrade to get more from BLU.", content(dialog()));
        click(DialogAction.POSITIVE);
        assertTrue(login.isFinishing());
        // Confirming ADD finishes the login screen with GET_EMAIL and the new account's email,
        // which the accounts screen reads back below.
        assertEquals(NewAccountLoginActivity.GET_EMAIL, shadowOf(login).getResultCode());
        Intent result = shadowOf(login).getResultIntent();
        assertEquals("robin.field@example.com", result.getStringExtra(NewAccountLoginActivity.EMAIL));

        // The result is passed back by hand as Robolectric would deliver it, since the two
        // activities are built separately.
        shadowOf(activity).receiveResult(loginIntent, NewAccountLoginActivity.GET_EMAIL, result);
        idle();
        assertTrue(content(dialog()).startsWith("Add account \"robin.field@example.com\""));
        click(DialogAction.POSITIVE);
        assertEquals("Confirm", dialog().getTitleView().getText().toString());
        // Two confirmations follow, first the add prompt and then Confirm, before the request goes
        // to the vendor.
        click(DialogAction.POSITIVE);
        waitFor(() -> "Failed".equals(dialog().getTitleView().getText().toString()));
        // The vendor's refusal appears as a Failed dialog with its message and a RETRY button, and
        // the local paid plan is kept.
        assertEquals("No active subscription for SUB-1 (0/0)", content(dialog()));
        assertEquals("RETRY", dialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals(Subscription.PAID, Subscription.getSubscription(context).getType());
    }
}
