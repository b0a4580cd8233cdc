/*
 * A run rather than a check: it starts the home screen against NewsServer and writes one line per
 * news row (headers skipped), per slider page and per category row. Each section follows its own
 * heading line.
 */
package it.soldenex.technews;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The start command, not a test: launches the launcher activity against the news-server stand-in and
 * writes what the home screen shows to target/home-screen.txt.
 */
public class Launcher extends JobsBase {

    @Test
    public void start() throws Exception {
        MainActivity home = start(MainActivity.class);
        StringBuilder out = new StringBuilder("== Notizie (titolo|categoria|data) ==\n");
        ListView list = home.findViewById(R.id.newsListView);
        for (String row : rows(list).subList(list.getHeaderViewsCount(), list.getCount())) {
            out.append(row).append('\n');
        }
        out.append("== Slider ==\n");
        ViewPager pager = home.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            View page = (View) pager.getAdapter().instantiateItem(new FrameLayout(home), i);
            String text = texts(page);
            // A page without text views gives an empty string and is written as [Taboola].
            out.append(text.isEmpty() ? "[Taboola]" : text).append('\n');
        }
        out.append("== Categorie ==\n");
        for (String row : rows((ListView) home.findViewById(R.id.categoryListView))) {
            out.append(row).append('\n');
        }
        // The path is relative to the working directory, and Files.write does not create the
        // target folder, so a missing folder throws.
        Files.write(Paths.get("target/home-screen.txt"), out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
