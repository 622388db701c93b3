/*
 * Shows and edits the signed-in user's profile: name, email, gender and picture. onCreateView
 * fills the form from Firebase Auth, the "ChatPrefs" preferences and two live database listeners.
 * It also makes a tap on the picture lead to a camera or gallery pick, which onActivityResult
 * passes to a square crop whose result is held in imageHoldUri. updateUserData validates the form
 * and then saves. When the name changed, it first checks that the name is free, stores it locally
 * and renames the user in each linked chat, one chat at a time, before pushUpdate writes the
 * profile. pushUpdate uploads a held picture to Firebase Storage first and stores its download
 * URL, and one shared ProgressDialog spans the whole save.
 */
package com.velvinix.nonstopchat.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.velvinix.nonstopchat.EditProfileActivity;
import com.velvinix.nonstopchat.R;
import com.velvinix.nonstopchat.model.User;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class UserProfileFragment extends Fragment {

    private static final String TAG = "UserInfoAct";

    FirebaseDatabase database;
    /**
     * Root reference of the database; writes go to "users/<uid>" and to
     * "chat/<chatId>/participants".
     */
    DatabaseReference mDatabaseRefrence;
    FirebaseUser user;

    ImageView profile_image;
    EditText username, email, basecode;


    /**
     * Last non-empty URL seen by the image listener; a save without a new picture writes it back
     * unchanged, and while it is still null that write removes the stored child.
     */
    String profile_img_url;
    /**
     * Created in onCreateView, shown by updateUserData and dismissed by whichever async callback
     * ends or aborts the save.
     */
    ProgressDialog mProgress;
    private StorageReference mStorageRef;

    /**
     * Uri of the cropped picture, set only after a successful crop in onActivityResult; while
     * non-null, pushUpdate uploads before writing the profile.
     */
    Uri imageHoldUri = null;

    RadioGroup gender_select;
    RadioButton radioButton;
    /**
     * Overwritten by the gender listener each time it fires; updateUserData declares its own local
     * gender taken from the checked button instead.
     */
    String gender;
    /**
     * Set when the photo-source dialog opens, even if the user then cancels; the save path reads
     * it only when the name is unchanged.
     */
    private boolean image_changed = false;
    /**
     * Built once in onCreateView with its own layout and shown by profileUpdateComplete after a
     * save completes.
     */
    private Toast custom_toast;

    private TextView custom_toast_text;
    private ImageView custom_toast_image;


    Context mContext;
    /**
     * Uid of the signed-in user that keys the "users" node; onDestroyView needs it to detach the
     * listeners from the same paths.
     */
    String user_uid;
    boolean available = false;
    /**
     * Filled together from the linked-chat entries; the rename chain bounds index by
     * codeList.size() but reads chatIdList at that index, so it expects one chatId for every code.
     */
    private ArrayList<String> codeList;
    private ArrayList<String> chatIdList;
    /**
     * Name as stored locally, or "Anonymous" when none is; it is the old name that the rename
     * chain searches the chats for, and the value a typed name is compared with.
     */
    String mDisplayName;

    /**
     * Request codes for the gallery and camera results; the crop step uses CropImage's own request
     * code.
     */
    private static final int SELECT_FILE = 2;
    private static final int REQUEST_CAMERA = 3;

    /**
     * Position in chatIdList of the chat being renamed, reset to 0 by each updateChatParticipants
     * call and advanced by the nested callbacks.
     */
    private int index;

    /** The persistent listeners of this view, removed in onDestroyView. */
    private ValueEventListener genderListener, imageListener;

    /** The new media store entry the camera writes its photo to. */
    private Uri cameraImageUri;

    /**
     * Expects a signed-in user: with none, getCurrentUser gives null and user.getUid() throws.
     * Everything the save path uses (context, references, dialog, toast) is set up here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_user_profile, container, false);

        username = view.findViewById(R.id.username_input);
        email = view.findViewById(R.id.email_input);
        gender_select = view.findViewById(R.id.toggle);
        profile_image = view.findViewById(R.id.profile_image);

        // The toast layout is inflated once so its image and text are fixed before the first show.
        View layout = inflater.inflate(R.layout.custom_toast, view.findViewById(R.id.toast_layout_root));
        custom_toast_image = layout.findViewById(R.id.image);
        custom_toast_image.setImageDrawable(getResources().getDrawable(R.drawable.user_profile_img));
        custom_toast_text = layout.findViewById(R.id.text);
        custom_toast_text.setText("Profile Updated!!!");
        // A Toast built with its own view rather than makeText, so its duration and view must be
        // set before show.
        custom_toast = new Toast(getActivity());

        custom_toast.setDuration(Toast.LENGTH_LONG);
        custom_toast.setView(layout);

        // Cached so the async callbacks below have a context to build toasts, dialogs and the
        // ProgressDialog.
        mContext = getActivity();
        user = FirebaseAuth.getInstance().getCurrentUser();
        user_uid = user.getUid();
        email.setText(user.getEmail());

        Log.d(TAG, "onCreateView: userid "+user_uid);

        database = FirebaseDatabase.getInstance();
        mDatabaseRefrence = database.getReference();
        DatabaseReference dataRef = database.getReference("users");

        // Persistent listener until the view is destroyed. It fires once with the current value
        // and again on every remote change, so the radio group follows the stored gender. Any
        // non-empty value other than "Male" selects the female button.
        genderListener = dataRef.child(user_uid).child("gender").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                gender =  dataSnapshot.getValue(String.class);
                if (gender != null && !gender.equals("")) {
                    if (gender.equals("Male")) {
                        // Looked up in the captured fragment view, because the callback runs
                        // later, outside onCreateView.
                        RadioButton male = view.findViewById(R.id.male);
                        gender_select.check(male.getId());
                    } else {
                        RadioButton female = view.findViewById(R.id.female);
                        gender_select.check(female.getId());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // The database calls onCancelled when it refuses or drops the read; the listener
                // then delivers no further values.
                Toast.makeText(mContext, "Something went wrong!!", Toast.LENGTH_LONG).show();
            }

        });

        imageListener = dataRef.child(user_uid).child("profileImageUrl").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null or empty URL keeps whatever image and profile_img_url were shown before.
                String image_url =  dataSnapshot.getValue(String.class);
                if (image_url != null && !image_url.equals("")) {
                    profile_img_url = image_url;
                    // Remembering the URL lets a save without a new picture write the same URL
                    // back.
                    Glide.with(getActivity()).load(profile_img_url).into(profile_image);

                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }

        });
        Button edit_user_profile = view.findViewById(R.id.edit_user_profile_btn);
        edit_user_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens EditProfileActivity and expects no result back.
                Intent edit_profile = new Intent(mContext, EditProfileActivity.class);
                startActivity(edit_profile);
            }
        });


        // The same view as profile_image, typed as CircleImageView for the click handler.
        CircleImageView profile_image_view = view.findViewById(R.id.profile_image);
        profile_image_view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                profileImageSelection(view);
            }
        });

        // Reads the same "ChatPrefs"/"username" key that saveDisplayName writes.
        mDisplayName = mContext.getSharedPreferences("ChatPrefs", Context.MODE_PRIVATE)
                .getString("username", null);
        if (mDisplayName == null) mDisplayName = "Anonymous";
        // Matches isUsernameValid: a stored "Al" (2 characters) shows this hint, "Alex" (4) does
        // not, and "Anonymous" never does.
        if(mDisplayName.length() < 4 ){
            Toast.makeText(getActivity(), "Please Update your username to minimum 4 length so that your friends can find you!!", Toast.LENGTH_LONG).show();
        }
        username.setText(mDisplayName);

        mStorageRef = FirebaseStorage.getInstance().getReference();

        // Only created here; it stays hidden until updateUserData shows it.
        mProgress = new ProgressDialog(mContext);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are removed from the same child paths they were added on; removing from
        // another reference would leave them attached.
        DatabaseReference userRef = mDatabaseRefrence.child("users").child(user_uid);
        userRef.child("gender").removeEventListener(genderListener);
        userRef.child("profileImageUrl").removeEventListener(imageListener);
    }

    /**
     * Reads the user's linked chats once, collects their codes and chat ids, and renames the user
     * in each; with no linked chats it writes the profile straight away. The lists and index are
     * rebuilt on each call.
     */
    public void updateChatParticipants(final String username, final String email, final String gender){
        codeList = new ArrayList<>();
        chatIdList = new ArrayList<>();
        index = 0;
        Log.d(TAG, "updateChatParticipants: 5");
        // orderByChild only orders the entries; every entry under "users/<uid>/linkedChats" is
        // read, each expected to hold "code" and "chatId" children.
        mDatabaseRefrence.child("users").child(user_uid).child("linkedChats").orderByChild("code")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (dataSnapshot.getChildrenCount()>0) {

                            for (DataSnapshot keyNode : dataSnapshot.getChildren()) {
                                // Only the "code" and "chatId" fields of an entry are kept; any
                                // other fields are ignored.
                                for(DataSnapshot mynode: keyNode.getChildren()) {
                                    if(mynode.getKey().equals("code")){
                                        String code = (String) mynode.getValue();
                                        codeList.add(code);
                                    }
                                    else if(mynode.getKey().equals("chatId")){
                                        String chatId = (String) mynode.getValue();
                                        chatIdList.add(chatId);
                                    }
                                }
                            }
                            // Both lists are filled, so the chain starts at index 0.
                            changeUserNameInChat();
                        } else {
                            pushUpdate(username, email, gender);
                        }
                    }

                    // Handles one chat per call. Each async callback increments index and calls
                    // this method again, so chats are processed strictly in sequence, never in
                    // parallel. Once index reaches codeList.size() the profile is written.
                    private void changeUserNameInChat() {
                        if(index<codeList.size()){
                        // mDisplayName still holds the old name here, because pushUpdate replaces
                        // it only after the chain ends; this query just tests whether any
                        // participant of the chat carries that name.
                        mDatabaseRefrence.child("chat").child(chatIdList.get(index)).child("participants").orderByChild("username")
                                .equalTo(mDisplayName).addListenerForSingleValueEvent(
                                new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if( dataSnapshot.getChildrenCount()>0) {
                                            // A match exists, so all participants are read; any
                                            // participant with a field equal to the old name gets
                                            // its username child set to the new name.
                                            mDatabaseRefrence.child("chat").child(chatIdList.get(index)).child("participants").addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    if(dataSnapshot.getChildrenCount()>0){
                                                        for (DataSnapshot keyNode : dataSnapshot.getChildren()) {
                                                            String user_key = keyNode.getKey();
                                                            for (DataSnapshot mynode : keyNode.getChildren()) {
                                                                if(mynode.getValue()!=null){
                                                                    if(mynode.getValue().toString().equals(mDisplayName)){
                                                                     // These writes are not awaited, so the chain moves
                                                                     // to the next chat before they finish.
                                                                     mDatabaseRefrence.child("chat").child(chatIdList.get(index)).child("participants").child(user_key).child("username").setValue(username);
                                                                }
                                                            }
                                                        }
                                                            }
                                                    }
                                                    // Advances only after this chat is handled; with two
                                                    // chats index goes 0, 1, 2, and at 2 (the list size)
                                                    // the profile is written.
                                                    index++;
                                                    changeUserNameInChat();
                                                }
                                                @Override
                                                public void onCancelled (DatabaseError databaseError){
                                                    // A failure here ends the chain: index is not
                                                    // advanced and the profile is not written.
                                                    mProgress.dismiss();
                                                    Toast.makeText(getActivity(), "Error!!!", Toast.LENGTH_LONG).show();

                                                }
                                            });
                                        }
                                        else {index++; changeUserNameInChat();}
                                    }
                                    @Override
                                    public void onCancelled (DatabaseError databaseError){
                                        mProgress.dismiss();
                                        showErrorDialog("Something went wrong. Retry!!");
                                    }
                                });
                    }
                    else {
                        Log.d(TAG, "onDataChange: 7 towards final function");
                        // Reached after the last chat, or at once if the lists are empty.
                        pushUpdate(username, email, gender);
                    }}
                    @Override
                    public void onCancelled (DatabaseError databaseError){
                        mProgress.dismiss();
                        showErrorDialog("Something went wrong. Retry!!");
                    }
                });
    }

    /**
     * Expects a checked gender button inside the given view: with none, getCheckedRadioButtonId
     * gives -1, no view is found and reading its text throws.
     */
    public void updateUserData(View view) {

        mProgress.setTitle("Saving Profile");
        mProgress.setMessage("Please wait....");
        mProgress.show();

        int selectedId = gender_select.getCheckedRadioButtonId();
        radioButton = view.findViewById(selectedId);
        // The button's text becomes the stored gender value, which the gender listener then
        // compares with "Male".
        String gender = radioButton.getText().toString();

        String emailToUpdate = email.getText().toString().trim();
        String nameToUpdate = username.getText().toString().trim();


        // Email is checked before the name; either failure marks the field, closes the dialog and
        // returns before any read or write.
        if (TextUtils.isEmpty(emailToUpdate) || !isEmailValid(emailToUpdate)){
            email.setError("Somethings wrong here!!");
            mProgress.dismiss();
            return;
        }

        if(TextUtils.isEmpty(nameToUpdate) || !isUsernameValid(nameToUpdate)) {
            username.setError("Too Short!!!!");
            mProgress.dismiss();
            return;
        }

        Log.d(TAG, "updateUserData: 1");

        // A changed name goes through the availability check and chat renaming; an unchanged name
        // writes the profile straight away.
        if(!nameToUpdate.equals(mDisplayName)){
            usernameAvailCheck(nameToUpdate, emailToUpdate, gender);
        }
        else
        if(image_changed){

            pushUpdate(nameToUpdate, emailToUpdate, gender);
        }
        else
            pushUpdate(nameToUpdate, emailToUpdate, gender);


        return;
    }

    private boolean isEmailValid(String email) {
        // Any text containing "@" passes, so "a@" is accepted and "ab" is not.
        return email.contains("@");
    }

    private boolean isUsernameValid(String username) {

        // More than 3 characters: "abcd" passes and "abc" fails with "Too Short!!!!".
        return username.length() > 3;
    }

    private void usernameAvailCheck(final String updated_username, final String email, final String gender) {
        Log.d(TAG, "usernameAvailCheck: 3");
        // Asks for every user record whose username equals the new name; any record found rejects
        // it.
        Query query = database.getReference().child("users").orderByChild("username").equalTo(updated_username);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if( dataSnapshot.getChildrenCount()>0) {
                    mProgress.dismiss();
                    username.setError("Username Already taken!!");
                    Log.d(TAG, "onDataChange: username already there!!");

                }
                else {
                    Log.d(TAG, "onDataChange: 4");
                    // The new name is stored locally before the chats are renamed and the profile
                    // is written.
                    saveDisplayName(updated_username);
                    updateChatParticipants(updated_username, email, gender);

                    Log.d(TAG, "onDataChange: Username available!!");
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                mProgress.dismiss();
                showErrorDialog("Something went wrong. Retry!!");
            }
        });
    }
    /**
     * Writes the profile after any renaming, either directly or, when a cropped picture is held,
     * through the upload path, which does its own database writes.
     */
    private void pushUpdate(String username, String email, String gender){
        Log.d(TAG, "pushUpdate: Almost complete in final function");
        // The chats carry this name now, so later saves compare against it.
        mDisplayName = username;
        if(imageHoldUri!=null){
            uploadProfileImg(username, email, gender);
        }
        else{
            Log.d(TAG, "pushUpdate: saving data to cloud db");
            User u = new User(username, email, gender ,profile_img_url);
            DatabaseReference userRef = mDatabaseRefrence.child("users").child(user_uid);
            // Each field is set by its own write, and the dialog closes and the toast shows
            // without waiting for the writes to finish.
            userRef.child("username").setValue(username);
            userRef.child("email").setValue(email);
            userRef.child("gender").setValue(gender);
            userRef.child("profileImageUrl").setValue(profile_img_url);
            mProgress.dismiss();
            profileUpdateComplete();
        }
    }

    private void showErrorDialog(String message) {
        // An alert whose OK button only closes it; the form keeps its input for another try.
        new AlertDialog.Builder(mContext)
                .setTitle("Oops")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    private void saveDisplayName(String displayName) {
        // apply writes in the background; onCreateView reads the same key the next time the view
        // is built.
        mContext.getSharedPreferences("ChatPrefs", Context.MODE_PRIVATE)
                .edit().putString("username", displayName).apply();
    }

    private void uploadProfileImg(final String username, final String email, final String gender) {
        // The object is named after the Uri's last path segment under "User_profile", so a file
        // with the same name replaces the stored one.
        StorageReference imageRef = mStorageRef.child("User_profile").child(imageHoldUri.getLastPathSegment());
        UploadTask uploadTask = imageRef.putFile(imageHoldUri);
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Uri downUri = taskSnapshot.getDownloadUrl();
                String down_url = downUri.toString();
                DatabaseReference userRef = database.getReference().child("users").child(user_uid);
                userRef.child("username").setValue(username);
                userRef.child("email").setValue(email);
                userRef.child("gender").setValue(gender);
                // The basecode child is written only when that field refers to a view.
                if (basecode != null) userRef.child("basecode").setValue(basecode.getText().toString());
                userRef.child("profileImageUrl").setValue(down_url);

                mProgress.dismiss();
                profileUpdateComplete();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Handle unsuccessful uploads
                mProgress.dismiss();
                Toast.makeText(mContext, "Upload Error!!", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Called only after the profile writes have been issued, on both the direct and the upload
     * path.
     */
    private void profileUpdateComplete() {

        custom_toast.show();
    }

    public void profileImageSelection(final View view) {
        // Without the permission the dialog is not shown; the request is made and the user must
        // tap the picture again.
        if(verifyStoragePermissions(getActivity())) {
            image_changed = true;
            final CharSequence[] items = {"Take Photo", "Choose from Library",
                    "Cancel"};
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Add Photo!");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // The choice is matched by its label, so the labels in items and these strings
                    // must stay equal.
                    if (items[item].equals("Take Photo")) {
                        cameraIntent();

                    } else if (items[item].equals("Choose from Library")) {
                        galleryIntent();

                    } else if (items[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
        else
            return;
    }
    private void cameraIntent()
    {
        Log.d(TAG,"entered here");
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera's result carries no Uri; it writes the photo to the one given here.
        cameraImageUri = mContext.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void galleryIntent()
    {
        Log.d(TAG,"entered here");
        // The picked image's Uri comes back in data.getData().
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A gallery pick is cropped square with guidelines and output quality 60.
        if (requestCode == SELECT_FILE && resultCode == Activity.RESULT_OK) {
            startActivityForResult(CropImage.activity(data.getData())
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1,1)
                    .setOutputCompressQuality(60)
                    .getIntent(getActivity()), CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        else if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            // A photo is cropped from the Uri given to the camera, since its result carries none;
            // no output quality is set here.
            startActivityForResult(CropImage.activity(cameraImageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1,1)
                    .getIntent(getActivity()), CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        // A separate check, so the crop result is handled in the same method; a cancelled crop,
        // with neither result code, changes nothing.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // The crop is only previewed here; it is uploaded on the next save.
                imageHoldUri = result.getUri();
                profile_image.setImageURI(imageHoldUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(mContext, "Crop Error!!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns whether write-storage permission is held. On API 23 and above it is checked at run
     * time and, if missing, requested with code 1; the grant result is not handled here, so the
     * caller just gets false.
     */
    public boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
                return true;
            } else {

                Log.v(TAG,"Permission is revoked");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }

}
