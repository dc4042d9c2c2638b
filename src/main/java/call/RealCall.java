package call;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayDeque;

import app.deviceinfo.DeviceInfoPool;
import net.Address;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One HTTP request, sent with okhttp: at once with execute(), or through the client's dispatcher
 * with enqueue().
 */
public final class RealCall {

    /** The dispatcher that runs enqueued calls, and the okhttp client that sends them. */
    public static final class Client {
        /** The app's one client: calls to one host share its per-host limit. */
        public static final Client DEFAULT = new Client(new DeviceInfoPool(), new OkHttpClient());

        public final DeviceInfoPool dispatcher;
        public final OkHttpClient httpClient;

        public Client(DeviceInfoPool dispatcher, OkHttpClient httpClient) {
            this.dispatcher = dispatcher;
            this.httpClient = httpClient;
        }
    }

    /** The okhttp request and the address it goes to. */
    public static final class HttpRequest {
        public final Address url;
        public final Request request;

        public HttpRequest(Request request) {
            this.url = new Address(request.url().host());
            this.request = request;
        }
    }

    public final Client client;
    public final HttpRequest originalRequest;

    public RealCall(Client client, Request request) {
        this.client = client;
        this.originalRequest = new HttpRequest(request);
    }

    public Response execute() throws IOException {
        return client.httpClient.newCall(originalRequest.request).execute();
    }

    /**
     * Queues the call on the dispatcher, sharing the per-host count of a call to the same host
     * that is already there, and starts what the limits allow.
     */
    public void enqueue(AsyncCall.Callback callback) {
        AsyncCall asyncCall = new AsyncCall(this, callback);
        DeviceInfoPool dispatcher = client.dispatcher;
        synchronized (dispatcher) {
            ((ArrayDeque<AsyncCall>) dispatcher.readyAsyncCalls).add(asyncCall);
            AsyncCall existing = dispatcher.findCall(originalRequest.url.host);
            if (existing != null) {
                asyncCall.callsPerHost = existing.callsPerHost;
            }
        }
        dispatcher.promoteAndExecute();
    }

    public void reportFailure(IOException e) {
        Log.w("AutoReg_RealCall", "call to " + originalRequest.url.host + " failed", e);
    }
}
