/*
 * Robolectric tests of sign-in by mailed code, using the local GreenMail server at Start.smtp as
 * the mailbox. A test opens the e-mail screen from the login page and asks for a code. It then
 * reads the code from the last six characters of the mail body and types one character per box. A
 * right code leaves a temporary user in the DataCache and opens profile settings. A malformed
 * address or a wrong code shows a toast and leaves no temporary user.
 */
package com.beltarel.romin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.beltarel.romin.fragments.EmailVerificationFragment;
import com.beltarel.romin.fragments.ProfileSettingsFragment;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.DataCache;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import javax.mail.internet.MimeMessage;

public class EmailSignInTest extends RominTestBase {
    /**
     * The six code boxes in order; typeCode fills box i with character i of the code.
     */
    private static final int[] BOXES = {R.id.codetext1, R.id.codetext2, R.id.codetext3, R.id.codetext4, R.id.codetext5, R.id.codetext6};
    private HomeFragmentActivity activity;

    /** Opens the e-mail sign-in screen from the login page and asks a code for the address; the mail received. */
    private MimeMessage requestCode(String address) throws Exception {
        LoginActivity login = loginPage();
        login.findViewById(R.id.email_btn).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        // The home activity is built from the intent the login page started, and it must show the
        // e-mail verification fragment.
        activity = Robolectric.buildActivity(HomeFragmentActivity.class, intent).setup().get();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof EmailVerificationFragment);
        // Mail is purged first, so the single message waited for below belongs to this request.
        Start.smtp.purgeEmailFromAllMailboxes();
        ((EditText) activity.findViewById(R.id.email_tv)).setText(address);
        activity.findViewById(R.id.get_email_code_btn).performClick();
        idle();
        // An address without "@" is expected to be refused at once, so there is no mail to wait
        // for and null is returned.
        if (!address.contains("@")) {
            return null;
        }
        // Waits until both the mail has arrived and the continue button is enabled.
        waitFor(() -> Start.smtp.getReceivedMessages().length == 1 && activity.findViewById(R.id.continue_btn).isEnabled());
        return Start.smtp.getReceivedMessages()[0];
    }

    private void typeCode(String code) {
        for (int i = 0; i < 6; i++) {
            ((EditText) activity.findViewById(BOXES[i])).setText(code.substring(i, i + 1));
        }
        activity.findViewById(R.id.continue_btn).performClick();
        idle();
    }

    @Test
    public void newAddressGetsTheMailedCodeAndGoesToProfileSetup() throws Exception {
        MimeMessage mail = requestCode("ann@example.com");
        assertEquals("ann@example.com", mail.getAllRecipients()[0].toString());
        String body = GreenMailUtil.getBody(mail);
        // The code is taken from the last six characters of the mail body.
        typeCode(body.substring(body.length() - 6));
        UserData cached = (UserData) DataCache.readFile(activity, "TEMPORARY_USER");
        assertEquals("ann@example.com", cached.getEmail());
        assertEquals("EmailLogin", cached.getLoginType());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof ProfileSettingsFragment);
    }

    @Test
    public void anAddressWithAMultiPartDomainGetsACode() throws Exception {
        // The domain mixes case, a hyphen, a digit and several labels, and it must still receive a
        // code.
        MimeMessage mail = requestCode("ann@Mail.my-host2.example.co.uk");
        assertEquals("ann@Mail.my-host2.example.co.uk", mail.getAllRecipients()[0].toString());
    }

    @Test
    public void notAnAddressAndWrongCodeAreRefused() throws Exception {
        requestCode("ann.example.com");
        assertEquals(activity.getString(R.string.enter_valid_emai), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Start.smtp.getReceivedMessages().length);

        String body = GreenMailUtil.getBody(requestCode("bob@example.com"));
        // Chooses a code sure to differ from the mailed one: 111111 if the body ends in 000000,
        // else 000000.
        typeCode(body.endsWith("000000") ? "111111" : "000000");
        assertEquals(activity.getString(R.string.invalid_otp), ShadowToast.getTextOfLatestToast());
        assertNull(DataCache.readFile(activity, "TEMPORARY_USER"));
    }
}
