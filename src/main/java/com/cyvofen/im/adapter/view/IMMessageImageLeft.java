/*
 * Gives IMMessageImage the left layout and its six ids: layout, time, retry, progress, header,
 * content.
 */
package com.cyvofen.im.adapter.view;

import android.content.Context;

import com.cyvofen.im.R;

/**
 * Picture from another user, drawn on the left.
 */
public class IMMessageImageLeft extends IMMessageImage {

	public IMMessageImageLeft(Context context) {
		super(context, R.layout.im_message_image_left, R.id.im_message_left_image_time,
				R.id.im_message_image_retry_left, R.id.im_message_image_progress_left,
				R.id.im_message_left_image_header, R.id.im_message_left_image_content);
	}
}
