/*
 * Adapts a list of RecentChat to the platform's two-line list item: the chat's code goes on the
 * first line and its participants, joined by ", ", on the second.
 */
package com.velvinix.nonstopchat.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvinix.nonstopchat.model.RecentChat;

import java.util.ArrayList;

/**
 * The recent-chat list: a row shows a chat's code and its participants.
 */
public class RecentListAdapter extends ArrayAdapter<RecentChat> {

    public RecentListAdapter(Context context, ArrayList<RecentChat> chatList) {
        super(context, 0, chatList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list hands one in, and simple_list_item_2 is inflated
        // only otherwise. attachToRoot is false because the ListView adds the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        RecentChat chat = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(chat.getDelta_code());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(TextUtils.join(", ", chat.getParticipants()));
        return convertView;
    }
}
