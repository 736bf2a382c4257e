/*
 * Runs as a polling loop that updates a seconds counter and three stage labels while the order
 * task's status stays at -1, and returns as soon as that status changes.
 */
package peltevel;

import javax.microedition.lcdui.StringItem;

final class PollingCountdown implements Runnable {
    private final StringItem countdownLabel;
    private final OrderTask task;
    private final StringItem processingLabel;
    private final StringItem submittingLabel;
    private final StringItem rechargeLabel;

    PollingCountdown(StringItem countdownLabel,
                     OrderTask task,
                     StringItem processingLabel,
                     StringItem submittingLabel,
                     StringItem rechargeLabel) {
        this.countdownLabel = countdownLabel;
        this.task = task;

        this.processingLabel = processingLabel;
        this.submittingLabel = submittingLabel;
        this.rechargeLabel = rechargeLabel;
    }

    public final void run() {
        int iteration = 0;
        int lastCountdown = 0;
        countdownLabel.setText(lastCountdown + "\u79d2");
        // Poll every 50 ms until the task reports a status; 20 ticks make one second
        while (OrderTask.getStatus(task) == -1) {
            // Each stage label is set exactly once, at ticks 200, 400 and 600, which is after 10,
            // 20 and 30 seconds at 50 ms per tick.
            if (iteration == 200) {
                processingLabel.setText("\u6b63\u5728\u5904\u7406\u8ba2\u5355...");
            } else if (iteration == 400) {
                submittingLabel.setText("\u6b63\u5728\u63d0\u4ea4\u8ba2\u5355...");
            } else if (iteration == 600) {
                rechargeLabel.setText("\u7b49\u5019\u5145\u503c\u5b8c\u6210...");
            }
            iteration += 1;
            // Integer division turns ticks into whole seconds: iteration 39 gives 1 and 40 gives
            // 2, so the label is rewritten once every 20 ticks.
            int currentCountdown = iteration / 20;
            if (currentCountdown != lastCountdown) {
                lastCountdown = currentCountdown;
                countdownLabel.setText(lastCountdown + "\u79d2");
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
