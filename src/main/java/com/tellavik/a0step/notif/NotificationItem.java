/*
 * Holds one notification as six strings, set one at a time through setters and read back through
 * getters. Nothing is checked or converted, and each field stays null until it is set.
 */
package com.tellavik.a0step.notif;

/**
 * One row of notifications.php: id, title, content, image, and the time and date it was sent.
 */
public class NotificationItem {

    /**
     * NotificationAdapter joins notDate and notTime with a space, and treats an image of null, ""
     * or "null" as no picture.
     */
    private String id, title, content, image, notTime, notDate;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getNotTime() {
        return notTime;
    }

    public void setNotTime(String notTime) {
        this.notTime = notTime;
    }

    public String getNotDate() {
        return notDate;
    }

    public void setNotDate(String notDate) {
        this.notDate = notDate;
    }
}
