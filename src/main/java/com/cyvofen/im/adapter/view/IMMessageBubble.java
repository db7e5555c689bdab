package com.cyvofen.im.adapter.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvofen.im.view.RoundImageView;

/**
 * A bubble whose layout and views are given by id: the layout, then the time, retry, progress and
 * header views that every bubble has, then the views of its own kind, which {@link #bind} looks up.
 */
public abstract class IMMessageBubble extends IMMessageView {

	protected final int[] ids;

	protected IMMessageBubble(Context context, int... ids) {
		super(context);
		this.ids = ids;
	}

	@Override
	protected View inflate(LayoutInflater inflater, View v) {
		v = inflater.inflate(ids[0], null);
		im_message_time = (TextView) v.findViewById(ids[1]);
		im_message_retry = (ImageView) v.findViewById(ids[2]);
		im_message_progress = (ProgressBar) v.findViewById(ids[3]);
		im_message_header = (RoundImageView) v.findViewById(ids[4]);
		bind(v);
		return v;
	}

	/**
	 * Looks up the views of this kind of bubble, from ids[5] on.
	 */
	protected abstract void bind(View v);
}
