package com.tellavik.a6step;

/**
 * One chat message of chat.php: who sent it ("client" is the user, "admin" the support side), its
 * text, an attached file under back_end/upload/chat/ with its type ("text", "image" or "audio"), and
 * the date "yyyy-MM-dd HH:mm:ss".
 */
public class ChatMessage {

    private String sender, message, file, type, date;

    public ChatMessage(String sender, String message, String file, String type, String date) {
        this.sender = sender;
        this.message = message;
        this.file = file;
        this.type = type;
        this.date = date;
    }

    public String getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }

    public String getFile() {
        return file;
    }

    public String getType() {
        return type;
    }

    public String getDate() {
        return date;
    }
}
