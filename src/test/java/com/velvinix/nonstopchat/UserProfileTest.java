/*
 * Tests the profile screen, both as a fragment reached from MainActivity's Profile button and as
 * hosted by EditProfileActivity, using RecentChatTest's helpers. Each test empties the database
 * and works under users/<UID>. Local helpers seed the username in the ChatPrefs preferences, write
 * PNG files to act as pictures, fill in and save the form, and list a chat's participant names.
 * The tests cover showing the stored profile and following later writes, opening the editor,
 * saving with its renames and checks, and picking, cropping and uploading a picture.
 */
package com.velvinix.nonstopchat;

import static com.velvinix.nonstopchat.RecentChatTest.db;
import static com.velvinix.nonstopchat.RecentChatTest.idle;
import static com.velvinix.nonstopchat.RecentChatTest.latestToastText;
import static com.velvinix.nonstopchat.RecentChatTest.linkChat;
import static com.velvinix.nonstopchat.RecentChatTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.velvinix.nonstopchat.fragments.UserProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The profile: showing, saving, changing the picture and the edit button. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    /**
     * Read once when the class loads. The signed-in user is the same for the whole process, so
     * every test works on the same node.
     */
    private static final String UID = FirebaseAuth.getInstance().getCurrentUser().getUid();
    private DatabaseReference user;

    @Before
    public void emptyDatabase() {
        db = FirebaseDatabase.getInstance().getReference();
        db.setValue(null);
        user = db.child("users").child(UID);
    }

    private static List<Object> usernames(String chatId) {
        List<Object> names = new ArrayList<>();
        // Values come back in key order and pushed keys sort by creation, so names follow the
        // order given to linkChat. A chat with no participants reads as null and would throw here.
        for (Object participant : read("chat/" + chatId + "/participants").values()) {
            names.add(((Map<?, ?>) participant).get("username"));
        }
        return names;
    }

    private static void saveUsername(String name) {
        // commit writes synchronously, so the name is in place before an activity reads the
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("ChatPrefs", Context.MODE_PRIVATE)
                .edit().putString("username", name).commit();
    }

    private static File picture(int width, int height) throws Exception {
        // Creates a temp file holding a fresh width×height PNG, deleted when the JVM exits. Only
        // the size matters, because the crop checks compare dimensions.
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static EditProfileActivity editProfile() {
        EditProfileActivity activity = Robolectric.setupActivity(EditProfileActivity.class);
        idle();
        return activity;
    }

    private static void save(Activity activity, String name, String email) {
        ((EditText) activity.findViewById(R.id.username_input)).setText(name);
        ((EditText) activity.findViewById(R.id.email_input)).setText(email);
        activity.findViewById(R.id.save_profile_btn).performClick();
        idle();
    }

    @Test
    public void profileButtonShowsTheStoredProfileAndFollowsGender() throws Exception {
        // Seeds each source the profile draws from: the username from preferences, and gender and
        // picture URL from the user's node. The email comes from the signed-in account.
        saveUsername("alice");
        user.child("gender").setValue("Female");
        user.child("profileImageUrl").setValue(Uri.fromFile(picture(30, 30)).toString());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.profile_btn).performClick();
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof UserProfileFragment);
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getEmail(),
                ((EditText) activity.findViewById(R.id.email_input)).getText().toString());
        assertEquals("alice", ((EditText) activity.findViewById(R.id.username_input)).getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.female)).isChecked());
        // A gender change made after display flips the radio buttons, so the fragment keeps
        // listening to the node rather than reading it once.
        user.child("gender").setValue("Male");
        idle();
        assertTrue(((RadioButton) activity.findViewById(R.id.male)).isChecked());

        ImageView picture = activity.findViewById(R.id.profile_image);
        // The loop ends as soon as the drawable is something other than a BitmapDrawable, or after
        // 100 rounds of 50 ms, about five seconds. The asserts then demand a non-null drawable
        // that is not a BitmapDrawable.
        for (int i = 0; i < 100 && picture.getDrawable() instanceof BitmapDrawable; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(picture.getDrawable());
        assertFalse(picture.getDrawable() instanceof BitmapDrawable);

        // Back removes the profile, and then a new picture URL is written and delivered. The test
        // passes only if a late update to the removed fragment does not crash.
        activity.onBackPressed();
        idle();
        user.child("profileImageUrl").setValue(Uri.fromFile(picture(10, 10)).toString());
        idle();
    }

    @Test
    public void editProfileButtonOpensTheEditor() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.profile_btn).performClick();
        idle();
        // Robolectric records the intent the edit button starts instead of launching the activity.
        activity.findViewById(R.id.edit_user_profile_btn).performClick();
        assertEquals(EditProfileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveRenamesTheUserInLinkedChatsAndWritesTheProfile() {
        // Anonymous is a participant in c1 and c2, at different positions, and not in c3, so both
        // the reach and the order of the rename can be checked.
        linkChat("c1", "abcd1234", "Anonymous", "bob");
        linkChat("c2", "efgh5678", "carol", "Anonymous");
        linkChat("c3", "ijkl9012", "dave");
        EditProfileActivity activity = editProfile();
        activity.findViewById(R.id.female).performClick();
        save(activity, "bobby", "bobby@example.org");

        assertEquals("bobby", RuntimeEnvironment.getApplication().getSharedPreferences("ChatPrefs", Context.MODE_PRIVATE)
                .getString("username", null));
        // Only entries named Anonymous are renamed, and they keep their place. c3 is linked as
        // well but has no Anonymous, so it is untouched.
        assertEquals(Arrays.asList("bobby", "bob"), usernames("c1"));
        assertEquals(Arrays.asList("carol", "bobby"), usernames("c2"));
        assertEquals(Arrays.asList("dave"), usernames("c3"));
        Map<?, ?> profile = read("users/" + UID);
        assertEquals("bobby", profile.get("username"));
        assertEquals("bobby@example.org", profile.get("email"));
        assertEquals("Female", profile.get("gender"));
        assertEquals("Profile Updated!!!", latestToastText());
        // shownToastCount counts every toast in the test, so the success toast was the only one
        // shown.
        assertEquals(1, ShadowToast.shownToastCount());

        // A second save under the same name must not be flagged as taken by the user's own record,
        // and it writes the new gender.
        activity.findViewById(R.id.male).performClick();
        save(activity, "bobby", "bobby@example.org");
        assertNull(((EditText) activity.findViewById(R.id.username_input)).getError());
        assertEquals("Male", read("users/" + UID).get("gender"));
    }

    @Test
    public void saveRejectsABadEmailAShortNameAndATakenName() {
        db.child("users").child("someone-else").child("username").setValue("carol");
        EditProfileActivity activity = editProfile();
        // Each save fails one check in turn: an email without @, a three-letter name, and a name
        // another user already holds. Each error goes on the field at fault.
        save(activity, "bobby", "no-at-sign");
        assertEquals("Somethings wrong here!!", ((EditText) activity.findViewById(R.id.email_input)).getError().toString());
        save(activity, "bob", "bob@example.org");
        assertEquals("Too Short!!!!", ((EditText) activity.findViewById(R.id.username_input)).getError().toString());
        save(activity, "carol", "carol@example.org");
        assertEquals("Username Already taken!!", ((EditText) activity.findViewById(R.id.username_input)).getError().toString());
        // None of the failed saves wrote anything, so the user's node is still absent.
        assertNull(read("users/" + UID));
    }

    @Test
    public void aPictureFromTheLibraryIsCroppedAndUploadedOnSave() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditProfileActivity activity = editProfile();
        ShadowActivity shadow = shadowOf(activity);
        // Tapping the picture shows a chooser. Item 1 starts an ACTION_PICK for a result, which is
        // answered with a 40×20 PNG.
        activity.findViewById(R.id.profile_image).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(null, 1, 1);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(40, 20))));

        // The pick leads to a crop request. The test runs CropImageActivity itself on that intent,
        // checks that it finishes with RESULT_OK, and feeds its result back as the crop answer.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        ShadowActivity cropped = shadowOf(cropper);
        assertEquals(Activity.RESULT_OK, cropped.getResultCode());
        shadow.receiveResult(crop, Activity.RESULT_OK, cropped.getResultIntent());

        // A field the save must keep: it is written before saving and checked afterwards, so the
        // profile write must not replace the whole node.
        user.child("basecode").setValue("base1234");
        save(activity, "Anonymous", "me@example.org");
        String url = null;
        // The upload finishes later, so the node is polled up to 100 times at 50 ms each until
        // profileImageUrl appears.
        for (int i = 0; i < 100 && url == null; i++) {
            Thread.sleep(50);
            Map<?, ?> profile = read("users/" + UID);
            url = profile == null ? null : (String) profile.get("profileImageUrl");
        }
        File stored = new File(Uri.parse(url).getPath());
        // The URL is a file URI inside a User_profile folder. A 20×20 result means the 40×20
        // picture was cropped to a square on its short side.
        assertEquals("User_profile", stored.getParentFile().getName());
        Bitmap square = BitmapFactory.decodeFile(stored.getPath());
        assertEquals(20, square.getWidth());
        assertEquals(20, square.getHeight());
        assertEquals("base1234", read("users/" + UID).get("basecode"));

        activity.findViewById(R.id.profile_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Item 0 is the camera. Its capture intent names an output URI, a 30×60 PNG is registered
        // as that URI's content, and the crop must again finish with RESULT_OK.
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new FileInputStream(picture(30, 60)));
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Activity.RESULT_OK, shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop).create().get()).getResultCode());
    }
}
