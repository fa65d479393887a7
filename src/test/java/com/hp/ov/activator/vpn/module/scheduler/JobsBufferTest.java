/*
 * Tests JobsBuffer at capacity 5 for first-in first-out order across the wrap, for enter blocking
 * while the buffer is full, for remove blocking while it is empty, and for clearBuffer releasing a
 * waiting producer. A step counts as blocked when its future is still not done after 300 ms, and
 * as released when get returns within 5 s.
 */
package com.hp.ov.activator.vpn.module.scheduler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class JobsBufferTest {

    @Test
    void keepsOrderAcrossTheWrapAndBlocksWhenFullOrEmpty() throws Exception {
        JobsBuffer buffer = new JobsBuffer(5);
        Job[] jobs = new Job[8];
        for (int i = 0; i < jobs.length; i++) {
            jobs[i] = new Job();
        }
        // Three in and three out move both positions past the start, so the next five entries wrap
        // past the last slot.
        for (int i = 0; i < 3; i++) {
            buffer.enter(jobs[i]);
        }
        for (int i = 0; i < 3; i++) {
            assertSame(jobs[i], buffer.remove());
        }
        // five more fill every slot, wrapping past the last one
        for (int i = 3; i < 8; i++) {
            buffer.enter(jobs[i]);
        }
        // A sixth entry while full must wait until one remove frees a slot.
        CompletableFuture<Void> sixth = CompletableFuture.runAsync(() -> buffer.enter(jobs[0]));
        Thread.sleep(300);
        assertFalse(sixth.isDone());
        assertSame(jobs[3], buffer.remove());
        sixth.get(5, TimeUnit.SECONDS);
        for (int i = 4; i < 8; i++) {
            assertSame(jobs[i], buffer.remove());
        }
        // The late entry comes out last, after the four older jobs.
        assertSame(jobs[0], buffer.remove());

        // A remove on the empty buffer must wait for the next enter.
        CompletableFuture<Job> taken = CompletableFuture.supplyAsync(buffer::remove);
        Thread.sleep(300);
        assertFalse(taken.isDone());
        buffer.enter(jobs[1]);
        assertSame(jobs[1], taken.get(5, TimeUnit.SECONDS));

        // a clear drops the pending jobs and lets a producer that waits on the full buffer go on
        for (int i = 3; i < 8; i++) {
            buffer.enter(jobs[i]);
        }
        CompletableFuture<Void> waiting = CompletableFuture.runAsync(() -> buffer.enter(jobs[0]));
        Thread.sleep(300);
        buffer.clearBuffer();
        waiting.get(5, TimeUnit.SECONDS);
        // The clear dropped jobs[3..7], so only the released jobs[0] remains.
        assertSame(jobs[0], buffer.remove());
    }
}
