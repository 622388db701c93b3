/*
 * Runs the start screen under Robolectric against the process-wide database. Each test empties it,
 * seeds chats with linkChat, starts MainActivity and calls idle so that queued database callbacks
 * run before the asserts. The static db and the helpers idle, linkChat, latestToastText and read
 * are also imported by the other test classes. The tests cover the rows shown, the empty-list
 * toast, opening a chat or failing to, and the start-chat dialog.
 */
package com.velvinix.nonstopchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velvinix.nonstopchat.fragments.CustomStartChatDialog;
import com.velvinix.nonstopchat.fragments.RecentChatFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The start, the recent-chat list, opening a chat and the start-chat button. */
@RunWith(RobolectricTestRunner.class)
public class RecentChatTest {

    static DatabaseReference db;

    @Before
    public void emptyDatabase() {
        db = FirebaseDatabase.getInstance().getReference();
        // Writing null at the root clears the whole tree. The tree lasts for the whole process, so
        // without this it would carry data from earlier tests.
        db.setValue(null);
    }

    /**
     * Database listeners are delivered by posts to the main looper, so nothing they do is visible
     * until this runs the queue.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A chat with these participants, linked under the signed-in user. */
    static void linkChat(String chatId, String code, String... participants) {
        DatabaseReference chat = db.child("chat").child(chatId);
        chat.child("code").setValue(code);
        for (String participant : participants) {
            // Each participant gets a pushed key, and pushed keys sort in creation order, so
            // participants read back in the order they were given.
            chat.child("participants").push().child("username").setValue(participant);
        }
        DatabaseReference link = db.child("users").child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("linkedChats").push();
        link.child("chatId").setValue(chatId);
        link.child("code").setValue(code);
    }

    static String latestToastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads R.id.text from the toast's own view, which suits toasts built on a custom view. A
        // toast with no view would throw here.
        return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    /** The node at path, as the app would read it. */
    static Map<?, ?> read(String path) {
        // A one-element array lets the anonymous listener hand its value back to this method.
        final Object[] value = new Object[1];
        db.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The callback is posted, so value[0] stays null until idle runs it.
        idle();
        // This throws ClassCastException if the node is a leaf such as a string; an absent node
        // gives null.
        return (Map<?, ?>) value[0];
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.recent_chat_list_view);
    }

    private static String row(ListView list, int position, int textId) {
        // Builds a fresh row from the adapter with no recycled view, so a row can be read without
        // the ListView laying rows out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    @Test
    public void startListsTheChatsTheUserTakesPartIn() {
        linkChat("c1", "abcd1234", "Anonymous", "bob");
        linkChat("c2", "other123", "carol");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();

        ListView list = list(activity);
        // c2 is linked too, but Anonymous is not among its participants, and only c1 is listed; in
        // c1's row Anonymous reads as You.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("abcd1234", row(list, 0, android.R.id.text1));
        assertEquals("You, bob", row(list, 0, android.R.id.text2));
        assertTrue(activity.findViewById(R.id.start_chat_floating).isShown());
    }

    @Test
    public void backFromTheProfileListsTheChatsAgain() {
        linkChat("c1", "abcd1234", "Anonymous");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        activity.findViewById(R.id.profile_btn).performClick();
        idle();
        // Back pops the replace, so the list fragment's view is rebuilt and must fill again from
        // the database.
        activity.onBackPressed();
        idle();
        assertEquals(1, list(activity).getAdapter().getCount());

        activity.findViewById(R.id.profile_btn).performClick();
        idle();
        activity.onBackPressed();
        // The activity is destroyed before idle, so callbacks posted during the second return run
        // after destruction. The test passes only if they do not crash.
        controller.pause().stop().destroy();
        idle();
    }

    @Test
    public void noLinkedChatsShowsTheEmptyToast() {
        Robolectric.setupActivity(MainActivity.class);
        idle();
        assertEquals("No alive chats!!", latestToastText());
    }

    @Test
    public void tappingARowOpensTheChatOnlyWhileItExists() {
        linkChat("c1", "abcd1234", "Anonymous");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        ListView list = list(activity);

        // Drives the list's item-click listener for position 0 as a tap would.
        list.performItemClick(null, 0, 0);
        idle();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("abcd1234", chat.getStringExtra("CODE"));
        assertEquals("c1", chat.getStringExtra("CODEID"));

        // Deleting the chat node while the user's link stays means the next tap finds no chat.
        db.child("chat").child("c1").setValue(null);
        RecentChatFragment shown = (RecentChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        list.performItemClick(null, 0, 0);
        idle();
        assertTrue(ShadowToast.showedToast("Oops!! The Chat doesn't exists any longer!!"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertNotSame(shown, activity.getSupportFragmentManager().findFragmentById(R.id.frame_container));

        linkChat("c2", "efgh5678", "Anonymous");
        ActivityController<MainActivity> leaving = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        list(leaving.get()).performItemClick(null, 0, 0);
        // The activity is destroyed right after the tap and before idle delivers the lookup. Its
        // result therefore reaches a dead activity and must not crash.
        leaving.pause().stop().destroy();
        idle();
    }

    @Test
    public void startChatButtonShowsTheDialogAndTheListReloadsOnReturn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        activity.findViewById(R.id.start_chat_floating).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof CustomStartChatDialog);
        assertTrue(dialog.getDialog().isShowing());

        linkChat("c1", "abcd1234", "Anonymous");
        // Pause then resume reloads the list, which picks up c1 written while the dialog was open.
        // By then the dialog is no longer added.
        controller.pause().resume();
        idle();
        assertEquals(1, list(activity).getAdapter().getCount());
        assertFalse(dialog.isAdded());

        activity.findViewById(R.id.profile_btn).performClick();
        idle();
        activity.onBackPressed();
        idle();
        // After a trip to the profile and back the count is still one, so the reloads add no
        // duplicate row.
        assertEquals(1, list(activity).getAdapter().getCount());
    }
}
