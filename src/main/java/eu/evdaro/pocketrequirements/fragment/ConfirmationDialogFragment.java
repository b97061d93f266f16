/*
 * Shows a yes/no confirmation dialog and reports the answer to a ConfirmationDialogListener,
 * together with the request string and item id taken from the fragment's arguments. onAttach
 * resolves the listener, reads the arguments and builds the click listener. onCreateDialog runs
 * after attachment and wires that same listener to both buttons, so arguments must be set before
 * the fragment is shown.
 */
package eu.evdaro.pocketrequirements.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import eu.evdaro.pocketrequirements.R;

public class ConfirmationDialogFragment extends DialogFragment {

	public static final String CONFIRMATION_DIALOG_REQUEST = "request";
	public static final String CONFIRMATION_DIALOG_ITEM_ID = "item_id";
	private static final String TAG_LOG = ConfirmationDialogFragment.class.getName();
	/**
	 * This is null until onAttach. Both buttons share it and tell themselves apart by the which
	 * argument.
	 */
	private DialogInterface.OnClickListener mOnClickListner;
	private String request;
	private long itemId;

	/**
	 * Interface per la gestione del dialog
	 */
	public interface ConfirmationDialogListener {
		/**
		 * Receives the request and itemId exactly as they were read from the arguments.
		 */
		void onConfirm(String request, long itemId);

		void onDeny(String request, long itemId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.attention_icon)
				.setTitle(R.string.generic_confirmation)
				.setPositiveButton(R.string.generic_confirmation_yes, mOnClickListner)
				.setNegativeButton(R.string.generic_confirmation_no, mOnClickListner);
		Dialog d = builder.create();

		Log.d(TAG_LOG, "ConfirmationDialogFragment: New dialog created");

		return d;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity is preferred when it implements the interface. Otherwise the
			// target fragment is cast, and a wrong type throws ClassCastException.
			final ConfirmationDialogListener listener = activity instanceof ConfirmationDialogListener ?
					(ConfirmationDialogListener) activity : (ConfirmationDialogListener) getTargetFragment();
			Bundle bundle = getArguments();
			// Without arguments the dialog has no request to report, so attachment fails.
			if (bundle == null) {
				Log.e(TAG_LOG, "ConfirmationDialogFragment: Missing request data");
				throw new IllegalStateException("Missing request data");
			}
			// A missing request yields null and a missing item id yields 0, and both are passed to
			// the listener unchanged.
			request = bundle.getString(CONFIRMATION_DIALOG_REQUEST, null);
			itemId = bundle.getLong(CONFIRMATION_DIALOG_ITEM_ID, 0);
			Log.d(TAG_LOG, "ConfirmationDialogFragment: Request: " + request + ". Item ID: " + itemId);

			mOnClickListner = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Any other button, such as a neutral one, is ignored.
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Log.d(TAG_LOG, "ConfirmationDialogFragment: Confirmed");
							listener.onConfirm(request, itemId);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							Log.d(TAG_LOG, "ConfirmationDialogFragment: Dismissed");
							listener.onDeny(request, itemId);
							break;
						default:
							break;
					}
				}
			};
		} catch (ClassCastException e) {
			Log.e(TAG_LOG, "ConfirmationDialogFragment: caller is not a ConfirmationDialogListner");
			// The exception is rethrown so that a caller without a listener fails at attach time
			// instead of on a button click.
			throw e;
		}
	}
}
