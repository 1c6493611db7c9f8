/*
 * Named integer codes held as static constants, with no instance state, so that other code can
 * refer to these values by name.
 */
package com.mimebex.guardpatrol;

public class ContactIdEvent {
    public static final int PATROL_CYCLE = 400;
    public static final int MISSED_PATROL = 354;
    public static final int OVERDUE_CHECKPOINT = 102;
    public static final int PANIC = 120;
    public static final int Q_EVENT = 1;
    public static final int Q_RESTORE = 3;
    public static final int CHECKPOINT_SEQ = 380;
    public static final int LATE_SHIFT = 453;
    public static final int CLOCK_IN_OUT = 401;
    public static final int GENERAL_INCIDENT = 607;
}
