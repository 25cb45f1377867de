package com.shreyaspatil.EasyUpiPayment;

/** Test code only: makes the EasyUpiPayment stand-in answer paid, or unpaid again. */
public final class UpiPaidSwitch {

    private UpiPaidSwitch() {
    }

    public static void answerPaid(boolean paid) {
        EasyUpiPayment.answersPaid = paid;
    }
}
