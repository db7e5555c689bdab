/*
 * Base for the chat message views: each subclass inflates its own layout and binds the protected
 * widgets, then setValues fills the shared parts before the subclass-specific content. The shared
 * part formats the send time, toggles the progress and retry icons from the message status, and
 * loads the sender portrait. It also wires the retry icon to a confirmation dialog that resends
 * through IMActivity. inflate must run before setValues, or the widget fields are still null.
 */
package com.cyvofen.im.adapter.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvofen.im.IMActivity;
import com.cyvofen.im.R;
import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.util.DateUtil;
import com.cyvofen.im.util.ImageLoaderUtil;
import com.cyvofen.im.view.RoundImageView;

import java.util.Date;

public abstract class IMMessageView extends View {

	/**
	 * Shared widgets are bound by a subclass's inflate; subclasses that override setCommonValues
	 * may leave them unset.
	 */
	protected TextView im_message_time;
	protected RoundImageView im_message_header;
	protected ImageView im_message_retry;
	protected ProgressBar im_message_progress;

	public IMMessageView(Context context) {
		super(context);
	}

	/**
	 * Returns the view to place in the list; implementations also bind the widget fields that
	 * later calls fill.
	 */
	protected abstract View inflate(LayoutInflater inflater, View v);

	/**
	 * 设置消息的显示数据
	 * 
	 * @param chatMessage
	 */
	protected void setValues(ChatMessage chatMessage) {
		setCommonValues(chatMessage);
		setOtherValues(chatMessage);
	}

	protected void setCommonValues(final ChatMessage chatMessage) {
		// When isShowTime is false, the time label keeps whatever visibility its layout gave it.
		if (chatMessage.isShowTime()) {
			Date date = chatMessage.getSendTime();
			im_message_time.setText(DateUtil.format(date, "MM月dd日 HH:mm"));
			im_message_time.setVisibility(View.VISIBLE);
		}
		ChatMessage.MessageStatus status = chatMessage.getStatus();
		setStatus(status);
		ImageLoader.getInstance().displayImage(chatMessage.getSenderPortrait(), im_message_header, ImageLoaderUtil.getListOptions());
		// Confirming resets the message to uploading and hands it back to the hosting IMActivity
		// to send again; cancelling only closes the dialog.
		im_message_retry.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(getContext()).setMessage(R.string.im_chat_retry_alert)
						.setPositiveButton(R.string.im_chat_input_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								chatMessage.setStatus(ChatMessage.MessageStatus.uploading);
								((IMActivity) getContext()).sendMessage(chatMessage);
							}
						}).setNegativeButton(R.string.im_chat_input_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			}
		});
	}

	/**
	 * uploading shows only the spinner, success hides both, and any other status shows the retry
	 * icon.
	 */
	protected void setStatus(ChatMessage.MessageStatus status) {
		switch (status) {
		case uploading:
			im_message_progress.setVisibility(View.VISIBLE);
			im_message_retry.setVisibility(View.GONE);
			break;
		case success:
			im_message_progress.setVisibility(View.GONE);
			im_message_retry.setVisibility(View.GONE);
			break;
		default:
			im_message_progress.setVisibility(View.GONE);
			im_message_retry.setVisibility(View.VISIBLE);
			break;
		}
	}

	protected abstract void setOtherValues(ChatMessage chatMessage);
}
