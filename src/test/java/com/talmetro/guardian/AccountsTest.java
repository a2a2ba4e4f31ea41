/*
 * Robolectric tests of sign-up, the EULA, log-in, the forgotten-password dialog and the launcher's
 * update check, driven by clicks on the real screens. Results are checked in the shared
 * preferences, the data container, the error text view and the shown dialogs. Server answers
 * arrive asynchronously, so checks that need one use Support.waitFor, while checks the screens
 * make locally are asserted straight after the click. Accounts.signup supplies existing accounts,
 * so log-in tests do not depend on the sign-up screen.
 */
package com.talmetro.guardian;

import static com.talmetro.guardian.Support.click;
import static com.talmetro.guardian.Support.container;
import static com.talmetro.guardian.Support.dialog;
import static com.talmetro.guardian.Support.fill;
import static com.talmetro.guardian.Support.prefs;
import static com.talmetro.guardian.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Same password that Accounts.signup gives its accounts, so log-ins with it succeed.
     */
    private static final String PASSWORD = "secret1";

    private static void submitSignUp(SignUpActivity a, String email) {
        // Fields are given as id and value pairs. The values pass every local rule, so only the
        // server can refuse them.
        fill(a, R.id.email, email, R.id.password, PASSWORD, R.id.confirmPassword, PASSWORD, R.id.name, "Ann", R.id.phone, "0912345678");
        a.findViewById(R.id.done).performClick();
    }

    private static void waitForMessage(Activity a, int message) {
        // Passes only when the current dialog is showing and its text equals the resource's string
        // exactly, so a dialog left over from an earlier step does not count.
        Support.waitFor(a.getString(message), () -> dialog() != null && dialog().isShowing()
                && a.getString(message).equals(shadowOf(dialog()).getMessage().toString()));
    }

    private static boolean progressShowing() {
        // Walks every dialog shown so far and returns true only if a ProgressDialog is still
        // showing. Flows must close their busy dialog on errors too.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) return true;
        }
        return false;
    }

    @Test
    public void signUpAfterEulaStoresLoginOpensHelpAndSameEmailAgainIsRefused() {
        // Starts the server before the welcome screen can send anything.
        Support.server();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.signup).performClick();
        SignUpActivity signUp = Support.next(welcome, SignUpActivity.class);
        // The sign-up screen opens the EULA only after main-looper time passes, and 500 ms is
        // enough for it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        EulaActivity eula = Support.next(signUp, EulaActivity.class);
        // OK stays disabled until the agree box is checked.
        assertFalse(eula.findViewById(R.id.okButton).isEnabled());
        ((CheckBox) eula.findViewById(R.id.agree)).setChecked(true);
        eula.findViewById(R.id.okButton).performClick();
        assertTrue(eula.isFinishing());
        // Robolectric does not deliver activity results by itself, so the EULA's result is handed
        // to the sign-up screen here.
        shadowOf(signUp).receiveResult(eula.getIntent(), shadowOf(eula).getResultCode(), null);
        assertFalse(signUp.isFinishing());

        String email = Support.newEmail();
        submitSignUp(signUp, email);
        Support.started(signUp, HelpActivity.class);
        // The empty default makes a missing value fail the check below.
        String uid = prefs().getString("talmetro_uid", "");
        assertNotEquals("", uid);
        assertNotEquals("", prefs().getString("talmetro_access_token", ""));
        // The user record reaches the container only after a later server answer.
        Support.waitFor("own user", () -> container().findUser(uid) != null);

        // A second sign-up screen, built directly and so without the EULA, submits the same email.
        // Only the server can refuse it.
        SignUpActivity again = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        submitSignUp(again, email);
        Support.waitFor("email exists", () -> again.getString(R.string.email_already_exists).equals(text(again, R.id.errorMsg)));
        assertEquals(View.VISIBLE, again.findViewById(R.id.errorMsg).getVisibility());
        // The refusal must also close the busy dialog.
        assertFalse(progressShowing());
    }

    @Test
    public void rejectingEulaLeavesTheApp() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.signup).performClick();
        SignUpActivity signUp = Support.next(welcome, SignUpActivity.class);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        EulaActivity eula = Support.next(signUp, EulaActivity.class);
        eula.findViewById(R.id.cancelButton).performClick();
        // The cancel button first asks for confirmation, and the negative answer keeps the EULA
        // open.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(eula.isFinishing());
        eula.onBackPressed();
        waitForMessage(eula, R.string.this_will_leave_app);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(eula.isFinishing());
        shadowOf(signUp).receiveResult(eula.getIntent(), shadowOf(eula).getResultCode(), null);
        // A refused EULA closes the sign-up screen and the welcome screen under it.
        assertTrue(welcome.isFinishing());
        assertTrue(signUp.isFinishing());
    }

    @Test
    public void signUpChecksShowTheFirstFailingRule() {
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // Each row holds email, password, confirmation, name, phone and the expected message, with
        // one broken field per row in checking order. " abc12 " is seven characters like "secret1"
        // but is refused as too short, so the spaces do not count. A blank name counts as missing.
        Object[][] cases = {
                {"ann@mail", "secret1", "secret1", "Ann", "1", R.string.do_you_enter_correct_email},
                {"ann@mail.example", " abc12 ", " abc12 ", "Ann", "1", R.string.passowrd_too_short},
                {"ann@mail.example", "secret1", "secret2", "Ann", "1", R.string.confirm_password_incorrect},
                {"ann@mail.example", "secret1", "secret1", "  ", "1", R.string.enter_your_name},
                {"ann@mail.example", "secret1", "secret1", "Ann", "", R.string.enter_your_phone_number}};
        for (Object[] c : cases) {
            fill(a, R.id.email, c[0], R.id.password, c[1], R.id.confirmPassword, c[2], R.id.name, c[3], R.id.phone, c[4]);
            a.findViewById(R.id.done).performClick();
            // Asserted without waiting, because these rules are checked on the click with no
            // server call.
            assertEquals(a.getString((Integer) c[5]), text(a, R.id.errorMsg));
            assertFalse(progressShowing());
        }
    }

    @Test
    public void logInStoresLoginPollsAndReachesDashboard() {
        // Only the email is needed, and the new account's session is not stored.
        String email = Accounts.signup("Ann").email;
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome.get().findViewById(R.id.signin).performClick();
        // under the sign-in screen the welcome screen stops, as on a phone, and so leaves the login to it
        SignInActivity signIn = Support.next(welcome.pause().stop().get(), SignInActivity.class);
        fill(signIn, R.id.email, email, R.id.password, PASSWORD);
        signIn.findViewById(R.id.done).performClick();
        Support.next(signIn, DeviceListActivity.class);
        String uid = prefs().getString("talmetro_uid", "");
        assertNotEquals("", prefs().getString("talmetro_access_token", ""));
        // Logging in also records the EULA as accepted.
        assertTrue(prefs().getBoolean("talmetro_key_eula", false));
        // A non-zero stamp shows that long polling ran at least once during log-in.
        assertTrue(prefs().getLong(Constants.LONG_POLLING_LAST_TIME, 0) > 0);
        assertEquals("Ann", container().findUser(uid).getName());
        assertFalse(progressShowing());
    }

    @Test
    public void logInChecksWrongPasswordAndFailedFollowUpsShowTheirMessages() {
        String email = Accounts.signup("Ann").email;
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // A malformed email is refused before the password is looked at.
        fill(a, R.id.email, "ann@mail", R.id.password, PASSWORD);
        a.findViewById(R.id.done).performClick();
        assertEquals(a.getString(R.string.do_you_enter_correct_email), text(a, R.id.errorMsg));
        // The five-character "abc12" is refused locally as incorrect, with no server call, so no
        // wait is needed.
        fill(a, R.id.email, email, R.id.password, "abc12");
        a.findViewById(R.id.done).performClick();
        assertEquals(a.getString(R.string.incorrect_password), text(a, R.id.errorMsg));
        assertFalse(progressShowing());

        // A well-formed but wrong password reaches the server, whose refusal arrives later.
        fill(a, R.id.password, "wrong12");
        a.findViewById(R.id.done).performClick();
        Support.waitFor("wrong password", () -> a.getString(R.string.account_password_not_match).equals(text(a, R.id.errorMsg)));
        assertFalse(progressShowing());

        // After the password is accepted, log-in still needs the user-info and app-info requests.
        // Making the next request to either path fail with -100 must end in login_failed, with the
        // busy dialog closed.
        for (String path : new String[] {"/user/info", "/app/info"}) {
            Support.server().failNext(path, -100);
            fill(a, R.id.password, PASSWORD);
            a.findViewById(R.id.done).performClick();
            waitForMessage(a, R.string.login_failed);
            assertFalse(progressShowing());
            // Dismissed so the next round's wait sees the new dialog, not this one.
            dialog().dismiss();
        }
    }

    @Test
    public void forgotPasswordChecksTheEmailAndSendsTheMail() {
        String email = Accounts.signup("Ann").email;
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Cases are empty, malformed, well-formed but unregistered (answered like malformed), and
        // registered, which gets the mailbox message.
        Object[][] cases = {{"", R.string.enter_your_email}, {"ann@mail", R.string.do_you_enter_correct_email},
                {Support.newEmail(), R.string.do_you_enter_correct_email}, {email, R.string.please_check_your_mailbox}};
        for (Object[] c : cases) {
            // Each round reopens the forgot-password dialog, since the previous one was answered.
            a.findViewById(R.id.forgotPassword).performClick();
            ((EditText) shadowOf(dialog()).getView().findViewById(R.id.email)).setText((String) c[0]);
            click(AlertDialog.BUTTON_POSITIVE);
            waitForMessage(a, (Integer) c[1]);
            dialog().dismiss();
        }
        assertFalse(progressShowing());
    }

    @Test
    public void storedLoginGoesFromLauncherToDashboard() {
        Accounts.signup("Ann").login().poll();
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        Support.next(landing, DeviceListActivity.class);
        // The values the launch stores with the server at its default versions.
        assertEquals(0, prefs().getInt("talmetro_key_app_update_type", -1));
        assertEquals("UA-00000000-0", prefs().getString("talmetro_ga_tracker_id", ""));
    }

    @Test
    public void serverDecidesSuggestedOrForcedUpdateFromTheAppVersion() throws InterruptedException {
        Accounts.signup("Ann").login().poll();
        try {
            // From here on, the finally block restores the versions, so later tests using the same
            // server launch without an update prompt.
            Support.server().setVersions("1.1.0", "1.0.0");
            LandingPageActivity suggest = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
            waitForMessage(suggest, R.string.force_update_message);
            // The negative button skips the suggested update and lets the launch go on to the
            // dashboard.
            click(AlertDialog.BUTTON_NEGATIVE);
            Support.started(suggest, DeviceListActivity.class);

            Support.server().setVersions("2.0.0", "1.0.1");
            ActivityController<LandingPageActivity> c = Robolectric.buildActivity(LandingPageActivity.class).setup();
            LandingPageActivity force = c.get();
            waitForMessage(force, R.string.force_update_message);
            // A forced update hides the skip button, and the dashboard is never started.
            assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            assertEquals(null, shadowOf(force).getNextStartedActivity());
            // without Play services the APK downloads; its progress is polled until the screen goes
            click(AlertDialog.BUTTON_POSITIVE);
            // Private handler read by reflection. A pending message with what 0 is the queued
            // progress poll.
            Handler progress = (Handler) Support.field(force, "mHandler");
            // Waits up to 100 × 50 ms = 5 s in real time for the first poll, because the download
            // starts off the main thread.
            for (int i = 0; i < 100 && !progress.hasMessages(0); i++) {
                Thread.sleep(50);
            }
            assertTrue(progress.hasMessages(0));
            // After the screen is destroyed, idling runs the pending poll once. The 3.5 s sleep
            // then gives any background step time to post again, and nothing may be queued
            // afterwards.
            c.pause().stop().destroy();
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            Thread.sleep(3500);
            assertFalse(progress.hasMessages(0));
        } finally {
            Support.server().setVersions("1.0.0", "1.0.0");
        }
    }
}
