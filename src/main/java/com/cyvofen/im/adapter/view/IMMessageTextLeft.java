/*
 * Renders an incoming plain-text message as a left-side bubble. inflate binds the shared time,
 * retry, progress and avatar widgets from the left text layout, and the base setCommonValues then
 * fills them. setOtherValues copies the message content into the bubble text unchanged.
 */
package com.cyvofen.im.adapter.view;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvofen.im.R;
import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.view.RoundImageView;

public class IMMessageTextLeft extends IMMessageView {

	private TextView im_message_left_text_content;

	public IMMessageTextLeft(Context context) {
		super(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected View inflate(LayoutInflater inflater, View v) {
		// The passed v is not reused; each call inflates a fresh layout.
		v = inflater.inflate(R.layout.im_message_text_left, null);
		im_message_time = (TextView) v.findViewById(R.id.im_message_left_text_time);
		im_message_retry = (ImageView) v.findViewById(R.id.im_message_text_retry_left);
		im_message_progress = (ProgressBar) v.findViewById(R.id.im_message_text_progress_left);
		im_message_header = (RoundImageView) v.findViewById(R.id.im_message_left_text_header);
		im_message_left_text_content = (TextView) v.findViewById(R.id.im_message_left_text_content);
		// This requires an Activity context. Width is capped at three fifths of the display, e.g.
		// 720 px gives 720 * 3 / 5 = 432 px.
		Display d = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		im_message_left_text_content.setMaxWidth((d.getWidth()) * 3 / 5);
		return v;
	}

	@Override
	protected void setOtherValues(ChatMessage chatMessage) {
		im_message_left_text_content.setText(chatMessage.getContent());
	}

}
