/*
 * Holds one history row as strings, filled one field at a time through the setters after the
 * no-argument constructor.
 */
package dk.elvotia.classes;

/**
 * One account history entry as read from the "logs" reply.
 */
public class Logs {

    String amount;
    String date;
    String itemname;
    String type;
    /**
     * status can be set but has no getter here, so it is only reachable from within this package.
     */
    String status;

    public Logs() {
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getItemname() {
        return itemname;
    }

    public void setItemname(String itemname) {
        this.itemname = itemname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
