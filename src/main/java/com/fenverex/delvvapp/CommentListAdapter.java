/*
 * Feeds a list of Comment objects to a ListView, one row per comment showing the sender's name and
 * the comment text. Count and items come straight from the list passed in, which is held by
 * reference, so changes to it show once the adapter is notified.
 */
package com.fenverex.delvvapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenverex.comment.Comment;

import java.util.List;

public class CommentListAdapter extends BaseAdapter{
	
	private Context context;
    private List<Comment> commentItems;
    
	public CommentListAdapter(Context context, List<Comment> commentItems){
        this.context = context;
        this.commentItems = commentItems;
    }
	
	@Override
	public int getCount() {
		
		Log.d("TAG", "Item size"+commentItems.size());
		return commentItems.size();
	}

	@Override
	public Object getItem(int position) {
		 return commentItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when items are inserted earlier in the
		// list.
		return position;
	}

	 @SuppressLint("InflateParams") 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	         
	        Comment c = commentItems.get(position);
	         
	        LayoutInflater mInflater = (LayoutInflater)
	                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Inflating with a null parent is what the InflateParams suppression covers; root
	        // layout attributes that depend on a parent are not applied.
	        View view = mInflater.inflate(R.layout.list_item_comment, null);
	        TextView commentFrom = (TextView) view.findViewById(R.id.commentFrom);
	        TextView txtComment = (TextView) view.findViewById(R.id.txtComment);
	        
	        commentFrom.setText(c.getUserName());
	        txtComment.setText(c.getCommentText());
	        
	        
	        return view;
	    }

}
