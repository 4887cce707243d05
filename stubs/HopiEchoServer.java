package com.melvaza.hopi;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A stand-in for the remote Hopi server, which can't be had here. A plain HTTP/1.1 server on
 * loopback, a thread a connection, keeping connections alive, that echoes each request: a
 * Content-Length request gets a Content-Length response holding the same body; a chunked request
 * gets a chunked response that sends back each chunk as it arrives and ends with the zero chunk; a
 * request with "Connection: close" gets "Connection: close" and the connection is closed after the
 * response.
 *
 * Run as: java stubs/HopiEchoServer.java [port]   (default 8898, the context's HTTP port)
 */
public class HopiEchoServer extends Thread {
    final ServerSocket server_sock_;

    public static void main(String[] args) throws IOException {
        HopiEchoServer server = new HopiEchoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8898);
        System.out.println("HopiEchoServer listening on port " + server.getLocalPort());
        server.run();
    }

    /** Listens on the loopback address; port 0 picks a free port. Serves once started. */
    public HopiEchoServer(int port) throws IOException {
        server_sock_ = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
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
