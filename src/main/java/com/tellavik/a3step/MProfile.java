/*
 * Profile screen with five cards, each opening the Kyc screen for a different detail type.
 * onCreate reads date of birth, address and Facebook values from the "teraSession" preferences
 * into fields, turning the text "null" into empty strings, then wires the cards. Back and the up
 * button both finish this screen and open Profile.
 */
package com.tellavik.a3step;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.tellavik.R;
import com.tellavik.a4step.activity.Kyc;

public class MProfile extends AppCompatActivity {
    String address,dob,facebook;
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(getBaseContext(), Profile.class));
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_my_profile);
        SharedPreferences settings=getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        // These reads discard their results; only the three values stored below are kept.
        settings.getString("uId",""); settings.getString("uFullName","");
        settings.getString("uUserName","");settings.getString("uMobile","");
        settings.getString("uEmail","");settings.getString("uProfile","");
        dob=settings.getString("uDob","");address=settings.getString("uAddress","");
        facebook=settings.getString("uFacebook","");
        // Missing keys already give empty strings. These lines also map the stored text "null", in
        // any letter case, to an empty string.
        if(address.equalsIgnoreCase("null")){address = "";}
        if(dob.equalsIgnoreCase("null")){dob = "";}
        if(facebook.equalsIgnoreCase("null")){facebook = "";}
        RelativeLayout relativeLayout=findViewById(R.id.main_relative);
        // This local CardView named address hides the String field address for the rest of
        // onCreate.
        CardView address = findViewById(R.id.cv_address);
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each card passes this screen's class name as "from" and a "type" string
                // selecting the detail. bottom_up is used as both the entering and the exiting
                // animation.
                Intent intent = new Intent(MProfile.this, Kyc.class);
                intent.putExtra("from",getPackageName() + ".a3step.MProfile");
                intent.putExtra("type", "address");
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_up);
            }
        });
        // Same pattern as the address card, differing only in the "type" value "bank".
        CardView bank = findViewById(R.id.cv_bank);
        bank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MProfile.this, Kyc.class);
                intent.putExtra("from",getPackageName() + ".a3step.MProfile");
                intent.putExtra("type", "bank");
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_up);
            }
        });
        // Same pattern, with "type" set to "paytm".
        CardView paytm = findViewById(R.id.cv_paytm);
        paytm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MProfile.this, Kyc.class);
                intent.putExtra("from",getPackageName() + ".a3step.MProfile");
                intent.putExtra("type", "paytm");
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_up);
            }
        });
        // Same pattern, with "type" set to "gpay".
        CardView gpay = findViewById(R.id.cv_gpay);
        gpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MProfile.this, Kyc.class);
                intent.putExtra("from",getPackageName() + ".a3step.MProfile");
                intent.putExtra("type", "gpay");
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_up);
            }
        });
        // Same pattern, with "type" set to "pnpe".
        CardView pnpe = findViewById(R.id.cv_pnpe);
        pnpe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MProfile.this, Kyc.class);
                intent.putExtra("from",getPackageName() + ".a3step.MProfile");
                intent.putExtra("type", "pnpe");
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_up);
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        // The up button mirrors back by finishing and opening Profile. The item still goes to the
        // superclass afterwards.
        if(id==android.R.id.home){
            finish();
            startActivity(new Intent(getBaseContext(), Profile.class));
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        }
        return super.onOptionsItemSelected(item);
    }
}
