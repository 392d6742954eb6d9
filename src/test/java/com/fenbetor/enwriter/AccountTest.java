/*
 * Exercises the account section from sign-in to sign-out against the local stub service, driving
 * MainActivity only through Screen's visible labels and hints. Each test builds its own Screen,
 * either already signed in through Screen.signedIn or only pointed at the service with Screen.at.
 * It then clicks, waits for the worker with awaitIdle, and checks both the shown texts and the
 * stored token. An empty token string is how every test recognises the signed-out state.
 */
package com.fenbetor.enwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenbetor.enwriter.stub.StubService;
import com.fenbetor.enwriter.stub.TestMembership;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Test
    public void signInShowsMembershipRefreshesAndSignsOut() throws Exception {
        // signedIn has already waited for a non-empty token, so the signed-in line, formatted with
        // this email, and the no-membership text are on screen at once.
        Screen screen = Screen.signedIn("ann@example.com");
        assertTrue(screen.shown().contains(String.format(screen.text(R.string.signed_in), "ann@example.com")));
        assertTrue(screen.shown().contains(screen.text(R.string.member_none)));

        // The membership changes only on the service side, so the screen shows it only after the
        // explicit refresh and its wait.
        TestMembership.markPaid("ann@example.com");
        screen.click(R.string.refresh_membership);
        screen.awaitIdle();
        assertTrue(screen.shown().contains(screen.text(R.string.member_active)));

        // The redeem field and its button carry the same label text: type finds the field by hint
        // and click finds the button by text. The code is expected to be refused.
        screen.type(R.string.redeem, "FREE-YEAR");
        screen.click(R.string.redeem);
        screen.awaitIdle();
        assertTrue(screen.shown().contains(screen.text(R.string.account_redemption_invalid)));

        screen.click(R.string.logout);
        screen.awaitIdle();
        // Logging out must clear the stored token to the empty string, not merely change the text
        // shown.
        assertEquals("", screen.activity.token());
        assertTrue(screen.shown().contains(screen.text(R.string.signed_out)));
    }

    @Test
    public void anUnknownSessionEndsWithSessionExpired() throws Exception {
        Screen screen = Screen.signedIn("bob@example.com");
        // Overwrites the saved token with one the service never issued, so the next request that
        // needs the session is refused and must end in a signed-out state.
        screen.activity.prefs.edit().putString("token", "forgotten").commit();
        screen.click(R.string.refresh_membership);
        screen.awaitIdle();
        assertEquals("", screen.activity.token());
        assertTrue(screen.shown().contains(screen.text(R.string.session_expired)));
        assertTrue(screen.shown().contains(screen.text(R.string.please_login)));
    }

    @Test
    public void passwordResetIsFinishedWithTheMailedTokenAndTheOldPasswordRefused() throws Exception {
        Screen screen = Screen.at(Screen.endpoint());
        screen.click(R.string.reset_request);
        // With the email empty, the request stops before any network call: the field's error is
        // the email label itself and busy stays false, so no wait is needed.
        assertEquals(screen.text(R.string.email), screen.field(R.string.email).getError());
        assertFalse(screen.activity.busy);

        screen.type(R.string.email, "cy@example.com");
        screen.click(R.string.reset_request);
        screen.awaitIdle();
        assertTrue(screen.shown().contains(screen.text(R.string.reset_sent)));

        // The token is read back from what the stub service mailed to this address.
        screen.type(R.string.email_token, StubService.lastMailedToken("cy@example.com"));
        screen.type(R.string.password, "new secret");
        screen.click(R.string.reset_password);
        screen.awaitIdle();
        assertTrue(screen.shown().contains(screen.text(R.string.email_verified)));

        // The old password must get the generic refusal, and that refusal must not be reported as
        // an expired session.
        screen.type(R.string.password, "old secret");
        screen.click(R.string.login);
        screen.awaitIdle();
        assertTrue(screen.shown().contains(screen.text(R.string.account_request_failed)));
        assertFalse(screen.shown().contains(screen.text(R.string.session_expired)));
    }

    @Test
    public void activationCodeIsSentAndTheRefusalShown() throws Exception {
        Screen screen = Screen.at(Screen.endpoint());
        screen.type(R.string.activation_code, "ABC-123");
        screen.click(R.string.activation_code);
        screen.awaitIdle();
        assertTrue(screen.shown().contains(screen.text(R.string.account_request_failed)));
        assertEquals("", screen.activity.token());
    }
}
