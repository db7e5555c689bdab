/*
 * Gives IMMessageAudio the right idle and playing drawables and the right layout's seven ids, in
 * the order layout, time, retry, progress, header, content, duration.
 */
package com.cyvofen.im.adapter.view;

import android.content.Context;

import com.cyvofen.im.R;

/**
 * Voice message sent by the current user, drawn on the right.
 */
public class IMMessageAudioRight extends IMMessageAudio {

	public IMMessageAudioRight(Context context) {
		super(context, R.drawable.chat_message_voice_right, R.drawable.chat_voice_play_right_1,
				R.layout.im_message_audio_right, R.id.im_message_right_audio_time,
				R.id.im_message_audio_retry_right, R.id.im_message_audio_progress_right,
				R.id.im_message_right_audio_header, R.id.im_message_right_audio_content,
				R.id.im_message_audio_duration_right);
	}
}
