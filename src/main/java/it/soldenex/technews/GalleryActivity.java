/*
 * Downloads the images of one news item and shows them in a ViewPager. OnCompleted turns each
 * returned row into a SlideShowImage and sets the pager's adapter. hideContent toggles the top
 * bar, which onCreate looks up before anything can call it.
 */
package it.soldenex.technews;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import it.soldenex.technews.Adapter.GalleryImagesAdapter;
import it.soldenex.technews.Model.SlideShowImage;
import it.soldenex.technews.Task.DownloadSlideShowTask;
import it.soldenex.technews.utils.App;
import it.soldenex.technews.utils.FeedReaderListenerArrayList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Full-screen gallery of a news item (extra "news_id"). A tap on an image (GalleryImagesAdapter)
 * hides or shows the top bar through hideContent().
 */
public class GalleryActivity extends AppCompatActivity implements FeedReaderListenerArrayList {

    /**
     * Looked up in onCreate; hideContent needs it to be set.
     */
    private View topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        topBar = findViewById(R.id.galleryTopBar);
        ImageView back = findViewById(R.id.backImage);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // If the extra is missing this is null, and it is passed to the task unchanged.
        String news_id = getIntent().getStringExtra("news_id");
        new DownloadSlideShowTask(this, this, ((App) getApplicationContext()).url + "/gallery", news_id, "gallery").execute();
    }

    public void hideContent() {
        // Each call flips the bar: VISIBLE becomes GONE, and GONE or INVISIBLE becomes VISIBLE.
        topBar.setVisibility(topBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void OnCompleted(ArrayList<HashMap<String, String>> result, String tag) {
        ArrayList<SlideShowImage> images = new ArrayList<>();
        for (HashMap<String, String> row : result) {
            // A row without a "note" key gives the image a null note.
            images.add(new SlideShowImage(row.get("image"), row.get("note")));
        }
        ViewPager viewPager = findViewById(R.id.galleryPager);
        // The pager has no adapter until the download completes.
        viewPager.setAdapter(new GalleryImagesAdapter(this, images));
    }

    @Override
    public void OnCancelled(String error) {

    }
}
