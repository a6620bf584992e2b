/*
 * Shows the log lines passed in the "log_array" intent extra as single-cell rows of the R.id.list
 * table. onCreate hands each entry to addItem, which builds the row on the UI thread and inserts
 * it at the top of the table. As a result, the array's last entry appears first. If the intent has
 * no extras, the table stays empty.
 */
package com.belronex.sms;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

public class LogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log);
		String[] entries;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			entries = extras.getStringArray("log_array");// get all log
															// entries
			int x = 0;
			while (x < entries.length) {
				addItem(entries[x]);
				x++;
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Each row is inserted at index 0, so entries ["a","b","c"] added in order appear as c, b, a.
	 */
	public void addItem(final String item) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TableLayout mTable = (TableLayout) findViewById(R.id.list);
				TableRow tr = new TableRow(LogActivity.this);

				tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));

				TextView b = new TextView(LogActivity.this);
				b.setText(item);

				b.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));

				tr.addView(b);

				mTable.addView(tr, 0, new TableLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				

			}
		});

	}
}
