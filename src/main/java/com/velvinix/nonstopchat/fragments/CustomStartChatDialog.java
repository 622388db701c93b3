package com.velvinix.nonstopchat.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velvinix.nonstopchat.MainChatActivity;
import com.velvinix.nonstopchat.R;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

public class CustomStartChatDialog extends DialogFragment {

    /**
     * One shared generator for random codes; each call to newCodeGenratorPublic draws one int from
     * it.
     */
    private static final SecureRandom CODE_RANDOM = new SecureRandom();

    EditText title_code;
    ImageView startChatBtn;
    Button customChatBtn;
    Button shareChatBtn;
    Button generateChatBtn;
    Dialog dialog;
    Context mContext;

    /**
     * True from the moment a lookup query is sent until its last callback runs, and blocks a
     * second lookup meanwhile; reset to false each time the view is created.
     */
    private Boolean searchInProcess;
    private DatabaseReference mDatabaseRefrence;
    /**
     * Push key of the chat matched by the last successful lookup; set in the first query callback
     * and read by the nested participant callbacks.
     */
    public String code_id = "";
    FirebaseDatabase database;
    FirebaseUser user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps the dialog built by the superclass in a field; nothing about it is changed here.
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_start_chat_dialog, container, false);
        startChatBtn = view.findViewById(R.id.start_btn_dialog);
        customChatBtn = view.findViewById(R.id.custom_btn_dialog);
        shareChatBtn = view.findViewById(R.id.share_btn_dialog);
        generateChatBtn = view.findViewById(R.id.generate_btn_dialog);
        // Activity captured at view creation; later callbacks use it for toasts, shared
        // preferences and starting the chat screen.
        mContext = getActivity();
        searchInProcess = false;

        LinearLayout layout = view.findViewById(R.id.code_input_linear_layout);
        // The layout's background must be an AnimationDrawable or this cast throws; fades of 1.5 s
        // in and 5 s out blend the frame changes.
        final AnimationDrawable background = (AnimationDrawable) layout.getBackground();
        background.setEnterFadeDuration(1500);
        background.setExitFadeDuration(5000);
        background.start();
        final ImageView pull_down = view.findViewById(R.id.pull_extra);
        final LinearLayout extra_buttons = view.findViewById(R.id.extra_buttons);
        // Tapping the arrow hides it and reveals the extra buttons; nothing in this class hides
        // them again.
        pull_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pull_down.setVisibility(View.GONE);
                extra_buttons.setVisibility(View.VISIBLE);

            }
        });
        title_code = view.findViewById(R.id.edit_title_code);
        // Shows typed letters in upper case; lookups and stored codes use the lowercased text, so
        // the case on screen does not affect a match.
        title_code.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        startChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startChatPublic();
            }
        });

        customChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customCodeTemp(getActivity());
            }
        });

        shareChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareCodePublic(getActivity(), title_code.getText().toString().trim());
            }
        });

        generateChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newCodeGenratorPublic(getActivity());

            }
        });
        return view;
    }

    /**
     * Shows a second dialog for a user-chosen code and, once accepted, stores it on a new chat
     * node. The positive button's click listener is replaced after show(), so an input that is too
     * short sets an error while the dialog stays open; the builder's own listener is then no
     * longer called.
     */
    public void customCodeTemp(Activity activity) {
        // An AlertDialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // LayoutInflater so we can inflate the template
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.custom_code_dialog, null, false);
        // One-element array so the anonymous listeners can read and reassign the view reference,
        // since a captured local must be final.
        final EditText custom_code[] = {view.findViewById(R.id.custom_usercode)};
        custom_code[0].setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        builder.setView(view)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        custom_code[0] = ((AlertDialog) dialogInterface).findViewById(R.id.custom_usercode);
                    }
                });
        final AlertDialog custom_dialog = builder.create();
        // getButton returns the button only after show(), so the listener below has to be
        // installed after this call.
        custom_dialog.show();

        custom_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs at least 8 characters after trimming; the saved code is the trimmed,
                // lowercased text.
                if (custom_code[0].getText().toString().trim().length() < 8) {
                    custom_code[0].setError("Length too small!!!");
                } else {
                    // The dialog is dismissed before the uniqueness query returns, so a taken code
                    // is reported on the main code field rather than in this dialog.
                    custom_dialog.dismiss();
                    final String new_code = custom_code[0].getText().toString().trim();
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    DatabaseReference ref = database.getReference();
                    final DatabaseReference chats = ref.child("chat");
                    // Each custom code gets a new chat node under a fresh push ID, unless a chat
                    // already has that code.
                    chats.orderByChild("code").equalTo(new_code.toLowerCase()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // For input "Team Room 1" the query value is "team room 1"; if any
                            // chat already holds that code, the method stops here and nothing is
                            // written.
                            if (dataSnapshot.getChildrenCount() > 0) {
                                title_code.setError("Code already taken!!");
                                return;
                            }
                            // push() creates a new unique key on the client, and writing only the
                            // code child creates the chat node. The field gets the trimmed text as
                            // typed, while the stored value is lowercased.
                            DatabaseReference newChat = chats.push();
                            DatabaseReference title_code_new = newChat.child("code");
                            title_code_new.setValue(new_code.toLowerCase());
                            title_code.setText(new_code);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Toast.makeText(mContext, "Oops something went wrong!!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates a chat with a random code and shows it in the field. %08x pads the int to eight
     * lowercase hex digits and prints negatives as their two's-complement bits, so 255 becomes
     * 000000ff and -1 becomes ffffffff.
     */
    public void newCodeGenratorPublic(Activity activity) {

        // Eight hex characters for the created new code
        String new_code = String.format("%08x", CODE_RANDOM.nextInt());

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference();
        DatabaseReference chats = ref.child("chat");
        DatabaseReference newChat = chats.push();
        DatabaseReference title_code_new = newChat.child("code");
        // setValue is asynchronous; the code appears in the field right away, before the write is
        // confirmed.
        title_code_new.setValue(new_code);
        title_code.setText(new_code);
    }

    /**
     * Sends the code as plain text through an ACTION_SEND intent, so the system chooses the
     * receiving app; an empty code only sets an error on the field.
     */
    public void shareCodePublic(Activity activity, String code) {

        if (code.equals("") || code == null) {
            title_code.setError("Enter or generate code!!");
        } else {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            if (code == null) {
                code = String.valueOf(((EditText) activity.findViewById(R.id.code_input)).getText());
            }
            Log.d("sharecode", "shareCode: sharing the Secure Code for Void Messenger");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "The Secure Code for Void Messenger is: " + code + " for https://play.google.com/store/apps/details?id=com.velvinix.nonstopchat");
            sharingIntent.setType("text/plain");
            activity.startActivity(sharingIntent);
        }
    }

    /**
     * Looks up the typed code and joins the matching chat through two chained single-shot queries:
     * the first finds the chat key by its code, the second checks that chat's participants for the
     * saved username. Each path that set searchInProcess clears it again and restores the start
     * icon through findChatAction(true).
     */
    public void startChatPublic() {

        if (searchInProcess) {
            // Don't contact DB.
            Toast.makeText(mContext, "Searching...", Toast.LENGTH_SHORT).show();
            return;
        }

        database = FirebaseDatabase.getInstance();
        mDatabaseRefrence = database.getReference();
        // Used only when the user is added as a new participant, to file the chat under
        // users/<uid>/linkedChats.
        user = FirebaseAuth.getInstance().getCurrentUser();
        final String input_code = title_code.getText().toString().trim();
        // Input shorter than 8 characters after trimming is rejected without a query. The query
        // uses the trimmed text, lowercased.
        if (input_code.length() < 8) {
            title_code.setError("Enter a correct code");
            findChatAction(true);
            return;
        }
        // Set before the query is sent, so taps during the network round trip hit the early return
        // above.
        searchInProcess = true;
        findChatAction(false);

        // Search code using a single time event listener
        mDatabaseRefrence.child("chat").orderByChild("code").equalTo(input_code.toLowerCase()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    // The snapshot value maps each matching chat's push key to its data; only the
                    // first key from the iterator becomes the chat id.
                    Map postData = (Map) dataSnapshot.getValue();
                    Iterator postIterator = postData.keySet().iterator();
                    if (postIterator.hasNext()) {
                        code_id = (String) postIterator.next();
                    }
                    // The username falls back to "Anonymous" when none is saved under ChatPrefs,
                    // so every user without one shares that participant name.
                    SharedPreferences myPrefs = mContext.getSharedPreferences("ChatPrefs", Context.MODE_PRIVATE);
                    String username = myPrefs.getString("username", null);
                    if (username == null) {
                        username = "Anonymous";
                    }

                    final String mDisplayName = username;

                    // Here is a second call on the database but now only for the particular user
                    database.getReference().child("chat").child(code_id).child("participants")
                            .orderByChild("username").equalTo(mDisplayName)
                            .addListenerForSingleValueEvent(
                                    new ValueEventListener() {
                                        @Override
                                        public void onDataChange(
                                                DataSnapshot dataSnapshot) {
                                            // Only a username not yet listed is added, so
                                            // reopening the same chat does not repeat the
                                            // participant or the linkedChats entry; in both cases
                                            // the chat screen is opened.
                                            if (dataSnapshot.getChildrenCount() <= 0) {
                                                mDatabaseRefrence.child("chat").child(code_id)
                                                        .child("participants").push().child("username").setValue(mDisplayName);
                                                DatabaseReference linkedChats = mDatabaseRefrence.child("users").child(user.getUid()).child("linkedChats").push();
                                                linkedChats.child("chatId").setValue(code_id);
                                                linkedChats.child("code").setValue(input_code.toLowerCase());
                                            }
                                            searchInProcess = false;
                                            findChatAction(true);
                                            Intent intent = new Intent(mContext, MainChatActivity.class);
                                            intent.putExtra("CODEID", code_id);
                                            // CODE carries the field text as shown, while
                                            // linkedChats stores the trimmed, lowercased code.
                                            intent.putExtra("CODE", title_code.getText().toString());
                                            mContext.startActivity(intent);
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError
                                                                        databaseError) {
                                            // A failed participant query re-enables the button but
                                            // does not open the chat.
                                            searchInProcess = false;
                                            findChatAction(true);
                                        }
                                    }
                            );

                } else {
                    // No chat holds this code; the field error and toast report it, and the button
                    // becomes ready again.
                    title_code.setError("Wrong code error");
                    Toast.makeText(mContext, "WRONG CODE!!!!", Toast.LENGTH_SHORT).show();
                    searchInProcess = false;
                    findChatAction(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                searchInProcess = false;
                findChatAction(true);
            }
        });
    }

    /**
     * Swaps the start button's icon: circled_right when ready for a new lookup, search_more while
     * one is running.
     */
    private void findChatAction(boolean setReady) {
        if (setReady) {
            startChatBtn.setImageResource(R.drawable.circled_right);
        } else {
            startChatBtn.setImageResource(R.drawable.search_more);
        }
    }

}
