/*
 * Shows chat messages in recycled rows, reading the list it was given directly rather than a copy.
 * Each row shows the author, the short form of the date, the text and a profile image that Picasso
 * loads, or an empty image when there is none.
 */
package it.soldenex.technews.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.soldenex.technews.Model.Comment;
import it.soldenex.technews.R;

import java.util.ArrayList;

/**
 * Chat box messages: author, profile image, short date and text. ChatBoxActivity appends later
 * pages to the same list and notifies this adapter.
 */
public class ChatBoxAdapter extends ArrayAdapter<Comment> {
    private final Context context;
    private ArrayList<Comment> commentsArrayList;
    private Activity parentActivity;

    public ChatBoxAdapter(Context context, ArrayList<Comment> values, Activity activity) {
        super(context, R.layout.chatbox_row, values);
        this.context = context;
        this.commentsArrayList = values;
        this.parentActivity = activity;
    }

    @Override
    public int getCount() {
        // Reads the caller's list at each call, so entries appended to it are counted as soon as
        // they are added.
        return commentsArrayList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a new row: inflate it and cache its views in a holder;
        // otherwise reuse the holder stored in the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.chatbox_row, parent, false);
            holder = new ViewHolder();
            holder.user = convertView.findViewById(R.id.userNameTxt);
            holder.date = convertView.findViewById(R.id.dateTxt);
            holder.text = convertView.findViewById(R.id.commentTxt);
            holder.profile = convertView.findViewById(R.id.profileIv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Comment comment = commentsArrayList.get(position);
        holder.user.setText(comment.getUser());
        // The short date is shown here, while CommentsAdapter shows the full date.
        holder.date.setText(comment.getShortDate());
        holder.text.setText(comment.getText());
        // Picasso refuses an empty path, so a missing profile image leaves the view empty.
        if (comment.getProfilo() != null && comment.getProfilo().length() > 0)
            Picasso.with(context).load(comment.getProfilo()).into(holder.profile);
        else
            holder.profile.setImageDrawable(null);

        return convertView;
    }

    /**
     * Caches the four child views of a row and is stored in the row's tag.
     */
    static class ViewHolder {
        TextView user, date, text;
        ImageView profile;
    }
}
