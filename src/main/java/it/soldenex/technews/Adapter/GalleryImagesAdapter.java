/*
 * Pages through gallery images full screen: each page is sized to the display's pixel width and
 * height, shows the image's note, and loads the image with Picasso. Tapping an image toggles that
 * page's gradient overlay and calls hideContent on the hosting GalleryActivity, so the context
 * must be that activity.
 */
package it.soldenex.technews.Adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import it.soldenex.technews.GalleryActivity;
import it.soldenex.technews.Model.SlideShowImage;
import it.soldenex.technews.R;

import java.util.ArrayList;

public class GalleryImagesAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<SlideShowImage> data;

    /**
     * One flag shared by every page. If the user hides the overlay on page 1 and then taps page 2,
     * the flag reads false, so page 2's already visible gradient is set VISIBLE again with no
     * visible change.
     */
    private Boolean isGradientVisible = true;

    public GalleryImagesAdapter(Context context, ArrayList<SlideShowImage> values) {
        mContext = context;
        data = values;

    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.gallery_item, collection, false);

        DisplayMetrics displaymetrics = inflater.getContext().getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;
        final RelativeLayout relativeGradient = (RelativeLayout)layout.findViewById(R.id.relativeGradient);
        ImageView pagerImage = (ImageView)layout.findViewById(R.id.pagerImage);
        pagerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isGradientVisible){
                    isGradientVisible = false;
                    relativeGradient.setVisibility(View.GONE);
                }else{
                    isGradientVisible = true;
                    relativeGradient.setVisibility(View.VISIBLE);
                }

                ((GalleryActivity)mContext).hideContent();
            }
        });

        TextView noteTxt = (TextView)layout.findViewById(R.id.noteTxt);
        noteTxt.setText(data.get(position).getNote());

        // Width and height come from the display metrics, so the image area matches the whole
        // screen regardless of the image's own aspect ratio.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        pagerImage.setLayoutParams(params);

        final SlideShowImage image = data.get(position);
        Picasso.with(mContext).load(image.getImage()).into(pagerImage);

        // The inflated page is both added to the pager and returned as its key, which is why
        // isViewFromObject can compare by identity.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The key returned by instantiateItem is the page view itself, so it can be removed
        // directly.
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
