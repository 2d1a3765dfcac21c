package com.torsavik.communications;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.IllegalBlockingModeException;

/**
 * Java face of one native stream handle, kept in stream, where 0 means no open handle. An instance
 * acts as a listening server, a connected client, or a connection returned by accept.
 */
public class TorsavikStream {

    /**
     * Created once per instance, so every getInputStream call returns the same object. Closing it
     * closes the whole native stream, output side included.
     */
    private TorsavikInputStream torsavikInputStream;

    /**
     * Only read() is overridden, so the InputStream array reads fall back to calling read() once
     * per byte, with one native receive each time.
     */
    private class TorsavikInputStream extends InputStream {
        /**
         * Close the stream and any resources associated with it.
         * @throws IOException thrown if close tool has IO problem.
         */
        @Override
        public void close() throws IOException {
            // Calls through the outer helper because a bare close() here would resolve to this
            // inner class's own close() and recurse.
            internalClose();
        }

        /**
         * Reads a single value from the stream.
         * @return the value read, or -1 if no more data is available
         * @throws IOException thrown if the receive fails
         */
        @Override
        public int read() throws IOException {

            // Single-slot array that the native call fills with the received value.
            int[] data = {0};
            int result = do_receive_bytes(stream, data);
            // A positive count means one value arrived. A count of 0 is reported as end of stream
            // (-1), and any negative count as IOException.
            if (result > 0) {
                return data[0];
            } else if (result == 0) {
                return -1;
            }
            throw new IOException("InputStream read() method failed.");
        }

    }

    /**
     * Same single-instance rule as the input wrapper, and closing it also ends input.
     */
    private TorsavikOutputStream torsavikOutputStream;


    /**
     * Only write(byte[]) and write(int) are overridden. write(byte[], int, int) keeps the
     * OutputStream default, which sends each byte through write(int), one native call per byte.
     */
    private class TorsavikOutputStream extends OutputStream {
        /**
         * Close the stream and any resources associated with it.
         *
         * @throws IOException thrown if close tool has IO problem.
         */
        @Override
        public void close() throws IOException {
            internalClose();
        }

        /**
         * Flushes pending send data.
         * @throws IOException thrown if the flush fails
         */
        @Override
        public void flush() throws IOException {
            // A bare flush() here would mean this inner method, so the outer one is reached
            // through internalFlush.
            boolean success = internalFlush();
            if (!success) {
                throw new IOException("OutputStream flush() method failed.");
            }
        }

        @Override
        public void write(byte[] b) throws IOException {
            // Any count below b.length counts as failure, including a negative error code, and
            // raises IOException.
            if (send(b) < b.length) {
                throw new IOException("OutputStream write() method failed.");
            }
        }

        /**
         * Writes a single byte to the stream.
         * @param b the byte to write (low 8 bits are used)
         * @throws IOException thrown if the send fails
         */
        @Override
        public void write(int b) throws IOException {
            // The cast keeps the low 8 bits, e.g. 0x1FF becomes (byte) 0xFF. Anything less than
            // one byte sent raises IOException.
            if (sendByte((byte) b) < 1) {
                throw new IOException("OutputStream write() method failed.");
            }
        }
    }

    /**
     * Lets the inner wrappers reach the outer close(). Closing through either wrapper frees the
     * native handle for both of them.
     */
    private void internalClose() throws IOException {
        close();
    }

    private boolean internalFlush() throws IOException {
        return flush();
    }

    //=====================================
    // implementation starts here
    //=====================================

    private long stream = 0;
    /**
     * Set by every listen and connect overload before the native call. While it is true, the
     * java.io wrappers are refused.
     */
    private boolean nonBlocking = false;
    /** closeAll calls so far, and their number when this stream was opened: if they differ, closeAll freed it. */
    private static int closeAllCount = 0;
    /**
     * The field initializer runs before each constructor body, so a stream made by accept records
     * the count at the moment it is created. listen and connect take a fresh snapshot when they
     * open.
     */
    private int closeAllCountAtOpen = closeAllCount;

    /**
     * Starts with no handle; listen or connect supplies one.
     */
    public TorsavikStream() {
        stream = 0;
        nonBlocking = false;
        torsavikInputStream = new TorsavikInputStream();
        torsavikOutputStream = new TorsavikOutputStream();
    }

    /**
     * Adopts a handle from accept. The new stream always starts blocking, whatever mode the server
     * was opened in.
     */
    private TorsavikStream(long local_stream) {
        stream = local_stream;
        nonBlocking = false;
        torsavikInputStream = new TorsavikInputStream();
        torsavikOutputStream = new TorsavikOutputStream();
    }

    /**
     * The wrappers are handed out only for blocking streams. The check runs on every call, so
     * reopening in another mode changes the answer.
     */
    public InputStream getInputStream() throws IllegalBlockingModeException {
        if (nonBlocking) {
            throw new IllegalBlockingModeException();
        }
        return torsavikInputStream;
    }

    public OutputStream getOutputStream() throws IllegalBlockingModeException {
        if (nonBlocking) {
            throw new IllegalBlockingModeException();
        }
        return torsavikOutputStream;
    }

    static {        // load library
        // Tries java.library.path first. On failure it looks in the directory named by QUARC_DIR
        // for the platform file name, e.g. libtorsavik_communications_jni.so on Linux or
        // torsavik_communications_jni.dll on Windows. If QUARC_DIR is unset the error is dropped,
        // and the first native call throws UnsatisfiedLinkError. A failed System.load escapes the
        // initializer as ExceptionInInitializerError.
        try {
            System.loadLibrary("torsavik_communications_jni");
        } catch (UnsatisfiedLinkError error) {
            String quarc_directory = System.getenv("QUARC_DIR");
            if (quarc_directory != null) {
                File quarc_path = new File(quarc_directory);
                File jni_path = new File(quarc_path, System.mapLibraryName("torsavik_communications_jni"));
                System.load(jni_path.getAbsolutePath());
            }
        }
    }

// flags for poll function

    public enum CharacterFormat {
        /** Sends UTF-8 format on send functions and receives in auto-detect on receive functions. */
        auto,
        /** Stream only accepts UTF-8 format text for read and write */
        utf8,
        /** Stream only accepts UTF-16 format text for read and write */
        utf16,
        /** Stream only accepts UTF-32 format text for read and write */
        utf32
    }

    /**
     * Each flag is a single bit, so a mask combines them with |, e.g. receive | send = 3. Poll
     * results are tested with &.
     */
    public static class PollFlag {

        /** Poll stream for receive */
        public static final int receive             = 1,

        /** Poll stream for send */
                                send                = 2,

        /** Poll server for accept connection - wait for another client to connect */
                                accept              = 4,

        /** Poll client for connection to server - wait for listening server on URI */
                                connect             = 8,

        /** Poll stream for flush */
                                flush               = 128;
    };

// public methods

    /** Opens a server stream connection (ignore this method if a client stream).
     *
     * \param[in] uri                          Fully qualified URI (only scheme and authority are used)
     *
     * \param[in] nonBlocking                  Set true for non-blocking stream and false for blocking stream.
     *
     * \see QUARC SDK documentation for URI schemes
     */
    public void listen(String uri, boolean nonBlocking) throws IOException, URISyntaxException {
        // Mode and closeAll snapshot are recorded before the native call, so they are already set
        // if that call throws.
        this.nonBlocking = nonBlocking;
        closeAllCountAtOpen = closeAllCount;
        // The current handle is passed in, and the returned one replaces it.
        stream = do_stream_listen(stream, uri, nonBlocking);
    }

    /**
     * The URI overloads only convert to text with toString(). The String form does the real work,
     * including the closeAll snapshot.
     */
    public void listen(URI uri, boolean nonBlocking) throws IOException, URISyntaxException {
        this.nonBlocking = nonBlocking;
        listen(uri.toString(), nonBlocking);
    }

    /**
     * Defaults to blocking mode.
     */
    public void listen(String uri) throws IOException, URISyntaxException {
        this.nonBlocking = false;
        listen(uri, false);
    }

    public void listen(URI uri) throws IOException, URISyntaxException {
        this.nonBlocking = false;
        listen(uri.toString(), false);
    }

    /** Opens a client stream connection (ignore this method if a server stream).
     *
     * \param[in] uri                          Fully qualified URI
     *
     * \param[in] nonBlocking                  Set true for non-blocking stream and false for blocking stream.
     *
     * \param[in] sendBufferSize               The send buffer size is only used for sending network UDP packets.
     *                                         A minimum size is automatically handled as based on the operating system.
     *                                         Set unicast connection to 0 for default size, else specify desired size.
     *
     * \param[in] receiveBufferSize            The receive buffer size is only used for receiving UDP packets and is in
     *                                         addition to the send buffer size. Set to 0 for default size, else
     *                                         specify desired size. If the default is too small for incoming UDP
     *                                         packets then it will automatically be increased as needed.
     *
     * \return                                 true on success, or false on error
     *
     * \see QUARC SDK documentation for URI schemes
     */
    public boolean connect(String uri, boolean nonBlocking, int sendBufferSize, int receiveBufferSize) throws IOException, URISyntaxException {
        this.nonBlocking = nonBlocking;
        // Every connect overload ends here, so this is the one place where the closeAll snapshot
        // is taken for clients.
        closeAllCountAtOpen = closeAllCount;
        return do_stream_connect(stream, uri, nonBlocking, sendBufferSize, receiveBufferSize);
    }

    public boolean connect(URI uri, boolean nonBlocking, int sendBufferSize, int receiveBufferSize) throws IOException, URISyntaxException {
        this.nonBlocking = nonBlocking;
        return connect(uri.toString(), nonBlocking, sendBufferSize, receiveBufferSize);
    }

    /**
     * Uses the 8000-byte default send and receive buffer sizes.
     */
    public boolean connect(String uri, boolean nonBlocking) throws IOException, URISyntaxException {
        this.nonBlocking = nonBlocking;
        return connect(uri, nonBlocking, defaultSendBufferSize, defaultReceiveBufferSize);
    }

    public boolean connect(URI uri, boolean nonBlocking) throws IOException, URISyntaxException {
        this.nonBlocking = nonBlocking;
        return connect(uri.toString(), nonBlocking, defaultSendBufferSize, defaultReceiveBufferSize);
    }

    /**
     * Blocking overloads. The success flag from the four-argument form is not passed back to the
     * caller.
     */
    public void connect(String uri, int sendBufferSize, int receiveBufferSize) throws IOException, URISyntaxException {
        this.nonBlocking = false;
        connect(uri, false, sendBufferSize, receiveBufferSize);
    }

    public void connect(URI uri, int sendBufferSize, int receiveBufferSize) throws IOException, URISyntaxException {
        this.nonBlocking = false;
        connect(uri.toString(), false, sendBufferSize, receiveBufferSize);
    }

    public void connect(String uri) throws IOException, URISyntaxException {
        this.nonBlocking = false;
        connect(uri, false, defaultSendBufferSize, defaultReceiveBufferSize);
    }

    public void connect(URI uri) throws IOException, URISyntaxException {
        this.nonBlocking = false;
        connect(uri.toString(), false, defaultSendBufferSize, defaultReceiveBufferSize);
    }

    /** Wait on a server stream to accept a network connection (ignore this method if a client stream).
     *
     * \param[in] sendBufferSize               The send buffer size is only used for sending network UDP packets.
     *                                         A minimum size is automatically handled as based on the operating system.
     *                                         Set unicast connection to 0 for default size, else specify desired size.
     *
     * \param[in] receiveBufferSize            The receive buffer size is only used for receiving UDP packets and is in
     *                                         addition to the send buffer size. Set to 0 for default size, else
     *                                         specify desired size. If the default is too small for incoming UDP
     *                                         packets then it will automatically be increased as needed.
     *
     * \return                                 null on error, else new connection stream
     *
     *  \see QUARC SDK documentation for use of send and receive buffer sizes.
     *
     * \see QUARC SDK documentation for URI schemes
     */
    public TorsavikStream accept(int sendBufferSize, int receiveBufferSize) throws IOException {
        // A 0 handle means the accept failed and maps to null, so callers must check before use.
        long local_stream = do_stream_accept(stream, sendBufferSize, receiveBufferSize);
        if (local_stream == 0) {
            return null;
        }
        return new TorsavikStream(local_stream);
    }

    /**
     * Same null-on-failure rule as above, with the 8000-byte default sizes.
     */
    public TorsavikStream accept() throws IOException {
        return accept(defaultSendBufferSize, defaultReceiveBufferSize);
    }

    /** Enable or disable byte swapping for stream.
     *
     * \param[in] swap                        true - enable byte swapping.
     *                                        false - disable byte swapping.
     *
     * \see QUARC SDK documentation.
     */
    public void setSwapBytes(boolean swap) throws IOException {
        do_stream_set_swap_bytes(stream, swap);
    }

    /** Set the desired character format for a Torsavik stream.
     *
     * \param[in] format                       Desired character format.
     *
     * \see QUARC SDK documentation.
     */
    public void setCharacterFormat(CharacterFormat format) throws IOException {
        // The ordinal is what crosses to native code. The declaration order of CharacterFormat
        // (auto, utf8, utf16, utf32 = 0..3) is therefore part of the contract and must not be
        // changed.
        do_stream_set_character_format(stream, format.ordinal());
    }

    /** Get the current character format for a Torsavik stream.
     *
     * \return                                 The character format of the stream, or auto if invalid stream is given.
     *
     * \see QUARC SDK documentation.
     */
    public CharacterFormat getCharacterFormat() throws IOException {
        int format_ordinal = do_stream_get_character_format(stream);
        // Maps the native value back by ordinal. A value outside 0..3 makes the array index throw
        // ArrayIndexOutOfBoundsException.
        return CharacterFormat.values()[format_ordinal];
    }

    /** Polls a stream to see if it is ready for a particular action.
     *
     * \param[in] timeout                      Time to wait in seconds.  If negative, wait indefinitely until an event.
     *
     * \param[in] flags                        Bitwise mask of items of interest to monitor.
     *
     * \return                                 -1 on error, 0 on timeout, else the flags of items to be acted on.
     *
     * \see QUARC SDK documentation.
     */
    public int poll(double timeout, int flags) throws IOException {
        // timeout is in seconds, e.g. 0.25 waits 250 ms, and a negative value waits without limit.
        // The result carries only the requested bits that are ready.
        return do_stream_poll(stream, timeout, flags);
    }

    /** Extracts and discards input characters from the stream until the number of characters is reached.
     *
     * \param[in] numBytes                     Number of bytes to ignore from the stream.
     *
     * \return                                 Less than 0 on error, 0 on no more characters to extract, else the number
     *                                         of characters extracted.
     *
     * \see QUARC SDK documentation.
     */
    public int ignore(int numBytes) throws IOException {
        return do_stream_ignore(stream, numBytes);
    }

    /** Receive bytes from a stream. Note the byte buffer must have a length greater than zero to receive data.
     *
     * \param[out] buffer                      Output bytes.
     *
     * \return                                 Less than 0 on error, 0 on no more data to get, else the number of bytes
     *                                         read into the buffer.
     *
     * \see QUARC SDK documentation.
     */
    public int receive(byte[] buffer) throws IOException {
        return do_stream_receive_bytes(stream, buffer);
    }

    /** Receive shorts from a stream. Note the short buffer must have a length greater than zero to receive data.
     *
     * \param[out] buffer                      Output shorts.
     *
     * \return                                 Less than 0 on error, 0 on no more data to get, else the number of shorts
     *                                         read into the buffer.
     *
     * \see QUARC SDK documentation.
     */
    public int receive(short[] buffer) throws IOException {
        // The return value counts shorts, not bytes; a full 4-element buffer yields 4. The same
        // holds for the other typed receive and send methods.
        return do_stream_receive_shorts(stream, buffer);
    }

    /** Receive ints from a stream. Note the int buffer must have a length greater than zero to receive data.
     *
     * \param[out] buffer                      Output ints.
     *
     * \return                                 Less than 0 on error, 0 on no more data to get, else the number of ints
     *                                         read into the buffer.
     *
     * \see QUARC SDK documentation.
     */
    public int receive(int[] buffer) throws IOException {
        return do_stream_receive_ints(stream, buffer);
    }

    /** Receive longs from a stream. Note the long buffer must have a length greater than zero to receive data.
     *
     * \param[out] buffer                      Output longs.
     *
     * \return                                 Less than 0 on error, 0 on no more data to get, else the number of longs
     *                                         read into the buffer.
     *
     * \see QUARC SDK documentation.
     */
    public int receive(long[] buffer) throws IOException {
        return do_stream_receive_longs(stream, buffer);
    }

    /** Receive floats from a stream. Note the float buffer must have a length greater than zero to receive data.
     *
     * \param[out] buffer                      Output floats.
     *
     * \return                                 Less than 0 on error, 0 on no more data to get, else the number of floats
     *                                         read into the buffer.
     *
     * \see QUARC SDK documentation.
     */
    public int receive(float[] buffer) throws IOException {
        return do_stream_receive_floats(stream, buffer);
    }

    /** Receive doubles from a stream. Note the double buffer must have a length greater than zero to receive data.
     *
     * \param[out] buffer                      Output doubles.
     *
     * \return                                 Less than 0 on error, 0 on no more data to get, else the number of doubles
     *                                         read into the buffer.
     *
     * \see QUARC SDK documentation.
     */
    public int receive(double[] buffer) throws IOException {
        return do_stream_receive_doubles(stream, buffer);
    }

    /** Receive bytes from a stream prefixed with the byte buffer count.
     * The method receives first a byte count value. If the value is negative the method sets the byte buffer length
     * to the size of the negative value and receives data into the byte buffer. If the value is non-negative the
     * method sets the byte buffer length to the size of the positive value and receives data into the byte buffer.
     *
     * \param[out] buffer                      Output bytes array.
     *
     * \return                                 -2 on error, -1 on negative value received, 0 on no more data to get
     *                                         (positive value received), else number of bytes read into the buffer.
     *
     * \see QUARC SDK documentation.
     */
    public int receiveArray(byte[] buffer) throws IOException {
        // -2 and -1 are both negative, so a plain less-than-zero check cannot tell an error from a
        // received negative count.
        return do_stream_receive_array_bytes(stream, buffer);
    }

    /** Receive shorts from a stream prefixed with the short buffer count.
     * The method receives first a short count value. If the value is negative the method sets the short buffer length
     * to the size of the negative value and receives data into the short buffer. If the value is non-negative the
     * method sets the short buffer length to the size of the positive value and receives data into the short buffer.
     *
     * \param[out] buffer                      Output shorts array.
     *
     * \return                                 -2 on error, -1 on negative value received, 0 on no more data to get
     *                                         (positive value received), else number of shorts read into the buffer.
     *
     * \see QUARC SDK documentation.
     */
    public int receiveArray(short[] buffer) throws IOException {
        return do_stream_receive_array_shorts(stream, buffer);
    }

    /** Receive ints from a stream prefixed with the int buffer count.
     * The method receives first a int count value. If the value is negative the method sets the int buffer length
     * to the size of the negative value and receives data into the int buffer. If the value is non-negative the
     * method sets the int buffer length to the size of the positive value and receives data into the int buffer.
     *
     * \param[out] buffer                      Output ints array.
     *
     * \return                                 -2 on error, -1 on negative value received, 0 on no more data to get
     *                                         (positive value received), else number of ints read into the buffer.
     *
     * \see QUARC SDK documentation.
     */
    public int receiveArray(int[] buffer) throws IOException {
        return do_stream_receive_array_ints(stream, buffer);
    }

    /** Receive longs from a stream prefixed with the long buffer count.
     * The method receives first a long count value. If the value is negative the method sets the long buffer length
     * to the size of the negative value and receives data into the long buffer. If the value is non-negative the
     * method sets the long buffer length to the size of the positive value and receives data into the long buffer.
     *
     * \param[out] buffer                      Output longs array.
     *
     * \return                                 -2 on error, -1 on negative value received, 0 on no more data to get
     *                                         (positive value received), else number of longs read into the buffer.
     *
     * \see QUARC SDK documentation.
     */
    public int receiveArray(long[] buffer) throws IOException {
        return do_stream_receive_array_longs(stream, buffer);
    }

    /** Receive floats from a stream prefixed with the float buffer count.
     * The method receives first a float count value. If the value is negative the method sets the float buffer length
     * to the size of the negative value and receives data into the float buffer. If the value is non-negative the
     * method sets the float buffer length to the size of the positive value and receives data into the float buffer.
     *
     * \param[out] buffer                      Output floats array.
     *
     * \return                                 -2 on error, -1 on negative value received, 0 on no more data to get
     *                                         (positive value received), else number of floats read into the buffer.
     *
     * \see QUARC SDK documentation.
     */
    public int receiveArray(float[] buffer) throws IOException {
        return do_stream_receive_array_floats(stream, buffer);
    }

    /** Receive doubles from a stream prefixed with the double buffer count.
     * The method receives first a double count value. If the value is negative the method sets the double buffer length
     * to the size of the negative value and receives data into the double buffer. If the value is non-negative the
     * method sets the double buffer length to the size of the positive value and receives data into the double buffer.
     *
     * \param[out] buffer                      Output doubles array.
     *
     * \return                                 -2 on error, -1 on negative value received, 0 on no more data to get
     *                                         (positive value received), else number of doubles read into the buffer.
     *
     * \see QUARC SDK documentation.
     */
    public int receiveArray(double[] buffer) throws IOException {
        return do_stream_receive_array_doubles(stream, buffer);
    }

    /** Send bytes using a stream. Note the byte buffer must have a length greater than zero to send data.
     *
     * \param[in] buffer                       Input bytes.
     *
     * \return                                 Number of bytes sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int send(byte[] buffer) throws IOException {
        // May return fewer than buffer.length. Callers that need the whole buffer must check the
        // count, as the output wrapper does.
        return do_stream_send_bytes(stream, buffer);
    }

    /** Send shorts using a stream. Note the short buffer must have a length greater than zero to send data.
     *
     * \param[in] buffer                       Input shorts.
     *
     * \return                                 Number of shorts sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int send(short[] buffer) throws IOException {
        return do_stream_send_shorts(stream, buffer);
    }

    /** Send ints using a stream. Note the int buffer must have a length greater than zero to send data.
     *
     * \param[in] buffer                       Input ints.
     *
     * \return                                 Number of ints sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int send(int[] buffer) throws IOException {
        return do_stream_send_ints(stream, buffer);
    }

    /** Send longs using a stream. Note the long buffer must have a length greater than zero to send data.
     *
     * \param[in] buffer                       Input longs.
     *
     * \return                                 Number of longs sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int send(long[] buffer) throws IOException {
        return do_stream_send_longs(stream, buffer);
    }

    /** Send floats using a stream. Note the float buffer must have a length greater than zero to send data.
     *
     * \param[in] buffer                       Input floats.
     *
     * \return                                 Number of floats sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int send(float[] buffer) throws IOException {
        return do_stream_send_floats(stream, buffer);
    }

    /** Send doubles using a stream. Note the double buffer must have a length greater than zero to send data.
     *
     * \param[in] buffer                       Input doubles.
     *
     * \return                                 Number of doubles sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int send(double[] buffer) throws IOException {
        return do_stream_send_doubles(stream, buffer);
    }

    /** Send bytes from a stream prefixed with the byte buffer count.
     * The method sends first a negative byte count value with the size of the byte buffer being sent.
     *
     * \param[in] buffer                       Input bytes array.
     *
     * \return                                 Number of bytes sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int sendArray(byte[] buffer) throws IOException {
        return do_stream_send_array_bytes(stream, buffer);
    }

    /** Send shorts from a stream prefixed with the short buffer count.
     * The method sends first a negative short count value with the size of the short buffer being sent.
     *
     * \param[in] buffer                       Input shorts array.
     *
     * \return                                 Number of shorts sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int sendArray(short[] buffer) throws IOException {
        return do_stream_send_array_shorts(stream, buffer);
    }

    /** Send ints from a stream prefixed with the int buffer count.
     * The method sends first a negative int count value with the size of the int buffer being sent.
     *
     * \param[in] buffer                       Input ints array.
     *
     * \return                                 Number of ints sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int sendArray(int[] buffer) throws IOException {
        return do_stream_send_array_ints(stream, buffer);
    }

    /** Send longs from a stream prefixed with the long buffer count.
     * The method sends first a negative long count value with the size of the long buffer being sent.
     *
     * \param[in] buffer                       Input longs array.
     *
     * \return                                 Number of longs sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int sendArray(long[] buffer) throws IOException {
        return do_stream_send_array_longs(stream, buffer);
    }

    /** Send floats from a stream prefixed with the float buffer count.
     * The method sends first a negative float count value with the size of the float buffer being sent.
     *
     * \param[in] buffer                       Input floats array.
     *
     * \return                                 Number of floats sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int sendArray(float[] buffer) throws IOException {
        return do_stream_send_array_floats(stream, buffer);
    }

    /** Send doubles from a stream prefixed with the double buffer count.
     * The method sends first a negative double count value with the size of the double buffer being sent.
     *
     * \param[in] buffer                       Input doubles array.
     *
     * \return                                 Number of doubles sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int sendArray(double[] buffer) throws IOException {
        return do_stream_send_array_doubles(stream, buffer);
    }

    /** Send byte using a stream.
     *
     * \param[in] value                        Input byte.
     *
     * \return                                 Number of bytes sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int sendByte(byte value) throws IOException {
        return do_stream_send_byte(stream, value);
    }

    /** Send short using a stream.
     *
     * \param[in] value                        Input short.
     *
     * \return                                 Number of shorts sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int sendShort(short value) throws IOException {
        return do_stream_send_short(stream, value);
    }

    /** Send int using a stream.
     *
     * \param[in] value                        Input int.
     *
     * \return                                 Number of ints sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int sendInt(int value) throws IOException {
        return do_stream_send_int(stream, value);
    }

    /** Send long using a stream.
     *
     * \param[in] value                        Input long.
     *
     * \return                                 Number of longs sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int sendLong(long value) throws IOException {
        return do_stream_send_long(stream, value);
    }

    /** Send float using a stream.
     *
     * \param[in] value                        Input float.
     *
     * \return                                 Number of floats sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int sendFloat(float value) throws IOException {
        return do_stream_send_float(stream, value);
    }

    /** Send double using a stream.
     *
     * \param[in] value                        Input double.
     *
     * \return                                 Number of doubles sent, else negative value on error.
     *
     * \see QUARC SDK documentation.
     */
    public int sendDouble(double value) throws IOException {
        return do_stream_send_double(stream, value);
    }

    /** Flush previous send data to be transmitted.
     *
     * \return                                 true on success, false on error
     *
     * \see QUARC SDK documentation.
     */
    public boolean flush() throws IOException {
        // Also reached from the output wrapper's flush(), which turns false into IOException.
        return do_stream_flush(stream);
    }

    /** Shut down a server-client connection. Ignore if server stream.
     *
     * \see QUARC SDK documentation.
     */
    public void shutdown() throws IOException {
        do_stream_shutdown(stream);
    }

    /** Close the stream specified (this must be the stream obtained by constructor or accepted from a server stream).
     */
    public void close() throws IOException {
        // After closeAll the native side has already freed this handle, so it is dropped here
        // without a second native close on it.
        if (closeAllCountAtOpen != closeAllCount) {
            stream = 0;
        }
        // A 0 handle means never opened or already closed, which makes repeated close calls
        // no-ops.
        if (stream != 0) {
            do_stream_close(stream);
            // Clearing the handle and the mode lets the object be reopened with listen or connect,
            // and makes the java.io wrappers available again.
            stream = 0;
            nonBlocking = false;
        }
    }

    /** Close any Torsavik streams still in use and frees any allocated resources for all streams.
     */
    public void closeAll() throws IOException {
       // Frees every stream in the process, not just this one. The shared counter is bumped
       // afterwards, so every earlier snapshot no longer matches and those streams skip the native
       // call in close().
       do_stream_close_all();
       closeAllCount++;
    }

    /**
     * Finalizers ignore thrown exceptions anyway. close() is a no-op for streams already closed or
     * freed by closeAll.
     */
    @Override
    protected void finalize() {
        try {
            close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Used by the connect and accept overloads that take no buffer sizes.
     */
    private static int defaultSendBufferSize = 8000;
    private static int defaultReceiveBufferSize = 8000;

// JNI utility methods

    private native long    do_stream_listen(long stream, String urlString, boolean nonBlocking) throws IOException;

    private native boolean do_stream_connect(long stream, String urlString, boolean nonBlocking, int send_buffer_size, int receive_buffer_size) throws IOException;

    private native long    do_stream_accept(long stream, int send_buffer_size, int receive_buffer_size) throws IOException;

    private native void    do_stream_set_swap_bytes(long stream, boolean swap_bytes) throws IOException;

    private native void    do_stream_set_character_format(long stream, int characterFormatOrdinal) throws IOException;

    private native int     do_stream_get_character_format(long stream) throws IOException;

    private native int     do_stream_poll(long stream, double timeout, int mask) throws IOException;

    private native int     do_stream_ignore(long stream, int num_bytes) throws IOException;

    private native int     do_stream_receive_bytes(long stream, byte[] b) throws IOException;

    private native int     do_stream_receive_shorts(long stream, short[] data) throws IOException;

    private native int     do_stream_receive_ints(long stream, int[] data) throws IOException;

    private native int     do_stream_receive_longs(long stream, long[] data) throws IOException;

    private native int     do_stream_receive_floats(long stream, float[] data) throws IOException;

    private native int     do_stream_receive_doubles(long stream, double[] data) throws IOException;

    /**
     * Receives one value into data[0] for the input wrapper's read().
     */
    private native int     do_receive_bytes(long stream, int[] data) throws IOException;

    private native int     do_stream_receive_array_bytes(long stream, byte[] data) throws IOException;

    private native int     do_stream_receive_array_shorts(long stream, short[] data) throws IOException;

    private native int     do_stream_receive_array_ints(long stream, int[] data) throws IOException;

    private native int     do_stream_receive_array_longs(long stream, long[] data) throws IOException;

    private native int     do_stream_receive_array_floats(long stream, float[] data) throws IOException;

    private native int     do_stream_receive_array_doubles(long stream, double[] data) throws IOException;

    private native int     do_stream_send_bytes(long stream, byte[] b) throws IOException;

    private native int     do_stream_send_shorts(long stream, short[] data) throws IOException;

    private native int     do_stream_send_ints(long stream, int[] data) throws IOException;

    private native int     do_stream_send_longs(long stream, long[] data) throws IOException;

    private native int     do_stream_send_floats(long stream, float[] data) throws IOException;

    private native int     do_stream_send_doubles(long stream, double[] data) throws IOException;

    private native int     do_stream_send_array_bytes(long stream, byte[] data) throws IOException;

    private native int     do_stream_send_array_shorts(long stream, short[] data) throws IOException;

    private native int     do_stream_send_array_ints(long stream, int[] data) throws IOException;

    private native int     do_stream_send_array_longs(long stream, long[] data) throws IOException;

    private native int     do_stream_send_array_floats(long stream, float[] data) throws IOException;

    private native int     do_stream_send_array_doubles(long stream, double[] data) throws IOException;

    private native int     do_stream_send_byte(long stream, byte value) throws IOException;

    private native int     do_stream_send_short(long stream, short value) throws IOException;

    private native int     do_stream_send_int(long stream, int value) throws IOException;

    private native int     do_stream_send_long(long stream, long value) throws IOException;

    private native int     do_stream_send_float(long stream, float value) throws IOException;

    private native int     do_stream_send_double(long stream, double value) throws IOException;

    private native boolean do_stream_flush(long stream) throws IOException;

    private native void    do_stream_shutdown(long stream) throws IOException;

    private native void    do_stream_close(long stream) throws IOException;

    /**
     * Takes no handle and acts on all streams at once.
     */
    private native void    do_stream_close_all();

}

// [EOF]
