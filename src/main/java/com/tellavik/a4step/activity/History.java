/*
 * Menu screen with three cards that open the bid history, the transaction history and the request
 * history. The last two share WHistory, which tells them apart by the "type" extra. Back and the
 * up button finish and return to Home.
 */
package com.tellavik.a4step.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.tellavik.R;
import com.tellavik.a3step.Home;

public class History extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        finish();
        Intent intent = new Intent(getBaseContext(), Home.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_history);

        CardView bidHistoryCard = findViewById(R.id.cv_bid_history);
        CardView transHistoryCard = findViewById(R.id.cv_trans_history);
        CardView requestHistoryCard = findViewById(R.id.cv_req_history);

        bidHistoryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens BidHistory1 with no extras, sliding up from the bottom.
                Intent intent = new Intent(History.this, BidHistory1.class);
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_up);
            }
        });

        transHistoryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(History.this, WHistory.class);
                // "type" chooses which list WHistory shows. "from" carries this app's package name
                // joined with the path of this screen's class.
                intent.putExtra("type", "transaction");
                intent.putExtra("from", getPackageName() + ".a4step.activity.History");
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_up);
            }
        });

        requestHistoryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(History.this, WHistory.class);
                // Same screen as the transaction card, with type "request".
                intent.putExtra("type", "request");
                intent.putExtra("from", getPackageName() + ".a4step.activity.History");
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_up);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow does the same as back; super still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
            Intent intent = new Intent(getBaseContext(), Home.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        }
        return super.onOptionsItemSelected(item);
    }
}
