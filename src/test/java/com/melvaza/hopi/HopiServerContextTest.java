/*
 * Checks how HopiServerContext forwards calls to the HopiSkel and HopiFormal it is given, using
 * one EchoSkel object for both, and that the server logger reaches a console appender. The
 * skeleton counts its receives, derives its argument from that count and can move the context's IO
 * state. This lets the test follow what recvArgs and sendArgs return in plain and streamed input,
 * and how the chunk counters move.
 */
package com.melvaza.hopi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.junit.Test;

public class HopiServerContextTest {
    /** A skeleton as the generated server code would hand in: it echoes one int argument. */
    static class EchoSkel implements HopiSkel, HopiFormal {
        /**
         * Each recv sets it to ten times the running receive count, and the return value adds one,
         * so receive n yields 10n+1.
         */
        int arg;
        int recvs;
        boolean ok = true;
        /**
         * The IO state that recv moves the context to, unless the context is in IOSTATE_IN.
         */
        int state_after_recv = HopiContext.IOSTATE_INSTREAM;

        public boolean skel(HopiServerContext sc) { return recv(sc) && send(sc); }
        public boolean recv(HopiServerContext sc) {
            arg = ++recvs * 10;
            if (sc.getIOstate() != HopiContext.IOSTATE_IN)
                sc.setIOstate(state_after_recv);
            return ok;
        }
        public boolean send(HopiServerContext sc) { return ok; }
        public void init() {}
        public Object getReturnValObj() { return Integer.valueOf(arg + 1); }
    }

    @Test
    public void skeletonAndFormal() {
        EchoSkel skel = new EchoSkel();
        HopiServerContext sc = new HopiServerContext();
        sc.setHopiSkel(skel);
        sc.setHopiFormal(skel);

        // Plain call: the skeleton's results are returned.
        sc.setIOstate(HopiContext.IOSTATE_IN);
        assertTrue(sc.recvArgs());
        // First receive: arg is 10, so 11.
        assertEquals(Integer.valueOf(11), sc.getReturnValObj());
        assertTrue(sc.sendArgs());
        skel.ok = false;
        assertFalse(sc.recvArgs());
        assertFalse(sc.sendArgs());
        // Failed sends are not counted; receives are.
        assertEquals(1, sc.output_chunk_count_);
        assertEquals(2, sc.getInputChunkCount());

        // Streamed input: true while the state stays INSTREAM, whatever recv returned.
        sc.setIOstate(HopiContext.IOSTATE_INSTREAM);
        // recv still returns false here, yet recvArgs reports true because the state remains
        // INSTREAM.
        assertTrue(sc.recvArgs());
        skel.state_after_recv = HopiContext.IOSTATE_OUT;
        skel.ok = true;
        // Now recv succeeds but moves the state to OUT, so recvArgs reports false and the streamed
        // input ends.
        assertFalse(sc.recvArgs());
        // Fourth receive overall: arg is 40, so 41.
        assertEquals(Integer.valueOf(41), sc.getReturnValObj());
    }

    @Test
    public void serverLogGoesToTheConsole() {
        Logger log = HopiServer.log;
        assertEquals("HopiServer", log.getName());
        // The console appender is looked for on the root logger, which the HopiServer logger's
        // output passes through.
        assertTrue(Collections.list(Logger.getRootLogger().getAllAppenders()).stream()
                   .anyMatch(a -> a instanceof ConsoleAppender));
        log.info("server log");
    }
}
