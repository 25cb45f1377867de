/*
 * Shows the payment success screen. Pressing back or the toolbar home button opens Home with a
 * slide animation and finishes this screen, so it does not stay on the back stack.
 */
package com.tellavik.a7step.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.tellavik.R;
import com.tellavik.a3step.Home;

public class PSuccess extends AppCompatActivity
{
	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent(getBaseContext(), Home.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_payment_success);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Only the home item leads to Home; every item, the home one included, is still passed on
		// to the default handling.
		if (id == android.R.id.home)
		{
			Intent intent = new Intent(getBaseContext(), Home.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
