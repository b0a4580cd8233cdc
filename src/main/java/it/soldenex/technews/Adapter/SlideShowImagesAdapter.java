/*
 * Builds pager pages from a mixed list. SlideShowImage entries become a 16:9 image spanning the
 * screen width, loaded with Picasso to fit and center-crop. Every other entry becomes a Taboola
 * widget page that fetches its content each time the page is created. Each page view is added to
 * the pager and returned as its own key.
 */
package it.soldenex.technews.Adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;
import com.taboola.android.TaboolaWidget;

import it.soldenex.technews.Model.SlideShowImage;
import it.soldenex.technews.R;

import java.util.ArrayList;

public class SlideShowImagesAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<Object> data;

    public SlideShowImagesAdapter(Context context, ArrayList<Object> values) {
        mContext = context;
        data = values;

    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup layout;
        // The page layout is chosen by the entry's runtime type; non-image entries are never read
        // beyond this check.
        if(data.get(position) instanceof SlideShowImage) {
            layout = (ViewGroup) inflater.inflate(R.layout.slideshow_item, collection, false);
            DisplayMetrics displaymetrics = inflater.getContext().getResources().getDisplayMetrics();
            int screenWidth = displaymetrics.widthPixels;
            ImageView pagerImage = (ImageView)layout.findViewById(R.id.pagerImage);

            // 16:9 image area spanning the screen width
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenWidth*9/16);
            // For example, a 1080-pixel-wide screen gives a height of 1080*9/16 = 607, since
            // integer division drops the fraction.
            pagerImage.setLayoutParams(params);
            final SlideShowImage image = (SlideShowImage)data.get(position);
            // fit() waits until the image view has a measured size; centerCrop then fills the 16:9
            // box, cropping whatever overflows.
            Picasso.with(mContext).load(image.getImage()).fit().centerCrop().into(pagerImage);

            collection.addView(layout);
        } else {
            layout = (ViewGroup) inflater.inflate(R.layout.taboola_slider_layout, collection, false);
            TaboolaWidget taboolaFeedView = (TaboolaWidget)layout.findViewById(R.id.taboola_view);
            // Content is fetched whenever this page is instantiated, so a page destroyed and
            // recreated while swiping requests it again.
            taboolaFeedView.fetchContent();
            collection.addView(layout);
        }


        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The object returned by instantiateItem is the page view, so it is removed directly.
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
