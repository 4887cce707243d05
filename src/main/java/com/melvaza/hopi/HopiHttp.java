package com.melvaza.hopi;

import java.nio.charset.StandardCharsets;

/**
 * Reads HTTP responses for HopiContext: the status line and headers, then a Content-Length body or
 * one chunk of a chunked body (a Hopi stream) per call.
 */
final class HopiHttp {

    /**
     * Reads the next message, or the next chunk of a stream in progress (info.vchunk_count > 0),
     * from chan into buf, and fills info. On true, buf's position is at the first byte of the body
     * or chunk and its limit at its end; bytes read past that end stay for the next call, up to
     * info.vchunk_cursor. On a time-out or a closed connection returns false, with
     * info.recv_timed_out true only for the time-out.
     */
    static boolean getHttpMessageChunk(HopiChannel chan, HopiBuffer buf, HopiMessageInfo info)
        throws HopiException {
        info.recv_timed_out = false;
        if (info.vchunk_count > 0) {
            // A response that was not chunked has nothing more.
            if (!info.ipc.is_chunked) {
                info.ipc.content_length = 0;
                buf.position(buf.limit());
                return true;
            }
            // The unread bytes after the last chunk and its CRLF move to the front, so a long
            // stream does not grow the buffer.
            int next = info.ipc.entity_offset + info.ipc.content_length + 2;
            System.arraycopy(buf.raw_buf, next, buf.raw_buf, 0, info.vchunk_cursor - next);
            info.vchunk_cursor -= next;
            return readChunk(chan, buf, info, 0);
        }

        int pos = buf.position();
        info.vchunk_cursor = pos;
        info.msg_line_offset = pos;
        int eol = readLine(chan, buf, info, pos);
        if (eol < 0)
            return false;
        // "HTTP/1.0 200 OK" or "HTTP/1.1 200 OK"
        String line = text(buf, pos, eol);
        if (!line.startsWith("HTTP/1.") || line.length() < 12 || line.charAt(8) != ' '
            || (line.charAt(7) != '0' && line.charAt(7) != '1'))
            throw new HopiException(HopiException.ERRNO_MALFORMED_REQUEST);
        info.is_http_1_1 = line.charAt(7) == '1';
        if (!line.startsWith("200", 9))
            throw new HopiException(HopiException.ERRNO_BAD_REQUEST);

        boolean is_close = false, is_keep_alive = false;
        info.hdr_count = 0;
        info.ipc.content_length = 0;
        info.ipc.is_chunked = false;
        for (pos = eol; (eol = readLine(chan, buf, info, pos)) != pos + 2; pos = eol) {
            if (eol < 0)
                return false;
            if (info.hdr_count == info.hdr_line_offset.length)
                throw new HopiException(HopiException.ERRNO_PROFLIGATE_HEADERS);
            info.hdr_line_offset[info.hdr_count++] = pos;
            line = text(buf, pos, eol);
            int colon = line.indexOf(':');
            if (colon <= 0)
                throw new HopiException(HopiException.ERRNO_MALFORMED_REQUEST);
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                try {
                    info.ipc.content_length = Integer.parseInt(value);
                }
                catch (NumberFormatException ex) {
                    info.ipc.content_length = -1;
                }
                if (info.ipc.content_length < 0)
                    throw new HopiException(HopiException.ERRNO_MALFORMED_REQUEST);
            }
            else if (name.equalsIgnoreCase("Transfer-Encoding"))
                info.ipc.is_chunked = value.equalsIgnoreCase("chunked");
            else if (name.equalsIgnoreCase("Connection")) {
                is_close = value.equalsIgnoreCase("close");
                is_keep_alive = value.equalsIgnoreCase("keep-alive");
            }
        }
        info.total_msg_hdr_bytes = eol - info.msg_line_offset;
        info.ipc.is_keep_alive = !is_close && (info.is_http_1_1 || is_keep_alive);
        info.ipc.is_send_FIN = !info.ipc.is_keep_alive;
        info.is_hopi_stream = info.ipc.is_chunked;
        if (info.ipc.is_chunked)
            return readChunk(chan, buf, info, eol);
        return readEntity(chan, buf, info, eol, info.ipc.content_length, 0);
    }

    /**
     * Reads the chunk whose size line starts at pos. The last chunk, of size 0, is read with the
     * trailer lines and the empty line that end it.
     */
    static boolean readChunk(HopiChannel chan, HopiBuffer buf, HopiMessageInfo info, int pos)
        throws HopiException {
        int eol = readLine(chan, buf, info, pos);
        if (eol < 0)
            return false;
        String line = text(buf, pos, eol);
        int ext = line.indexOf(';');
        if (ext >= 0)
            line = line.substring(0, ext);
        line = line.trim();
        int size;
        try {
            size = Integer.parseInt(line, 16);
        }
        catch (NumberFormatException ex) {
            size = -1;
        }
        // parseInt also takes a sign, which a chunk size never has.
        if (size < 0 || Character.digit(line.charAt(0), 16) < 0)
            throw new HopiException(HopiException.ERRNO_BAD_CHUNK_SIZE);
        if (size > 0)
            return readEntity(chan, buf, info, eol, size, 2);
        for (pos = eol; (eol = readLine(chan, buf, info, pos)) != pos + 2; pos = eol)
            if (eol < 0)
                return false;
        return readEntity(chan, buf, info, eol, 0, 0);
    }

    /**
     * Reads until length bytes, and the extra bytes after them, stand at offset; then frames the
     * length bytes between buf's position and limit.
     */
    static boolean readEntity(HopiChannel chan, HopiBuffer buf, HopiMessageInfo info, int offset,
                              int length, int extra)
        throws HopiException {
        int end = offset + length + extra;
        if (info.vchunk_cursor < end && !fill(chan, buf, info, end - info.vchunk_cursor, true))
            return false;
        info.ipc.entity_offset = offset;
        info.ipc.content_length = length;
        buf.limit(offset + length);
        buf.position(offset);
        return true;
    }

    /**
     * Returns the offset just past the CRLF that ends the line starting at pos, reading more as
     * needed, or -1 when the read failed.
     */
    static int readLine(HopiChannel chan, HopiBuffer buf, HopiMessageInfo info, int pos)
        throws HopiException {
        for (int i = pos; ; i++) {
            while (i + 1 >= info.vchunk_cursor)
                if (!fill(chan, buf, info, Math.max(1, buf.capacity() - info.vchunk_cursor), false))
                    return -1;
            if (buf.raw_buf[i] == '\r' && buf.raw_buf[i + 1] == '\n')
                return i + 2;
        }
    }

    /**
     * Reads bytes_desired bytes, or with all_or_nothing false as many as one read gives, after
     * those read so far.
     */
    static boolean fill(HopiChannel chan, HopiBuffer buf, HopiMessageInfo info, int bytes_desired,
                        boolean all_or_nothing)
        throws HopiException {
        buf.limit(buf.capacity());
        buf.position(info.vchunk_cursor);
        int result = chan.readBytes(buf, bytes_desired, all_or_nothing);
        if (result <= 0) {
            info.recv_timed_out = (result == 0);
            return false;
        }
        info.vchunk_cursor += result;
        return true;
    }

    static String text(HopiBuffer buf, int pos, int eol) {
        return new String(buf.raw_buf, pos, eol - 2 - pos, StandardCharsets.ISO_8859_1);
    }
}
