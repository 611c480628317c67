/* Stand-in for Media3's Timeline, which no registry here serves: a list of periods, each with its position in the window. */
package androidx.media3.common;

/**
 * Concrete here; Media3's Timeline is abstract.
 */
public class Timeline {
    private final long[] periodPositionsInWindowMs;

    public Timeline(long... periodPositionsInWindowMs) {
        this.periodPositionsInWindowMs = periodPositionsInWindowMs;
    }

    public boolean isEmpty() {
        return periodPositionsInWindowMs.length == 0;
    }

    public Period getPeriod(int periodIndex, Period period) {
        period.positionInWindowMs = periodPositionsInWindowMs[periodIndex];
        return period;
    }

    public static class Period {
        long positionInWindowMs;

        public Period() {
        }

        public long getPositionInWindowMs() {
            return positionInWindowMs;
        }
    }
}
