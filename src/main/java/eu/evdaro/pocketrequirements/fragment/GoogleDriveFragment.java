/*
 * Exports the host activity's project text to a new Google Drive file in three stages.
 * prepareExport asks Drive for empty contents and launches Drive's create-file screen from the
 * host activity under GD_EXPORT_REQUEST_CODE. onActivityResult takes the returned DriveId and
 * starts ExportDataAsyncTask, which writes and commits the text off the main thread and then
 * finishes the host activity. The host must implement ExportDataHolder and hold this fragment
 * under the tag "GoogleDriveFragment". resolvingError and exportStatus are shared by the
 * connection callbacks, the lifecycle methods and the task, and both survive recreation through
 * the saved state.
 */
package eu.evdaro.pocketrequirements.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import eu.evdaro.pocketrequirements.R;
import eu.evdaro.pocketrequirements.activity.ProjectListActivity;
import eu.evdaro.pocketrequirements.activity.support.ExportDataHolder;
import eu.evdaro.pocketrequirements.activity.support.ExportStatusHolder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import org.apache.commons.io.IOUtils;

import static eu.evdaro.pocketrequirements.activity.support.ActionRegistry.GD_EXPORT_REQUEST_CODE;
import static eu.evdaro.pocketrequirements.activity.support.ActionRegistry.RESOLVE_CONNECTION_REQUEST_CODE;

/**
 * Implements ExportStatusHolder to use its constants. exportStatus moves from NOT_COMPLETED to
 * IN_PROGRESS, and then to COMPLETED_SUCCESSFULLY or COMPLETED_WITH_ERRORS.
 */
public class GoogleDriveFragment extends Fragment
		implements ExportStatusHolder {
	private static final String TAG_LOG = GoogleDriveFragment.class.getName();
	/**
	 * These are the saved-state keys for resolvingError and exportStatus, and their values must
	 * differ.
	 */
	public static final String EXPORT_ON_GD_ERROR = "resolvingError";
	public static final String EXPORT_ON_GD_STATUS = "exportStatus";

	/**
	 * True while a connection failure is being resolved or its error dialog is on screen. It keeps
	 * onStart from connecting and onConnectionFailed from starting a second resolution. It is
	 * cleared by the RESOLVE_CONNECTION_REQUEST_CODE result or by the error dialog's dismissal.
	 */
	private boolean resolvingError = false;
	/**
	 * onCreate reads this to decide whether to start prepareExport. Any value other than
	 * NOT_COMPLETED means the export has already begun.
	 */
	private int exportStatus = EXPORT_NOT_COMPLETED;
	/**
	 * Built in onCreate, connected in onStart and disconnected in onStop. Every Drive call in this
	 * class goes through it.
	 */
	private GoogleApiClient googleApiClient;

	public static GoogleDriveFragment newInstance() {
		return new GoogleDriveFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);

		if (savedInstanceState != null) {
			// When the key is absent, getBoolean returns false, so a missing entry means no
			// resolution is in progress.
			resolvingError = savedInstanceState.getBoolean(EXPORT_ON_GD_ERROR);
			exportStatus = savedInstanceState.getInt(EXPORT_ON_GD_STATUS, EXPORT_NOT_COMPLETED);
		}

		// The callback fields are referenced here even though they are declared further down. This
		// works because instance field initializers run before onCreate.
		googleApiClient = new GoogleApiClient.Builder(getActivity())
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_FILE)
				.addScope(Drive.SCOPE_APPFOLDER)
				.addConnectionCallbacks(connectionCallbacks)
				.addOnConnectionFailedListener(onConnectionFailedListener)
				.build();

		Log.d(TAG_LOG, "GoogleDriveFragment: Google API Client successfully built");

		// A recreated fragment finds the create-file request already issued by the one it replaces.
		if (exportStatus == EXPORT_NOT_COMPLETED) {
			Log.d(TAG_LOG, "GoogleDriveFragment: Starting export");
			prepareExport();
		}
	}

	/**
	 * These callbacks only log, and no step of the export waits on onConnected.
	 */
	private final GoogleApiClient.ConnectionCallbacks connectionCallbacks =
			new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle bundle) {
					Log.d(TAG_LOG, "GoogleDriveFragment: Google Play Services connection active");
				}

				@Override
				public void onConnectionSuspended(int i) {
					Log.d(TAG_LOG, "GoogleDriveFragment: Google Play Services connection suspended");
				}
			};

	private final GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener =
			new GoogleApiClient.OnConnectionFailedListener() {
				@Override
				public void onConnectionFailed(ConnectionResult connectionResult) {
					Log.d(TAG_LOG, "GoogleDriveFragment: Google Play Services connection failed");

					// There are three cases. A resolution is already running, so the failure is
					// ignored. The failure can be resolved, so that resolution is launched.
					// Otherwise the error is shown in a dialog.
					if (resolvingError) {
						// Per evitare prove a cascata riprova solo se non già in corso di risoluzione
						Log.d(TAG_LOG, "GoogleDriveFragment: Already attempting to resolve error");
					} else if (connectionResult.hasResolution()) {
						// Se esiste una risoluzione la attiva direttamente
						Log.d(TAG_LOG, "GoogleDriveFragment: Failure has resolution");
						try {
							// The flag is set before the resolution starts, so a further failure
							// that arrives meanwhile takes the first branch.
							resolvingError = true;
							connectionResult.startResolutionForResult(getActivity(), RESOLVE_CONNECTION_REQUEST_CODE);
						} catch (IntentSender.SendIntentException e) {
							Log.d(TAG_LOG, "GoogleDriveFragment: Resolution failed. Retrying...");
							// If the resolution intent cannot be sent, the client simply
							// reconnects, and resolvingError stays true.
							googleApiClient.connect();
						}
					} else {
						Log.d(TAG_LOG, "GoogleDriveFragment: Failure has NOT resolution");
						// Se non vi sono risoluzioni visualizza un dialog con l'errore specifico
						ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
						// Pass the error code to the dialog
						Bundle args = new Bundle();
						// The error code travels in the arguments, and ErrorDialogFragment reads
						// it when it builds its dialog.
						args.putInt(ErrorDialogFragment.DIALOG_ERROR, connectionResult.getErrorCode());
						dialogFragment.setArguments(args);
                    ((ExportDataHolder) getActivity()).showErrorDialog(dialogFragment);
                    // This blocks reconnection in onStart until the dialog is dismissed.
                    resolvingError = true;

					}
				}
			};

	@Override
	public void onStart() {
		super.onStart();
		// While a resolution is running, the client is left disconnected. The resolution result
		// reconnects it in onActivityResult.
		if (!resolvingError) {
			googleApiClient.connect();
		}
	}

	@Override
	public void onStop() {
		// The client disconnects on every stop, and the next onStart connects it again unless an
		// error is being resolved.
		googleApiClient.disconnect();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG_LOG, "GoogleDriveFragment destroyed");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXPORT_ON_GD_ERROR, resolvingError);
        outState.putInt(EXPORT_ON_GD_STATUS, exportStatus);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results are routed by request code: connection resolution, successful file creation,
		// user cancellation, and everything else as an error.
		if (requestCode == RESOLVE_CONNECTION_REQUEST_CODE) {
			// The flag is cleared whatever the outcome. If the user declined, the client stays
			// disconnected until the next onStart.
			resolvingError = false;
			if (resultCode == Activity.RESULT_OK) {
				// This guard avoids a second connect while a connection is already in progress or
				// established.
				if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
					Log.d(TAG_LOG, "GoogleDriveFragment: Resolving connection");
					googleApiClient.connect();
				}
			}
		} else if (requestCode == GD_EXPORT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			Log.d(TAG_LOG, "GoogleDriveFragment: Positive response from Google Drive");
			// Reads the DriveId of the newly created file from the result intent.
			DriveId fileId = data.getParcelableExtra("response_drive_id");
			ExportDataAsyncTask exportDataAsyncTask = new ExportDataAsyncTask();
			exportDataAsyncTask.execute(fileId);
		} else if(requestCode == GD_EXPORT_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
			// Export cancelled by the user: nothing to do
		} else {
			// This branch is reached by any other request code, or by a GD_EXPORT_REQUEST_CODE
			// result other than OK or CANCELED, such as RESULT_FIRST_USER. The user sees an error
			// toast and the host activity closes.
			Log.e(TAG_LOG, "GoogleDriveFragment: File creation failed");
			Toast.makeText(getActivity(), getString(R.string.project_export_error), Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	}

	private void prepareExport() {
		Log.d(TAG_LOG, "GoogleDriveFragment: Preparing Google Drive for export");
		// The status is set before the asynchronous request, so a state save during the wait
		// already records the export as started, and a recreated fragment does not call
		// prepareExport again.
		exportStatus = EXPORT_IN_PROGRESS;
		final ResultCallback<DriveApi.DriveContentsResult> contentCallback =
				new ResultCallback<DriveApi.DriveContentsResult>() {
					@Override
					public void onResult(DriveApi.DriveContentsResult driveContentsResult) {

						// A failed contents request is only logged, so the activity stays open and
						// the status stays IN_PROGRESS.
						if (driveContentsResult.getStatus().isSuccess()) {
							// Se la connessione ha avuto successo, compone i metadati e l'activity per il salvataggio

							Log.d(TAG_LOG, "GoogleDriveFragment: Preparing metadata");
							// The file's MIME type and title come from the host activity.
							final MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
									.setMimeType(((ExportDataHolder) getActivity()).getExportedProjectMimeType())
									.setTitle(((ExportDataHolder) getActivity()).getExportedProjectTitle())
									.build();

							Log.d(TAG_LOG, "GoogleDriveFragment: Preparing FileActivity");
							// Drive's create-file screen starts with the fresh empty contents and
							// these metadata. The user then picks where to save the file.
							final IntentSender intentSender = Drive.DriveApi
									.newCreateFileActivityBuilder()
									.setActivityTitle(getString(R.string.title_activity_export_gd_api))
									.setInitialMetadata(metadataChangeSet)
									.setInitialDriveContents(driveContentsResult.getDriveContents())
									.build(googleApiClient);
							// E' necessario un tag per poter gestire la response!
							try {
								Log.d(TAG_LOG, "GoogleDriveFragment: Sending a connection request to Google Drive");
								// Launched on the host activity under GD_EXPORT_REQUEST_CODE, and
								// onActivityResult recognises the reply by that code.
								getActivity().startIntentSenderForResult(intentSender, GD_EXPORT_REQUEST_CODE,
										null, 0, 0, 0);
							} catch (IntentSender.SendIntentException e) {
								Log.e(TAG_LOG, "GoogleDriveFragment: Error while sending connection request to Google Drive. Details: " + e);
								Toast.makeText(getActivity(), getString(R.string.project_export_error), Toast.LENGTH_SHORT).show();
								getActivity().finish();
							}
						} else {
							Log.e(TAG_LOG, "GoogleDriveFragment: Connection error. Details: " + driveContentsResult.getStatus());
						}
					}
				};

		Log.d(TAG_LOG, "GoogleDriveFragment: Starting connection with Google Drive API");
		// Requests new empty contents, and the callback above continues the flow once Drive
		// answers.
		Drive.DriveApi.newDriveContents(googleApiClient)
				.setResultCallback(contentCallback);
	}

	/**
	 * ErrorDialogFragment.onDismiss calls this, which lets onStart connect again.
	 */
	private void onDialogDismissed() {
		resolvingError = false;
	}

	/**
	 * Dialog per la gestione degli errori occorsi
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		private static final String DIALOG_ERROR = "dialogError";

		public ErrorDialogFragment() {
		}


		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Gestione dell'errore che verra passato come argomento
			int errorCode = this.getArguments().getInt(DIALOG_ERROR);
			// Uses RESOLVE_CONNECTION_REQUEST_CODE, so a resolution started from this dialog
			// returns through the resolve branch of onActivityResult.
			return GoogleApiAvailability.getInstance().getErrorDialog(
					this.getActivity(), errorCode, RESOLVE_CONNECTION_REQUEST_CODE
			);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Looks up the owning fragment by the exact tag "GoogleDriveFragment" and clears its
			// resolvingError.
			super.onDismiss(dialog);
			((GoogleDriveFragment) ((FragmentActivity) getActivity()).getSupportFragmentManager()
					.findFragmentByTag("GoogleDriveFragment")).onDialogDismissed();
		}
	}

	/**
	 * Takes the DriveId chosen in Drive's screen and returns the written DriveFile, or null when
	 * opening, writing or committing failed.
	 */
	private class ExportDataAsyncTask extends AsyncTask<DriveId, Void, DriveFile> {
		// Read on the main thread: the activity may be gone while the background work runs
		private String exportedProject;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The project text is captured here because doInBackground does not touch the
			// activity.
			exportedProject = ((ExportDataHolder) getActivity()).getExportedProject();
			exportStatus = EXPORT_IN_PROGRESS;
		}

		@Override
		protected void onPostExecute(DriveFile driveFile) {
			super.onPostExecute(driveFile);
			// A fragment replaced while the task ran has neither activity nor context left.
			if (!isAdded()) {
				return;
			}
			try {
				// The background step signals failure with null, so a null file counts as an
				// error.
				if (driveFile != null) {
					Log.d(TAG_LOG, "GoogleDriveFragment: Export successfully completed");
					exportStatus = EXPORT_COMPLETED_SUCCESSFULLY;
					// The result is set only on success, so after a failed export the host
					// activity keeps whatever result it already had.
					getActivity().setResult(Activity.RESULT_OK);
				} else {
					Log.d(TAG_LOG, "GoogleDriveFragment: Error while exporting project");
					exportStatus = EXPORT_COMPLETED_WITH_ERRORS;
				}
				// The host activity closes in both cases, whatever the export's outcome.
				getActivity().finish();
			} catch (Exception e) {
				Log.e(TAG_LOG, "GoogleDriveFragment: Error while resuming activity. Details: " + e);
				// If anything fails while finishing, the app falls back to the project list
				// screen.
				Intent intent = new Intent(getContext(), ProjectListActivity.class);
				startActivity(intent);
			}
		}

		@Override
		protected DriveFile doInBackground(DriveId... params) {
			DriveId driveId = params[0];
			// Gets a handle to the file chosen by the user, which the following steps open and
			// fill.
			DriveFile driveFile = Drive.DriveApi.getFile(googleApiClient, driveId);
			OutputStream outputStream = null;
			try {
				// Apre il contenuto in scrittura sul file
				Log.d(TAG_LOG, "GoogleDriveFragment: Opening file in write mode on Google Drive");
				// await blocks until Drive answers, which is why this runs in the background. The
				// file is opened write-only.
				DriveApi.DriveContentsResult driveContentsResult = driveFile.open(googleApiClient,
						DriveFile.MODE_WRITE_ONLY, null).await();
				if (!driveContentsResult.getStatus().isSuccess()) {
					Log.e(TAG_LOG, "GoogleDriveFragment: Error while opening file on Google Drive");
					driveFile = null;
				} else {
					Log.d(TAG_LOG, "GoogleDriveFragment: Writing file on Google Drive");

					outputStream = driveContentsResult.getDriveContents().getOutputStream();

					// getBytes uses the platform default charset, which is UTF-8 on Android.
					outputStream.write(exportedProject.getBytes());
					// The commit also stamps the file's last-viewed date with the current time.
					MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder().setLastViewedByMeDate(new Date()).build();
					Log.d(TAG_LOG, "GoogleDriveFragment: Committing operation");
					// The write counts only once this commit succeeds. Until then, the bytes are
					// held in the open contents.
					com.google.android.gms.common.api.Status s = driveContentsResult.getDriveContents().commit(googleApiClient, metadataChangeSet).await();
					if (!s.getStatus().isSuccess()) {
						Log.e(TAG_LOG, "GoogleDriveFragment: Error while committing operation");
						driveFile = null;
					} else {
						// chiude l'outstream
						outputStream.close();
					}
				}
			} catch (IOException e) {
				Log.e(TAG_LOG, "GoogleDriveFragment: Error while writing on stream. Details: " + e);
				driveFile = null;
			} finally {
				// Also closes the stream when the write or the commit failed
				IOUtils.closeQuietly(outputStream);
			}
			// This is null after any failed step, and onPostExecute turns that into
			// EXPORT_COMPLETED_WITH_ERRORS.
			return driveFile;
		}
	}
}
