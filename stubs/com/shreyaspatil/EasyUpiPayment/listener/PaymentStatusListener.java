// Stand-in for PaymentStatusListener of the EasyUpiPayment library (com.shreyaspatil:EasyUpiPayment 2.x),
// which no registry here serves. The five callbacks AMoney implements.
package com.shreyaspatil.EasyUpiPayment.listener;

import com.shreyaspatil.EasyUpiPayment.model.TransactionDetails;

public interface PaymentStatusListener {
    void onTransactionCompleted(TransactionDetails transactionDetails);

    void onTransactionSuccess();

    void onTransactionSubmitted();

    void onTransactionFailed();

    void onTransactionCancelled();
}
