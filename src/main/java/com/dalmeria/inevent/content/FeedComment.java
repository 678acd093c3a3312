package com.dalmeria.inevent.content;

/**
 * A comment on a feed post, read by Gson: feedCommentID, personID, name, image, text.
 */
public class FeedComment {

    private int feedCommentID;
    private int personID;
    private String name;
    private String image;
    private String text;

    public int getFeedCommentID() {
        return feedCommentID;
    }

    public int getPersonID() {
        return personID;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    /** "" means no picture. */
    public String getImage() {
        return image == null ? "" : image;
    }

    public String getText() {
        return text == null ? "" : text;
    }
}
