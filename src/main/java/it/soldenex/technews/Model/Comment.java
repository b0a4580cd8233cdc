/*
 * Carries one comment's fields exactly as passed, with no parsing or checks. Counts, flags and
 * dates all stay text, so callers compare them as strings, for example "1".equals(owner).
 */
package it.soldenex.technews.Model;

/**
 * A comment or chat message. answers holds the parent comment id ("0" for a top-level one) and
 * owner is "1" on the logged-in user's own comments.
 */
public class Comment {
    private String id, user, profilo, text, date, userId, likeStatus, countLike, answers, countAnswers,
            owner, autoreLevel, shortDate;

    /**
     * All thirteen arguments are Strings, so the compiler cannot catch two swapped arguments;
     * callers must keep this order.
     */
    public Comment(String id, String user, String profilo, String text, String date, String userId,
                   String likeStatus, String countLike, String answers, String countAnswers, String owner,
                   String autoreLevel, String shortDate) {
        this.id = id;
        this.user = user;
        this.profilo = profilo;
        this.text = text;
        this.date = date;
        this.userId = userId;
        this.likeStatus = likeStatus;
        this.countLike = countLike;
        this.answers = answers;
        this.countAnswers = countAnswers;
        this.owner = owner;
        this.autoreLevel = autoreLevel;
        this.shortDate = shortDate;
    }

    public String getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getProfilo() {
        return profilo;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Returns the parent comment id, not a list; CommentsAdapter treats null or "0" as top-level.
     */
    public String getAnswers() {
        return answers;
    }

    /**
     * The number of answers, as text; it may be null, which CommentsAdapter reads as "0".
     */
    public String getCountAnswers() {
        return countAnswers;
    }

    public String getOwner() {
        return owner;
    }

    public String getShortDate() {
        return shortDate;
    }
}
