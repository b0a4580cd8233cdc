/*
 * Keeps one news row's ten string fields exactly as received. Nothing is decoded or parsed here,
 * so whoever shows the title has to decode it.
 */
package it.soldenex.technews.Model;

/**
 * A news row of the home list, the slider, the search and the favourites. The title is Base64.
 */
public class News {
    private String id, image, titolo, catTitolo, data, catColore, sponsor, sondaggio, video, slideshow;

    /**
     * All arguments are Strings, so callers must keep this order; FavoriteActivity passes the
     * server fields in it.
     */
    public News(String id, String image, String titolo, String catTitolo, String data, String catColore,
                String sponsor, String sondaggio, String video, String slideshow) {
        this.id = id;
        this.image = image;
        this.titolo = titolo;
        this.catTitolo = catTitolo;
        this.data = data;
        this.catColore = catColore;
        this.sponsor = sponsor;
        this.sondaggio = sondaggio;
        this.video = video;
        this.slideshow = slideshow;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    /**
     * Returns the still-encoded title; AdapterViewPager decodes it as UTF-8.
     */
    public String getTitolo() {
        return titolo;
    }

    public String getCatTitolo() {
        return catTitolo;
    }

    public String getData() {
        return data;
    }

    public String getCatColore() {
        return catColore;
    }

    public String getVideo() {
        return video;
    }
}
