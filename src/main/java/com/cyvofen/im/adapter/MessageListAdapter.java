package com.cyvofen.im.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyvofen.im.IMActivity;
import com.cyvofen.im.adapter.view.IMMessageViewFactory;
import com.cyvofen.im.model.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows IMActivity's message list, which is kept newest first, in reverse: the newest message at
 * the bottom. The rows are taken from the list on each notifyDataSetChanged.
 */
public class MessageListAdapter extends BaseAdapter {

    /** A message sent this long after the one above it shows its send time. */
    private static final long TIME_GAP = 5 * 60 * 1000;

    private final LinkedList<ChatMessage> messages;
    private final IMActivity activity;
    private final LayoutInflater inflater;
    private List<ChatMessage> rows;

    public MessageListAdapter(LinkedList<ChatMessage> messages, IMActivity activity) {
        this.messages = messages;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        takeRows();
    }

    private void takeRows() {
        rows = new ArrayList<ChatMessage>(messages);
        Collections.reverse(rows);
        long previous = 0;
        for (ChatMessage message : rows) {
            long time = message.getSendTime().getTime();
            message.setShowTime(time - previous >= TIME_GAP);
            previous = time;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        takeRows();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getRowid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return IMMessageViewFactory.getMessageView(activity, inflater, convertView, getItem(position));
    }
}
