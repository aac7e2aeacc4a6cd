/*
 * Checks that ChangeObservable calls each registered ChangeObserListener with the notified
 * argument; listener() builds listeners that log "name:arg" into calls, so the list shows both
 * order and count.
 */
package com.cl253.smssdk.util.observable;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ChangeObservableTest {

    private final List<String> calls = new ArrayList<String>();

    private ChangeObserListener listener(final String name) {
        return new ChangeObserListener() {
            @Override
            public void onObserChange(Object arg) {
                calls.add(name + ":" + arg);
            }
        };
    }

    @Test
    public void notifiesEachListenerOnceNewestFirstAndNotDeletedOnes() {
        ChangeObservable observable = new ChangeObservable();
        ChangeObserListener first = listener("first");
        ChangeObserListener second = listener("second");
        ChangeObserListener third = listener("third");
        observable.addObserver(first);
        observable.addObserver(second);
        // first is added a second time, yet the expected calls hold it once; second is deleted and
        // never called, and third, the newest, is called first.
        observable.addObserver(first);
        observable.addObserver(third);
        observable.deleteObserver(second);

        observable.notifyOnChange("x");

        assertEquals(Arrays.asList("third:x", "first:x"), calls);
    }
}
