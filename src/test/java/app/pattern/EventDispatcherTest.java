/*
 * Checks EventDispatcher delivery. A listener registered twice for an id is called once per
 * dispatch. Listeners of other ids are not called. A listener that unregisters itself inside its
 * callback leaves the rest of that dispatch, and later ones, intact.
 */
package app.pattern;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {
    /**
     * JUnit builds a new test object per method, so each test starts with an empty dispatcher.
     */
    final EventDispatcher bus = new EventDispatcher();

    @Test
    public void deliversOnceToEachListenerOfTheEventOnly() {
        int[] a = {0}, b = {0};
        Object payload = new Object();
        EventDispatcher.OnEventDispatchedListener la = (id, data) -> { if (data == payload && id == 7) a[0]++; };
        EventDispatcher.OnEventDispatchedListener lb = (id, data) -> b[0]++;
        bus.registerObserver(7, la);
        // The duplicate registration must not cause a second call.
        bus.registerObserver(7, la);
        bus.registerObserver(7, lb);
        // lb also listens to 8, yet dispatching 7 must reach it only once.
        bus.registerObserver(8, lb);
        bus.dispatchEvent(7, payload);
        assertEquals(1, a[0]);
        assertEquals(1, b[0]);
    }

    @Test
    public void listenerUnregisteringItselfDuringDispatchDoesNotStopTheOthers() {
        int[] self = {0}, after = {0};
        EventDispatcher.OnEventDispatchedListener quitter = new EventDispatcher.OnEventDispatchedListener() {
            @Override
            public void onEventDispatched(int id, Object data) {
                self[0]++;
                // Removal happens while 7's listeners are being iterated; the second listener must
                // still be called.
                bus.unregisterObserver(id, this);
            }
        };
        bus.registerObserver(7, quitter);
        bus.registerObserver(7, (id, data) -> after[0]++);
        bus.dispatchEvent(7, null);
        bus.dispatchEvent(7, null);
        assertEquals(1, self[0]);
        assertEquals(2, after[0]);
    }
}
