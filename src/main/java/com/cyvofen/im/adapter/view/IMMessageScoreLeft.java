/*
 * Renders an incoming rating message as a left-side bubble. The base class runs inflate first to
 * bind the shared time, retry, progress and avatar widgets plus the content text. setValues then
 * fills the common parts, and setOtherValues writes a sentence built from the sender's name and
 * the score held in the message content.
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

public class IMMessageScoreLeft extends IMMessageView {

	private TextView im_message_left_score_content;

	public IMMessageScoreLeft(Context context) {
		super(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected View inflate(LayoutInflater inflater, View v) {
		// The passed v is not reused; each call inflates a fresh layout.
		v = inflater.inflate(R.layout.im_message_score_left, null);
		im_message_time = (TextView) v.findViewById(R.id.im_message_left_score_time);
		im_message_retry = (ImageView) v.findViewById(R.id.im_message_score_retry_left);
		im_message_progress = (ProgressBar) v.findViewById(R.id.im_message_score_progress_left);
		im_message_header = (RoundImageView) v.findViewById(R.id.im_message_left_score_header);
		im_message_left_score_content = (TextView) v.findViewById(R.id.im_message_left_score_content);
		// The cast requires an Activity context. The bubble is capped at three fifths of the
		// display width, e.g. 1080 px gives 1080 * 3 / 5 = 648 px; multiplying before the integer
		// division keeps the remainder from being lost early.
		Display d = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		im_message_left_score_content.setMaxWidth((d.getWidth()) * 3 / 5);
		return v;
	}

	@Override
	protected void setOtherValues(ChatMessage chatMessage) {
		im_message_left_score_content.setText(chatMessage.getSenderName() + "给您打" + chatMessage.getContent() + "分评价");
	}

}
