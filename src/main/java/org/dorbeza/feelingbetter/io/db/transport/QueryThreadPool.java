/*
 * Runs queries off the Swing event thread on a growing pool of reusable worker threads and hands
 * each result back to the event thread. A submit picks the first idle QueryThread or starts a new
 * one, stores a DBWork in it and interrupts its long sleep. The thread runs the query, then posts
 * the same DBWork to SwingUtilities.invokeLater, where the consumer sees the result or exception.
 * Unhandled failures are logged and shown in an error dialog.
 */
package org.dorbeza.feelingbetter.io.db.transport;

import java.sql.SQLException;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.ui.Dialogs;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class QueryThreadPool {
	private static QueryThreadPool instance;

	private interface Work<R> {
		public void doWork();
	}
	private static class QueryThread extends Thread {
		private boolean hasWork;
		private Work<?> w;
		/**
		 * One day in milliseconds; a thread that wakes without being interrupted finds no work and
		 * just sleeps again.
		 */
		private static final int SLEEP_TIME = 24*3600*1000;
		public QueryThread(String name) {
			super(name);
		}
		@Override public void run() {
			while (true) {
				try {
					sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					// woken up by setWork
				}
				try {
					if (hasWork)
						w.doWork();
				} catch (RuntimeException e) {
					UIHelper.logger.logError("Grave: Uncaught error", e);
				} finally {
					// Cleared even after a failure so the thread can be picked again; this happens
					// once doWork returns, before the posted UI callback runs.
					hasWork = false;
				}
			}
		}
		public boolean hasWork() {
			return hasWork;
		}
		public <R> void setWork(Work<R> w) {
			this.w = w;
			hasWork = true;
			// The work is stored and flagged before the interrupt that ends the sleep.
			interrupt();
		}
	}
	private static class DBWork<R> implements Work<R>, Runnable {
		QueryParams<R> qp;
		QueryConsumer<R> qc;
		R result;
		RuntimeException exc;
		String threadName;

		public DBWork(QueryParams<R> qp, QueryConsumer<R> qc) {
			this.qp = qp;
			this.qc = qc;
		}
		@Override public void doWork() {
			result = null;
			exc = null;
			try {
				result = qp.result();
			} catch(DatabaseHelper.AlreadyProcessedException e) {
				UIHelper.logger.logWarning("Ignored error already processed by DatabaseHelper : " + e.getMessage(), null);
				return;
			} catch (SQLException e) {
				exc = new RuntimeException(e);
			} catch (RuntimeException e) {
				exc = e;
			}

			threadName = Thread.currentThread().getName();
			if (threadName == null)
				threadName = "nullThread";
			UIHelper.logger.log(threadName + " {" + qp.getName() + "} passing hand");
			SwingUtilities.invokeLater(this);
		}
		@Override public void run() {
			UIHelper.logger.log(threadName + " {" + qp.getName() + "} passed hand to UI");
			try {
				if (qc == null) {
					if (exc == null)
						return;
					else
						throw exc;
				}
				// On false, a RuntimeException naming the consumer's class is thrown when there
				// was no exception, and the failure is then logged and shown.
				if (qc.consume(qp, result, exc)) {
					return;
				} else {
					if (DatabaseHelper.queriesNotToDisplayErrorsFrom.contains(qp.getName())) {
						return;
					} else {
						throw exc != null ? exc : new RuntimeException(UIHelper.getClassName(qc) + " returned false.");
					}
				}
			} catch (SQLException | RuntimeException e) {
				UIHelper.logger.logError("Unhandled error, displaying to user - " + qp.getName(), e);
				Dialogs.errorRecoveryGui(null, "Erreur lors du traitement de la requête " + qp.getName() + ".", e);
			}
		}
	}

	private static QueryThreadPool get() {
		if (instance == null)
			instance = new QueryThreadPool();
		return instance;
	}

	public static <R> void submit(QueryParams<R> qp, QueryConsumer<R> qc) {
		get()._submit(qp, qc);
	}

	public static <R> void submit(Datasource<R> q, QueryConsumer<R> qc) {
		get()._submit(new QueryParams<R>(q), qc);
	}

	private Vector<QueryThread> pool = new Vector<QueryThread>();

	private synchronized <R> void _submit(QueryParams<R> qp, QueryConsumer<R> qc) {
		if (qp == null) {
			UIHelper.logger.logWarning("Got null", new Throwable());
			return;
		}
		QueryThread selected = null;
		// Takes the first idle thread in creation order; names come from the pool size, so the
		// third thread created is QThread-2.
		for (QueryThread t : pool) {
			if ( ! t.hasWork()) {
				selected = t;
				break;
			}
		}
		if (selected == null) {
			UIHelper.logger.log("New QueryThread number " + pool.size());
			selected = new QueryThread("QThread-" + pool.size());
			pool.add(selected);
			selected.start();
		}
		selected.setWork(new DBWork<>(qp, qc));
		UIHelper.logger.log(selected.getName() + " was assigned {" + qp.getName() + "}");
	}

	public static boolean isWorkerThread() {
		return get().pool.contains(Thread.currentThread());
	}
	public static String getWorkerName() {
		return ((QueryThread)Thread.currentThread()).getName();
	}
}
