// Stand-in for TransactionDetails of the EasyUpiPayment library (com.shreyaspatil:EasyUpiPayment 2.x),
// which no registry here serves: what a UPI app answered about one payment.
package com.shreyaspatil.EasyUpiPayment.model;

public class TransactionDetails {
    private final String transactionId;
    private final String status;
    private final String transactionRefId;

    public TransactionDetails(String transactionId, String status, String transactionRefId) {
        this.transactionId = transactionId;
        this.status = status;
        this.transactionRefId = transactionRefId;
    }

    @Override
    public String toString() {
        return "transactionId:" + transactionId + ", transactionRefId:" + transactionRefId + ", status:" + status;
    }
}
