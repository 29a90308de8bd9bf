/*
 * Checked exception raised by TimedOutList when it is full.
 */
package meldevel.gateway.core.queue;

public class TimedoutException extends Exception {

    public TimedoutException(String string) {
        super(string);
    }
}
