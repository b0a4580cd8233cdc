/*
 * Builds slider pages for a ViewPager on demand from a mixed list that it holds by reference, and
 * picks each page's kind from the runtime type of the element at that position. A News element
 * becomes an image page: Picasso fills the image, the title is decoded to text, and a tap reports
 * the page position back to the activity. Any other element becomes a page whose widget starts
 * fetching content as soon as the page is built. Pages are added to the container here and removed
 * in destroyItem, and each page view is also the key that ViewPager uses to match it.
 */
package it.soldenex.technews.Adapter;

import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;
import com.taboola.android.TaboolaWidget;

import it.soldenex.technews.MainActivity;
import it.soldenex.technews.Model.News;
import it.soldenex.technews.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Pager for the home slider. News entries become image pages with their title, and any other
 * entry becomes a Taboola widget page. Tapping a news page opens it through the MainActivity.
 */
public class AdapterViewPager extends PagerAdapter {

    private MainActivity activity;
    private ArrayList<Object> data;

    public AdapterViewPager(MainActivity activity, ArrayList<Object> values) {
        this.activity = activity;
        data = values;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup layout;
        // The type is tested on every call, so the list can mix entries in any order; a null entry
        // fails instanceof and gets the widget page.
        if (data.get(position) instanceof News) {
            layout = (ViewGroup) inflater.inflate(R.layout.slider_item, collection, false);
            News news = (News) data.get(position);
            ImageView sliderImage = (ImageView) layout.findViewById(R.id.sliderImage);
            Picasso.with(activity).load(news.getImage()).into(sliderImage);

            // Titles are Base64 over UTF-8, as in the list adapters.
            String text = "";
            try {
                text = new String(Base64.decode(news.getTitolo(), Base64.DEFAULT), "UTF-8");
            } catch (UnsupportedEncodingException e) {

            }
            ((TextView) layout.findViewById(R.id.sliderTitleTxt)).setText(text);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is the one this page was built for, captured through the final
                    // parameter when the listener was created.
                    activity.openSliderItemClicked(position);
                }
            });
        } else {
            layout = (ViewGroup) inflater.inflate(R.layout.taboola_slider_layout, collection, false);
            TaboolaWidget taboolaFeedView = (TaboolaWidget) layout.findViewById(R.id.taboola_view);
            // Fetching starts when the page is built, and ViewPager also builds neighbouring pages
            // before they scroll into view.
            taboolaFeedView.fetchContent();
        }
        // The pager expects instantiateItem to attach the view itself; the returned view is the
        // key passed to destroyItem and isViewFromObject.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The object here is the layout that instantiateItem returned, so it can be removed
        // directly.
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }
}
