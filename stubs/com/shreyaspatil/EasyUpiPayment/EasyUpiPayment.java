// Stand-in for EasyUpiPayment of the EasyUpiPayment library (com.shreyaspatil:EasyUpiPayment 2.x),
// which no registry here serves. The real one hands the payment to a UPI app; there is no UPI app or
// bank here, so this billing stand-in answers unpaid: startPayment() reports the payment cancelled.
// Only a test can make it answer paid, from a test class in this package (the hook is package-private):
//     EasyUpiPayment.answersPaid = true;
package com.shreyaspatil.EasyUpiPayment;

import android.app.Activity;

import com.shreyaspatil.EasyUpiPayment.listener.PaymentStatusListener;
import com.shreyaspatil.EasyUpiPayment.model.TransactionDetails;

public final class EasyUpiPayment {

    /** Whether payments are answered as paid. False here; set only by a test in this package. */
    static boolean answersPaid = false;

    private final Activity activity;
    private final String transactionId;
    private final String transactionRefId;
    private PaymentStatusListener listener;

    private EasyUpiPayment(Builder builder) {
        this.activity = builder.activity;
        this.transactionId = builder.transactionId;
        this.transactionRefId = builder.transactionRefId;
    }

    public void setPaymentStatusListener(PaymentStatusListener listener) {
        this.listener = listener;
    }

    /** Reports the outcome to the listener on the activity's main thread, as the UPI app's answer would. */
    public void startPayment() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (answersPaid) {
                    listener.onTransactionCompleted(new TransactionDetails(transactionId, "SUCCESS", transactionRefId));
                    listener.onTransactionSuccess();
                } else {
                    listener.onTransactionCancelled();
                }
            }
        });
    }

    public static final class Builder {
        private Activity activity;
        private String payeeVpa, payeeName, transactionId, transactionRefId, description, amount;

        public Builder with(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setPayeeVpa(String vpa) {
            this.payeeVpa = vpa;
            return this;
        }

        public Builder setPayeeName(String name) {
            this.payeeName = name;
            return this;
        }

        public Builder setTransactionId(String id) {
            this.transactionId = id;
            return this;
        }

        public Builder setTransactionRefId(String refId) {
            this.transactionRefId = refId;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setAmount(String amount) {
            this.amount = amount;
            return this;
        }

        public EasyUpiPayment build() {
            return new EasyUpiPayment(this);
        }
    }
}
