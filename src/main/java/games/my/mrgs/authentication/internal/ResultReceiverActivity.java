/*
 * A pass-through activity. It reads a ResultReceiver ("SRC_RESULT") and a destination Intent
 * ("DST_INTENT") from its extras, starts the destination for a result with request code 9001, and
 * sends the returned Intent back through the receiver before finishing. If either extra is
 * missing, it sends RESULT_CANCELED, as long as a receiver exists, and finishes.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;

public class ResultReceiverActivity extends Activity {

	/**
	 * Assigned in onStart. close runs only after the destination has been started, and by then
	 * this has been checked to be non-null.
	 */
	private ResultReceiver resultReceiver;

	/**
	 * Stops the destination from being launched again when onStart runs a second time, for example
	 * when the activity returns to the foreground after the destination.
	 */
	private boolean destinationStarted;

	/**
	 * Launch starts in onStart; the destination is started only once per activity instance.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (destinationStarted) {
			return;
		}

		Bundle intentExtras = getIntent().getExtras();

		resultReceiver = intentExtras.getParcelable("SRC_RESULT");
		if (resultReceiver == null) {
			closeWithError("receiver no set!!!");
			return;
		}

		Intent newIntent = intentExtras.getParcelable("DST_INTENT");
		if (newIntent == null) {
			closeWithError("destination intent no set!!!");
			return;
		}

		destinationStarted = true;
		// The request code 9001 has to match the check in onActivityResult, or the result would
		// never be relayed.
		startActivityForResultLogged(this, newIntent, 9001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 9001) {
			// Always relayed as RESULT_OK with the destination's Intent, which may be null. The
			// destination's own result code is not forwarded.
			close(data);
		}
	}

	private void closeWithError(String error) {
		MRGSLog.d("ResultReceiverActivity failed: " + error);
		if (resultReceiver != null) {
			// An empty Bundle is sent, so the receiver sees a cancellation with no ACTIVITY_RESULT
			// entry.
			resultReceiver.send(Activity.RESULT_CANCELED, new Bundle());
		}
		finish();
	}

	private void close(Intent data) {
		Bundle resultBundle = new Bundle();
		resultBundle.putParcelable("ACTIVITY_RESULT", data);
		resultReceiver.send(Activity.RESULT_OK, resultBundle);
		finish();
	}

	// Logs the call and skips it when there is no intent.
	public static void startActivityForResultLogged(Activity activity, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}

}
