/*
 * Gives IMMessageAudio the left idle and playing drawables and the left layout's seven ids, in the
 * order layout, time, retry, progress, header, content, duration.
 */
package com.cyvofen.im.adapter.view;

import android.content.Context;

import com.cyvofen.im.R;

/**
 * Voice message from another user, drawn on the left.
 */
public class IMMessageAudioLeft extends IMMessageAudio {

	public IMMessageAudioLeft(Context context) {
		super(context, R.drawable.chat_message_voice_left, R.drawable.chat_voice_play_left_1,
				R.layout.im_message_audio_left, R.id.im_message_left_audio_time,
				R.id.im_message_audio_retry_left, R.id.im_message_audio_progress_left,
				R.id.im_message_left_audio_header, R.id.im_message_left_audio_content,
				R.id.im_message_audio_duration_left);
	}
}
