/*
 * Tracks two limits under one name. remaining counts down from maxCount on each decrement while
 * enabled, and count counts up until it passes resetCount. reset restores both, while exhaust and
 * lock force the count past its limit.
 */
package com.dalralin.util.safe;

import mazz.i18n.Msg;

public class UsageCounter {
    private final long maxCount;
    private final long resetCount;
    private final String name;
    private long count = 0L;
    /**
     * Stays zero until reset or restart is called, so isLastAttempt is true right after
     * construction.
     */
    private long remaining;
    private boolean enabled;

    public static int instanceCount = 0;

    public UsageCounter(long maxCount, long resetCount, String name) {
        this.maxCount = maxCount;
        this.resetCount = resetCount;
        this.name = name;
        this.setEnabled(true);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void reset() {
        this.remaining = this.maxCount;
        this.count = 0L;
    }

    public void decrement() {
        if (this.enabled) {
            --this.remaining;
        }

    }

    public boolean isLastAttempt() {
        // Example: with maxCount 3, reset followed by two decrements leaves 1, so this returns
        // true. A disabled counter never reports a last attempt.
        return this.enabled && this.remaining <= 1L;
    }

    public void exhaust() {
        this.remaining = 0L;
        this.count = this.resetCount + 1L;
    }

    public void restart() {
        this.reset();
    }

    public void increment() {
        ++this.count;
    }

    public void lock() {
        // Unlike exhaust, leaves remaining untouched. With resetCount 2, count becomes 3 and
        // isExhausted returns true.
        this.count = this.resetCount + 1L;
    }

    public boolean isExhausted() {
        return this.count > this.resetCount;
    }

    public String getName() {
        return this.name;
    }

    public String getLocalizedName() {
        return Msg.createMsg(this.name).toString();
    }
}
