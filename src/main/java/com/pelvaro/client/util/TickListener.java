/*
 * Callback a TimerThread calls on each tick, passing itself.
 */
package com.pelvaro.client.util;

public interface TickListener {
    void onTick(TimerThread timer);
}
