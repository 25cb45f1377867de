// Stand-in for com.mukesh.OtpView (the "otpview" library): the OTP entry field. The library draws one box
// per digit over an EditText; the app only reads and sets its text, so here it is a plain EditText.
package com.mukesh;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {
    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
