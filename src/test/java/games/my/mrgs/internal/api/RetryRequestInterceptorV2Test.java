/*
 * Runs RetryRequestInterceptorV2 in a RestClient whose last interceptor is a scripted server, so
 * each test sets the answers, counts the exchanges and checks what the retry loop returns. The
 * tests cover the retry limit and the count passed to retryIf, the request-level veto, retrying
 * after an IOException and stopping on an interrupt. The retries really sleep, so a test with n
 * retries waits 1+2+...+n seconds.
 */
package games.my.mrgs.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class RetryRequestInterceptorV2Test {

    /** Answers each exchange with the next scripted code (the last one repeats); -1 throws. */
    private static final class ScriptedServer implements Interceptor {
        final Deque<Integer> codes;
        int calls;

        ScriptedServer(Integer... codes) {
            this.codes = new ArrayDeque<>(Arrays.asList(codes));
        }

        @Override
        public HttpResponse intercept(Chain chain) throws IOException {
            calls++;
            // While more than one code is left, each call takes the next; the last is only peeked,
            // so it repeats. With (500, 200) the answers are 500, 200, 200 and so on.
            Integer code = codes.size() > 1 ? codes.poll() : codes.peek();
            // A negative code throws instead of answering, so that exchange has no response.
            if (code < 0) {
                throw new IOException("connection reset");
            }
            return new HttpResponse.Builder().request(chain.request()).code(code).message("").body("").build();
        }
    }

    private static HttpResponse execute(Interceptor retry, ScriptedServer server, HttpRequest request) throws IOException {
        // The retry interceptor is added first, so its proceed calls reach the scripted server.
        RestClient client = new RestClient.Builder().addInterceptor(retry).addInterceptor(server).build();
        return client.newCall(request).execute();
    }

    private static HttpRequest request() {
        return new HttpRequest.Builder().url("http://127.0.0.1/test").build();
    }

    @Test
    public void retryIfIsAskedUntilMaxRetriesThenLastResponseIsReturned() throws IOException {
        int[] lastRetryCount = {0};
        RetryRequestInterceptorV2 retry = new RetryRequestInterceptorV2(config -> {
            config.setMaxRetries(2);
            config.retryIf((context, request, response) -> {
                lastRetryCount[0] = context.getRetryCount();
                return response.code() == 503;
            });
            // The Kotlin block returns Unit, which a Java lambda has to return explicitly.
            return Unit.INSTANCE;
        });
        ScriptedServer server = new ScriptedServer(503);

        HttpResponse response = execute(retry, server, request());

        // Calls 1 and 2 are retried with counts 1 and 2. At the third call the limit of 2 is
        // reached, and the 503 comes back without asking retryIf again.
        assertEquals(3, server.calls);
        assertEquals(2, lastRetryCount[0]);
        assertEquals(503, response.code());
    }

    @Test
    public void requestNoRetryVetoesTheInterceptorsRetry() throws IOException {
        HttpRequest.Builder builder = new HttpRequest.Builder().url("http://127.0.0.1/test");
        HttpRequestRetry.Configuration noRetry = new HttpRequestRetry.Configuration();
        // The test relies on noRetry making the request's predicate refuse, which overrides the
        // interceptor's default retry of any 5xx.
        noRetry.noRetry();
        ScriptedServer server = new ScriptedServer(500, 200);

        HttpResponse response = execute(new RetryRequestInterceptorV2(), server, builder.retryConfiguration(noRetry).build());

        // The 200 scripted second is never reached.
        assertEquals(1, server.calls);
        assertEquals(500, response.code());
    }

    @Test
    public void exceptionIsRetriedOnlyWhenRetryOnExceptionIsSet() throws IOException {
        ScriptedServer failingOnce = new ScriptedServer(-1, 200);
        HttpResponse response = execute(new RetryRequestInterceptorV2(config -> {
            config.setMaxRetries(1);
            config.retryOnException(true);
            return Unit.INSTANCE;
        }), failingOnce, request());
        // The reset is retried once after a one-second wait, and the 200 after it is returned.
        assertEquals(2, failingOnce.calls);
        assertEquals(200, response.code());

        ScriptedServer failing = new ScriptedServer(-1, 200);
        try {
            execute(new RetryRequestInterceptorV2(), failing, request());
            fail("IOException expected");
        } catch (IOException e) {
            assertEquals(1, failing.calls);
            // Without retryOnException the original IOException is rethrown as it is, not wrapped.
            assertSame(IOException.class, e.getClass());
        }
    }

    // Both retry interceptors stop at an interrupt and leave it set.
    @Test
    public void interruptEndsTheRetriesAndStaysSet() throws IOException {
        for (Interceptor retry : new Interceptor[]{new RetryRequestInterceptorV2(), new RetryRequestInterceptor()}) {
            ScriptedServer server = new ScriptedServer(503);
            // The flag is set before the call, so V2's sleep before its first retry throws at once
            // and it returns the 503 it has; the test expects the same of the other interceptor.
            Thread.currentThread().interrupt();

            HttpResponse response = execute(retry, server, request());

            // Thread.interrupted also clears the flag, so the next loop pass starts clean and sets
            // it again.
            assertTrue(Thread.interrupted());
            assertEquals(1, server.calls);
            assertEquals(503, response.code());
        }
    }
}
