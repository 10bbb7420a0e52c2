/*
 * Shows a fixed error message with OK, Copy and More buttons. More hides itself, shows Copy and
 * replaces the text with the intent's "stack" extra. Copy puts whatever text is shown on the
 * clipboard, and OK closes the screen.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ErrorActivity extends Activity implements View.OnClickListener
{
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.error_btn_ok)
		{
			finish();
		}
		else if(v.getId() == R.id.error_btn_copy)
		{
			String errorText = ((TextView)findViewById(R.id.error_text)).getText().toString();

			Clipboard.setText(this, errorText);
		}
		else if(v.getId() == R.id.error_btn_more)
		{
			v.setVisibility(View.GONE);
			((Button)findViewById(R.id.error_btn_copy)).setVisibility(View.VISIBLE);

			Intent e = getIntent();

			String stack = e.getStringExtra("stack");

			((TextView)findViewById(R.id.error_text)).setText(stack);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Touches outside the window no longer close it; the call needs API 11 or later.
			setFinishOnTouchOutside(false);
		}

		setContentView(R.layout.show_error);

		((TextView)findViewById(R.id.error_text)).setText(R.string.error_text);

		((Button)findViewById(R.id.error_btn_ok)).setOnClickListener(this);
		((Button)findViewById(R.id.error_btn_copy)).setOnClickListener(this);
		((Button)findViewById(R.id.error_btn_more)).setOnClickListener(this);
	}
}
