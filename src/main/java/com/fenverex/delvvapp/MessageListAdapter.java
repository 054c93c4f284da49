/*
 * Feeds a ListView chat messages from a list the caller owns. Each row's type comes from comparing
 * the sender name with the session id read through the chat Utils helper. getView inflates the
 * left or right layout only when no recycled view is given. It then fills sender, body, time and
 * an optional picture loaded by Picasso.
 */
package com.fenverex.delvvapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenverex.chat.Message;
import com.fenverex.chat.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Chat rows over the activity's own message list: the user's own messages (from the name stored
 * by Utils.storeSessionId) on the right, others' on the left.
 */
public class MessageListAdapter extends BaseAdapter {

	private Context context;
	private List<Message> messagesItems;
	private Utils utils;

	/**
	 * Keeps the given list itself, not a copy, so the activity's later additions show when the
	 * list is refreshed.
	 */
	public MessageListAdapter(Context context, List<Message> messages) {
		this.context = context;
		this.messagesItems = messages;
		this.utils = new Utils(context);
	}

	@Override
	public int getCount() {
		return messagesItems.size();
	}

	@Override
	public Object getItem(int position) {
		return messagesItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two row types, left (0) and right (1); the ListView recycles a view only into a row of
		// the same type.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The session id is read again for every row; with no stored id every message counts as
		// someone else's and goes left.
		String self = utils.getSessionId();
		return self != null && self.equals(messagesItems.get(position).getFromName()) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message m = messagesItems.get(position);
		// A recycled view already has the right layout, because the list passes back only views of
		// this position's type.
		if (convertView == null) {
			int layout = getItemViewType(position) == 1 ? R.layout.list_item_message_right
					: R.layout.list_item_message_left;
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		((TextView) convertView.findViewById(R.id.lblMsgFrom)).setText(m.getFromName());
		((TextView) convertView.findViewById(R.id.txtMsg)).setText(m.getBody());
		((TextView) convertView.findViewById(R.id.lblMsgTime)).setText(m.getTimeStamp());
		ImageView pic = (ImageView) convertView.findViewById(R.id.msgPicture);
		// Only a URL starting with "http" shows the picture; anything else, including null, hides
		// the view so a recycled row does not keep an earlier image.
		if (m.getPicUrl() != null && m.getPicUrl().startsWith("http")) {
			pic.setVisibility(View.VISIBLE);
			Picasso.with(context).load(m.getPicUrl()).into(pic);
		} else {
			pic.setVisibility(View.GONE);
		}
		return convertView;
	}
}
