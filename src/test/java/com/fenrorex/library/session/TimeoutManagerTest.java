/*
 * Checks that TimeoutManager calls onTimeout for a task that was not cancelled and never for a
 * cancelled one. Two 50 ms tasks are added, one is cancelled, and after a 300 ms sleep only "kept"
 * has fired. The copy-on-write list lets the timeout callback and the test thread share the
 * results.
 */
package com.fenrorex.library.session;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

public class TimeoutManagerTest {

    @Test
    public void firesOnlyTasksNotCancelled() throws Exception {
        final List<String> fired = new CopyOnWriteArrayList<>();
        TimeoutManager<String> manager = new TimeoutManager<>(new ITimoutCallback<String>() {
            @Override
            public void onTimeout(String session) {
                fired.add(session);
            }
        });
        manager.addTask("kept", 50);
        manager.addTask("cancelled", 50);
        manager.cancel("cancelled");
        Thread.sleep(300);
        assertEquals(1, fired.size());
        assertEquals("kept", fired.get(0));
    }
}
