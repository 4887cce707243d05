/*
 * Runs calls over TLS between a HopiContext and a HopiEchoServer whose SSL folders are copied into
 * temporary directories, and checks that each side verifies the other's certificate chain. The
 * folder helper copies the named files flat into a new temporary folder, so each test assembles
 * exactly the CA, certificate and key files that side should see. server starts a TLS echo server
 * from such a folder, call makes two calls through a fresh context and disposes it either way, and
 * refused turns a failing call into the HopiException it threw. HopiTrustManager is also checked
 * directly against a client chain.
 */
package com.melvaza.hopi;

import static com.melvaza.hopi.HopiFailureTest.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HopiHttpsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A new folder holding the named files, each given as its source path. */
    File folder(String... files) throws Exception {
        // TemporaryFolder deletes these folders after each test.
        File dir = tmp.newFolder();
        for (String file : files)
            Files.copy(Path.of(file), dir.toPath().resolve(new File(file).getName()));
        return dir;
    }

    /** The stand-in over TLS with the server certificate and key from server_dir. */
    HopiEchoServer server(String server_dir) throws Exception {
        // The server always trusts the CA in stubs/ssl/cacert.pem, while its own certificate and
        // key come from server_dir.
        File dir = folder("stubs/ssl/cacert.pem", server_dir + "/server_cert.pem", server_dir + "/server_key.pem");
        // Port 0 lets the OS choose a free port, which getLocalPort reports.
        HopiEchoServer server = new HopiEchoServer(0, dir.getPath());
        server.start();
        return server;
    }

    static void call(HopiEchoServer server, String ssl_dir) throws HopiException {
        HopiContext ctx = new HopiContext();
        try {
            ctx.setServerHostname("localhost");
            ctx.setServerHttpsPort(server.getLocalPort());
            ctx.useHttps();
            ctx.setSSLdir(ssl_dir);
            // Two calls go through the same context, so a second call after a secured first one is
            // covered.
            HopiCallTest.call(ctx, "", "secure", 7);
            HopiCallTest.call(ctx, "", "again", 8);
        }
        finally {
            // In finally, so the context is disposed whether the calls succeed or throw.
            ctx.dispose();
        }
    }

    static HopiException refused(HopiEchoServer server, String ssl_dir) {
        try {
            call(server, ssl_dir);
        }
        catch (HopiException e) {
            return e;
        }
        // Reached only when both calls succeeded, which these tests treat as a failure.
        throw new AssertionError("accepted " + ssl_dir);
    }

    @Test
    public void callWithTheClientCertificate() throws Exception {
        call(server("stubs/ssl"), "stubs/ssl");
    }

    @Test
    public void serverChainIsChecked() throws Exception {
        // The client's handshake fails in the first write.
        assertEquals(5000007, refused(server("src/test/resources/ssl/revoked"), "stubs/ssl").getId());
        // A server certified by another CA is refused with the same id until the client's folder
        // holds that CA in aux_cacerts.
        HopiEchoServer other = server("src/test/resources/ssl/other");
        assertEquals(5000007, refused(other, "stubs/ssl").getId());
        call(other, withAux().getPath());
    }

    /** The client's SSL files, with the other CA's certificate in aux_cacerts. */
    File withAux() throws Exception {
        // The client's own CA, certificate and key from stubs/ssl, to which an aux_cacerts
        // subfolder is added.
        File with_aux = folder("stubs/ssl/cacert.pem", "stubs/ssl/cert.pem", "stubs/ssl/key.pem");
        File aux = new File(with_aux, "aux_cacerts");
        aux.mkdir();
        Files.copy(Path.of("src/test/resources/ssl/other/other_cacert.pem"), aux.toPath().resolve("other_cacert.pem"));
        return with_aux;
    }

    @Test
    public void clientChainIsCheckedAgainstItsIssuer() throws Exception {
        HopiTrustManager trust = new HopiTrustManager();
        // The other folder's server certificate serves here as a one-element client chain.
        X509Certificate[] chain = {(X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new FileInputStream("src/test/resources/ssl/other/server_cert.pem"))};
        trust.setSSLdir(withAux().getPath());
        // Passes because the chain's issuing CA is found among the aux_cacerts of the SSL folder.
        trust.checkClientTrusted(chain, "EC");
        // No CA at all refuses the chain.
        trust.setSSLdir(tmp.newFolder().getPath());
        try {
            trust.checkClientTrusted(chain, "EC");
            fail("accepted without a CA");
        }
        catch (CertificateException e) {
        }
    }

    @Test
    public void switchToHttpsAfterAPlainCall() throws Exception {
        HopiEchoServer plain = new HopiEchoServer(0, null);
        plain.start();
        HopiContext ctx = HopiCallTest.context(plain.getLocalPort());
        HopiCallTest.call(ctx, "", "plain", 1);
        // The HTTPS port, HTTPS mode and SSL folder are changed on a context that has already made
        // a plain call.
        ctx.setServerHttpsPort(server("stubs/ssl").getLocalPort());
        ctx.useHttps();
        ctx.setSSLdir("stubs/ssl");
        HopiCallTest.call(ctx, "", "secure", 2);
        // An SSLSocket on the context's channel shows that the second call did not reuse the plain
        // connection.
        assertTrue(ctx.sock_chan_.getSocket() instanceof SSLSocket);
        ctx.dispose();
    }

    @Test
    public void serverRefusesAClientWithoutCertificate() throws Exception {
        // The client folder holds only the CA certificate, with no client certificate or key, so
        // the server's required client authentication fails the call.
        refused(server("stubs/ssl"), folder("stubs/ssl/cacert.pem").getPath());
    }

    @Test
    public void sslDirMustBeAFolder() {
        HopiContext ctx = new HopiContext();
        // Pointing at a file instead of a folder fails, and the context keeps its previous folder.
        assertFails(5000090, () -> ctx.setSSLdir("stubs/ssl/cacert.pem"));
        assertEquals("SSL", ctx.getSSLdir());
    }
}
