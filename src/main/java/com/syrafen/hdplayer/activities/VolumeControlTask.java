/*
 * Shows a horizontal progress dialog for volume changes and keeps it open until no update has
 * arrived for a chosen time. start records the time and wait length and executes the task; update
 * sets the progress and restarts the timer. doInBackground loops until the wait has passed or the
 * task is cancelled, then onPostExecute dismisses the dialog. Cancelling the dialog cancels the
 * task, and both the normal end and cancellation call OnFinished. startTime and waitTime are
 * shared between the UI thread and the background thread under syncObject.
 */
package com.syrafen.hdplayer.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public class VolumeControlTask extends AsyncTask<Void, Void, Void> {
  
	private final static String TAG = "VolumeControlTask";
	private final Object syncObject = new Object();
	private ProgressDialog volumeDialog;
	private long startTime;
	private long waitTime;
	private OnFinished finished;
  
	public interface OnFinished {
		public void onFinished();
	}
  
	public VolumeControlTask(Context context) {
		volumeDialog = new ProgressDialog(context);
		volumeDialog.setIndeterminate(false);
		volumeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		volumeDialog.setTitle("Volume Control");
		volumeDialog.setMax(100);
		
		volumeDialog.setCancelable(true);
		volumeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the task makes doInBackground leave its loop and routes completion to
				// onCancelled instead of onPostExecute.
				cancel(true);
			}
		  
		});
		
		volumeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}
	  
	public void setOnKeyListener (DialogInterface.OnKeyListener listener) {
		volumeDialog.setOnKeyListener(listener);
	}
	public void setFinished(OnFinished finish) {
		finished = finish;
	}
	public void start(long time) {
		synchronized (syncObject) {
			startTime = System.currentTimeMillis();
			waitTime = time;
		}
		// Executes only while the dialog is not showing; otherwise only the timer and wait length
		// are refreshed.
		if (!isRunning()) execute();
	}
	public boolean isRunning() {
		return volumeDialog.isShowing() && !isCancelled();
	}
	public void update(int value) {
		synchronized (syncObject) {
			// Each update extends the display; with waitTime 2000 and an update at 1500 ms, the
			// dialog stays until about 3500 ms.
			startTime = System.currentTimeMillis();
		}
		volumeDialog.setProgress(value);
	}
	  
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		volumeDialog.show();
	}
	@Override
	protected void onPostExecute(Void result) {
		if (volumeDialog.isShowing())
			volumeDialog.dismiss();
		if (finished != null) finished.onFinished();
	}
	  
	@Override
	protected Void doInBackground(Void... params) {
		// wait until no update has arrived for waitTime milliseconds
		for (;;) {
			if (isCancelled()) // cancelled
				break;
			synchronized (syncObject) {
				// Elapsed time is measured from the latest start or update, read under the same
				// lock that writes it.
				if (System.currentTimeMillis() - startTime >= waitTime)
					break;
			}
		}
		return null;
	}
	
	@Override
	protected void onCancelled() {
		if (finished != null) finished.onFinished();
	}
}
