package com.cyvofen.im.adapter.view;

import android.content.Context;

import com.cyvofen.im.R;

/**
 * Picture sent by the current user, drawn on the right.
 */
public class IMMessageImageRight extends IMMessageImage {

	public IMMessageImageRight(Context context) {
		super(context, R.layout.im_message_image_right, R.id.im_message_right_image_time,
				R.id.im_message_image_retry_right, R.id.im_message_image_progress_right,
				R.id.im_message_right_image_header, R.id.im_message_right_image_content);
	}
}
