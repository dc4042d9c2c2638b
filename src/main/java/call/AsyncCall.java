package call;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A call that the dispatcher runs on its executor. It reports the response or the failure to its
 * callback, then tells the dispatcher that it finished.
 */
public final class AsyncCall implements Runnable {

    /** Receives the outcome of an enqueued call, on the dispatcher's thread. */
    public interface Callback {
        void onResponse(int code, String body);

        void onFailure(IOException e);
    }

    public final RealCall call;
    public final Callback callback;
    /** Running calls to this call's host; shared by all calls to that host. */
    public volatile AtomicInteger callsPerHost = new AtomicInteger(0);

    public AsyncCall(RealCall call, Callback callback) {
        this.call = call;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            int code;
            String body;
            try (Response response = call.execute()) {
                ResponseBody responseBody = response.body();
                code = response.code();
                body = responseBody == null ? "" : responseBody.string();
            }
            callback.onResponse(code, body);
        } catch (IOException e) {
            call.reportFailure(e);
            callback.onFailure(e);
        } finally {
            call.client.dispatcher.finished(this);
        }
    }
}
