package de.dalvarix.usbaudio.transfer.isochronous;

import android.os.Handler;
import android.os.Message;

public class MessageThread extends Thread {

    /**
     * The handler where to pass messages to upon something noteworthy happening.
     */
    protected Handler handler;

    protected volatile boolean stopRequested;

    public void requestStop() {
        this.stopRequested = true;
    }


    /**
     * Sends msg as the message object. handler must be set before this is called, and the message
     * is handled on the handler's thread.
     */
    protected final void postMessage(final String msg) {
        final Message message = this.handler.obtainMessage();
        message.obj = msg;
        this.handler.sendMessage(message);
    }

}
