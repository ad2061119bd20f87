/*
 * Generic form of Exe: runs a Task2 with the params given to execute on an AsyncTask background
 * thread at minimum priority and passes its result to the optional Ok2. Any throwable, including
 * one from Ok2, goes to Err, or is rethrown wrapped in a RuntimeException when Err is unset.
 * Callbacks run on the background thread.
 */
package com.blogspot.dordenix.oknoty.calendar.executor;

import android.os.AsyncTask;

public final class Exe2<P, R> {
	volatile Ok2<R> ok = null;
	volatile Err err = null;
	final Task2<P, R> task;

	public Exe2(final Task2<P, R> taskCallback) {
		task = taskCallback;
	}

	public Exe2<P, R> setOk(final Ok2<R> okCallback) {
		this.ok = okCallback;
		return this;
	}

	public Exe2<P, R> setErr(final Err errorCallback) {
		this.err = errorCallback;
		return this;
	}

	public void execute(final P params) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... v) {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				try {
					R result = task.runTask(params);
					if (ok != null) {
						ok.onOk(result);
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
