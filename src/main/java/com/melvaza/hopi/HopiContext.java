package com.melvaza.hopi;

import java.io.File;
import java.io.IOException;

/** Hopi context.

    This is the central access object for Hopi. It holds all of the
    connection-specific parameters for an active Hopi client connection
    to a single server. It can hold only one connection at a time.
*/
public final class HopiContext {
    ///////////////////////////////////////////////////////////////////////////
    // Public declarations, data access
    ///////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////
    // Constants

    /** Initial Hopi context buffer size */
    static final int Initial_io_buf_size = 131072;  // 128 Kbytes

    /** Maximum Hopi context buffer size */
    static final int Max_io_buf_size = 134217728;   // 128 Mbytes

    /** No logging on the server */
    public static final int LOGLEVEL_QUIET = 0;

    /** Only very serious panics are logged on the server */
    public static final int LOGLEVEL_PANIC = 1;

    /** Only real error conditions are logged on the server */
    public static final int LOGLEVEL_ERROR = 2;

    /** Warnings and errors are logged on the server */
    public static final int LOGLEVEL_WARN = 4;

    /** Informational and warning messages logged on the server */
    public static final int LOGLEVEL_INFO = 5;

    /** Debug messages are also logged on the server */
    public static final int LOGLEVEL_DEBUG = 6;

    /** The connection has not been used yet */
    public static final int IOSTATE_UNINITIALIZED = 0x001;

    /** The connection is disconnected */
    public static final int IOSTATE_DISCONNECTED = 0x002;

    /** The connection is connected */
    public static final int IOSTATE_CONNECTED = 0x004;

    /** Input and output mode */
    public static final int IOSTATE_IN_OUT = 0x008;

    /** About to start writing a stream to the server */
    public static final int IOSTATE_IN_INSTREAM = 0x010;

    /** Writing a stream to the server */
    public static final int IOSTATE_INSTREAM = 0x020;

    /** About to start reading a stream from the server */
    public static final int IOSTATE_OUT_OUTSTREAM = 0x040;

    /** Reading a stream from the server */
    public static final int IOSTATE_OUTSTREAM = 0x080;

    /** Input mode, no streaming */
    public static final int IOSTATE_IN = 0x100;

    /** Output mode, no streaming */
    public static final int IOSTATE_OUT = 0x200;


    /** Unknown encoding */
    public static final int ENCODING_UNKNOWN = 0x00;

    /** A NULL byte has no encoding interpretation */
    public static final int ENCODING_NULL  = 0x01;

    /** Char >127 have no encoding interpretation */
    public static final int ENCODING_TEXT  = 0x02;

    /** All 8 bits have full encoding interpretation, UINT32 LSB-first */
    public static final int ENCODING_BINARY_L  = 0x04;

    /** All 8 bits have full encoding interpretation, UINT32 MSB-first */
    public static final int ENCODING_BINARY_B  = 0x08;

    /** The default HTTP port, 8898 */
    public static final int SERVER_DEFAULT_HTTP_PORT = 8898; // not 80 or 8000

    /** The default initial HTTPS port, 8899 */
    public static final int SERVER_DEFAULT_HTTPS_PORT = 8899;  // not 443

    /** Unknown default initial transport mode */
    public static final int TRANSPORT_UNKNOWN = 0;

    /** Default initial transport mode is HTTP */
    public static final int TRANSPORT_HTTP = 1;

    /** Default initial transport mode is HTTPS */
    public static final int TRANSPORT_HTTPS = 2;

    /** Default receive data read timeout 240 seconds */
    public static final int CLIENT_RECV_TIMEOUT_MS = 240000;

    /** Default send data write timeout 240 seconds */
    public static final int CLIENT_SEND_TIMEOUT_MS = 240000;

    /** Default timeout granularity, 100 milliseconds */
    public static final int CLIENT_TIMEOUT_GRAN_MS = 100;


    ///////////////////////////////////////////////////////////////////////////
    // API
    ///////////////////////////////////////////////////////////////////////////

    public HopiContext() {
        // Context versions are set only here. reset() leaves them alone and sets every other
        // version and connection field.
        context_version_ = 0;
        min_context_version_ = 0;
        max_context_version_ = 0;
        rsp_info_.is_request = false;
        log_level_server_pragma_ = LOGLEVEL_QUIET;
        // io_state_ is still 0 here, which matches no IOSTATE_ value, so the disconnect inside
        // reset() sets DISCONNECTED until reset() ends with UNINITIALIZED.
        reset();
    }

    /** This object will be garbage collected
        soon, so make sure that all resources are released.
     */
    public void dispose() {
        // Only a context that has sent data has a timer. It is unlinked from the list shared by
        // all contexts under the static lock, with the head moved when it is first, and then
        // stopped. The connection, if any, is closed.
        if (write_timer_ != null)
            synchronized(write_timer_lock_) {
                if (write_timer_.pred_ != null)
                    write_timer_.pred_.succ_ = write_timer_.succ_;
                else
                    write_timer_head_ = write_timer_.succ_;
                if (write_timer_.succ_ != null)
                    write_timer_.succ_.pred_ = write_timer_.pred_;
                write_timer_.dispose();
            }
        disconnect();
    }

    /** Stops and disposes all timer threads.
     */
    public static void Dispose() {
        // Stops the timer of every context. The list links are left as they are.
        synchronized(write_timer_lock_) {
            for (HopiWriteTimer timer = write_timer_head_; timer != null; timer = timer.succ_)
                timer.dispose();
        }
    }

    /** Returns the maximum data version supported by the Hopi server for the
        current API.

        @return The maximum data version supported by the Hopi server.
    */
    public int getServerMaxDataVersion()
                                          { return max_server_data_version_; }
    /** Returns the minimum data version supported by the Hopi server for the
        current API.

        @return The minimum data version supported by the Hopi server.
    */
    public int getServerMinDataVersion()
                                          { return min_server_data_version_; }
    /** Returns the maximum data version supported by the Hopi client for the
        current API.

        @return The maximum data version supported by the Hopi client.
    */
    public int getClientMaxDataVersion()
                                          { return max_data_version_; }
    /** Returns the minimum data version supported by the Hopi client for the
        current API.

        @return The minimum data version supported by the Hopi client.
    */
    public int getClientMinDataVersion()
                                          { return min_data_version_; }
    /** Returns the data version used by the Hopi client for the
        current API.

        @return The data version used by the Hopi client.
    */
    public int getDataVersion()
                                          { return data_version_; }
    /** Returns the major version of the API used by the Hopi client.

        @return The major version of the API used by the Hopi client.
    */
    public int getClientMajorApiVersion()
                                          { return major_api_version_; }
    /** Returns the minor version of the API used by the Hopi client.

        @return The minor version of the API used by the Hopi client.
    */
    public int getClientMinorApiVersion()
                                          { return minor_api_version_; }

    /** Returns a set of bits representing the encoding capabilities of the Hopi
        client.

        @return The bit combination representing the encoding capabilities of the Hopi
        client.
    */
    public int getClientEncodings()
                                          { return client_encodings_; }

    /** Returns the base data encoding.

        @return The encoding, one of the ENCODING_... values.
    */
    public int getEncoding()
                                          { return encoding_; }

    /** Returns a set of bits representing the transport methods supported by
        the Hopi client.

        @return The bit combination representing the transport capabilities of
        the Hopi client.
    */
    public int getClientTransports()
                                          { return client_transports_; }
    /** Returns the minor device id.

        @return The minor device id.
    */
    public int getMinorDeviceId()
                                          { return minor_device_id_; }

    /** Returns the context version.

        @return The context version.
    */
    public int getContextVersion()
                                          { return context_version_; }

    /** Sets the context version. */
    public void setContextVersion_(int v) { context_version_ = v; }

    /** @return The minimum context version number supported by the Hopi client.
    */
    public int getMinContextVersion()
                                          { return min_context_version_; }

    /** @return The maximum context version number supported by the Hopi client.
    */
    public int getMaxContextVersion()
                                          { return max_context_version_; }

    /** Returns the host name of the Hopi server.

        @return The host name of the Hopi server.

        @see setServerHostname
    */
    public String getServerHostname() {
        return server_hostname_;
    }

    /** Returns the port used for HTTP connections to the Hopi server.

        @return The HTTP port number of the Hopi server.

        @see setServerHttpPort
    */
    public int getServerHttpPort() {
        return server_http_port_;
    }

    /** Returns the port used for HTTPS connections to the Hopi server.

        @return The HTTPS port number of the Hopi server.

        @see setServerHttpsPort
    */
    public int getServerHttpsPort() {
        return server_https_port_;
    }

    /** Sets the minimum data version supported by the server. */
    public void setServerMinDataVersion_(int v) { min_server_data_version_ = v; }

    /** Sets the maximum data version supported by the server. */
    public void setServerMaxDataVersion_(int v) { max_server_data_version_ = v; }

    /** Sets the major API version of the server. */
    public void setServerMajorApiVersion_(int v) { major_server_api_version_ = v; }

    /** Sets the minor API version of the server. */
    public void setServerMinorApiVersion_(int v) { minor_server_api_version_ = v; }

    /** Sets the encodings supported by the server. */
    public void setServerEncodings_(int v) { server_encodings_ = v; }

    /** Sets the encoding preferred by the server. */
    public void setServerPreferredEncoding_(int v) { preferred_encoding_ = v; }

    /** Sets the transports supported by the server. */
    public void setServerTransports_(int v) { server_transports_ = v; }

    /** Chooses the data version from the client and server version ranges.

        @throws HopiException if the ranges do not overlap.
    */
    public void initDataVersion_()
        throws HopiException {
        // min_of_max is the smaller of the two maxima and max_of_min the larger of the two minima.
        // With client 2..5 and server 3..7 these are 5 and 3, and version 5 is chosen.
        int min_of_max = (max_data_version_ < max_server_data_version_)
            ? max_data_version_ : max_server_data_version_;
        int max_of_min = (min_data_version_ > min_server_data_version_)
            ? min_data_version_ : min_server_data_version_;

        // A server range wholly below the client's: client 2..5 and server 0..1 give min_of_max 1,
        // which is below 2.
        if (min_of_max < min_data_version_)
            throw new HopiException(HopiException.ERRNO_INCOMPATIBLE_DATA_VERSIONS);

        // A server range wholly above the client's: client 2..5 and server 6..9 give max_of_min 6,
        // which is above 5.
        if (max_of_min > max_data_version_)
            throw new HopiException(HopiException.ERRNO_INCOMPATIBLE_DATA_VERSIONS);

        // This equals min_of_max, the highest version both sides accept.
        data_version_ = (max_data_version_ > max_server_data_version_) ? max_server_data_version_ : max_data_version_;

        // Catches ranges still at -1 from reset(). Client and server both at -1..-1 pass the
        // checks above and would yield -1.
        if (data_version_ < 0)
            throw new HopiException(HopiException.ERRNO_INCOMPATIBLE_DATA_VERSIONS);
    }

    /** This method configures the port to be used for HTTP
        connections with the Hopi server. The default value is
        SERVER_DEFAULT_HTTP_PORT.

        @param port the port to use as integer

        @throws HopiException if the port is not in 0..65535.
        @see useHttp
    */
    public void setServerHttpPort(int port)
        throws HopiException {

        // Port 0 is accepted. Only the stored HTTP port changes; the port used for connecting is
        // copied from it by useHttp().
        if (port < 0 || port > 65535)
            throw new HopiException(HopiException.ERRNO_TRANSPORT_INVALID_TCP_PORT);

        server_http_port_ = port;
    }

    /** This method configures the port to be used for HTTPS
        connections with the Hopi server. The default value is
        SERVER_DEFAULT_HTTPS_PORT.

        @param port the port to use as integer

        @throws HopiException if the port is not in 0..65535.
        @see useHttps
    */
    public void setServerHttpsPort(int port)
        throws HopiException {

        // Same range rule as the HTTP port. The value takes effect through useHttps().
        if (port < 0 || port > 65535)
            throw new HopiException(HopiException.ERRNO_TRANSPORT_INVALID_TCP_PORT);

        server_https_port_ = port;
    }

    /** This method validates and sets the port to be used for
        connections with the Hopi server.

        @param port the port to use as integer

        @throws HopiException if the transport mode is not set or the port is not in 0..65535.
        @see setServerHttpsPort, setServerHttpPort
    */
    public void setServerPort(int port)
        throws HopiException {

        // Sets the port the channel connects to. An UNKNOWN mode gives ERRNO_TRANSPORT_UNKNOWN, and
        // any other mode outside HTTP and HTTPS gives ERRNO_TRANSPORT_NOT_FOR_REMOTE_PORTS.
        if (transport_mode_ == TRANSPORT_HTTP || transport_mode_ == TRANSPORT_HTTPS) {
            if (port < 0 || port > 65535)
                throw new HopiException(HopiException.ERRNO_TRANSPORT_INVALID_TCP_PORT);

            server_port_ = port;
        } else if (transport_mode_ == TRANSPORT_UNKNOWN)
            throw new HopiException(HopiException.ERRNO_TRANSPORT_UNKNOWN);
        else
            throw new HopiException(HopiException.ERRNO_TRANSPORT_NOT_FOR_REMOTE_PORTS);
    }

    /** Sets the HTTP transport protocol, tosses current connection, if any.

        @see setServerHttpPort
    */
    public void useHttp()
        throws HopiException {
        // Drops the current connection before switching.
        disconnect();
        // Must come before setServerPort, which throws unless the mode is HTTP or HTTPS. A port
        // changed later with setServerHttpPort is used only after useHttp() runs again.
        setTransportMode(TRANSPORT_HTTP);
        setServerPort(getServerHttpPort());
    }

    /** Sets the HTTPS transport protocol, tosses current connection, if any.

        @see setServerHttpsPort
    */
    public void useHttps()
        throws HopiException {
        disconnect();
        setTransportMode(TRANSPORT_HTTPS);
        setServerPort(getServerHttpsPort());
    }

    /** Sets an SSL client certificate store, which must be a
        directory or HopiException is thrown.

        @param ssl_cert_dir a string indicating the file-system location of the SSL client
        certificates

        @throws HopiException
    */
    public void setSSLdir(String ssl_cert_dir)
        throws HopiException {

        // A null argument throws NullPointerException. A path over 1024 characters, or one that is
        // not an existing directory, gives ERRNO_HTTPS_INIT_FAILURE and keeps the old value.
        // Relative paths resolve against the working directory. The default "SSL" is never checked
        // here.
        if (ssl_cert_dir.length() > 1024 ||
            !(new File(ssl_cert_dir).isDirectory()))
            throw new HopiException(HopiException.ERRNO_HTTPS_INIT_FAILURE);

        SSL_dir_ = ssl_cert_dir;
    }

    /** Gets the current SSL client certificate store location.
    */
    public String getSSLdir() {
        return SSL_dir_;
    }


    /** Sets the hostname to be used when connecting to the Hopi server.
        @param host the host name indicated as a string

        @return True if the operation succeeds or false if the operation fails.
    */
    public boolean setServerHostname(String host) {

        // Refused unless the mode is HTTP or HTTPS. null is stored as given. The channel connects
        // to it from its next connection.
        if (!(transport_mode_ == TRANSPORT_HTTP || transport_mode_ == TRANSPORT_HTTPS))
            return false;

        server_hostname_ = host;
        return true;
    }


    /** Sets the transport mode.

        @param mode this must be set to either TRANSPORT_HTTP or TRANSPORT_HTTPS

        @throws HopiException if the mode is invalid.
     */

    void setTransportMode(int mode)
        throws HopiException {

        // TRANSPORT_UNKNOWN is rejected, so this method can only leave the mode at HTTP or HTTPS.
        if (mode != TRANSPORT_HTTP && mode != TRANSPORT_HTTPS)
            throw new HopiException(HopiException.ERRNO_TRANSPORT_UNKNOWN);

        transport_mode_ = mode;
    }


    /** Gets the Hopi transport mode.
        @return This integer will be either TRANSPORT_HTTP or TRANSPORT_HTTPS.
    */
    int getTransportMode() {
        return transport_mode_;
    }


    /** Initializes the client's data versions, API version, encodings and transports.
    */
    public final void init_(int default_data_version,
                            int min_data_version,
                            int max_data_version,
                            int major_api_version,
                            int minor_api_version,
                            int client_encodings,
                            int client_transports) {
        // Overwrites any data version chosen earlier. initDataVersion_ reads the client range set
        // here.
        data_version_ = default_data_version;
        min_data_version_ = min_data_version;
        max_data_version_ = max_data_version;
        major_api_version_ = major_api_version;
        minor_api_version_ = minor_api_version;
        client_transports_ = client_transports;
        // Server capabilities are cleared; the setServer..._ methods fill them in again.
        server_transports_ = 0;
        client_encodings_ = client_encodings;
        server_encodings_ = 0;
        preferred_encoding_ = 0;
    }

    /** @return The handshake flag.

        @see setHandshake_
    */
    public boolean isHandshake() {
        return is_handshake_;
    }

    /** Sets the handshake flag.

        @see isHandshake
    */
    public void setHandshake_(boolean tf) {
        is_handshake_ = tf;
    }


    /** Gets the expected function ID.
        @return The expected function ID.

        @see setExpectedFuncId_
    */
    public int getExpectedFuncId() {
        return expected_func_id_;
    }

    /** Sets the expected function ID.

        @see getExpectedFuncId
    */
    public void setExpectedFuncId_(int id) {
        expected_func_id_ = id;
    }

    /**
     * disconnect() clears this to 0.
     */
    int expected_func_id_ = 0;


    /** Returns the I/O buffer, cleared. A buffer whose capacity is outside
        Initial_io_buf_size..Max_io_buf_size is replaced by a new one.
    */
    public HopiBuffer getInitIoBuf_() {
        int capacity;

        // A buffer outside 128 KB..128 MB is replaced by a fresh 128 KB one. For example, a buffer
        // grown to 200 MB is dropped, while one of 1 MB is kept and cleared.
        if (io_buf_ == null) {
            io_buf_ = new HopiBuffer();
            io_buf_.alloc(Initial_io_buf_size);
        } else if ((capacity = io_buf_.capacity()) > Max_io_buf_size || capacity < Initial_io_buf_size) {
            io_buf_ = new HopiBuffer();
            io_buf_.alloc(Initial_io_buf_size);
        } else
            io_buf_.clear();
        return io_buf_;
    }

    /** Returns the I/O buffer, allocating it if needed.
        An existing buffer is returned as it is.
    */
    public HopiBuffer getIoBuf_() {
        // Unlike getInitIoBuf_, this keeps an existing buffer's contents and size, however large.
        if (io_buf_ == null) {
            io_buf_ = new HopiBuffer();
            io_buf_.alloc(Initial_io_buf_size);
        }
        return io_buf_;
    }

    /** The error number is ignored.
    */
    public void setErrno_(int err) {
    }

    /** The application error number is ignored.
    */
    public void setAppErrno_(int err){
    }


    /** Sets the I/O state.

        @param state one of the IOSTATE_... values
    */
    public void setIOstate_(int state) {
        // Not checked; any int is stored.
        io_state_ = state;
    }

    /** Returns the I/O state.

        @return One of the IOSTATE_... values.
        @see setIOstate_
    */
    public int getIOstate() {
        return io_state_;
    }


    /** @return The Hopi server log level for this HTTP(S) channel.
    */
    public int getLogLevelServerPragma() {
        return log_level_server_pragma_;
    }

    /** @return The receive timeout as an integer number of milliseconds.

    @see setRecvTimeoutMs
    */
    public int getRecvTimeoutMs() {
        return recv_timeout_ms_;
    }

    /** @return The receive timeout as an integer number of seconds rounded up to the next second above
        what was set by setRecvTimeoutMs.

        @see setRecvTimeoutMs
    */
    public int getRecvTimeoutSec() {
        // Rounds up: 1 ms and 1000 ms give 1, 1001 ms gives 2, and 0 gives 0.
        return (recv_timeout_ms_ + 999) / 1000;
    }

    /** @param recv_timeout_ms the receive timeout as an integer number of milliseconds.
        @see getRecvTimeoutMs
    */
    public void setRecvTimeoutMs(int recv_timeout_ms) {
        // Not validated. A channel that exists already takes the new value too.
        recv_timeout_ms_ = recv_timeout_ms;
        if (sock_chan_ != null)
            sock_chan_.setRecvTimeoutMs(recv_timeout_ms);
    }



    ///////////////////////////////////////////////////////////////////////////
    // Internal declarations, methods, data
    ///////////////////////////////////////////////////////////////////////////

    /** Internal Hopi socket channel disconnect method. */
    public void disconnect() {
        // Closes the channel, but sock_chan_ itself is not cleared.
        if (sock_chan_ != null)
            sock_chan_.close();
        rsp_info_.vchunk_count = 0;
        expected_func_id_ = 0;
        // A context that was never used stays UNINITIALIZED.
        if (io_state_ != IOSTATE_UNINITIALIZED)
            io_state_ = IOSTATE_DISCONNECTED;
    }

    void reset() {
        // disconnect() must come first, since it may overwrite io_state_. The last line then
        // forces UNINITIALIZED.
        disconnect();
        minor_device_id_ = 0;
        // -1 marks versions not yet known. initDataVersion_ rejects a result below 0.
        min_server_data_version_ = -1;
        max_server_data_version_ = -1;
        major_server_api_version_ = -1;
        minor_server_api_version_ =-1;
        client_encodings_ = 0;
        client_transports_ = 0;
        data_version_ = -1;
        min_data_version_ = -1;
        max_data_version_ = -1;
        major_api_version_ = -1;
        minor_api_version_ = -1;
        keep_alive_ = true;
        server_hostname_ = "localhost";
        server_port_ = SERVER_DEFAULT_HTTP_PORT;
        server_http_port_ = SERVER_DEFAULT_HTTP_PORT;
        server_https_port_ = SERVER_DEFAULT_HTTPS_PORT;
        // Repeats the field initializers, so reset() also restores a context that has been used.
        encoding_ = ENCODING_BINARY_B;  // default: data mode
        transport_mode_ = TRANSPORT_HTTP;
        setIOstate_(IOSTATE_UNINITIALIZED);
    }

    public void sendData_(HopiBuffer buf)
        throws HopiException {
        int wrote;

        // The write timer and the channel are created once per context, on the first send.
        if (sock_chan_ == null) {
            // The send timeout and granularity are read only here.
            write_timer_ = new HopiWriteTimer(send_timeout_ms_, timeout_gran_ms_);
            // The new timer is pushed at the head of the list shared by all contexts.
            synchronized(write_timer_lock_) {
                if (write_timer_head_ != null)
                    write_timer_head_.pred_ = write_timer_;
                write_timer_.succ_ = write_timer_head_;
                write_timer_head_ = write_timer_;
            }

            sock_chan_ = new HopiChannel(server_hostname_,
                                         server_port_,
                                         recv_timeout_ms_,
                                         write_timer_,
                                         transport_mode_ == TRANSPORT_HTTPS);
        }
        // Writing is allowed only before a request (UNINITIALIZED, DISCONNECTED) or in an input
        // state. CONNECTED and every output state drop the connection with
        // ERRNO_CLIENT_WRITE_IN_WRONG_IOMODE.
        if (0 == (io_state_ & (IOSTATE_UNINITIALIZED|
                               IOSTATE_DISCONNECTED|
                               IOSTATE_IN_OUT|
                               IOSTATE_IN_INSTREAM|
                               IOSTATE_INSTREAM|
                               IOSTATE_IN))) {
            disconnect();
            throw new HopiException(HopiException.ERRNO_CLIENT_WRITE_IN_WRONG_IOMODE);
        }

        // Passed before every write, so a later setSSLdir, host, port or transport also reaches an
        // existing channel, from its next connection.
        sock_chan_.setSSLdir(SSL_dir_);
        sock_chan_.host_ = server_hostname_;
        sock_chan_.port_ = server_port_;
        sock_chan_.is_ssl_ = transport_mode_ == TRANSPORT_HTTPS;
        try { wrote = sock_chan_.write(buf.nio_buf); }
        catch (IOException e) {
            disconnect();
            throw new HopiException(HopiException.ERRNO_BAD_WRITE,e);
        }

        // If nothing was written during an input stream, the connection is dropped at once with
        // ERRNO_SERVER_CLOSED_CONNECTION. Otherwise the whole buffer is rewound and written one
        // more time.
        if (wrote <= 0) {
            if (io_state_ == IOSTATE_INSTREAM) {
                disconnect();
                throw new HopiException(HopiException.ERRNO_SERVER_CLOSED_CONNECTION);
            }

            // Retry the whole buffer once
            try {
                buf.rewind();
                wrote = sock_chan_.write(buf.nio_buf);
            }
            catch (IOException e) {
                disconnect();
                throw new HopiException(HopiException.ERRNO_BAD_WRITE,e);
            }

            // A second write that sends nothing also ends in ERRNO_SERVER_CLOSED_CONNECTION.
            if (wrote <= 0) {
                disconnect();
                throw new HopiException(HopiException.ERRNO_SERVER_CLOSED_CONNECTION);
            }
        }

        //
        //  Advance the I/O state after a successful write
        //

        if (io_state_ == IOSTATE_IN_INSTREAM)           //  Instream
            io_state_ = IOSTATE_INSTREAM;
        // After a write, IN_INSTREAM becomes INSTREAM and DISCONNECTED becomes CONNECTED.
        // UNINITIALIZED, IN and IN_OUT are left as they are.
        if (io_state_ == IOSTATE_DISCONNECTED)
            io_state_ = IOSTATE_CONNECTED;
    }

    public void recvData_(HopiBuffer buf, boolean is_resendable)
        throws HopiException {
        // 0 means no resend. This also holds when buf's limit is 0, so an empty request is never
        // resent.
        int old_limit = 0;

        if (sock_chan_ == null) {
            disconnect();
            throw new HopiException(HopiException.ERRNO_CLIENT_READ_ON_CLOSED_CONNECTION);
        }

        if (is_resendable)
            old_limit = buf.nio_buf.limit();

        // IN_OUT, OUT and OUT_OUTSTREAM start a new response, so the buffer and chunk counters are
        // reset. OUTSTREAM reads the next chunk of a running stream and keeps the counters. Any
        // other state, including IN, fails with ERRNO_CLIENT_READ_IN_WRONG_IOMODE.
        if (0 != (io_state_ & (IOSTATE_IN_OUT|
                               IOSTATE_OUT_OUTSTREAM|
                               IOSTATE_OUT))) {
            // clear() resets position and limit only; the bytes stay in the buffer.
            buf.nio_buf.clear();
            rsp_info_.vchunk_cursor = 0;
            rsp_info_.vchunk_count = 0;
        } else if (io_state_ != IOSTATE_OUTSTREAM) {
            disconnect();
            throw new HopiException(HopiException.ERRNO_CLIENT_READ_IN_WRONG_IOMODE);
        }

        try {

          if (! HopiHttp.getHttpMessageChunk(sock_chan_, buf, rsp_info_)) {

            // A timeout is never retried.
            if (rsp_info_.recv_timed_out) {
                disconnect();
                throw new HopiException(HopiException.ERRNO_TIMEOUT);
            }

            // Only a resendable call with a nonempty request gets one resend.
            if (old_limit <= 0) {
                disconnect();
                throw new HopiException(HopiException.ERRNO_BAD_READ);
            }

            // Resend the request once and read the response again
            buf.nio_buf.position(0);
            // The resend writes buf from 0 up to the limit saved on entry, so buf must hold the
            // request there.
            buf.nio_buf.limit(old_limit);
            // sendData_ refuses the output states, so the request is resent as IN_OUT and the
            // state put back after it.
            int state = io_state_;
            io_state_ = IOSTATE_IN_OUT;
            sendData_(buf);
            io_state_ = state;
            buf.nio_buf.clear();

            if (! HopiHttp.getHttpMessageChunk(sock_chan_, buf, rsp_info_)) {
                disconnect();
                throw new HopiException(HopiException.ERRNO_BAD_READ);
            }
          }

        } catch (HopiException e) {
            // Every HopiException from this block, including one from the resend, disconnects
            // before it propagates.
            disconnect();
            throw (e);
        }

        // A Hopi stream response moves to OUTSTREAM. It stays there while content_length is
        // nonzero, and a zero-length chunk ends it with CONNECTED.
        if (rsp_info_.is_hopi_stream)
            io_state_ = IOSTATE_OUTSTREAM;
        if (0 != (io_state_ & (IOSTATE_OUT_OUTSTREAM|IOSTATE_OUTSTREAM)))
            io_state_ = (rsp_info_.ipc.content_length !=0)
                ? IOSTATE_OUTSTREAM : IOSTATE_CONNECTED;
        else if (0 != (io_state_ & (IOSTATE_IN_OUT|IOSTATE_OUT)))
            io_state_ = IOSTATE_CONNECTED;
        // vchunk_count counts the chunks read in the current stream and is reset otherwise. A
        // completed response with is_send_FIN set is disconnected, which leaves DISCONNECTED.
        if (io_state_ == IOSTATE_OUTSTREAM)
            rsp_info_.vchunk_count++;
        else {
            rsp_info_.vchunk_count = 0;
            if (io_state_ == IOSTATE_CONNECTED &&
                rsp_info_.ipc.is_send_FIN) disconnect();
        }

    }

    void setRecvMode()
        throws HopiException {
        // The terminator buffer is built once and reused.
        if (end_of_chunks_buf_ == null) {
            // Terminating zero-length HTTP chunk: "0\r\n\r\n"
            end_of_chunks_buf_ = new HopiBuffer();
            end_of_chunks_buf_.alloc(5);
            end_of_chunks_buf_.raw_buf[0] = '0';
            end_of_chunks_buf_.raw_buf[1] = '\r';
            end_of_chunks_buf_.raw_buf[2] = '\n';
            end_of_chunks_buf_.raw_buf[3] = '\r';
            end_of_chunks_buf_.raw_buf[4] = '\n';
        }
        // Rewound each time because a write advances the position.
        end_of_chunks_buf_.position(0);
        end_of_chunks_buf_.limit(5);

        // Sent only after an input stream has written at least once (INSTREAM). From IN nothing is
        // sent.
        if ((transport_mode_ == TRANSPORT_HTTP || transport_mode_ == TRANSPORT_HTTPS)
            && io_state_ == IOSTATE_INSTREAM)
            sendData_(end_of_chunks_buf_);
    }

    /** Sets the I/O mode to input mode.

        @throws HopiException if the current state does not allow it.
    */
    public void setInMode()
        throws HopiException {
        // A never-used, CONNECTED or DISCONNECTED context may begin a request; after a disconnect
        // the channel reconnects on the next write.
        if (0 == (io_state_ & (IOSTATE_CONNECTED |
                               IOSTATE_DISCONNECTED |
                               IOSTATE_UNINITIALIZED)))
            throw new HopiException(HopiException.ERRNO_CLIENT_SEND_IN_SEQUENCE);
        io_state_ = IOSTATE_IN;
    }

    /** Sets the I/O mode to input streaming mode.

        @throws HopiException if the connection is not in the connected state.
    */
    public void setInstreamMode()
        throws HopiException {
        // A stream can start only from CONNECTED, not from a fresh context.
        if (io_state_ != IOSTATE_CONNECTED) {
            throw new HopiException(HopiException.ERRNO_CLIENT_SEND_INSTREAM_SEQUENCE);
        }
        io_state_ = IOSTATE_IN_INSTREAM;
    }

    /** Sets the I/O mode to output mode, terminating an input stream
        in progress.

        @throws HopiException if the current state does not allow it.
    */
    public void setOutMode()
        throws HopiException{
        // Allowed from IN or INSTREAM only. IN_INSTREAM, where a stream was opened but nothing
        // written, is refused.
        if (0 == (io_state_ & (IOSTATE_INSTREAM|IOSTATE_IN))) {
            throw new HopiException(HopiException.ERRNO_CLIENT_RECV_OUT_SEQUENCE);
        }
        // Must run before the state changes, because it sends the stream terminator only while the
        // state is still INSTREAM.
        setRecvMode();
        io_state_ = IOSTATE_OUT;
    }

    /** Sets the I/O mode to output streaming mode, terminating an input
        stream in progress.

        @throws HopiException if the current state does not allow it.
    */
    public void setOutstreamMode()
        throws HopiException {
        if (0 == (io_state_ & (IOSTATE_INSTREAM|IOSTATE_IN))) {
            throw new HopiException(HopiException.ERRNO_CLIENT_RECV_OUTSTREAM_SEQUENCE);
        }
        // Same ordering rule as in setOutMode.
        setRecvMode();
        io_state_ = IOSTATE_OUT_OUTSTREAM;
    }



    ///////////////////////////////////////////////////////////////////////////
    // Private data
    ///////////////////////////////////////////////////////////////////////////

    boolean is_handshake_;

    boolean use_https_ = false;

    int client_encodings_;
    int client_transports_;
    int data_version_;
    int encoding_ = ENCODING_BINARY_B;  //  default: data mode
    int io_state_;
    int log_level_server_pragma_;
    int major_api_version_;
    int major_server_api_version_;
    int max_data_version_;
    int max_server_data_version_;
    int min_data_version_;
    int min_server_data_version_;
    int context_version_;
    int min_context_version_;
    int max_context_version_;
    int minor_api_version_;
    int minor_device_id_;
    int minor_server_api_version_;

    /**
     * All defaults are 240 s. The send timeout and granularity reach the timer only when sendData_
     * creates it.
     */
    int recv_timeout_ms_ = CLIENT_RECV_TIMEOUT_MS;
    int send_timeout_ms_ = CLIENT_SEND_TIMEOUT_MS;
    int timeout_gran_ms_ = CLIENT_TIMEOUT_GRAN_MS;

    int server_encodings_;
    int preferred_encoding_;
    int server_port_;
    int server_http_port_;
    int server_https_port_;
    int server_transports_;
    /**
     * reset() sets these again.
     */
    int transport_mode_ = TRANSPORT_HTTP;
    boolean keep_alive_;

    String server_hostname_ = "localhost";
    String SSL_dir_ = "SSL";

    /**
     * Created once in sendData_. disconnect() closes it but keeps the reference.
     */
    HopiChannel sock_chan_;
    /**
     * Linked into the static list through pred_ and succ_; dispose() unlinks it.
     */
    HopiWriteTimer write_timer_;

    HopiMessageInfo rsp_info_ = new HopiMessageInfo();

    HopiBuffer io_buf_;
    HopiBuffer end_of_chunks_buf_;

    /**
     * One lock for all contexts. It guards the list head and every timer's pred_ and succ_ links.
     */
    private static final Object write_timer_lock_ = new Object();
    private static HopiWriteTimer write_timer_head_;

};
