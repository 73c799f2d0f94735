package com.zalvovan.core;

/**
 * The session's state, in the order it passes through them.
 */
public enum SessionStatus {
    NONE, INITIALIZING, INITIALIZED, SIGNING_IN, SIGNED;

    /** Negative when this state comes before the other, 0 when equal, positive after. */
    public int compare(SessionStatus other) {
        // This relies on declaration order, so a new state must be placed where it falls in the
        // sequence.
        return ordinal() - other.ordinal();
    }
}
