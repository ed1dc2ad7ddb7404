/*
 * Keeps, for each event id, a list of listeners in a SparseArray and hands each dispatched event
 * to that list. Registration, removal and lookup all hold the instance monitor. Dispatch copies
 * the list under that lock and calls the listeners after releasing it, so a listener may register
 * or unregister during delivery without disturbing the current round.
 */
package app.pattern;

import android.util.SparseArray;

import java.util.ArrayList;

// App-wide event bus: listeners per event id, delivered synchronously on the dispatching thread.
public class EventDispatcher {
    public interface OnEventDispatchedListener {
        void onEventDispatched(int eventId, Object data);
    }

    static EventDispatcher instance;

    /**
     * Lazily creates the single shared instance; synchronized so two threads can't both create
     * one.
     */
    public static synchronized EventDispatcher getInstance() {
        if (instance == null)
            instance = new EventDispatcher();
        return instance;
    }

    final SparseArray<ArrayList<OnEventDispatchedListener>> observers = new SparseArray<>();

    public synchronized void registerObserver(int eventId, OnEventDispatchedListener l) {
        ArrayList<OnEventDispatchedListener> list = observers.get(eventId);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(eventId, list);
        }
        // Null and already-registered listeners are ignored, but an empty list for the id is still
        // created.
        if (l != null && !list.contains(l))
            list.add(l);
    }

    public synchronized void unregisterObserver(int eventId, OnEventDispatchedListener l) {
        ArrayList<OnEventDispatchedListener> list = observers.get(eventId);
        if (list != null)
            list.remove(l);
    }

    /**
     * Listeners run on the caller's thread in registration order; an id with no listeners returns
     * without copying anything.
     */
    public void dispatchEvent(int eventId, Object data) {
        ArrayList<OnEventDispatchedListener> snapshot;
        synchronized (this) {
            ArrayList<OnEventDispatchedListener> list = observers.get(eventId);
            if (list == null || list.isEmpty())
                return;
            snapshot = new ArrayList<>(list);
        }
        for (OnEventDispatchedListener l : snapshot)
            l.onEventDispatched(eventId, data);
    }
}
