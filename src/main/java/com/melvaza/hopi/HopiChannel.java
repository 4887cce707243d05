/*
 * Exposes a lazily opened plain or SSL client socket to a fixed host and port as a ByteChannel.
 * read and write connect on first use. Most I/O errors close the socket so that the next call
 * reconnects; SSL errors close it and propagate, and a receive time-out in read leaves it open.
 * readBytes fills a HopiBuffer up to a requested count through read, growing the buffer when
 * needed and restoring its position and limit when a read yields nothing. Each channel write is
 * bracketed by calls on write_timer_.
 */
package com.melvaza.hopi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

class HopiChannel implements ByteChannel {
    String host_;
    int port_;
    Socket sock_;
    InputStream is_;
    OutputStream os_;
    ReadableByteChannel rbc_;
    WritableByteChannel wbc_;
    /**
     * Set as SO_TIMEOUT on every socket that initSock opens; 0 makes reads block without a
     * time-out.
     */
    int recv_timeout_ms_;
    HopiWriteTimer write_timer_;
    boolean is_ssl_;

    /**
     * Handed to both SSL managers on each initSock, so a setSSLdir change takes effect at the next
     * connect.
     */
    String SSL_dir_ = "SSL";

    TrustManager trust_manager_[];
    X509KeyManager key_manager_[];
    HopiTrustManager hopi_trust_manager_;
    HopiKeyManager hopi_key_manager_;
    SocketFactory socket_factory_; /* Reused across reconnects */

    /**
     * Only stores settings; no connection is made until the first read or write.
     */
    public HopiChannel(String host, int port, int recv_timeout_ms, HopiWriteTimer write_timer, boolean is_ssl) {
        host_ = host;
        port_ = port;
        recv_timeout_ms_ = recv_timeout_ms;
        write_timer_ = write_timer;
        is_ssl_ = is_ssl;
    }

    void setSSLdir(String ssl_cert_dir) { SSL_dir_ = ssl_cert_dir; }

    /**
     * Closes any current socket, then connects. The SSL context and factory are built once and
     * reused, while the certificate directory is pushed to both managers on every call.
     */
    void initSock() throws IOException {
        if (sock_ != null)
            close();
        if (is_ssl_) {
            if (socket_factory_ == null) {
                hopi_trust_manager_ = new HopiTrustManager();
                trust_manager_ = new TrustManager[1];
                trust_manager_[0] = hopi_trust_manager_;

                hopi_key_manager_ = new HopiKeyManager();
                key_manager_ = new X509KeyManager[1];
                key_manager_[0] = hopi_key_manager_;

                try {
                    SSLContext sc = SSLContext.getInstance("SSL");
                    sc.init(key_manager_, trust_manager_, new SecureRandom());
                    socket_factory_ = sc.getSocketFactory();
                }
                catch (NoSuchAlgorithmException ex) {
                    // Checked security exceptions are wrapped as IOException with the cause kept,
                    // so initSock only throws IOException.
                    IOException ioe = new IOException("java.security.NoSuchAlgorithmException");
                    ioe.initCause(ex);
                    throw ioe;
                }
                catch (KeyManagementException ex) {
                    IOException ioe = new IOException("java.security.KeyManagementException");
                    ioe.initCause(ex);
                    throw ioe;
                }
            }

            hopi_trust_manager_.setSSLdir(SSL_dir_);
            hopi_key_manager_.setSSLdir(SSL_dir_);

            sock_ = socket_factory_.createSocket(host_, port_);
        }
        else {
            sock_ = new Socket(host_, port_);
        }
        // Channels.newChannel wraps the socket streams so that read and write can work with
        // ByteBuffers.
        is_ = sock_.getInputStream();
        os_ = sock_.getOutputStream();
        rbc_ = Channels.newChannel(is_);
        wbc_ = Channels.newChannel(os_);
        sock_.setSoTimeout(recv_timeout_ms_);  /* Can throw SocketException */
    }
    public Socket getSocket() { return sock_; }
    public void setSocket(Socket sock) { sock_ = sock; }

    /**
     * SSL failures propagate. A receive time-out is reported as 0 and leaves the socket open. Any
     * other IOException closes the socket and is reported like end of stream, as -1.
     */
    public int read(ByteBuffer dst) throws IOException {
        try {
            if (sock_ == null)
                this.initSock();
            // A negative count is end of stream; closing here makes the next read reconnect.
            int n = rbc_.read(dst);
            if (n < 0)
                close();
            return n;
        }
        catch (SSLException ex) {
            this.close();
            throw ex;
        }
        catch (SocketTimeoutException ex) {
            return 0;
        }
        catch (IOException ex) {
            this.close();
            return -1;
        }
    }

    /* Return value: 0 means timeout, <0 means disconnect, >0 means that many bytes read.
     * If the caller asked for 0 bytes, return value is also 0.
     * Throws exception on SSL exception
     */
    public int readBytes(HopiBuffer dst, int bytes_desired, boolean all_or_nothing) throws HopiException {
        int old_limit = dst.limit();
        int old_position = dst.position();
        int remaining = dst.nio_buf.remaining();
        int result;
        int bytes_read = 0;

        // A negative request means up to the space left before the limit.
        if (bytes_desired < 0) // Peek all
            bytes_desired = remaining;
        // Growing may replace nio_buf with one whose limit is the new capacity, so old_limit is
        // read again.
        if (bytes_desired > remaining) {
            dst.checkPhysicalSize(bytes_desired);
            old_limit = dst.limit();
        }
        // The temporary limit stops the reads after bytes_desired bytes from the start position.
        dst.limit(old_position + bytes_desired);

        do {
            try {
                result = this.read(dst.nio_buf);
            }
            catch (SSLException ex) {
                throw new HopiException(HopiException.ERRNO_BAD_READ, ex);
            }
            catch (IOException ex) {
                result = 0;
            }
            // A result of 0 or less rewinds the position, discarding the bytes from earlier rounds
            // of this call too; e.g. wanting 8, getting 5, then a time-out returns 0 with the
            // position back at its start.
            if (result <= 0) {
                dst.limit(old_limit);
                dst.position(old_position); // Revert for a later retry
                return result;
            }
            else {
                bytes_read += result;
            }
            }
            while (all_or_nothing && bytes_read < bytes_desired);
            dst.limit(old_limit);

        return bytes_read;
    }

    /**
     * The value is stored even when applying it to the open socket fails, and such failures are
     * ignored.
     */
    public void setRecvTimeoutMs(int recv_timeout_ms) {
        try {
            recv_timeout_ms_ = recv_timeout_ms;
            if (sock_ != null)
                sock_.setSoTimeout(recv_timeout_ms);  /* Can throw SocketException */
        }
        catch (Exception ex) {}
    }
    public int getRecvTimeoutMs() {
        return recv_timeout_ms_;
    }
    /**
     * 0 turns off the receive time-out, so reads wait until data arrives or the connection ends.
     */
    public void setBlocking() {
        setRecvTimeoutMs(0);
    }

    /**
     * Loops until everything remaining in src is written, arming write_timer_ around each channel
     * write, then flushes. Returns the total, or -1 after closing the socket on an I/O failure.
     */
    public int write(ByteBuffer src) throws IOException {
        int expected, wrote, n = 0;

        try {
            if (sock_ == null)
                this.initSock();
            expected = src.remaining();
            while (n < expected) {
                write_timer_.setWriteTimeout(this);
                wrote = wbc_.write(src);
                write_timer_.cancelWriteTimeout();
                if (wrote >= 0)
                    n += wrote;
                else
                    return -1;
            }
            os_.flush();
            return n;
        }
        catch (SSLException ex) {
            this.close();
            throw ex;
        }
        catch (IOException ex) {
            this.close();
            return -1;
        }
    }
    /**
     * Closes the read channel, write channel and socket in turn, printing failures rather than
     * throwing; sock_ is cleared in finally, so the next read or write reconnects.
     */
    public void close() {
        if (sock_ != null) {

            try {
                rbc_.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                wbc_.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                try {
                    sock_.close();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                sock_ = null;
            }
        }
    }
    /**
     * False once close has cleared sock_; otherwise tells whether the socket has been connected.
     */
    public boolean isOpen() {
        if (sock_ == null)
            return false;
        return sock_.isConnected();
    }
}
