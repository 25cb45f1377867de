/*
 * Holds one wallet transaction as six public strings with getters and setters and no checks. It is
 * Serializable, so it can travel in a Bundle or Intent extra.
 */
package app.wallet.history;

import java.io.Serializable;

public class WalletTransaction implements Serializable {

    /**
     * Fields are public, so they can be set directly as well as through the setters.
     */
    public String date, type, description,amount, status, image;

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * setId, setSubject, setTitle, setTransId and setAccountType have empty bodies: the value
     * passed in is dropped and nothing stores it.
     */
    public void setId(String id) {
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubject(String subject) {
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
    }

    public void setTransId(String transId) {
    }

    public void setAccountType(String accountType) {
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }
}
