/*
 * Receives an activity result by request and result code and reports a name; Callbacks hand over a
 * selected path or open one.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface ActivityResultHandler {

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	String getName();

	interface Callbacks {
		void onSelected(String path);
		void openFile(Context ctx, String path);
	}
}
