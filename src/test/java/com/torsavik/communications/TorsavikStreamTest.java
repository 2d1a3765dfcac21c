/*
 * Tests client and server TorsavikStream pairs over loopback TCP. Each test instance gets its own
 * URI, a listening server, a client and a peer. open() runs listen, connect and accept in that
 * order, and closeStreams closes all three after every test. The class timeout runs each test on a
 * separate thread, so a receive that never returns fails the test instead of hanging the run.
 */
package com.torsavik.communications;

import static com.torsavik.communications.TorsavikCommunications.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.channels.IllegalBlockingModeException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Client and server streams on loopback, through the native stand-in built from stubs/.
 *  A receive left waiting by a broken stream fails its test after the timeout.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TorsavikStreamTest {

    /**
     * Static, so it outlives each test instance. JUnit builds a fresh instance per test, so the
     * first test gets port 18100, the next 18101, and so on, and no two tests in a run listen on
     * the same port.
     */
    private static int nextPort = 18100;

    /**
     * Evaluated once when the instance is built, so the post-increment gives this test its own
     * port.
     */
    private final String uri = "tcpip://localhost:" + nextPort++;
    private final TorsavikStream server = new TorsavikStream();
    private final TorsavikStream client = new TorsavikStream();
    /**
     * Not final and starts as an unconnected stream, so closeStreams has something to close even
     * in tests that never accept, such as anotherSchemeIsRefused.
     */
    private TorsavikStream peer = new TorsavikStream();

    /** Listens, connects a blocking client and accepts it as peer. */
    private void open() throws Exception {
        // The server must listen before the client connects.
        server.listen(uri);
        // The blocking connect returns before accept is called, so the listener has to queue the
        // connection until accept picks it up.
        client.connect(uri);
        peer = server.accept();
    }

    @AfterEach
    void closeStreams() throws IOException {
        // Closes in the order client, peer, server, whichever of them the test actually opened.
        client.close();
        peer.close();
        server.close();
    }

    @Test
    void listenConnectAndAcceptCarryData() throws Exception {
        open();
        TorsavikStream second = new TorsavikStream();
        // Uses the URI overload of connect, which reaches the same listener as the String form.
        second.connect(new URI(uri));
        TorsavikStream secondPeer = server.accept();
        assertNotNull(peer);
        assertNotNull(secondPeer);
        client.sendInt(7);
        client.flush();
        second.sendInt(8);
        second.flush();
        int[] value = new int[1];
        // receive returns the number of elements it filled. The one-slot array is reused for the
        // second peer.
        assertEquals(1, peer.receive(value));
        assertEquals(7, value[0]);
        assertEquals(1, secondPeer.receive(value));
        assertEquals(8, value[0]);
        second.close();
        secondPeer.close();
    }

    @Test
    void arraysOfEachTypeArriveWithSignAndWidth() throws Exception {
        open();
        byte[] bytes = {-128, 127, -1};
        short[] shorts = {Short.MIN_VALUE, 32767, -2};
        int[] ints = {-70000, 1 << 20, Integer.MIN_VALUE};
        long[] longs = {-(1L << 40), Long.MAX_VALUE};
        float[] floats = {-1.5f, 3e20f};
        double[] doubles = {-2.25, 1e300};
        // send returns an element count, not a byte count, so three shorts report 3.
        assertEquals(3, client.send(bytes));
        assertEquals(3, client.send(shorts));
        assertEquals(3, client.send(ints));
        assertEquals(2, client.send(longs));
        assertEquals(2, client.send(floats));
        assertEquals(2, client.send(doubles));
        assertTrue(client.flush());

        byte[] b = new byte[3];
        short[] s = new short[3];
        int[] i = new int[3];
        long[] l = new long[2];
        float[] f = new float[2];
        double[] d = new double[2];
        // Each receive mirrors a send in element type and length, in the same order, and the
        // values come back with sign and width intact.
        assertEquals(3, peer.receive(b));
        assertEquals(3, peer.receive(s));
        assertEquals(3, peer.receive(i));
        assertEquals(2, peer.receive(l));
        assertEquals(2, peer.receive(f));
        assertEquals(2, peer.receive(d));
        assertArrayEquals(bytes, b);
        assertArrayEquals(shorts, s);
        assertArrayEquals(ints, i);
        assertArrayEquals(longs, l);
        assertArrayEquals(floats, f);
        assertArrayEquals(doubles, d);
    }

    @Test
    void singleValuesArrive() throws Exception {
        open();
        assertEquals(1, client.sendByte((byte) -5));
        assertEquals(1, client.sendShort((short) -300));
        assertEquals(1, client.sendInt(-70000));
        assertEquals(1, client.sendLong(-(1L << 40)));
        assertEquals(1, client.sendFloat(-1.5f));
        assertEquals(1, client.sendDouble(1e300));
        client.flush();

        byte[] b = new byte[1];
        short[] s = new short[1];
        int[] i = new int[1];
        long[] l = new long[1];
        float[] f = new float[1];
        double[] d = new double[1];
        peer.receive(b);
        peer.receive(s);
        peer.receive(i);
        peer.receive(l);
        peer.receive(f);
        peer.receive(d);
        assertEquals(-5, b[0]);
        assertEquals(-300, s[0]);
        assertEquals(-70000, i[0]);
        assertEquals(-(1L << 40), l[0]);
        assertEquals(-1.5f, f[0]);
        assertEquals(1e300, d[0]);
    }

    @Test
    void countPrefixedArraysStoreWhatFits() throws Exception {
        open();
        // sendArray writes a count before the elements, and its return value is the element count,
        // 3 here, not counting the prefix.
        assertEquals(3, client.sendArray(new int[] {1, -2, 1 << 20}));
        assertEquals(5, client.sendArray(new double[] {1, 2, 3, 4, 5}));
        client.sendInt(99);
        client.flush();

        int[] ints = new int[5];
        // The prefix says 3 and the buffer holds 5, so 3 are stored and slots 3 and 4 keep their
        // zeros.
        assertEquals(3, peer.receiveArray(ints));
        assertArrayEquals(new int[] {1, -2, 1 << 20, 0, 0}, ints);
        double[] doubles = new double[2];
        // The prefix says 5 but only 2 fit. The 3 extra doubles are consumed all the same, because
        // the next receive yields 99.
        assertEquals(2, peer.receiveArray(doubles));
        assertArrayEquals(new double[] {1, 2}, doubles);
        int[] next = new int[1];
        assertEquals(1, peer.receive(next));
        assertEquals(99, next[0]);
    }

    @Test
    void dataIsSeenOnlyAfterFlush() throws Exception {
        open();
        client.sendInt(1);
        // The int is still buffered, so a 0.2 poll finds nothing and returns 0.
        assertEquals(0, peer.poll(0.2, QCOMM_POLL_RECEIVE));
        assertTrue(client.flush());
        // After flush, poll returns the requested bit once data is ready.
        assertEquals(QCOMM_POLL_RECEIVE, peer.poll(5, QCOMM_POLL_RECEIVE));
    }

    @Test
    void pollReportsAcceptAndConnectOnNonBlockingStreams() throws Exception {
        // With a non-blocking listener, accept returns null when no connection is pending.
        server.listen(uri, true);
        assertNull(server.accept());
        client.connect(uri, true);
        // Each poll returns the bit it asked for once that event is ready.
        assertEquals(QCOMM_POLL_ACCEPT, server.poll(5, QCOMM_POLL_ACCEPT));
        assertEquals(QCOMM_POLL_CONNECT, client.poll(5, QCOMM_POLL_CONNECT));
        peer = server.accept();
        assertNotNull(peer);
    }

    @Test
    void ignoreDiscardsBytes() throws Exception {
        open();
        client.send(new byte[] {1, 2, 3, 4, 5});
        client.flush();
        // ignore returns how many bytes it skipped, so the next receive starts at the fourth byte.
        assertEquals(3, peer.ignore(3));
        byte[] rest = new byte[2];
        assertEquals(2, peer.receive(rest));
        assertArrayEquals(new byte[] {4, 5}, rest);
    }

    @Test
    void swappedBytesArriveReversedUnlessThePeerSwapsToo() throws Exception {
        open();
        // Only the client swaps, so the first 0x01020304 arrives as 0x04030201. Once the peer
        // swaps too, the second arrives unchanged. The short array and its count prefix are
        // swapped on both sides as well, so {1, 2} comes back intact.
        client.setSwapBytes(true);
        client.sendInt(0x01020304);
        client.sendInt(0x01020304);
        client.sendArray(new short[] {1, 2});
        client.flush();
        int[] value = new int[1];
        peer.receive(value);
        assertEquals(0x04030201, value[0]);
        peer.setSwapBytes(true);
        peer.receive(value);
        assertEquals(0x01020304, value[0]);
        short[] shorts = new short[2];
        assertEquals(2, peer.receiveArray(shorts));
        assertArrayEquals(new short[] {1, 2}, shorts);
    }

    @Test
    void characterFormatIsKeptPerStream() throws Exception {
        open();
        // The format belongs to each stream: the peer and a new stream both stay at auto.
        client.setCharacterFormat(TorsavikStream.CharacterFormat.utf16);
        assertEquals(TorsavikStream.CharacterFormat.utf16, client.getCharacterFormat());
        assertEquals(TorsavikStream.CharacterFormat.auto, peer.getCharacterFormat());
        assertEquals(TorsavikStream.CharacterFormat.auto, new TorsavikStream().getCharacterFormat());
    }

    @Test
    void inputAndOutputStreamViews() throws Exception {
        open();
        OutputStream out = client.getOutputStream();
        out.write(new byte[] {1, (byte) 200});
        out.write(65);
        out.flush();
        InputStream in = peer.getInputStream();
        assertEquals(1, in.read());
        // InputStream.read returns an unsigned value from 0 to 255, so the byte sent as (byte) 200
        // reads back as 200.
        assertEquals(200, in.read());
        assertEquals(65, in.read());
        client.close();
        // When the client closes, the peer's poll reports it ready to receive, and read then
        // returns -1 for end of stream.
        assertEquals(QCOMM_POLL_RECEIVE, peer.poll(5, QCOMM_POLL_RECEIVE));
        assertEquals(-1, in.read());

        TorsavikStream nonBlocking = new TorsavikStream();
        nonBlocking.connect(uri, true);
        // Non-blocking streams refuse both stream views.
        assertThrows(IllegalBlockingModeException.class, nonBlocking::getInputStream);
        assertThrows(IllegalBlockingModeException.class, nonBlocking::getOutputStream);
        nonBlocking.close();
    }

    @Test
    void shutdownEndsThePeersReceive() throws Exception {
        open();
        // After shutdown, the peer receives 0 elements instead of an exception.
        client.shutdown();
        assertEquals(QCOMM_POLL_RECEIVE, peer.poll(5, QCOMM_POLL_RECEIVE));
        assertEquals(0, peer.receive(new int[1]));
    }

    @Test
    void closeAllClosesEveryStream() throws Exception {
        open();
        // closeAll reaches beyond the client: the peer's receive then throws, and the listener no
        // longer accepts new connections.
        client.closeAll();
        client.close();
        assertThrows(IOException.class, () -> peer.receive(new int[1]));
        assertThrows(IOException.class, () -> new TorsavikStream().connect(uri));
    }

    @Test
    void anotherSchemeIsRefused() {
        // A URI with any scheme other than tcpip makes listen throw IOException.
        assertThrows(IOException.class, () -> server.listen("shmem://localhost:18099"));
    }

    @Test
    void nonBlockingReceiveWaitsForTheWholeArray() throws Exception {
        server.listen(uri);
        client.connect(uri, true);
        peer = server.accept();
        int[] values = new int[2];
        // A non-blocking receive returns a negative value until the whole array is available, even
        // when one of the two ints has already arrived.
        assertTrue(client.receive(values) < 0);
        peer.sendInt(5);
        peer.flush();
        assertEquals(QCOMM_POLL_RECEIVE, client.poll(5, QCOMM_POLL_RECEIVE));
        assertTrue(client.receive(values) < 0);
        peer.sendInt(6);
        peer.flush();
        int received = -1;
        // Retries every 10 ms for at most about 5 seconds, which stays inside the 10-second class
        // timeout.
        for (int tries = 0; tries < 500 && received < 0; tries++) {
            Thread.sleep(10);
            received = client.receive(values);
        }
        assertEquals(2, received);
        assertArrayEquals(new int[] {5, 6}, values);
    }
}

// [EOF]
