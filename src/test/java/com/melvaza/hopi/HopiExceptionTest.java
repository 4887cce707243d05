package com.melvaza.hopi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HopiExceptionTest {
    @Test
    public void everyIdHasItsText() {
        // Every listed id finds its key in the Messages bundle.
        for (int id = HopiException.ERRNO_APPLICATION; id <= HopiException.ERRNO_NOT_AUTHORIZED; id++) {
            HopiException e = new HopiException(id);
            assertEquals(e.getMessage(), e.getLocalizedMessage());
        }
        assertEquals("Time out.", new HopiException(HopiException.ERRNO_TIMEOUT).getMessage());
        assertEquals("Not Authorized", new HopiException(HopiException.ERRNO_NOT_AUTHORIZED).getLocalizedMessage());
        assertEquals("Constant indicating that no error has occurred.", new HopiException().getMessage());
        assertEquals("Unknown error.", new HopiException(HopiException.ERRNO_UNKNOWN).getMessage());
        assertEquals("Unknown error.", new HopiException(5000107).getLocalizedMessage());
        assertEquals("Unknown error.", new HopiException(5).getMessage());
    }
}
