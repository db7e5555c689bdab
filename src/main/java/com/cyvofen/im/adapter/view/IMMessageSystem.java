/*
 * Displays notice text for chat notices, studio invitations and family invitations. It replaces
 * setCommonValues entirely, so no time, avatar or send-status widgets are touched; the only widget
 * it binds is the content text set up in inflate. Chat notices may carry JSON with separate
 * wording for the sender and the receiver.
 */
package com.cyvofen.im.adapter.view;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvofen.im.IMActivity;
import com.cyvofen.im.R;
import com.cyvofen.im.model.ChatMessage;

import java.util.Map;

public class IMMessageSystem extends IMMessageView {

	private TextView im_message_system_content;

	public IMMessageSystem(Context context) {
		super(context);
	}

	@Override
	protected void setOtherValues(ChatMessage chatMessage) {
		// 本类不显示任何自己的信息
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setCommonValues(ChatMessage chatMessage) {
		Gson gson = new Gson();
		switch (chatMessage.getCategory()) {
		case chat:
			String c = chatMessage.getContent();
			// JSON content holds one text per side: the "sender" text is shown when the current
			// user sent the message, otherwise the "receiver" text, e.g.
			// {"sender":"A","receiver":"B"} shows A to its sender. A missing key shows empty text.
			if (c.startsWith("{")) {
				Map<String, String> map = gson.fromJson(c, new TypeToken<Map<String, String>>() {
				}.getType());
				String uid = chatMessage.getSenderId();
				String currentUid = ((IMActivity) getContext()).getCurrentUserId();
				if (uid.equals(currentUid)) {
					c = map.get("sender");
				} else {
					c = map.get("receiver");
				}
				if (c == null) {
					c = "";
				}
			}
			im_message_system_content.setText(c);
			break;
		case studio_invite:
			c = chatMessage.getContent();
			// Invitation content is parsed as a JSON object, and its clinicName is appended to the
			// localized invitation prefix.
			Map<String, String> map = gson.fromJson(c, new TypeToken<Map<String, String>>() {
			}.getType());
			String studio = map.get("clinicName");
			im_message_system_content.setText(getResources().getString(R.string.im_message_studio_invite) + studio);
			break;
		case family_invite:
			im_message_system_content.setText(chatMessage.getContent());
			break;
		// Any other category leaves the text as inflated.
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected View inflate(LayoutInflater inflater, View v) {
		v = inflater.inflate(R.layout.im_message_system, null);
		im_message_system_content = (TextView) v.findViewById(R.id.im_message_system_content);
		Display d = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		// Notices may span four fifths of the display width, wider than the three-fifths limit of
		// the chat bubbles, e.g. 720 px gives 576 px.
		im_message_system_content.setMaxWidth((d.getWidth()) * 4 / 5);
		return v;
	}
}
