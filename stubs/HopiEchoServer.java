package com.melvaza.hopi;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * A stand-in for the remote Hopi server, which can't be had here. A plain HTTP/1.1 server on
 * loopback, a thread a connection, keeping connections alive, that echoes each request: a
 * Content-Length request gets a Content-Length response holding the same body; a chunked request
 * gets a chunked response that sends back each chunk as it arrives and ends with the zero chunk; a
 * request with "Connection: close" gets "Connection: close" and the connection is closed after the
 * response.
 *
 * With an SSL folder it serves TLS with that folder's server_cert.pem and server_key.pem (PKCS#8),
 * and requires a client certificate issued by the CA in its cacert.pem.
 *
 * Run as: java stubs/HopiEchoServer.java [port [https SSL_DIR]]   (default 8898, the context's HTTP
 * port; 8899 is its HTTPS port)
 */
public class HopiEchoServer extends Thread {
    final ServerSocket server_sock_;

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        HopiEchoServer server = new HopiEchoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8898,
                                                   args.length > 2 && args[1].equals("https") ? args[2] : null);
        System.out.println("HopiEchoServer listening on port " + server.getLocalPort());
        server.run();
    }

    /**
     * Listens on the loopback address; port 0 picks a free port. Serves TLS when ssl_dir is not
     * null. Serves once started.
     */
    public HopiEchoServer(int port, String ssl_dir) throws IOException, GeneralSecurityException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (ssl_dir == null) {
            server_sock_ = new ServerSocket(port, 50, loopback);
        }
        else {
            SSLServerSocket ssl_sock = (SSLServerSocket) sslContext(ssl_dir).getServerSocketFactory()
                .createServerSocket(port, 50, loopback);
            ssl_sock.setNeedClientAuth(true);
            server_sock_ = ssl_sock;
        }
        setDaemon(true);
    }

    static SSLContext sslContext(String ssl_dir) throws IOException, GeneralSecurityException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate[] chain;
        try (InputStream in = new FileInputStream(ssl_dir + "/server_cert.pem")) {
            chain = cf.generateCertificates(in).toArray(new Certificate[0]);
        }
        String pem = Files.readString(Path.of(ssl_dir, "server_key.pem")).replaceAll("-----[A-Z ]*-----", "");
        PrivateKey key = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm())
            .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", key, new char[0], chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);

        KeyStore cas = KeyStore.getInstance("PKCS12");
        cas.load(null, null);
        try (InputStream in = new FileInputStream(ssl_dir + "/cacert.pem")) {
            cas.setCertificateEntry("ca", cf.generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(cas);

        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return sc;
    }

    public int getLocalPort() {
        return server_sock_.getLocalPort();
    }

    public void run() {
        try {
            while (true) {
                Socket sock = server_sock_.accept();
                Thread conn = new Thread(() -> serve(sock));
                conn.setDaemon(true);
                conn.start();
            }
        }
        catch (IOException ex) {
            // The listening socket was closed.
        }
    }

    /** Answers the requests of one connection until the client or a "Connection: close" ends it. */
    static void serve(Socket sock) {
        try (Socket s = sock) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (boolean keep_alive = true; keep_alive; out.flush()) {
                readLine(in);  // request line
                int content_length = 0;
                boolean is_chunked = false;
                for (String line; !(line = readLine(in)).isEmpty(); ) {
                    int colon = line.indexOf(':');
                    String name = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
                    if (name.equalsIgnoreCase("Content-Length"))
                        content_length = Integer.parseInt(value);
                    else if (name.equalsIgnoreCase("Transfer-Encoding"))
                        is_chunked = value.equalsIgnoreCase("chunked");
                    else if (name.equalsIgnoreCase("Connection") && value.equalsIgnoreCase("close"))
                        keep_alive = false;
                }
                String close = keep_alive ? "" : "Connection: close\r\n";
                if (!is_chunked) {
                    byte[] body = in.readNBytes(content_length);
                    write(out, "HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n" + close + "\r\n");
                    out.write(body);
                    continue;
                }
                write(out, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n" + close + "\r\n");
                out.flush();
                for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; ) {
                    byte[] chunk = in.readNBytes(size);
                    readLine(in);
                    write(out, Integer.toHexString(size) + "\r\n");
                    out.write(chunk);
                    write(out, "\r\n");
                    out.flush();
                }
                while (!readLine(in).isEmpty())
                    ;  // trailers
                write(out, "0\r\n\r\n");
            }
        }
        catch (IOException | RuntimeException ex) {
            // The client closed the connection or sent what is not HTTP.
        }
    }

    static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Reads one CRLF-ended line, without its CRLF. */
    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; line.append((char) c))
            if (c < 0)
                throw new EOFException();
        return line.toString().trim();
    }
}
