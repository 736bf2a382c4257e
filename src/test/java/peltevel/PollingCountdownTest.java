/*
 * Runs a PollingCountdown on its own thread against four StringItems and checks them by timing.
 * The countdown text must read whole seconds as it goes. Once the thread ends, the processing item
 * shows the processing message and the countdown reads ten seconds, while the submitting item
 * stays empty.
 */
package peltevel;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import unnamed.Host;

public class PollingCountdownTest {

    @Test
    public void countsWholeSecondsAndSaysTheOrderIsProcessedAfterTen() throws Exception {
        Host.start(false);
        StringItem countdown = new StringItem(null, "");
        StringItem processing = new StringItem(null, "");
        StringItem submitting = new StringItem(null, "");
        StringItem recharge = new StringItem(null, "");
        Thread polling = new Thread(new PollingCountdown(countdown, new OrderTask(10800L, OrderTask.UNPAID), processing,
                submitting, recharge));
        polling.start();
        // The 200 ms offset keeps each read between two whole seconds, so the text is 0秒 at 0.2 s
        // and 2秒 at 2.2 s.
        Thread.sleep(200L);
        assertEquals("0秒", countdown.getText());
        Thread.sleep(2000L);
        assertEquals("2秒", countdown.getText());
        assertEquals("", processing.getText());
        // join returns only when the countdown's run ends, so the processing message must have
        // been set by then.
        polling.join();
        assertEquals("正在处理订单...", processing.getText());
        assertEquals("10秒", countdown.getText());
        assertEquals("", submitting.getText());
    }
}
