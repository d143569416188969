/*
 * Holds one notification's fields as set, with no logic of its own. Of the three flags only read
 * has a getter; feedback and admin can be set but not read back through this class.
 */
package id.pritevio.util;

public class NotificationItem {
    private String id;
    private String title;
    private String message;
    private String link;
    /**
     * A boxed Boolean, so it stays null until set and isRead() then returns null; unboxing that
     * result throws.
     */
    private Boolean read;
    private Boolean feedback;
    private Boolean admin;
    private String date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Boolean isRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setFeedback(Boolean feedback) {
        this.feedback = feedback;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
