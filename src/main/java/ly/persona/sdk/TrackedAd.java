package ly.persona.sdk;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresPermission;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.UrlMap;
import ly.persona.sdk.util.TaskExecutor;

/**
 * Ad entity implements and wraps some Ad SDK functionality:
 * 1. Report clicks
 * 2. Report start/finish of the Ad's media
 * <p>
 * Also: Give a reward for the Ad's view when the backend allows it
 */

abstract class TrackedAd<T, L extends AdListener> extends BaseAd<T, L> {

    /**
     * SDK User notified the system about starting the Ad's media
     * We track this event
     */
    /* package */ void reportImpressionStarted(final String impressionId) {
        // Does nothing until the SDK is initialized, not even notifying the listener.
        if (!isReady()) {
            return;
        }
        logMessage("Advertise is showing");

        final L listener = getListener();
        if (listener != null) {
            // onAdShowed runs on the caller's thread, unlike the click and failure callbacks,
            // which are posted to the main thread.
            listener.onAdShowed();
        }
        postOnStart(impressionId);
    }

    /**
     * SDK User notified the system about click on the Ad
     * We track this event
     */
    /* package */ void reportAdClicked(final String impressionId) {
        // A null url makes postOnClick use trackClick instead of trackClickWithUrl.
        trackClick(null, impressionId);
    }

    /**
     * Tracking of click on the Ad
     */
    /* package */ void trackClick(final String url, final String impressionId) {
        if (!isReady()) {
            return;
        }
        logMessage("User has clicked on the link");
        // The listener callback goes to the main thread while tracking runs as a background task.
        // The two are not ordered.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    final L listener = getListener();
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        postOnClick(url, impressionId);
    }

    void onActivityFinished() {
    }

    /**
     * SDK User notified the system about finishing of the Ad's media
     * We can reward user and/or track this event
     */
    /* package */ void reportImpressionFinished(final String impressionId) {
        if (!isReady()) {
            return;
        }
        logMessage("Advertise is finished");
        postOnFinish(impressionId);
    }

    /**
     * onRewardGranted runs at once on the calling thread, before justRewardUser runs on the main
     * thread. justRewardUser is skipped when no listener is set by then.
     */
    private void grantReward() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getListener() != null) {
                        justRewardUser();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        onRewardGranted();
    }

    protected void justRewardUser() {
        // Do nothing
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    @VisibleForTesting
    protected void postOnStart(final String impressionId) {
        // Tracking is skipped without notice when offline or when impressionId is empty. Failures
        // go to reportError, which notifies the listener.
        TaskExecutor.submit(new TaskExecutor.Task("IMPRESSIONS_STARTED", 0, "") {
            @Override
            public void execute() {
                try {
                    if (NetworkUtils.isConnected(Personaly.getContext())) {
                        if (!TextUtils.isEmpty(impressionId)) {
                            PersonaEngine.getInstance().backend.trackImpressionStarted(impressionId);
                            // afterImpression runs only after the start report succeeds.
                            afterImpression();
                        }
                    }
                } catch (Throwable e) {
                    reportError(PersonaError.create(2, e));
                }
            }
        });
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    @VisibleForTesting
    protected void postOnClick(final String url, final String impressionId) {
        TaskExecutor.submit(new TaskExecutor.Task("IMPRESSIONS_CLICK", 0, "") {
            @Override
            public void execute() {
                try {
                    if (NetworkUtils.isConnected(Personaly.getContext())) {
                        if (!TextUtils.isEmpty(impressionId)) {
                            final UrlMap<String, Object> data = buildUrlParams();
                            if (TextUtils.isEmpty(url)) {
                                PersonaEngine.getInstance().backend.trackClick(impressionId, data);
                            } else {
                                PersonaEngine.getInstance().backend.trackClickWithUrl(url, impressionId, data);
                            }
                        }
                    }
                } catch (Throwable e) {
                    reportError(PersonaError.create(2, e));
                }
                // onClickFinished runs after every click task, whether tracking was sent, skipped
                // or failed.
                onClickFinished();
            }
        });
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    @VisibleForTesting
    protected void postOnFinish(final String impressionId) {
        TaskExecutor.submit(new TaskExecutor.Task("CAN_REWARD", 0, "") {
            @Override
            public void execute() {
                try {
                    if (NetworkUtils.isConnected(Personaly.getContext())) {
                        if (!TextUtils.isEmpty(impressionId)) {
                            PersonaEngine.getInstance().backend.trackImpressionFinished(impressionId);
                            // The ad id is read when the task runs, so a dispose before then sends
                            // a null id.
                            if (PersonaEngine.getInstance().backend.canReward(getAdId())) {
                                grantReward();
                            }
                        }
                    }
                } catch (Throwable e) {
                    reportError(PersonaError.create(2, e));
                }
            }
        });
    }

    void onSetup() {

    }

    String getClickUrl() {
        return null;
    }

    void onClickFinished() {

    }

    void onRewardGranted() {

    }

    void afterImpression() {

    }
}
