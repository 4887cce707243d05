/*
 * Drives HopiHttp.getHttpMessageChunk against a scripted loopback peer and checks how it parses an
 * HTTP response into a HopiBuffer and a HopiMessageInfo. The peer helper binds a one-connection
 * server socket and writes the scripted parts from a daemon thread, pausing between them so the
 * reader sees a response split across reads. Each test then reads, steers follow-up reads of the
 * same message through info.vchunk_count, and asserts the body window of the buffer and the flags
 * the parser set. The malformed cases expect each read to fail with a given id.
 */
package com.melvaza.hopi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HopiHttpTest {
    /** A channel to a loopback peer that sends the given parts, with a pause between them. */
    static HopiChannel peer(String... parts) throws Exception {
        // Port 0 lets the OS pick a free port; the socket is bound before the thread starts, so
        // the channel built below can connect at once.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Try-with-resources closes both sockets when the script ends, and any exception,
            // including the client closing first, just ends the thread.
            try (ServerSocket s = server; Socket sock = s.accept()) {
                for (String part : parts) {
                    sock.getOutputStream().write(part.getBytes(StandardCharsets.ISO_8859_1));
                    sock.getOutputStream().flush();
                    // The pause makes each part likely to arrive in its own read, so headers and
                    // bodies arrive split, as in "Content-Len" then "gth: 26".
                    Thread.sleep(50);
                }
                // Half-closing gives the reader end of stream, and draining input keeps the socket
                // open until the client closes its own side.
                sock.shutdownOutput();
                InputStream in = sock.getInputStream();
                while (in.read() >= 0)
                    ;
            }
            catch (Exception e) {
            }
        });
        // As a daemon, a peer still blocked in accept or read does not keep the JVM alive after
        // the tests.
        t.setDaemon(true);
        t.start();
        return new HopiChannel("localhost", server.getLocalPort(), 5000, null, false);
    }

    static HopiBuffer buffer() {
        HopiBuffer buf = new HopiBuffer();
        buf.alloc(16);
        return buf;
    }

    static String body(HopiBuffer buf) {
        // The body is the window from position to limit of raw_buf, decoded as ISO-8859-1 so each
        // byte maps to one char.
        return new String(buf.raw_buf, buf.position(), buf.limit() - buf.position(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void contentLengthResponse() throws Exception {
        // The header name is split across the first two parts and the 26-byte body across the last
        // two, so one call must assemble both.
        HopiChannel chan = peer("HTTP/1.1 200 OK\r\nContent-Len", "gth: 26\r\n\r\nabcdefghijklm", "nopqrstuvwxyz");
        HopiBuffer buf = buffer();
        HopiMessageInfo info = new HopiMessageInfo();
        assertTrue(HopiHttp.getHttpMessageChunk(chan, buf, info));
        assertEquals("abcdefghijklmnopqrstuvwxyz", body(buf));
        assertEquals(26, info.ipc.content_length);
        // Only header lines are counted, not the status line, so one here.
        assertEquals(1, info.hdr_count);
        assertTrue(info.is_http_1_1);
        assertTrue(info.ipc.is_keep_alive);
        assertFalse(info.ipc.is_send_FIN || info.ipc.is_chunked || info.is_hopi_stream);
        // A stream read of a response that was not chunked has nothing more.
        info.vchunk_count = 1;
        assertTrue(HopiHttp.getHttpMessageChunk(chan, buf, info));
        assertEquals(0, info.ipc.content_length);
        // Then the peer closes: false, and no time-out.
        info.vchunk_count = 0;
        // Clearing the buffer and zeroing vchunk_count starts a new response, but the peer has
        // already shut down its output.
        buf.clear();
        assertFalse(HopiHttp.getHttpMessageChunk(chan, buf, info));
        assertFalse(info.recv_timed_out);
    }

    @Test
    public void chunkedResponseChunkByChunk() throws Exception {
        // Sizes are hex: 5 covers "hello" and 1A is 26, with a ";x=y" extension to skip; the
        // 26-byte chunk spans both parts, then the zero chunk and an empty trailer end the
        // message.
        HopiChannel chan = peer("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n1A;x=y\r\nabcdefghij",
                                "klmnopqrstuvwxyz\r\n0\r\n\r\n");
        HopiBuffer buf = buffer();
        HopiMessageInfo info = new HopiMessageInfo();
        assertTrue(HopiHttp.getHttpMessageChunk(chan, buf, info));
        // A chunked response is flagged as a stream, and each call hands back one chunk as the
        // body.
        assertTrue(info.is_hopi_stream);
        assertEquals("hello", body(buf));
        info.vchunk_count++;
        assertTrue(HopiHttp.getHttpMessageChunk(chan, buf, info));
        assertEquals("abcdefghijklmnopqrstuvwxyz", body(buf));
        info.vchunk_count++;
        // The zero chunk still reads as true, with content_length 0 marking the end.
        assertTrue(HopiHttp.getHttpMessageChunk(chan, buf, info));
        assertEquals(0, info.ipc.content_length);
    }

    @Test
    public void connectionClose() throws Exception {
        HopiMessageInfo info = new HopiMessageInfo();
        // On HTTP/1.1, "Connection: close" sets is_send_FIN and clears keep-alive.
        assertTrue(HopiHttp.getHttpMessageChunk(peer("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: 0\r\n\r\n"),
                                                buffer(), info));
        assertTrue(info.ipc.is_send_FIN);
        assertFalse(info.ipc.is_keep_alive);
        assertTrue(HopiHttp.getHttpMessageChunk(peer("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n"), buffer(), info));
        assertFalse(info.is_http_1_1);
        assertTrue(info.ipc.is_send_FIN);
        // An explicit keep-alive on HTTP/1.0 clears is_send_FIN, even though the previous parse on
        // this same info had set it.
        assertTrue(HopiHttp.getHttpMessageChunk(peer("HTTP/1.0 200 OK\r\nConnection: keep-alive\r\n\r\n"), buffer(), info));
        assertFalse(info.ipc.is_send_FIN);
    }

    /**
     * Each refused response gets its own peer and a fresh buffer and info.
     */
    static void assertRefused(int id, String response) throws Exception {
        HopiChannel chan = peer(response);
        HopiFailureTest.assertFails(id, () -> HopiHttp.getHttpMessageChunk(chan, buffer(), new HopiMessageInfo()));
    }

    @Test
    public void malformedResponses() throws Exception {
        // A non-HTTP status line, a header without a colon, and a non-numeric or negative
        // Content-Length all fail with the same id.
        assertRefused(5000045, "SSH-2.0-OpenSSH\r\n\r\n");
        assertRefused(5000045, "HTTP/1.1 200 OK\r\nno colon here\r\n\r\n");
        assertRefused(5000045, "HTTP/1.1 200 OK\r\nContent-Length: many\r\n\r\n");
        assertRefused(5000045, "HTTP/1.1 200 OK\r\nContent-Length: -1\r\n\r\n");
        // A well-formed response with a non-200 status fails with its own id.
        assertRefused(5000010, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n");
        // A chunk size that is not hex, or is negative, fails with another id.
        assertRefused(5000002, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n");
        assertRefused(5000002, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n-5\r\n");
        // A response with 74 header lines is refused with a separate id.
        assertRefused(5000053, "HTTP/1.1 200 OK\r\n" + "X: y\r\n".repeat(74) + "\r\n");
    }
}
