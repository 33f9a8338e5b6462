/*
 * A list screen that only runs the base ListActivity setup and adds no content of its own.
 */
package com.zalronex.impossiball;

import android.app.ListActivity;
import android.os.Bundle;

public class LeaderboardsActivity extends ListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
