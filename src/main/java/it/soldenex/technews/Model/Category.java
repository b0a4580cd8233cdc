/*
 * Holds a category's id, title and image path as given, with no checks; any of them may be null,
 * and getCategoryId returns the id.
 */
package it.soldenex.technews.Model;

public class Category {
    private String id, titolo, image;

    public Category(String id, String titolo, String image) {
        this.id = id;
        this.titolo = titolo;
        this.image = image;
    }

    public String getCategoryId() {
        return id;
    }

    public String getTitolo() {
        return titolo;
    }

    public String getImage() {
        return image;
    }
}
