package fbgraphcheck;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import games.my.mrgs.internal.MRGSRestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class HostsCheckTest {
    @Test
    public void graphHostReachesLoopback() throws Exception {
        System.out.println("CHECK resolve " + InetAddress.getByName("graph.facebook.com") + " " + InetAddress.getByName("graph.fb.gg")
                + " loader " + InetAddress.class.getClassLoader() + " / " + getClass().getClassLoader());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream("/tmp/fbcert/localhost.p12"), "stubpass".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stubpass".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", ex -> { byte[] b = ("{\"path\":\"" + ex.getRequestURI() + "\"}").getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        server.start();
        try {
            for (String host : new String[]{"graph.facebook.com", "graph.fb.gg"}) {
                MRGSRestClient client = new MRGSRestClient("https://" + host + "/v19.0/me?access_token=x");
                client.Execute(MRGSRestClient.RequestMethod.GET);
                System.out.println("CHECK " + host + " " + client.getResponseCode() + " " + client.getResponse());
                assertEquals(200, client.getResponseCode());
            }
        } finally {
            server.stop(0);
        }
    }
}
