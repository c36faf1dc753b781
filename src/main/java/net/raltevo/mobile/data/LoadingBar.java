/*
 * Ties a LoadingQueue to an on-screen spinner. The listener installed in the constructor shows the
 * spinner when the first id is added and hides it when the last one is removed. It also forwards
 * every event to an optional listener set with setLoadingListener.
 */
package net.raltevo.mobile.data;

import android.app.Activity;
import android.widget.ProgressBar;

import net.raltevo.mobile.data.request.MessageUtils;

public class LoadingBar extends LoadingQueue {


    Activity activity;
    int layoutId;
    /**
     * Hides LoadingQueue's field of the same name. It holds only the extra listener, while the
     * queue's own field holds the spinner-driving one, so calling setListener would detach the
     * spinner.
     */
    LoadingListener loadingListener;
    ProgressBar progressBar;

    public LoadingBar(Activity activity, int layoutId) {
        this.activity = activity;
        this.layoutId = layoutId;
        setListener(new LoadingListener() {
            @Override
            public void onLoadingStarted(String id, Object value) {
                if (ValidatorUtils.isTrue(loadingListener)) {
                    loadingListener.onLoadingStarted(id, value);
                }
                show();
            }

            @Override
            public void onLoadingQueueAdded(String id, Object value) {
                if (ValidatorUtils.isTrue(loadingListener)) {
                    loadingListener.onLoadingQueueAdded(id, value);
                }            }

            @Override
            public void onLoadingQueueRemoved(String id, Object value) {
                if (ValidatorUtils.isTrue(loadingListener)) {
                    loadingListener.onLoadingQueueRemoved(id, value);
                }            }

            @Override
            public void onLoadingFinished(String id, Object value) {
                if (ValidatorUtils.isTrue(loadingListener)) {
                    loadingListener.onLoadingFinished(id, value);
                }
                hide();
            }
        });


    }

    public void setLoadingListener (LoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    private void show() {
        // Only one spinner exists at a time; a second show before hide does nothing.
        if (!ValidatorUtils.isTrue(progressBar)) {
            progressBar = MessageUtils.showLoadingSpinner(activity, layoutId);
        }
    }

    private void hide() {
        if (ValidatorUtils.isTrue(progressBar)) {
            MessageUtils.hideLoadingSpinner(progressBar);
            // Clearing the reference lets the next show create a new spinner.
            progressBar = null;
        }
    }
}
