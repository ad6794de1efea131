/*
 * Runs a scheduled backup as a job on a single background thread, off the job callback thread.
 * onStartJob returns true because the work continues after it returns, and onStopJob interrupts
 * the running task. onDestroy shuts the executor down.
 */
package com.solnorel.libresmsbackup;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.backup.TaskRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs due backups off the main thread. Logic is shared with the receiver
 * fallback.
 */
public final class ScheduledBackupJobService extends JobService {
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public Future<?> pendingTask;

	@Override
	public final boolean onStartJob(JobParameters params) {
		Runnable task = new TaskRunnable(this, params, 4);
		pendingTask = executor.submit(task);
		return true;
	}

	@Override
	public final boolean onStopJob(JobParameters params) {
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}
		// Retry a cancelled run with the platform's back-off.
		return true;
	}

	@Override
	public final void onDestroy() {
		executor.shutdownNow();
		super.onDestroy();
	}
}
