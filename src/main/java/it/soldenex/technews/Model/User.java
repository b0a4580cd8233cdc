/*
 * Holds a user's id, image path and name as given; the image may be null or empty, which
 * BannedListAdapter checks before loading it.
 */
package it.soldenex.technews.Model;

public class User {
    private String id, image, name;

    public User(String id, String image, String name) {
        this.id = id;
        this.image = image;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }
}
