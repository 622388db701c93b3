/*
 * Tests the start-chat dialog opened from MainActivity's floating button, using RecentChatTest's
 * db, idle and read. Before each test the database is emptied, the dialog is opened and pull_extra
 * is clicked. The start helper types a code and presses Start. The tests cover joining by code,
 * rejecting bad codes, generating a code, choosing a custom one and sharing.
 */
package com.velvinix.nonstopchat;

import static com.velvinix.nonstopchat.RecentChatTest.db;
import static com.velvinix.nonstopchat.RecentChatTest.idle;
import static com.velvinix.nonstopchat.RecentChatTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The start-chat dialog's buttons: join, generate, custom code and share. */
@RunWith(RobolectricTestRunner.class)
public class StartChatDialogTest {

    private MainActivity activity;
    private View dialog;
    private EditText code;

    @Before
    public void openDialog() {
        // db is RecentChatTest's static field. It is set here as well because read goes through
        // it.
        db = FirebaseDatabase.getInstance().getReference();
        db.setValue(null);
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        activity.findViewById(R.id.start_chat_floating).performClick();
        idle();
        dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getView();
        code = dialog.findViewById(R.id.edit_title_code);
        dialog.findViewById(R.id.pull_extra).performClick();
    }

    private void start(String text) {
        code.setText(text);
        // Clears any error left by an earlier press, so each check sees only the error from this
        // press.
        code.setError(null);
        dialog.findViewById(R.id.start_btn_dialog).performClick();
        // Lets the database lookup begun by Start deliver its result before the test checks it.
        idle();
    }

    @Test
    public void startJoinsAKnownCodeOnceAndOpensTheChat() {
        db.child("chat").child("c1").child("code").setValue("abcd1234");
        start("abcd1234");
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainChatActivity.class.getName(), chat.getComponent().getClassName());
        // The code is stored in lowercase but reaches the chat screen in upper case, with the
        // chat's key passed as CODEID.
        assertEquals("ABCD1234", chat.getStringExtra("CODE"));
        assertEquals("c1", chat.getStringExtra("CODEID"));

        // Spaces around the code are tolerated and the chat opens again, yet the user is not added
        // twice: one participant and one link remain.
        start(" abcd1234 ");
        assertEquals("c1", shadowOf(activity).getNextStartedActivity().getStringExtra("CODEID"));
        Map<?, ?> participants = read("chat/c1/participants");
        assertEquals(1, participants.size());
        assertEquals("Anonymous", ((Map<?, ?>) participants.values().iterator().next()).get("username"));
        Map<?, ?> linked = read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/linkedChats");
        assertEquals(1, linked.size());
        Map<?, ?> link = (Map<?, ?>) linked.values().iterator().next();
        assertEquals("c1", link.get("chatId"));
        assertEquals("abcd1234", link.get("code"));
    }

    @Test
    public void startRejectsShortAndUnknownCodes() {
        start("abc");
        assertEquals("Enter a correct code", code.getError().toString());
        // "abc" fails the length check on its own. "ffff0000" has eight characters but matches no
        // stored chat, so it gets a different error and a toast.
        start("ffff0000");
        assertEquals("Wrong code error", code.getError().toString());
        assertEquals("WRONG CODE!!!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void generateStoresANewEightHexDigitCode() {
        dialog.findViewById(R.id.generate_btn_dialog).performClick();
        // The text is lowercased before comparing, since the stored code is lowercase while the
        // field may show it in upper case.
        String shown = code.getText().toString().toLowerCase();
        assertTrue(shown, shown.matches("[0-9a-f]{8}"));
        // The database was emptied, so the only chat is the generated one.
        Map<?, ?> chat = (Map<?, ?>) read("chat").values().iterator().next();
        assertEquals(shown, chat.get("code"));
    }

    @Test
    public void customCodeNeedsEightCharactersAndIsStoredLowercased() {
        dialog.findViewById(R.id.custom_btn_dialog).performClick();
        // The custom prompt is a separate Dialog, taken as the latest one shown; button1 is its
        // positive button.
        Dialog custom = ShadowDialog.getLatestDialog();
        EditText input = custom.findViewById(R.id.custom_usercode);
        input.setText("short");
        custom.findViewById(android.R.id.button1).performClick();
        assertEquals("Length too small!!!", input.getError().toString());
        // When a code is refused, the prompt stays open and nothing is written.
        assertTrue(custom.isShowing());
        assertNull(read("chat"));

        input.setText("MyOwnCode");
        custom.findViewById(android.R.id.button1).performClick();
        idle();
        // Nine characters pass, so eight is a minimum length. The chat stores "myowncode" while
        // the main field shows "MYOWNCODE".
        assertEquals("myowncode", ((Map<?, ?>) read("chat").values().iterator().next()).get("code"));
        assertEquals("MYOWNCODE", code.getText().toString());

        code.setText("");
        dialog.findViewById(R.id.custom_btn_dialog).performClick();
        custom = ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.custom_usercode)).setText("myowncode");
        // The same code again, typed in lowercase this time, is refused as taken.
        custom.findViewById(android.R.id.button1).performClick();
        idle();
        // There is still only one chat, and the main field is flagged and left empty.
        assertEquals(1, read("chat").size());
        assertEquals("Code already taken!!", code.getError().toString());
        assertEquals("", code.getText().toString());
    }

    @Test
    public void shareNeedsACodeAndSendsIt() {
        dialog.findViewById(R.id.share_btn_dialog).performClick();
        // With the field empty, Share only flags the field and starts nothing.
        assertEquals("Enter or generate code!!", code.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        code.setText("abcd1234");
        dialog.findViewById(R.id.share_btn_dialog).performClick();
        // With a code present, Share starts a plain-text ACTION_SEND that carries the code in
        // upper case.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("ABCD1234"));
    }
}
