/*
 * Stand-in for the billing SDK, not the SDK: the SDK itself is not part of this project. Its
 * purchases always answer unpaid unless a test sets PayManager.answerPaid.
 */
package peltevel;

/** What the game asks of the billing SDK. */
public interface PayHandler {

    /** Buys the item at the price; true once paid. */
    boolean purchase(String appId, String channelId, int price, String name, int count);

    /** Ends the application; it does not come back to the game. */
    void exit(String appId);
}
