package com.melvaza.hopi;

import static com.melvaza.hopi.HopiFailureTest.assertFails;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HopiContextTest {
    @Test
    public void dataVersionNegotiation() throws HopiException {
        HopiContext ctx = new HopiContext();
        // Versions still unknown on both sides.
        assertFails(5000011, ctx::initDataVersion_);
        ctx.init_(2, 2, 5, 1, 0, HopiContext.ENCODING_BINARY_B, HopiContext.TRANSPORT_HTTP);
        ctx.setServerMinDataVersion_(3);
        ctx.setServerMaxDataVersion_(7);
        ctx.initDataVersion_();
        assertEquals(5, ctx.getDataVersion());
        ctx.setServerMaxDataVersion_(4);
        ctx.initDataVersion_();
        assertEquals(4, ctx.getDataVersion());
        // Server ranges wholly below and wholly above the client's.
        ctx.setServerMinDataVersion_(0);
        ctx.setServerMaxDataVersion_(1);
        assertFails(5000011, ctx::initDataVersion_);
        ctx.setServerMinDataVersion_(6);
        ctx.setServerMaxDataVersion_(9);
        assertFails(5000011, ctx::initDataVersion_);
    }
}
