package com.cyvofen.im.adapter.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvofen.im.IMActivity;
import com.cyvofen.im.R;
import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.view.RoundImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Micro report, always drawn on the left: its text, and a tap hands its phrCode to
 * IMActivity.showHealthRecord.
 */
public class IMMessageMicroReportLeft extends IMMessageView {

	private View content;
	private TextView text;

	public IMMessageMicroReportLeft(Context context) {
		super(context);
	}

	@Override
	protected View inflate(LayoutInflater inflater, View v) {
		v = inflater.inflate(R.layout.im_message_micro_report_left, null);
		im_message_time = (TextView) v.findViewById(R.id.im_message_left_microreport_time);
		im_message_retry = (ImageView) v.findViewById(R.id.im_message_microreport_retry_left);
		im_message_progress = (ProgressBar) v.findViewById(R.id.im_message_microreport_progress_left);
		im_message_header = (RoundImageView) v.findViewById(R.id.im_message_left_microreport_header);
		content = v.findViewById(R.id.im_message_left_microreport_content);
		text = (TextView) v.findViewById(R.id.im_message_left_microreport_content_text);
		return v;
	}

	@Override
	protected void setOtherValues(ChatMessage chatMessage) {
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
