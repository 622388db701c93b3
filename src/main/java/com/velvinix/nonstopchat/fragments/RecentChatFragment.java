/*
 * Shows the signed-in user's linked chats in a list and opens one when it is tapped. onCreateView
 * wires up the list, the start-chat button and a shared toast view, then getChunkData reads the
 * linked chats into two parallel lists. setListAdapter walks those lists one database callback at
 * a time and adds a RecentChat row for each chat whose participants include the stored display
 * name. A tap first checks that the chat still exists before the chat screen opens, and resuming
 * after the start-chat dialog was opened clears the rows and loads them again.
 */
package com.velvinix.nonstopchat.fragments;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.velvinix.nonstopchat.adapters.RecentListAdapter;
import com.velvinix.nonstopchat.model.RecentChat;

import java.util.ArrayList;

public class RecentChatFragment extends Fragment {

    private ListView mChatListView;
    private ProgressBar progessBar;
    FloatingActionButton start_chat_floating;
    String code_id;
    String mDisplayName;
    Context mContext;
    /**
     * Rows shown by mAdapter. A reload empties this list in place, and only the walk in
     * setListAdapter adds to it.
     */
    ArrayList<RecentChat> chatList;
    /**
     * codeList and chatIdList run in parallel, so entry i of each comes from the same linked chat.
     * getChunkData swaps in new instances, which lets older callbacks see that they are stale.
     */
    ArrayList<String> codeList;
    ArrayList<String> chatIdList;
    /**
     * Position of the walk in codeList and chatIdList. Every nested callback of setListAdapter
     * reads and advances this same field.
     */
    int index =0;
    private RecentListAdapter mAdapter;
    private DatabaseReference mDatabaseRefrence;
    private Toast custom_toast;
    /**
     * One toast view is reused by every toast in getChunkData, and its text and image are
     * overwritten before each show.
     */
    View toastLayout;
    ImageView custom_toast_image;
    TextView custom_toast_text;
    DialogFragment dialogFragment;
    FirebaseUser user;
    String userId;


    @Override
    public void onResume() {
        super.onResume();
        // dialogFragment is only set by the start-chat button, so a resume before that button is
        // first pressed leaves the list as it is.
        if (dialogFragment!=null) {
            try {
                // An IllegalStateException from the pop is ignored so that the clear and reload
                // below still run.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }catch (IllegalStateException e){}
            // removeAll with the list itself empties it in place, so the adapter shows no rows
            // until the new walk adds them.
            chatList.removeAll(chatList);
            mAdapter.notifyDataSetChanged();
            dialogFragment.dismiss();
            // getChunkData gives the reload lists of its own and stops any walk still running.
            getChunkData();
        }

    }

    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recent_chat, container, false);
        mChatListView = view.findViewById(R.id.recent_chat_list_view);
        mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecentChat obj = (RecentChat)parent.getItemAtPosition(position);
                // The chat screen gets the delta code and chat id under the keys "CODE" and
                // "CODEID", once the chat is found to still exist.
                checkIfCodeExist(obj.getChat_id(), obj);

            }
        });
        progessBar = view.findViewById(R.id.alive_chat_progress);
        start_chat_floating = view.findViewById(R.id.start_chat_floating);
        start_chat_floating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment = new CustomStartChatDialog();
                if (getActivity()!=null) {
                    // The dialog is an android.app DialogFragment, so it needs the platform
                    // FragmentManager rather than the support one this fragment uses.
                    FragmentManager fm = getActivity().getFragmentManager();
                    dialogFragment.show(fm, "dialog");
                }
                else
                {
                    Toast.makeText(getContext(), "Oops something went wrong!!", Toast.LENGTH_LONG).show();
                }
            }
        });
        code_id = "";
        // The stored username, or "Anonymous" when none is saved, is the name that setListAdapter
        // matches against each chat's participants and shows as "You".
        SharedPreferences mPrefs = getActivity().getSharedPreferences("ChatPrefs", Context.MODE_PRIVATE);
        mDisplayName = mPrefs.getString("username", null);
        if(mDisplayName==null)
            mDisplayName="Anonymous";
        // FirebaseAuth returns null here when nobody is signed in, so this fragment needs a
        // signed-in user before its view is created.
        user = FirebaseAuth.getInstance().getCurrentUser();
        userId = user.getUid();
        mDatabaseRefrence  = FirebaseDatabase.getInstance().getReference();

        LayoutInflater inflater_tost = getLayoutInflater();
        toastLayout  = inflater_tost.inflate(R.layout.custom_toast,
                view.findViewById(R.id.toast_layout_root));
        custom_toast_image = toastLayout.findViewById(R.id.image);
        custom_toast_image.setImageResource(R.drawable.empty_chat);
        custom_toast_text = toastLayout.findViewById(R.id.text);
        mContext = getActivity().getApplicationContext();
        chatList = new ArrayList<>();
        // The adapter is built on chatList before the first load, so rows added by the walk appear
        // after each notifyDataSetChanged.
        mAdapter = new RecentListAdapter(getActivity(), chatList);
        mChatListView.setAdapter(mAdapter);

        getChunkData();

        return view;
    }
    private void checkIfCodeExist(String chat_id, final RecentChat obj)
    {
        mDatabaseRefrence.child("chat").child(chat_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The user left the screen before the read completed.
                if (getActivity() == null) return;
                // Only the existence of the chat node is checked; none of its contents are read.
                if(dataSnapshot.exists()) {
                    Intent intent = new Intent(getActivity(), MainChatActivity.class);
                    intent.putExtra("CODE", obj.getDelta_code());
                    intent.putExtra("CODEID", obj.getChat_id());
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(getActivity(), "Oops!! The Chat doesn't exists any longer!!", Toast.LENGTH_LONG).show();
                    // Putting a fresh RecentChatFragment in the frame reloads the list without the
                    // missing chat, and the back stack entry lets Back return to the old list.
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, new RecentChatFragment());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }

            // When the read is cancelled the tap has no visible effect.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    public void getChunkData(){
        progessBar.setVisibility(View.VISIBLE);
        // Each load walks new lists from index 0; a load or walk whose lists were replaced since
        // stops at its next callback.
        codeList = new ArrayList<>();
        chatIdList = new ArrayList<>();
        index = 0;
        final ArrayList<String> loadIds = chatIdList;
        // The read covers users/<uid>/linkedChats, and each child is expected to hold a "code" and
        // a "chatId" value.
        mDatabaseRefrence.child("users").child(userId).child("linkedChats").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A newer getChunkData call has already replaced the lists, so this result is
                // dropped.
                if (loadIds != chatIdList) return;
                if(dataSnapshot.getChildrenCount()>0) {
                    // With children {code:"a", chatId:"x"} and {code:"b", chatId:"y"}, codeList
                    // becomes [a, b] and chatIdList becomes [x, y]. Children with other keys are
                    // skipped, and the lists stay aligned only when each child has both keys.
                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                        for (DataSnapshot data : snap.getChildren()) {
                            if (data.getKey().equals("code")) {
                                codeList.add((String) data.getValue());
                            } else if (data.getKey().equals("chatId")) {
                                chatIdList.add((String) data.getValue());
                            }
                        }
                    }
                    progessBar.setVisibility(View.INVISIBLE);
                    // The shared toast layout is reused; its image is switched to the loading
                    // drawable here and back to the empty-chat one below.
                    custom_toast_text.setText("Loading....");
                    custom_toast = new Toast(mContext);
                    custom_toast.setDuration(Toast.LENGTH_SHORT);
                    custom_toast_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.loading));
                    custom_toast.setView(toastLayout);
                    custom_toast.show();
                    // This starts the walk at index 0, which getChunkData reset above.
                    setListAdapter();
                }
                else {
                    progessBar.setVisibility(View.INVISIBLE);
                    custom_toast_text.setText("No alive chats!!");
                    custom_toast_image.setImageResource(R.drawable.empty_chat);
                    custom_toast = new Toast(mContext);
                    custom_toast.setDuration(Toast.LENGTH_SHORT);
                    custom_toast.setView(toastLayout);
                    custom_toast.show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On cancel only the spinner is hidden, and no rows or toast appear.
                progessBar.setVisibility(View.INVISIBLE);
            }
        });

    }


    /**
     * Walks the chats one at a time: each database callback advances index and calls this method
     * again, so index must only change inside a callback or when getChunkData starts a new walk.
     * The walk ends once index reaches codeList.size().
     */
    public void setListAdapter(){
        // With two linked chats the walk checks chatIdList[0], then chatIdList[1], and stops when
        // index reaches 2. It reads chatIdList at each index below codeList.size(), so chatIdList
        // must be at least as long as codeList.
        if(index<codeList.size()) {
            // The list captured here lets each callback detect that a reload started while the
            // read was running.
            final ArrayList<String> walkIds = chatIdList;
            // index : is the key for the chatId
            final RecentChat obj = new RecentChat(codeList.get(index), chatIdList.get(index));
            Log.d("RecentChatFragment", "setListAdapter: step 1 complete with code as " + codeList.get(index));
            // The query keeps only participants whose "username" equals mDisplayName, so a
            // non-empty result means the user is in this chat.
            mDatabaseRefrence.child("chat").child(chatIdList.get(index)).child("participants").orderByChild("username").equalTo(mDisplayName).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (walkIds != chatIdList) return;
                    if (dataSnapshot.getChildrenCount() > 0) {
                        //the user is a participant of this chat

                        mDatabaseRefrence.child("chat").child(chatIdList.get(index)).child("participants").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (walkIds != chatIdList) return;
                                //after going to the respective chatId node and to the participants node
                                if (dataSnapshot.getChildrenCount() > 0) {

                                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                                        for (DataSnapshot data : snap.getChildren()) {
                                            // Every child value of every participant is added, and
                                            // a value equal to mDisplayName is shown as "You".
                                            if (data.getValue() != null && data.getValue().toString().equals(mDisplayName)) {

                                                obj.addParticipants("You");

                                            } else {
                                                obj.addParticipants((String) data.getValue());
                                            }
                                        }
                                    }
                                    // The row is added only when the chat has at least one
                                    // participant.
                                    chatList.add(obj);
                                    mAdapter.notifyDataSetChanged();
                                }
                                // The walk advances whether or not a row was added, so an empty
                                // participants node is skipped.
                                index++;
                                setListAdapter();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // On cancel, index is not advanced and setListAdapter is not
                                // called again, so the walk ends here and later chats are not
                                // shown.
                                Toast.makeText(mContext, "Error!!!", Toast.LENGTH_LONG).show();

                            }
                        });
                    } else {
                        //the user is not a participant, skip this chat
                        index++;
                        setListAdapter();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // This cancel also ends the walk at the current chat.
                    Toast.makeText(mContext, "Error!!!", Toast.LENGTH_LONG).show();

                }
            });

        }

    }
}
