package com.cyvofen.im.adapter.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * A picture bubble: the local file while it is on this phone, else the URL that the server
 * answered as the content.
 */
public abstract class IMMessageImage extends IMMessageBubble {

	private ImageView content;

	/**
	 * @param ids layout, time, retry, progress, header, content
	 */
	protected IMMessageImage(Context context, int... ids) {
		super(context, ids);
	}

	@Override
	protected void bind(View v) {
		content = (ImageView) v.findViewById(ids[5]);
	}

	@Override
	protected void setOtherValues(ChatMessage chatMessage) {
		String local = chatMessage.getLocalContent();
		String uri = local != null && new File(local).exists() ? "file://" + local : chatMessage.getContent();
		ImageLoader.getInstance().displayImage(uri, content, ImageLoaderUtil.getListOptions());
	}
}
