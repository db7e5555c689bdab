package com.cyvofen.im.adapter.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvofen.im.IMActivity;
import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.view.RoundImageView;

/**
 * A voice bubble: its duration, and a tap plays or stops its .wav through IMActivity.playOrStop.
 */
public abstract class IMMessageAudio extends IMMessageView {

	private final int[] ids;
	private final int idleImage;
	private final int playingImage;
	private ImageView content;
	private TextView duration;

	/**
	 * @param ids layout, time, retry, progress, header, content, duration
	 */
	protected IMMessageAudio(Context context, int idleImage, int playingImage, int... ids) {
		super(context);
		this.idleImage = idleImage;
		this.playingImage = playingImage;
		this.ids = ids;
	}

	@Override
	protected View inflate(LayoutInflater inflater, View v) {
		v = inflater.inflate(ids[0], null);
		im_message_time = (TextView) v.findViewById(ids[1]);
		im_message_retry = (ImageView) v.findViewById(ids[2]);
		im_message_progress = (ProgressBar) v.findViewById(ids[3]);
		im_message_header = (RoundImageView) v.findViewById(ids[4]);
		content = (ImageView) v.findViewById(ids[5]);
		duration = (TextView) v.findViewById(ids[6]);
		return v;
	}

	@Override
	protected void setOtherValues(final ChatMessage chatMessage) {
		duration.setText(chatMessage.getVoiceDuration() + "\"");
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
