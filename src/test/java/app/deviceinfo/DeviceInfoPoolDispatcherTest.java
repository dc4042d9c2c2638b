/*
 * Checks that the device-info pool, used as the dispatcher for OkHttp-backed calls, lets only five
 * calls to one host run at a time while calls to another host still start. A local HttpServer
 * parks each request on a semaphore chosen by its Host header, so the test decides when each call
 * finishes. Each callback appends to a shared list and releases one completion permit. The test
 * reads the pool's waiting queue while holding the pool's own monitor.
 */
package app.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import call.AsyncCall;
import call.RealCall;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pool as the dispatcher of HTTP calls, against a local server that holds requests. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPoolDispatcherTest {
    private final DeviceInfoPool dispatcher = new DeviceInfoPool();
    /** Both host names reach the local server; the dispatcher counts them apart. */
    private final RealCall.Client client = new RealCall.Client(dispatcher,
        new OkHttpClient.Builder().dns(host -> List.of(InetAddress.getByName("127.0.0.1"))).build());
    /**
     * Callbacks may append from threads other than the test's, so the list is a concurrent one.
     */
    private final List<String> outcomes = new CopyOnWriteArrayList<>();
    /**
     * Each finished call, whether it succeeded or failed, adds one permit, so tryAcquire(n) waits
     * for n completions.
     */
    private final Semaphore done = new Semaphore(0);

    private void enqueue(String url) {
        new RealCall(client, new Request.Builder().url(url).build()).enqueue(new AsyncCall.Callback() {
            @Override
            public void onResponse(int code, String body) {
                // A success is recorded as the code followed by the body, so 200 and "ok" give
                // "200ok", which the final count matches.
                outcomes.add(code + body);
                done.release();
            }

            @Override
            public void onFailure(IOException e) {
                outcomes.add("failure");
                done.release();
            }
        });
    }

    /**
     * Counts the calls that are queued but not yet running, reading the queue while holding the
     * dispatcher's monitor.
     */
    private int waiting() {
        synchronized (dispatcher) {
            return ((ArrayDeque<?>) dispatcher.readyAsyncCalls).size();
        }
    }

    @Test
    public void holdsTheSixthCallToOneHostUntilOneFinishes() throws Exception {
        Semaphore arrived = new Semaphore(0);
        Semaphore localhost = new Semaphore(0), address = new Semaphore(0);
        // Port 0 lets the system pick a free port, and the cached pool gives each held request its
        // own thread, so all of them can block at once.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            arrived.release();
            (exchange.getRequestHeaders().getFirst("Host").startsWith("localhost") ? localhost : address).acquireUninterruptibly();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        for (int i = 0; i < 6; i++) {
            enqueue("http://127.0.0.1:" + port + "/");
        }
        assertEquals(1, waiting());
        enqueue("http://localhost:" + port + "/");
        // The localhost call is a different host, so it starts at once: six requests reach the
        // server (five plus one) while one call stays queued.
        assertTrue(arrived.tryAcquire(6, 10, TimeUnit.SECONDS));
        assertEquals(1, waiting());

        localhost.release();
        assertTrue(done.tryAcquire(1, 10, TimeUnit.SECONDS));
        assertEquals(1, waiting());
        // Six permits cover the five running requests plus the queued call once it is promoted.
        address.release(6);
        assertTrue(done.tryAcquire(6, 10, TimeUnit.SECONDS));
        server.stop(0);
        // With the server stopped, this call fails, and "failure" becomes the eighth outcome, at
        // index 7.
        enqueue("http://127.0.0.1:" + port + "/");
        assertTrue(done.tryAcquire(1, 10, TimeUnit.SECONDS));
        assertEquals(7, outcomes.stream().filter("200ok"::equals).count());
        assertEquals("failure", outcomes.get(7));
    }
}
