/*
 * A plain holder for one deposit's id, amount, payment, date and status, all strings kept exactly
 * as set, with a getter and setter for each.
 */
package id.pritevio.util;

public class DepositItem {
    private String id;
    /**
     * Text, so any formatting in the value is kept as given.
     */
    private String amount;
    private String payment;
    private String date;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
