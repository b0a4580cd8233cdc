/*
 * Binds comments and their answers into one list of recycled rows. A row counts as an answer when
 * its parent id is present and not "0", and an answer is indented. The position passed to the
 * constructor marks the comment whose answers are open: that row shows a close button. Other
 * top-level rows show a count button when they have answers, and answers show neither button. Each
 * button passes the row position back to CommentsActivity. The info button opens the owner panel
 * or the general panel, depending on the comment's owner flag.
 */
package it.soldenex.technews.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.soldenex.technews.CommentsActivity;
import it.soldenex.technews.Model.Comment;
import it.soldenex.technews.R;

import java.util.ArrayList;

/**
 * Comments of a news item. Top-level rows carry the reply and answers buttons; answers (rows whose
 * parent id is not "0") follow their comment indented. Every button hands its row position to the
 * CommentsActivity, which owns the list. The token is not needed here: the owner flag comes with
 * each comment.
 */
public class CommentsAdapter extends ArrayAdapter<Comment> {
    private final Context context;
    private ArrayList<Comment> commentsArrayList;
    private CommentsActivity parentActivity;
    /**
     * Compared with each row's position; a value that matches no row index leaves every row under
     * the count rule.
     */
    private int answerOpenedCommentPos;

    public CommentsAdapter(Context context, ArrayList<Comment> values, CommentsActivity activity, int answerOpenedCommentPos, String token) {
        super(context, R.layout.comment_row, values);
        this.context = context;
        this.commentsArrayList = values;
        this.parentActivity = activity;
        this.answerOpenedCommentPos = answerOpenedCommentPos;
    }

    @Override
    public int getCount() {
        return commentsArrayList.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.comment_row, parent, false);
            holder = new ViewHolder();
            holder.user = convertView.findViewById(R.id.userNameTxt);
            holder.date = convertView.findViewById(R.id.dateTxt);
            holder.text = convertView.findViewById(R.id.commentTxt);
            holder.profile = convertView.findViewById(R.id.profileIv);
            holder.info = convertView.findViewById(R.id.infoIv);
            holder.answer = convertView.findViewById(R.id.answerBtn);
            holder.answers = convertView.findViewById(R.id.showAnswersBtn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Comment comment = commentsArrayList.get(position);
        holder.user.setText(comment.getUser());
        holder.date.setText(comment.getDate());
        holder.text.setText(comment.getText());
        // Picasso refuses an empty path, so a missing profile image leaves the view empty.
        if (comment.getProfilo() != null && comment.getProfilo().length() > 0)
            Picasso.with(context).load(comment.getProfilo()).into(holder.profile);
        else
            holder.profile.setImageDrawable(null);

        // A null parent id counts as top-level, the same as "0"; a parent id of "12" marks the row
        // as an answer.
        boolean isAnswer = comment.getAnswers() != null && !comment.getAnswers().equals("0");
        // Answers are indented by 40 dp and get neither reply nor answers button.
        int indent = isAnswer ? (int) (40 * context.getResources().getDisplayMetrics().density) : 0;
        // Left padding is set on every bind, even to 0, so a recycled answer row does not keep its
        // indent when it later shows a top-level comment.
        convertView.setPadding(indent, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
        holder.answer.setVisibility(isAnswer ? View.GONE : View.VISIBLE);

        // A missing count is read as "0", so such a comment gets no answers button unless it is
        // the open one.
        String count = comment.getCountAnswers() == null ? "0" : comment.getCountAnswers();
        // This is checked first, so the open comment keeps its close button even when its count is
        // "0".
        if (position == answerOpenedCommentPos) {
            holder.answers.setVisibility(View.VISIBLE);
            holder.answers.setText("Chiudi risposte");
        } else if (!isAnswer && !count.equals("0")) {
            holder.answers.setVisibility(View.VISIBLE);
            // A count of "3" gives "Mostra risposte (3)".
            holder.answers.setText("Mostra risposte (" + count + ")");
        } else {
            holder.answers.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind so they carry this row's position, not the one the
        // recycled view showed before.
        holder.answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentActivity.setupAnswerToComment(position);
            }
        });
        holder.answers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentActivity.showAnswerForComment(position);
            }
        });
        // The owner ("1") gets the edit/delete panel, everyone else the report/mute panel.
        holder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The constant is compared first, so a null owner falls through to setupInfoView.
                if ("1".equals(comment.getOwner()))
                    parentActivity.setupOwnerInfoView(position);
                else
                    parentActivity.setupInfoView(position);
            }
        });

        return convertView;
    }

    /**
     * Caches the row's child views and is kept in the row's tag.
     */
    static class ViewHolder {
        TextView user, date, text;
        ImageView profile, info;
        Button answer, answers;
    }
}
