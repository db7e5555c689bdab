/*
 * Binds a voice bubble: the duration text from ids[5] and ids[6], and a play icon. A tap passes
 * the message's rowid and local file to IMActivity.playOrStop. Its start listener swaps in
 * playingImage and its completion listener restores idleImage.
 */
package com.cyvofen.im.adapter.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvofen.im.IMActivity;
import com.cyvofen.im.model.ChatMessage;

/**
 * A voice bubble: its duration, and a tap plays or stops its .wav through IMActivity.playOrStop.
 */
public abstract class IMMessageAudio extends IMMessageBubble {

	private final int idleImage;
	private final int playingImage;
	private ImageView content;
	private TextView duration;

	/**
	 * @param ids layout, time, retry, progress, header, content, duration
	 */
	protected IMMessageAudio(Context context, int idleImage, int playingImage, int... ids) {
		super(context, ids);
		this.idleImage = idleImage;
		this.playingImage = playingImage;
	}

	@Override
	protected void bind(View v) {
		content = (ImageView) v.findViewById(ids[5]);
		duration = (TextView) v.findViewById(ids[6]);
	}

	@Override
	protected void setOtherValues(final ChatMessage chatMessage) {
		// The seconds get a trailing double quote, so 7 shows as 7".
		duration.setText(chatMessage.getVoiceDuration() + "\"");
		// The icon is reset on every bind so that a reused view does not keep the playing image.
		content.setImageResource(idleImage);
		content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((IMActivity) getContext()).playOrStop(chatMessage.getRowid(), chatMessage.getLocalContent(),
						new IMActivity.OnStartListener() {
							@Override
							public void onStart() {
								content.setImageResource(playingImage);
							}
						}, new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								content.setImageResource(idleImage);
							}
						});
			}
		});
	}
}
