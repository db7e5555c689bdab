/*
 * Gives IMMessageCard the left layout and its ten ids, in the order layout, time, retry, progress,
 * header, content, card header, name, title, org dep.
 */
package com.cyvofen.im.adapter.view;

import android.content.Context;

import com.cyvofen.im.R;

/**
 * Card from another user, drawn on the left.
 */
public class IMMessageCardLeft extends IMMessageCard {

	public IMMessageCardLeft(Context context) {
		super(context, R.layout.im_message_card_left, R.id.im_message_left_card_time,
				R.id.im_message_card_retry_left, R.id.im_message_card_progress_left,
				R.id.im_message_left_card_header, R.id.im_message_left_card_content,
				R.id.im_message_left_card_content_header, R.id.im_message_left_card_content_name,
				R.id.im_message_left_card_content_title, R.id.im_message_left_card_content_org_dep);
	}
}
