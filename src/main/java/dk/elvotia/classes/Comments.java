/*
 * Holds a comment's text, author and rating, all as strings, plus a drive-data string set only
 * through its setter. The no-argument constructor leaves every field null.
 */
package dk.elvotia.classes;

public class Comments {
    String commenttxt;
    String from;
    String ratings;
    /**
     * The three-argument constructor never sets this field, so it stays null until setDrivedata is
     * called.
     */
    private String drivedata;

    public Comments(String commenttxt, String from, String ratings) {
        this.commenttxt = commenttxt;
        this.from = from;
        this.ratings = ratings;
    }

    public Comments() {

    }

    public String getCommenttxt() {
        return commenttxt;
    }

    public void setCommenttxt(String commenttxt) {
        this.commenttxt = commenttxt;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getRatings() {
        return ratings;
    }

    public void setRatings(String ratings) {
        this.ratings = ratings;
    }

    public String getDrivedata() {
        return drivedata;
    }

    public void setDrivedata(String drivedata) {
        this.drivedata = drivedata;
    }
}
