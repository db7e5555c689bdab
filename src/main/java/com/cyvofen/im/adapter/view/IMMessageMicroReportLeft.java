/*
 * Binds a micro report bubble. It hands IMMessageBubble only the five shared ids and looks up its
 * own two views by fixed ids in bind. The content is read as a JSON map of strings. Its text key
 * fills the text view, and a tap passes its phrCode key to IMActivity.showHealthRecord.
 */
package com.cyvofen.im.adapter.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cyvofen.im.IMActivity;
import com.cyvofen.im.R;
import com.cyvofen.im.model.ChatMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Micro report, always drawn on the left: its text, and a tap hands its phrCode to
 * IMActivity.showHealthRecord.
 */
public class IMMessageMicroReportLeft extends IMMessageBubble {

	private View content;
	private TextView text;

	public IMMessageMicroReportLeft(Context context) {
		super(context, R.layout.im_message_micro_report_left, R.id.im_message_left_microreport_time,
				R.id.im_message_microreport_retry_left, R.id.im_message_microreport_progress_left,
				R.id.im_message_left_microreport_header);
	}

	@Override
	protected void bind(View v) {
		content = v.findViewById(R.id.im_message_left_microreport_content);
		text = (TextView) v.findViewById(R.id.im_message_left_microreport_content_text);
	}

	@Override
	protected void setOtherValues(ChatMessage chatMessage) {
		// The map is parsed on each bind. The click listener keeps this instance, so a tap always
		// opens the record of the message the view was last bound to.
		final Map<String, String> report = new Gson().fromJson(chatMessage.getContent(),
				new TypeToken<Map<String, String>>() {}.getType());
		text.setText(report.get("text"));
		content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((IMActivity) getContext()).showHealthRecord(report.get("phrCode"));
			}
		});
	}
}
