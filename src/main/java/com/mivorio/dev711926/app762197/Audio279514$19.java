package com.mivorio.dev711926.app762197;

import android.widget.Toast;

final class Audio279514$19 implements Runnable {

	final Audio279514 this$0;
	
	Audio279514$19(Audio279514 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure with a long toast instead of opening dialog 2.
		this$0.removeDialog(3);
		
		Toast.makeText(
				this$0, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
