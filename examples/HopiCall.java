import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.melvaza.hopi.HopiBuffer;
import com.melvaza.hopi.HopiContext;
import com.melvaza.hopi.HopiException;

/**
 * The library's example, playing a client stub: reads words from standard input, one a line, sends
 * them to the server in a plain call and then in a streamed call on the same context, and prints
 * what comes back.
 *
 * Run as: java -cp target/classes examples/HopiCall.java HOST PORT [SSL_DIR]   (HTTPS with an SSL folder)
 */
public class HopiCall {
    public static void main(String[] args) throws Exception {
        List<String> list = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; )
            list.add(line);
        String[] words = list.toArray(new String[0]);
        int count = words.length;

        HopiContext ctx = new HopiContext();
        try {
            ctx.setServerHostname(args[0]);
            if (args.length > 2) {
                ctx.setServerHttpsPort(Integer.parseInt(args[1]));
                ctx.useHttps();
                ctx.setSSLdir(args[2]);
            }
            else {
                ctx.setServerHttpPort(Integer.parseInt(args[1]));
                ctx.useHttp();
            }

            // A plain call: the count, the words' UTF-8 lengths and the words, in a Content-Length body.
            int[] lengths = new int[count];
            int body_length = 4 + 8 * count;
            for (int i = 0; i < count; i++)
                body_length += lengths[i] = words[i].getBytes(StandardCharsets.UTF_8).length;
            ctx.setInMode();
            HopiBuffer buf = ctx.getInitIoBuf_();
            putAscii(buf, "POST /hopi HTTP/1.1\r\nHost: " + args[0] + "\r\nContent-Length: " + body_length + "\r\n\r\n");
            buf.putInt(count);
            buf.putIntArray(lengths, count, count);
            buf.putTextArray(words, count, count, 64);
            buf.flip();
            ctx.sendData_(buf);
            ctx.setOutMode();
            ctx.recvData_(buf, false);
            int n = buf.getInt();
            int[] lengths_back = new int[n];
            buf.getIntArray(lengths_back, n);
            String[] words_back = new String[n];
            buf.getTextArray(words_back, n, 64);
            System.out.println("plain call: " + n + " words");
            for (int i = 0; i < n; i++)
                System.out.println("  " + words_back[i] + " (" + lengths_back[i] + " bytes)");

            // A streamed call: the request's header, then one chunk a word.
            ctx.setInstreamMode();
            buf = ctx.getInitIoBuf_();
            putAscii(buf, "POST /hopi HTTP/1.1\r\nHost: " + args[0] + "\r\nTransfer-Encoding: chunked\r\n\r\n");
            buf.flip();
            ctx.sendData_(buf);
            for (String word : words) {
                buf = ctx.getInitIoBuf_();
                putAscii(buf, Integer.toHexString(4 + word.getBytes(StandardCharsets.UTF_8).length) + "\r\n");
                buf.putText(word, 64);
                putAscii(buf, "\r\n");
                buf.flip();
                ctx.sendData_(buf);
            }
            ctx.setOutstreamMode();
            System.out.println("streamed call:");
            for (ctx.recvData_(buf, false); ctx.getIOstate() != HopiContext.IOSTATE_CONNECTED; ctx.recvData_(buf, false))
                System.out.println("  chunk: " + buf.getText(64));
        }
        catch (HopiException ex) {
            System.out.println("HopiException " + ex.getId() + ": " + ex.getMessage());
        }
        finally {
            ctx.dispose();
        }
    }

    static void putAscii(HopiBuffer buf, String s) throws HopiException {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        buf.putByteArray(b, b.length, b.length);
    }
}
