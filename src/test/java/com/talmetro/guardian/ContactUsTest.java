/*
 * Exercises the contact form reached from the dashboard drawer: its field checks, the retry and
 * success dialogs, and the JSON message the test server stores for each send. Every send is
 * observed from both sides. One side is the dialog that answers the done button, and the other is
 * the last entry in the server's contact list.
 */
package com.talmetro.guardian;

import static com.talmetro.guardian.Support.click;
import static com.talmetro.guardian.Support.dialog;
import static com.talmetro.guardian.Support.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.talmetro.server.TalmetroServer;
import com.talmetro.tools.TalmetroDefine.TalmetroWebServerDefine.ContactTopic;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactUsTest {
    /**
     * Used only to look up string resources for the expected texts.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The last message the server took in. */
    @SuppressWarnings("unchecked")
    private static JSONObject lastContact() {
        TalmetroServer server = Support.server();
        // The list is read while holding the server object's monitor. An empty list makes get(-1)
        // throw, so this must only be called after at least one send reached the server.
        synchronized (server) {
            List<JSONObject> all = (List<JSONObject>) Support.field(server, "mContacts");
            return all.get(all.size() - 1);
        }
    }

    private ContactUsActivity open() {
        // A fresh account that is logged in and has polled once; item 5 of the dashboard's drawer
        // then leads to the form.
        Accounts.signup("Dee").login().poll();
        return Support.next(ProfileTest.drawer(DashboardTest.open(), 5), ContactUsActivity.class);
    }

    /** Presses done and waits for the answer's dialog. */
    private AlertDialog send(ContactUsActivity form) {
        // The dialog already showing is remembered so the wait can tell the new answer from it,
        // and any progress dialog shown while sending is skipped.
        AlertDialog before = dialog();
        form.findViewById(R.id.done).performClick();
        Support.waitFor("answer", () -> dialog() != before && !(dialog() instanceof ProgressDialog));
        return dialog();
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void contactUsChecksTheFormOffersARetryAndSendsTheMessage() throws Exception {
        ContactUsActivity form = open();
        TextView mail = (TextView) form.findViewById(R.id.mail), name = (TextView) form.findViewById(R.id.name);
        TextView error = (TextView) form.findViewById(R.id.errorMsg);
        // The name field starts with the account's name, and the mail field starts with an address
        // that is saved so it can be restored.
        assertEquals("Dee", name.getText().toString());
        String email = mail.getText().toString();
        // An address without an @ is rejected, and the email error appears in errorMsg.
        mail.setText("dee.mail.example");
        form.findViewById(R.id.done).performClick();
        assertEquals(mApp.getString(R.string.do_you_enter_correct_email), error.getText().toString());
        mail.setText(email);
        // A name made only of spaces counts as empty and shows the name error.
        name.setText("  ");
        form.findViewById(R.id.done).performClick();
        assertEquals(mApp.getString(R.string.enter_your_name), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        name.setText("Dee Ho");

        // With the message field still empty, the send is answered by the please-try-again dialog,
        // and its positive button leaves the form open.
        AlertDialog retry = send(form);
        assertEquals(mApp.getString(R.string.please_try_again), message(retry));
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(form.isFinishing());

        fill(form, R.id.message, "The tag beeps at night.");
        ((Spinner) form.findViewById(R.id.subject)).setSelection(2);
        AlertDialog done = send(form);
        assertEquals(mApp.getString(R.string.contactus_success_message), message(done));
        JSONObject sent = lastContact();
        assertEquals(email, sent.getString("contact_email"));
        assertEquals("Dee Ho", sent.getString("contact_name"));
        // The title choice was never changed, so the text of contactus_mr is what gets sent.
        assertEquals(mApp.getString(R.string.contactus_mr), sent.getString("contact_sex"));
        // The spinner position is sent as the key at that index of ContactTopic.KEYS, here index
        // 2.
        assertEquals(ContactTopic.KEYS[2], sent.getString("contact_topic"));
        // The attached info includes the app's version name and code, here 1.0.0 and 1.
        assertTrue(sent.getString("contact_attach_info").contains("App version: 1.0.0(1)"));
        // Only the success dialog's positive button finishes the form.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    @Test
    public void everySubjectIsSentAsItsOwnTopicKey() throws Exception {
        ContactUsActivity form = open();
        fill(form, R.id.message, "Hello");
        Spinner subject = (Spinner) form.findViewById(R.id.subject);
        // There is one spinner entry per topic key, so every position maps to exactly one key.
        assertEquals(ContactTopic.KEYS.length, subject.getCount());
        for (int i = 0; i < subject.getCount(); i++) {
            subject.setSelection(i);
            // Each answer is dismissed so that the next send's wait sees a new dialog.
            send(form).dismiss();
            assertEquals(ContactTopic.KEYS[i], lastContact().getString("contact_topic"));
        }
    }
}
