package com.dalmeria.inevent.content;

/**
 * A schedule item (Lecture or Meeting), ordered by its begin time.
 */
public abstract class SortableModel extends AbstractModel implements Comparable<SortableModel> {

    /** Begin time in epoch milliseconds. */
    protected abstract long getBeginMillis();

    @Override
    public int compareTo(SortableModel other) {
        long a = getBeginMillis();
        long b = other.getBeginMillis();
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}
