package com.cyvofen.im.adapter.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyvofen.im.R;
import com.cyvofen.im.model.ChatMessage;

/**
 * The centred line that tells of a gift of gourds; the content is their count. It has no layout
 * of its own and uses the system line's.
 */
public class IMMessagePresentGourd extends IMMessageView {

	private TextView im_message_system_content;

	public IMMessagePresentGourd(Context context) {
		super(context);
	}

	@Override
	protected View inflate(LayoutInflater inflater, View v) {
		v = inflater.inflate(R.layout.im_message_system, null);
		im_message_system_content = (TextView) v.findViewById(R.id.im_message_system_content);
		return v;
	}

	/**
	 * No time, avatar or send status.
	 */
	@Override
	protected void setCommonValues(ChatMessage chatMessage) {
	}

	@Override
	protected void setOtherValues(ChatMessage chatMessage) {
		im_message_system_content.setText(getResources().getString(R.string.im_message_gourd_present,
				chatMessage.getSenderName(), chatMessage.getContent()));
	}
}
