/*
 * Fills a ListView with a mix of News items and native ad objects, using two row layouts that are
 * recycled separately. News rows show the decoded Base64 title, the category tinted with its hex
 * colour, the date, the image, and a video marker hidden when the flag is "0". Any other entry is
 * cast to UnifiedNativeAd. Its asset views are registered, filled or hidden by which assets the ad
 * has, and the ad is attached to the view last.
 */
package it.soldenex.technews.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.squareup.picasso.Picasso;

import it.soldenex.technews.Model.News;
import it.soldenex.technews.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ListViewNewsAdapter extends ArrayAdapter<Object> {
    private final Context context;
    private ArrayList<Object> newsArrayList;
    private Activity parentActivity;

    public ListViewNewsAdapter(Context context, ArrayList<Object> values, Activity activity) {
        super(context, R.layout.news_listview_adapter, values);
        this.context = context;
        this.newsArrayList = values;
        this.parentActivity = activity;
    }

    @Override
    public int getCount() {
        return newsArrayList.size();
    }

    // News rows and ad rows come from different layouts, so each is recycled only as its own type.
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is News and type 1 is everything else. Since getView casts every non-News entry
        // to UnifiedNativeAd, the list must hold only these two kinds of object.
        return newsArrayList.get(position) instanceof News ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(newsArrayList.get(position) instanceof News) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.news_listview_adapter, parent, false);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Views are looked up on every bind, whether the row is new or recycled, so the holder
            // always matches this convertView.
            holder.titolo = convertView.findViewById(R.id.titleTxt);
            holder.image = convertView.findViewById(R.id.image);
            holder.category = convertView.findViewById(R.id.categoryTxt);
            holder.date = convertView.findViewById(R.id.dateTxt);
            holder.video_image = convertView.findViewById(R.id.video_image);

            final News news = (News) newsArrayList.get(position);
            // Titles arrive Base64-encoded and are decoded as UTF-8; a charset failure leaves the
            // title empty.
            byte[] data = Base64.decode(news.getTitolo(), Base64.DEFAULT);
            String text = "";
            try {
                text = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {

            }
            holder.titolo.setText(text);
            holder.category.setText(news.getCatTitolo());
            GradientDrawable gradient = new GradientDrawable();
            gradient.setCornerRadius(25);
            // Colours are hex without '#', so "2196F3" is parsed as "#2196F3"; a malformed value
            // makes parseColor throw.
            gradient.setColor(Color.parseColor("#" + news.getCatColore()));
            holder.category.setBackground(gradient);
            holder.date.setText(news.getData());
            // Case-insensitive, so only "0" hides the marker and any other value shows it.
            if (news.getVideo().equalsIgnoreCase("0")) {
                holder.video_image.setVisibility(View.GONE);
            } else {
                holder.video_image.setVisibility(View.VISIBLE);
            }
            Picasso.with(context).load(news.getImage()).into(holder.image);

        }else{
            AdmobHolder holder;
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new AdmobHolder();

                convertView = inflater.inflate(R.layout.admob_ads_item, parent, false);
                convertView.setTag(holder);
            }else{
                holder = (AdmobHolder)convertView.getTag();
            }

            UnifiedNativeAd nativeAd = (UnifiedNativeAd)newsArrayList.get(position);

            // Every asset view is registered on the ad view before the ad is attached at the end
            // of this branch.
            holder.adView = convertView.findViewById(R.id.unified_view);
            // Set other ad assets.
            holder.adView.setHeadlineView(convertView.findViewById(R.id.ad_headline));
            holder.adView.setAdvertiserView(convertView.findViewById(R.id.ad_advertiser));
            holder.adView.setBodyView(convertView.findViewById(R.id.ad_body_text));
            holder.adView.setStarRatingView(convertView.findViewById(R.id.star_rating));

            holder.adView.setMediaView(holder.adView.findViewById(R.id.media_view));
            holder.adView.setCallToActionView(convertView.findViewById(R.id.ad_call_to_action));
            holder.adView.setIconView(convertView.findViewById(R.id.adv_icon));

            // The media view is looked up inside adView rather than convertView, and it receives
            // the ad's media content.
            holder.adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
            ((TextView)holder.adView.getHeadlineView()).setText(nativeAd.getHeadline());
            // Optional assets that are missing are set INVISIBLE, keeping their space. Each
            // present asset is set VISIBLE again because a recycled row may still have it hidden
            // from a previous ad.
            if (nativeAd.getBody() == null) {
                holder.adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView)holder.adView.getBodyView()).setText(nativeAd.getBody());
                holder.adView.getBodyView().setVisibility(View.VISIBLE);
            }
            if (nativeAd.getAdvertiser() == null) {
                holder.adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView)holder.adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                holder.adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getStarRating() == null) {
                holder.adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar)holder.adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                holder.adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
            // A missing icon is set GONE rather than INVISIBLE, so its space collapses instead of
            // leaving a gap.
            if (nativeAd.getIcon() == null) {
                holder.adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView)holder.adView.getIconView()).setImageDrawable(
                        nativeAd.getIcon().getDrawable());
                holder.adView.getIconView().setVisibility(View.VISIBLE);
            }
            if (nativeAd.getCallToAction() == null) {
                holder.adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                holder.adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button)holder.adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }
            // Attaches the ad only after all asset views have been assigned and filled.
            holder.adView.setNativeAd(nativeAd);

        }
        return convertView;

    }

    /**
     * Holds the five views a news row binds; only rows from the news layout carry this tag.
     */
    static class ViewHolder {
        TextView titolo,category,date;
        ImageView image,video_image;
    }

    /**
     * Tag object for ad rows; getView assigns and reads only its adView field.
     */
    static class AdmobHolder{
        MediaView mediaView;
        TextView advNameTxt,adHeaderTxt,ad_body_text;
        Button ad_call_to_action;
        ImageView adv_icon;
        RatingBar star_rating;

        UnifiedNativeAdView adView;
    }


}
