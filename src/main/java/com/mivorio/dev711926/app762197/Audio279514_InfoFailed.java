/*
 * When run, removes the activity's dialog with id 3 and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev711926.app762197;

import android.widget.Toast;

final class Audio279514_InfoFailed implements Runnable {

	final Audio279514 activity;
	
	Audio279514_InfoFailed(Audio279514 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		
		Toast.makeText(
				activity, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
