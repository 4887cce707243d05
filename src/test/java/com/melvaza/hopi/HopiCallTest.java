package com.melvaza.hopi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class HopiCallTest {
    static HopiEchoServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new HopiEchoServer(0, null);
        server.start();
    }

    static HopiContext context(int port) throws HopiException {
        HopiContext ctx = new HopiContext();
        ctx.setServerHostname("localhost");
        ctx.setServerHttpPort(port);
        ctx.useHttp();
        return ctx;
    }

    static void putAscii(HopiBuffer buf, String s) throws HopiException {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        buf.putByteArray(b, b.length, b.length);
    }

    /** A plain call as a stub makes it: the request into the I/O buffer, sent, and the answer read. */
    static void call(HopiContext ctx, String headers, String text, int value) throws HopiException {
        ctx.setInMode();
        HopiBuffer buf = ctx.getInitIoBuf_();
        int length = 8 + text.length();
        putAscii(buf, "POST /hopi HTTP/1.1\r\nHost: localhost\r\n" + headers + "Content-Length: " + length + "\r\n\r\n");
        buf.putText(text, 64);
        buf.putInt(value);
        buf.flip();
        ctx.sendData_(buf);
        ctx.setOutMode();
        ctx.recvData_(buf, false);
        assertEquals(text, buf.getText(64));
        assertEquals(value, buf.getInt());
        assertEquals(buf.limit(), buf.position());
    }

    @Test
    public void callsOnOneConnection() throws HopiException {
        HopiContext ctx = context(server.getLocalPort());
        call(ctx, "", "first", 1);
        assertEquals(HopiContext.IOSTATE_CONNECTED, ctx.getIOstate());
        Socket sock = ctx.sock_chan_.getSocket();
        call(ctx, "", "second", 2);
        assertSame(sock, ctx.sock_chan_.getSocket());
        ctx.dispose();
        assertTrue(sock.isClosed());
    }

    @Test
    public void callsAfterTheServerClosed() throws HopiException {
        HopiContext ctx = context(server.getLocalPort());
        call(ctx, "Connection: close\r\n", "first", 1);
        assertEquals(HopiContext.IOSTATE_DISCONNECTED, ctx.getIOstate());
        call(ctx, "Connection: close\r\n", "second", 2);
        assertEquals(HopiContext.IOSTATE_DISCONNECTED, ctx.getIOstate());
        call(ctx, "", "third", 3);
        assertEquals(HopiContext.IOSTATE_CONNECTED, ctx.getIOstate());
        ctx.dispose();
    }

    @Test
    public void streams() throws HopiException {
        HopiContext ctx = context(server.getLocalPort());
        call(ctx, "", "first", 1);
        // Input stream: the header, then chunks, some two to a write.
        ctx.setInstreamMode();
        HopiBuffer buf = ctx.getInitIoBuf_();
        putAscii(buf, "POST /hopi HTTP/1.1\r\nHost: localhost\r\nTransfer-Encoding: chunked\r\n\r\n");
        buf.flip();
        ctx.sendData_(buf);
        assertEquals(HopiContext.IOSTATE_INSTREAM, ctx.getIOstate());
        for (int i = 0; i < 3; i++) {
            buf = ctx.getInitIoBuf_();
            for (int j = 0; j < i; j++) {
                putAscii(buf, "8\r\n");
                buf.putInt(i);
                buf.putInt(j);
                putAscii(buf, "\r\n");
            }
            putAscii(buf, "4\r\n");
            buf.putInt(-i);
            putAscii(buf, "\r\n");
            buf.flip();
            ctx.sendData_(buf);
        }
        ctx.setOutstreamMode();
        // Output stream: one chunk a call until CONNECTED.
        String read = "";
        for (ctx.recvData_(buf, false); ctx.getIOstate() == HopiContext.IOSTATE_OUTSTREAM; ctx.recvData_(buf, false)) {
            while (buf.position() < buf.limit())
                read += buf.getInt() + " ";
            read += "| ";
        }
        assertEquals(HopiContext.IOSTATE_CONNECTED, ctx.getIOstate());
        assertEquals("0 | 1 0 | -1 | 2 0 | 2 1 | -2 | ", read);
        // The connection stays usable.
        Socket sock = ctx.sock_chan_.getSocket();
        call(ctx, "", "after", 4);
        assertSame(sock, ctx.sock_chan_.getSocket());
        ctx.dispose();
    }
}
