// Replacement of the maker's framework class, written for this project from its callers.
package lib.thread;

public class VBIThread
    extends Thread {

    /** Thread priority at the given percentage between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY. */
    public static int ThreadPriorityPercentageGet(double an_percentage) {
        return Thread.MIN_PRIORITY + (int) Math.round((Thread.MAX_PRIORITY - Thread.MIN_PRIORITY) * an_percentage / 100);
    }
}
