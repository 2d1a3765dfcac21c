package com.torsavik.communications;

/**
 * Gives the poll flags QCOMM_ names. Each constant takes its value from TorsavikStream.PollFlag,
 * so the two sets are interchangeable within one poll mask.
 */
public class TorsavikCommunications {

// private

    private long connection = 0;

// protected

    @Override
    protected void finalize() { }

// public

// flags for poll function

    /** Poll stream for receive
     *
     *  \see TorsavikStream.poll()
     */
    public static final int QCOMM_POLL_RECEIVE = TorsavikStream.PollFlag.receive;

    /** Poll stream for send
     *
     *  \see TorsavikStream.poll()
     */
    public static final int QCOMM_POLL_SEND    = TorsavikStream.PollFlag.send;
    
    /** Poll server for accept connection - wait for another client to connect
     *
     *  \see TorsavikStream.poll()
     */
    public static final int QCOMM_POLL_ACCEPT  = TorsavikStream.PollFlag.accept;
    
    /** Poll client for connection to server - wait for listening server on URI
     *
     *  \see TorsavikStream.poll()
     */
    public static final int QCOMM_POLL_CONNECT = TorsavikStream.PollFlag.connect;

}

// [EOF]
