package com.melvaza.hopi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.junit.Test;

public class HopiFailureTest {
    interface Call {
        void run() throws HopiException;
    }

    static void assertFails(int id, Call call) {
        try {
            call.run();
            fail("expected " + id);
        }
        catch (HopiException e) {
            assertEquals(id, e.getId());
        }
    }

    /** A loopback server that keeps each connection it accepts and hands it, numbered from 1, to handler. */
    static ServerSocket server(List<Socket> accepted, BiConsumer<Integer, Socket> handler) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket sock = server.accept();
                    accepted.add(sock);
                    int n = accepted.size();
                    Thread conn = new Thread(() -> handler.accept(n, sock));
                    conn.setDaemon(true);
                    conn.start();
                }
            }
            catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** A request of one int whose header gives content_length, sent as a stub sends it, up to setOutMode. */
    static HopiBuffer send(HopiContext ctx, int content_length) throws HopiException {
        ctx.setInMode();
        HopiBuffer buf = ctx.getInitIoBuf_();
        HopiCallTest.putAscii(buf, "POST / HTTP/1.1\r\nContent-Length: " + content_length + "\r\n\r\n");
        buf.putInt(42);
        buf.flip();
        ctx.sendData_(buf);
        ctx.setOutMode();
        return buf;
    }

    @Test(timeout = 10000)
    public void receiveTimeoutIsNotResent() throws Exception {
        List<Socket> accepted = new CopyOnWriteArrayList<>();
        ServerSocket server = server(accepted, (n, sock) -> {});
        HopiContext ctx = HopiCallTest.context(server.getLocalPort());
        ctx.setRecvTimeoutMs(300);
        HopiBuffer buf = send(ctx, 4);
        assertFails(5000069, () -> ctx.recvData_(buf, true));
        Thread.sleep(200);
        assertEquals(1, accepted.size());
        assertEquals(HopiContext.IOSTATE_DISCONNECTED, ctx.getIOstate());
        ctx.dispose();
        server.close();
    }

    @Test(timeout = 10000)
    public void changedTimeoutReachesTheChannel() throws Exception {
        HopiEchoServer echo = new HopiEchoServer(0, null);
        echo.start();
        HopiContext ctx = HopiCallTest.context(echo.getLocalPort());
        HopiBuffer buf = send(ctx, 4);
        ctx.recvData_(buf, false);
        assertEquals(42, buf.getInt());
        // The second request promises more than it sends, so the stand-in waits and never answers.
        ctx.setRecvTimeoutMs(300);
        HopiBuffer sent = send(ctx, 8);
        assertFails(5000069, () -> ctx.recvData_(sent, false));
        ctx.dispose();
    }

    @Test(timeout = 10000)
    public void droppedCallIsResentOnce() throws Exception {
        // Connections 1 and 3 are dropped unanswered, 2 is served.
        List<Socket> accepted = new CopyOnWriteArrayList<>();
        ServerSocket server = server(accepted, (n, sock) -> {
            if (n == 2)
                HopiEchoServer.serve(sock);
            else
                try {
                    sock.close();
                }
                catch (IOException e) {
                }
        });
        HopiContext ctx = HopiCallTest.context(server.getLocalPort());
        HopiBuffer buf = send(ctx, 4);
        ctx.recvData_(buf, true);
        assertEquals(42, buf.getInt());
        assertEquals(2, accepted.size());
        assertEquals(HopiContext.IOSTATE_CONNECTED, ctx.getIOstate());
        ctx.dispose();
        // A call that is not resendable ends with the dropped connection.
        HopiContext ctx2 = HopiCallTest.context(server.getLocalPort());
        HopiBuffer buf2 = send(ctx2, 4);
        assertFails(5000006, () -> ctx2.recvData_(buf2, false));
        assertEquals(3, accepted.size());
        ctx2.dispose();
        server.close();
    }

    @Test(timeout = 10000)
    public void blockedWriteIsClosedByTheTimer() throws Exception {
        List<Socket> accepted = new CopyOnWriteArrayList<>();
        ServerSocket server = server(accepted, (n, sock) -> {});
        HopiContext ctx = HopiCallTest.context(server.getLocalPort());
        ctx.send_timeout_ms_ = 300;
        ctx.setInMode();
        HopiBuffer buf = new HopiBuffer();
        buf.alloc(32 << 20);
        assertFails(5000059, () -> ctx.sendData_(buf));
        // The write was tried once more on a new connection.
        assertEquals(2, accepted.size());
        ctx.dispose();
        server.close();
    }

    @Test
    public void callsInTheWrongState() throws HopiException {
        HopiContext ctx = new HopiContext();
        HopiBuffer buf = ctx.getInitIoBuf_();
        assertFails(5000017, () -> ctx.recvData_(buf, false));
        assertFails(5000020, ctx::setInstreamMode);
        assertFails(5000019, ctx::setOutMode);
        assertFails(5000018, ctx::setOutstreamMode);
        ctx.setIOstate_(HopiContext.IOSTATE_CONNECTED);
        assertFails(5000019, ctx::setOutMode);
        assertFails(5000028, () -> ctx.sendData_(buf));
        assertEquals(HopiContext.IOSTATE_DISCONNECTED, ctx.getIOstate());
        ctx.setIOstate_(HopiContext.IOSTATE_IN);
        assertFails(5000016, () -> ctx.recvData_(buf, false));
        ctx.setIOstate_(HopiContext.IOSTATE_OUT);
        assertFails(5000021, ctx::setInMode);
        ctx.dispose();
    }

    @Test
    public void disposeStopsTheTimers() throws Exception {
        HopiContext[] ctxs = {new HopiContext(), new HopiContext(), new HopiContext()};
        for (HopiContext ctx : ctxs) {
            // A refused send still creates the context's timer.
            ctx.setIOstate_(HopiContext.IOSTATE_CONNECTED);
            assertFails(5000028, () -> ctx.sendData_(ctx.getInitIoBuf_()));
        }
        ctxs[1].dispose();
        ctxs[1].write_timer_.join(2000);
        assertFalse(ctxs[1].write_timer_.isAlive());
        assertTrue(ctxs[0].write_timer_.isAlive() && ctxs[2].write_timer_.isAlive());
        HopiContext.Dispose();
        for (HopiContext ctx : ctxs) {
            ctx.write_timer_.join(2000);
            assertFalse(ctx.write_timer_.isAlive());
        }
    }
}
