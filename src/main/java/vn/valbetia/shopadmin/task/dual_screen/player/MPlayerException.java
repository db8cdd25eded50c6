/*
 * Checked exception for player failures, built from a message, a cause, or both.
 */
package vn.valbetia.shopadmin.task.dual_screen.player;

public class MPlayerException extends Exception {

    public MPlayerException(String message) {
        super(message);
    }

    public MPlayerException(String message, Throwable cause) {
        super(message, cause);
    }

    public MPlayerException(Throwable cause) {
        super(cause);
    }
}
