package unnamed;

/** Whether an event has taken the controls. */
public final class Controller {
    public static boolean active;
}
