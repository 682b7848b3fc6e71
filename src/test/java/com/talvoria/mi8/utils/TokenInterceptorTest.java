/*
 * Checks how HttpUtil requests react when the server rejects an expired access token. Each test
 * stores a server address, a user code and a password, sets the server's token to "expired", and
 * makes a blocking GET. With a valid password, the request logs in again, retries once and
 * succeeds with a new token and a session cookie. With a password the server rejects, the 401 is
 * handed back unchanged and the token stays expired.
 */
package com.talvoria.mi8.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talvoria.mi8.server.Server;
import com.talvoria.mi8.start.Phone;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenInterceptorTest {
    /**
     * The host and port match the address stored before each test.
     */
    private static final String PER_INFO = "http://product.example:8081/rest/api/hr/PerInfo/GetPerInfo?userId=385190410000009";

    @Before
    public void storedAccount() {
        // Runs before each test, so every request resolves against the same stored account.
        SharedPreferencesUtils.getInstance().setValue(Phone.app(), "address", "http://product.example:8081");
        SharedPreferencesUtils.getInstance().setValue(Phone.app(), "ucode", "0019");
    }

    private static String get(String url) throws Exception {
        // Turns the asynchronous callback into a blocking result of the form "code body".
        CompletableFuture<String> answer = new CompletableFuture<>();
        HttpUtil.sendGetRequest(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure completes the future exceptionally, so get throws and the test fails.
                answer.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                answer.complete(response.code() + " " + response.body().string());
            }
        });
        // If no answer arrives within 10 seconds, this throws a TimeoutException.
        return answer.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void expiredTokenLogsInAgainAndRetriesOnce() throws Exception {
        // Base64 of this password holds a "+"
        SharedPreferencesUtils.getInstance().savePassword(Phone.app(), "10001", "lisi", "pa>>word", true);
        // The server's token is set to "expired" so the first request is rejected and the relogin
        // path runs.
        Server.setAccesstoken("expired");
        String answer = get(PER_INFO);
        assertTrue(answer, answer.startsWith("200 ") && answer.contains("13800000000"));
        // A successful relogin replaces the server's token and stores the session cookie.
        assertNotEquals("expired", Server.getAccesstoken());
        assertTrue(SharedPreferencesUtils.getInstance().getValue(Phone.app(), "cookie", "").startsWith("ASP.NET_SessionId="));
    }

    @Test
    public void failedReloginHandsBackThe401() throws Exception {
        // The server does not accept this password, so the relogin fails.
        SharedPreferencesUtils.getInstance().savePassword(Phone.app(), "10001", "demo", "changed-elsewhere", true);
        Server.setAccesstoken("expired");
        assertTrue(get(PER_INFO).startsWith("401 "));
        // The token is unchanged, which shows no successful login happened.
        assertEquals("expired", Server.getAccesstoken());
    }
}
