package com.cyvofen.im.adapter.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cyvofen.im.IMActivity;
import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.util.ImageLoaderUtil;
import com.cyvofen.im.view.RoundImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

/**
 * A card bubble: the card JSON (name, title, orgDepName, portrait) of a doctor or patient; a tap
 * hands its id and type to IMActivity.showCard.
 */
public abstract class IMMessageCard extends IMMessageBubble {

	private View content;
	private RoundImageView cardHeader;
	private TextView name;
	private TextView title;
	private TextView orgDep;

	/**
	 * @param ids layout, time, retry, progress, header, content, card header, name, title, org dep
	 */
	protected IMMessageCard(Context context, int... ids) {
		super(context, ids);
	}

	@Override
	protected void bind(View v) {
		content = v.findViewById(ids[5]);
		cardHeader = (RoundImageView) v.findViewById(ids[6]);
		name = (TextView) v.findViewById(ids[7]);
		title = (TextView) v.findViewById(ids[8]);
		orgDep = (TextView) v.findViewById(ids[9]);
	}

	@Override
	protected void setOtherValues(ChatMessage chatMessage) {
		final Map<String, String> card = new Gson().fromJson(chatMessage.getContent(),
				new TypeToken<Map<String, String>>() {}.getType());
		name.setText(card.get("name"));
		title.setText(card.get("title"));
		orgDep.setText(card.get("orgDepName"));
		ImageLoader.getInstance().displayImage(card.get("portrait"), cardHeader, ImageLoaderUtil.getListOptions());
		content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((IMActivity) getContext()).showCard(card.get("id"), card.get("type"));
			}
		});
	}
}
