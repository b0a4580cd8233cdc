/*
 * Pairs an image path with its note, both stored as given and possibly null.
 */
package it.soldenex.technews.Model;

public class SlideShowImage {
    private String image, note;

    public SlideShowImage(String image, String note) {
        this.image = image;
        this.note = note;
    }

    public String getImage() {
        return image;
    }

    public String getNote() {
        return note;
    }
}
