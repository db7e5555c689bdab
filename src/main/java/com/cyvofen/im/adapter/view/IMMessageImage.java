package com.cyvofen.im.adapter.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.util.ImageLoaderUtil;
import com.cyvofen.im.view.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * A picture bubble: the local file while it is on this phone, else the URL that the server
 * answered as the content.
 */
public abstract class IMMessageImage extends IMMessageView {

	private final int[] ids;
	private ImageView content;

	/**
	 * @param ids layout, time, retry, progress, header, content
	 */
	protected IMMessageImage(Context context, int... ids) {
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
		content = (ImageView) v.findViewById(ids[5]);
		return v;
	}

	@Override
	protected void setOtherValues(ChatMessage chatMessage) {
		String local = chatMessage.getLocalContent();
		String uri = local != null && new File(local).exists() ? "file://" + local : chatMessage.getContent();
		ImageLoader.getInstance().displayImage(uri, content, ImageLoaderUtil.getListOptions());
	}
}
