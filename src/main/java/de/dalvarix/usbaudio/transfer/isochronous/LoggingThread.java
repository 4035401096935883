/*
 * Thread base with a volatile stop flag that requestStop sets, plus a helper that prints error
 * text to standard error.
 */
package de.dalvarix.usbaudio.transfer.isochronous;

public class LoggingThread extends Thread {


    protected volatile boolean stopRequested;

    public void requestStop() {
        this.stopRequested = true;
    }



    protected static void logError(final String msg) {
        System.err.println("Error occurred!!!!");
        System.err.println(msg);
    }

}
