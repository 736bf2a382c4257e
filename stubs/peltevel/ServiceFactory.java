/*
 * Stand-in for the billing SDK's service factory, not the SDK: it hands out one Service.
 */
package peltevel;

public final class ServiceFactory {
    private static final Service SERVICE = new Service();

    public static Service getInstance() {
        return SERVICE;
    }
}
