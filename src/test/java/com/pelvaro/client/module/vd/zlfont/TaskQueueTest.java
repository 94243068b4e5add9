package com.pelvaro.client.module.vd.zlfont;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The font driver's request queues, whose running request times out. */
public class TaskQueueTest {

    /** A request for one font or character; equal requests ask for the same one. */
    private static class Request extends FontTask {
        final int id;
        volatile boolean executed;
        volatile boolean done;
        volatile FontTask next;

        Request(int id) {
            this.id = id;
        }

        public void onDone(FontTask next) {
            this.next = next;
            done = true;
        }

        public boolean equals(Object o) {
            return o instanceof Request && ((Request) o).id == id;
        }

        public boolean isLoaded() {
            return false;
        }

        public void execute() {
            executed = true;
        }
    }

    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void timedOutRequestIsToldTheNextOne() throws Exception {
        TaskQueue queue = new TaskQueue(200);
        final Request first = new Request(1);
        Request second = new Request(2);
        queue.submit(first);
        queue.submit(second);
        awaitTrue(() -> first.done);
        assertTrue(first.done);
        assertSame(second, first.next);
        assertTrue(second.executed);
    }

    @Test
    public void timerOfAnAnsweredRequestLeavesAnEqualQueuedOne() throws Exception {
        TaskQueue queue = new TaskQueue(1000);
        Request answered = new Request(1);
        queue.submit(answered);
        queue.finish(answered);
        Thread.sleep(500);
        queue.submit(new Request(2));
        final Request again = new Request(1);
        queue.submit(again);
        // the answered request's timer fires first; the running one's times out after it
        awaitTrue(() -> again.executed);
        assertTrue(again.executed);
    }

    @Test
    public void cancellingStopsTheRunningRequestsTimer() throws Exception {
        TaskQueue queue = new TaskQueue(1000);
        Request running = new Request(1);
        queue.submit(running);
        queue.cancelAll();
        assertTrue(running.done);
    }
}
