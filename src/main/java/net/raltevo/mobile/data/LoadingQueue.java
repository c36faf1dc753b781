/*
 * Tracks pending tasks by id and reports changes to a listener. add reports a start when the queue
 * was empty and an addition otherwise. remove reports a finish when the queue becomes empty and a
 * removal otherwise. Mutators are synchronized on the instance.
 */
package net.raltevo.mobile.data;

import java.util.HashMap;
import java.util.Map;

public class LoadingQueue {

	LoadingListener loadingListener;

	volatile Map<String, Object> loadingQueue = new HashMap<>();

	public interface LoadingListener {
		/**
		 * Is called when the first task is added to the loadingQueue
		 * @param id
		 * @param value
		 */
		void onLoadingStarted (String id, Object value);
		void onLoadingQueueAdded (String id, Object value);
		void onLoadingQueueRemoved (String id, Object value);
		void onLoadingFinished (String id, Object value);
	}

	public LoadingQueue () {
		// Installs a no-op listener so the callbacks have a target by default.
		this (new LoadingListener() {
			@Override
			public void onLoadingStarted(String id, Object value) {

			}

			@Override
			public void onLoadingQueueAdded(String id, Object value) {

			}

			@Override
			public void onLoadingQueueRemoved(String id, Object value) {

			}

			@Override
			public void onLoadingFinished(String id, Object value) {

			}
		});
	}

	public LoadingQueue(LoadingListener loadingListener) {
		setListener(loadingListener);
	}

	public void setListener (LoadingListener loadingListener) {
		this.loadingListener = loadingListener;
	}

	public synchronized void add(String id) {
		add (id, null);
	}

	public synchronized void add(String id, Object value) {
		if (isLoading()) {
			loadingListener.onLoadingQueueAdded(id, value);
		} else {
			loadingListener.onLoadingStarted(id, value);
		}
		// put overwrites a duplicate id, so an id added twice needs only one remove to finish.
		loadingQueue.put(id, value);
	}

	public synchronized void remove(String id) {
		// Removing an unknown id yields a null value and, if the queue is then empty, still
		// reports a finish.
		Object value = loadingQueue.get(id);
    	loadingQueue.remove(id);
    	if (isLoading()) {
    		loadingListener.onLoadingQueueRemoved(id, value);
    	} else {
			loadingListener.onLoadingFinished(id, value);
		}
    }

    public synchronized boolean isLoading() {
    	return !loadingQueue.isEmpty();
    }
}
