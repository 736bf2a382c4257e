/*
 * Stand-in for the billing SDK, not the SDK: an order that settles by itself a second after it
 * is placed, with the answer PayManager gives (unpaid unless a test sets it).
 */
package peltevel;

final class OrderTask {
    static final int UNPAID = 0;
    static final int PAID = 1;
    private final long settlesAt;
    private final int answer;

    OrderTask(long pendingMillis, int answer) {
        this.settlesAt = System.currentTimeMillis() + pendingMillis;
        this.answer = answer;
    }

    /** -1 while the order is pending, then UNPAID or PAID. */
    static int getStatus(OrderTask task) {
        return System.currentTimeMillis() < task.settlesAt ? -1 : task.answer;
    }
}
