/*
 * Gives IMMessageCard the right layout and its ten ids, in the order layout, time, retry,
 * progress, header, content, card header, name, title and org dep.
 */
package com.cyvofen.im.adapter.view;

import android.content.Context;

import com.cyvofen.im.R;

/**
 * Card sent by the current user, drawn on the right.
 */
public class IMMessageCardRight extends IMMessageCard {

	public IMMessageCardRight(Context context) {
		super(context, R.layout.im_message_card_right, R.id.im_message_right_card_time,
				R.id.im_message_card_retry_right, R.id.im_message_card_progress_right,
				R.id.im_message_right_card_header, R.id.im_message_right_card_content,
				R.id.im_message_right_card_content_header, R.id.im_message_right_card_content_name,
				R.id.im_message_right_card_content_title, R.id.im_message_right_card_content_org_dep);
	}
}
