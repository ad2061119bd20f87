/*
 * Runs one Task on an AsyncTask background thread at minimum priority, then calls the optional Ok
 * callback on success or the Err callback with any throwable. If no Err is set, the throwable is
 * wrapped in a RuntimeException and rethrown. Both callbacks run on that background thread, and a
 * throwable from Ok itself also reaches Err.
 */
package com.blogspot.dordenix.oknoty.calendar.executor;

import android.os.AsyncTask;

public final class Exe {
	volatile Ok ok = null;
	volatile Err err = null;
	final Task task;

	public Exe(final Task taskCallback) {
		task = taskCallback;
	}

	public Exe setOk(final Ok okCallback) {
		this.ok = okCallback;
		return this;
	}

	public Exe setErr(final Err errorCallback) {
		this.err = errorCallback;
		return this;
	}

	public void execute() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void...v) {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				try {
					task.runTask();
					if (ok != null) {
						ok.onOk();
					}
				} catch (Throwable t) {
					if (err == null) {
						throw new RuntimeException(t);
					} else {
						err.onError(t);
					}
				}
				return null;
			}
		}.execute();
	}

}
