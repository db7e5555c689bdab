/*
 * Shows a score message as a row of star images and highlights as many as the numeric content asks
 * for. The inflated layout is kept in currentView so that setOtherValues can look up the stars
 * after inflate has run.
 */
package com.cyvofen.im.adapter.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.cyvofen.im.R;
import com.cyvofen.im.model.ChatMessage;

public class IMMessageScoreRight extends IMMessageView {

	private View currentView;
	/**
	 * Star image ids in display order; star i is highlighted when the score is greater than i.
	 */
	private static int[] ids = new int[] { R.id.im_message_score_star_0,
			R.id.im_message_score_star_1, R.id.im_message_score_star_2,
			R.id.im_message_score_star_3, R.id.im_message_score_star_4 };

	public IMMessageScoreRight(Context context) {
		super(context);
	}

	@Override
	protected View inflate(LayoutInflater inflater, View v) {
		currentView = inflater.inflate(R.layout.im_message_score_right, null);
		return currentView;
	}

	/**
	 * This layout never binds the time, avatar, retry or progress fields, so the base behaviour is
	 * replaced by a no-op.
	 */
	@Override
	protected void setCommonValues(ChatMessage chatMessage) {
		// 此处不再设置通用数据
	}

	@Override
	protected void setOtherValues(ChatMessage chatMessage) {
		String c = chatMessage.getContent();
		int count = 0;
		if (c != null) {
			try {
				count = Integer.parseInt(c);
			} catch (NumberFormatException e) {
				count = 0;
			}
		}
		// Missing or non-numeric content counts as 0, and the value is clamped to 0..5, e.g. "3"
		// lights stars 0 to 2, "9" lights all five and "-2" lights none.
		count = Math.max(0, Math.min(count, ids.length));
		for (int i = 0; i < count; i++) {
			ImageView view = (ImageView) currentView.findViewById(ids[i]);
			view.setBackgroundResource(R.drawable.im_score_star_press);
		}
	}

}
