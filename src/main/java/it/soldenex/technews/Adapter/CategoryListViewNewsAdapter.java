/*
 * Backs a category list that has one extra entry in front of the real ones. The count is the list
 * size plus one, and getItem shifts each position back by one, returning null for the first.
 * getView uses that null to show the fixed all-categories label and to hide the image. Any other
 * row shows the category title and an image loaded by Picasso. Rows are recycled through a holder
 * kept in each view's tag.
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

import it.soldenex.technews.Model.Category;
import it.soldenex.technews.R;

import java.util.ArrayList;

/**
 * Category filter list. Row 0 is "all categories", row p > 0 shows category p - 1, the mapping
 * MainActivity uses on a tap.
 */
public class CategoryListViewNewsAdapter extends ArrayAdapter<Category> {
    private final Context context;
    private ArrayList<Category> categoryArrayList;
    private Activity parentActivity;

    public CategoryListViewNewsAdapter(Context context, ArrayList<Category> values, Activity activity) {
        super(context, R.layout.category_row, values);
        this.context = context;
        this.categoryArrayList = values;
        this.parentActivity = activity;
    }

    @Override
    public int getCount() {
        // With 3 categories the list shows 4 rows, numbered 0 to 3; an empty list still shows the
        // single all-categories row.
        return categoryArrayList.size() + 1;
    }

    @Override
    public Category getItem(int position) {
        // Position 2 returns categoryArrayList.get(1); position 0 returns null without reading the
        // list.
        return position == 0 ? null : categoryArrayList.get(position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.category_row, parent, false);
            holder = new ViewHolder();
            holder.titolo = convertView.findViewById(R.id.categoryTxt);
            holder.image = convertView.findViewById(R.id.categoryIv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Row 0 has no category; a category without image hides the image view, since Picasso
        // refuses an empty path.
        Category category = getItem(position);
        holder.titolo.setText(category == null ? "Tutte le categorie" : category.getTitolo());
        if (category == null || category.getImage() == null || category.getImage().length() == 0) {
            holder.image.setVisibility(View.GONE);
        } else {
            // VISIBLE has to be set again because a recycled view may have been hidden while it
            // showed row 0 or a category without an image.
            holder.image.setVisibility(View.VISIBLE);
            Picasso.with(context).load(category.getImage()).into(holder.image);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView titolo;
        ImageView image;
    }
}
