package ly.persona.sdk;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.text.TextUtils;

import java.util.Map;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.UrlMap;
import ly.persona.sdk.util.CollectionUtils;

/**
 * Common ad state. T is the concrete ad type; the fluent setters cast this to T without a check.
 */
abstract class BaseAd<T, L extends AdListener> {

    /**
     * Flags and adId are volatile so a write on one thread is seen on others, but they are not
     * updated together atomically.
     */
    private volatile boolean disposed;
    private volatile boolean showing;
    private volatile boolean loaded;
    private volatile boolean loading;
    private volatile String adId;
    private L listener;
    private Map<String, String> serverParams;

    T setAdId(String adId) {
        this.adId = adId;
        return (T)this;
    }

    void clearAdId(String adId) {
        this.adId = adId;
    }

    public String getAdId() {
        return adId;
    }

    public boolean isShowing() {
        return showing;
    }

    boolean isLoaded() {
        return loaded;
    }

    void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    void setLoading(boolean loading) {
        this.loading = loading;
    }

    void markDisposed() {
        this.disposed = true;
    }

    public Map<String, String> getServerParams() {
        return serverParams;
    }

    public T setServerParams(Map<String, String> serverParams) {
        this.serverParams = serverParams;
        return (T)this;
    }

    public T clearServerParams() {
        this.serverParams = null;
        return (T)this;
    }

    /**
     * Returns a new map on every call. A null or empty serverParams gives an empty map, and a
     * failure while copying keeps what was copied so far.
     */
    final UrlMap<String, Object> buildUrlParams() {
        UrlMap<String, Object> result = new UrlMap<>();
        try {
            // Reads the field once, so a concurrent clearServerParams cannot null the map partway
            // through the loop.
            final Map<String, String> serverParams = this.serverParams;
            if (CollectionUtils.isNotEmpty(serverParams)) {
                // Only entries with a non-empty key and value are copied
                for (Map.Entry<String, String> entry : serverParams.entrySet()) {
                    final String key = entry.getKey();
                    final String value = entry.getValue();
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        result.put(key, value);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    void logMessage(String message) {
        Logger2.logIfEnabled(PersonaEngine.getInstance().isTestMode(), message);
    }

    /* package */ void setShowing(boolean showing) {
        this.showing = showing;
    }

    /**
     * Overrides must call super. The listener is removed first, so nothing notified after disposal
     * reaches it.
     */
    @CallSuper
    protected void dispose() {
        removeListener();
        markDisposed();
        setLoading(false);
        setLoaded(false);
        clearAdId(null);
    }

    public boolean isReady() {
        return Personaly.isInitialized();
    }

    public void removeListener() {
        this.listener = null;
    }

    public T setListener(L listener) {
        this.listener = listener;
        return (T)this;
    }

    /* package */ L getListener() {
        return listener;
    }

    /**
     * With no URL, AdActivity finishes itself instead of showing a blank page.
     */
    String getUrl() {
        return null;
    }

    protected void load() {

    }

    protected void show() {

    }

    void reportError(Throwable error) {
        Logger2.error(error);
        notifyAdFailed(error);
    }

    /**
     * The callback is posted to the main thread. Nothing is posted when no listener is set at the
     * time of the call.
     */
    private void notifyAdFailed(final Throwable error) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final L current = listener;
                    if (current != null) {
                        current.onAdFailed(error);
                    }
                }
            });
        }
    }
}
