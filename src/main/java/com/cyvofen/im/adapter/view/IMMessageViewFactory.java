/*
 * Chooses and builds the view for one chat message. getMessageView picks a class from the message
 * category and, for chat messages, from the type and from whether the sender is the logged-in
 * user. It then inflates that view and fills it with the message, returning the inflated layout
 * rather than the IMMessageView object. The context must be an IMActivity.
 */
package com.cyvofen.im.adapter.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.cyvofen.im.IMActivity;
import com.cyvofen.im.model.ChatMessage;

public class IMMessageViewFactory {

	private IMMessageViewFactory() {

	}

	public static View getMessageView(final Context context, LayoutInflater inflater, View v, ChatMessage chatMessage) {
		// 获得信息类别
		ChatMessage.MessageCategory category = chatMessage.getCategory();
		// 获得信息类型
		ChatMessage.MessageType type = chatMessage.getType();
		// 获得当前登录用户的id
		String currentUserId = ((IMActivity) context).getCurrentUserId();
		// 判断信息是否为本人所发
		String id = chatMessage.getSenderId();
		// Messages from the current user get right-side views; all others get left-side ones.
		boolean isRight = id.equals(currentUserId);
		// 获得View实例对象
		IMMessageView imMessageView = null;
		switch (category) {
		case chat: {
			imMessageView = getChatMessageView(context, type, isRight);
			break;
		}
		case studio_invite: {
			imMessageView = new IMMessageSystem(context);
			break;
		}
		case family_invite: {
			imMessageView = new IMMessageSystem(context);
			break;
		}
		// Categories without a view give null instead of a row.
		default:
			return null;
		}
		// inflate has to come before setValues so the widget fields exist when they are filled.
		View view = imMessageView.inflate(inflater, v);
		imMessageView.setValues(chatMessage);
		return view;
	}

	private static IMMessageView getChatMessageView(Context context, ChatMessage.MessageType type, boolean isRight) {
		IMMessageView imMessageView = null;
		// Text, image, voice and card messages have a left and a right variant. The remaining
		// types use one class whatever the side, and over and system notices share
		// IMMessageSystem.
		switch (type) {
		case text:
			if (isRight) {
				imMessageView = new IMMessageTextRight(context);
			} else {
				imMessageView = new IMMessageTextLeft(context);
			}
			break;
		case image:
			if (isRight) {
				imMessageView = new IMMessageImageRight(context);
			} else {
				imMessageView = new IMMessageImageLeft(context);
			}
			break;
		case voice:
			if (isRight) {
				imMessageView = new IMMessageAudioRight(context);
			} else {
				imMessageView = new IMMessageAudioLeft(context);
			}
			break;
		case card:
			if (isRight) {
				imMessageView = new IMMessageCardRight(context);
			} else {
				imMessageView = new IMMessageCardLeft(context);
			}
			break;
		case microReport:
			imMessageView = new IMMessageMicroReportLeft(context);
			break;
		case over:
			imMessageView = new IMMessageSystem(context);
			break;
		case system:
			imMessageView = new IMMessageSystem(context);
			break;
		case score:
			imMessageView = new IMMessageScoreRight(context);
			break;
		case presentGourd:
			imMessageView = new IMMessagePresentGourd(context);
			break;
		// An unmatched type leaves the view null.
		default:
			break;
		}
		return imMessageView;
	}

}
