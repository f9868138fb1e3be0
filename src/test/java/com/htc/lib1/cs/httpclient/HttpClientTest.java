/*
 * Sends real requests to the test server through HttpClient with an IdentityErrorStreamReader. A
 * GET for the region list checks that the body comes back through the future and that the callback
 * runs on the main looper. A sign-in with a wrong ticket then checks that the error reader turns
 * the failure into an HtcAccountRestServiceException with a typed code. The same request built
 * without a reader gives a plain HttpException with status 401.
 */
package com.htc.lib1.cs.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.htc.cs.identity.ServerTestCase;
import com.htc.cs.identity.restservice.IdentityErrorStreamReader;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;

import org.junit.Test;

import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Requests to the account server: the answer reaches the caller and the callback on the main
 * thread; an error answer becomes the exception its error reader makes of it.
 */
public class HttpClientTest extends ServerTestCase {

    @Test
    public void answersAndTypedErrors() throws Exception {
        HttpClient client = new HttpClient(context(), new IdentityErrorStreamReader());
        AtomicReference<Looper> callbackLooper = new AtomicReference<>();

        // The callback records the looper it runs on. It may run after getResult returns, hence
        // the wait below.
        HttpClient.HttpFuture<String> regions = client.get(client.getRequestBuilder(
                new URL(server.baseUrl() + "api/regions/v1/list"), new StringInputStreamReader())
                .build(), future -> callbackLooper.set(Looper.myLooper()), null);
        assertTrue(regions.getResult(30, TimeUnit.SECONDS).contains("countryCode"));
        waitUntil(() -> callbackLooper.get() != null);
        assertSame(Looper.getMainLooper(), callbackLooper.get());

        server.addEmailAccount("ann@example.com", "Secret123", true);
        URL signIn = new URL(server.baseUrl() + "api/authentication/v1/email/sign-in");
        // The body names an existing account but a ticket that does not match its password.
        String wrongPassword = "{\"emailAddress\":\"ann@example.com\",\"authTicket\":\"1.00\"}";
        try {
            client.post(signIn, wrongPassword, null, null).getResult(30, TimeUnit.SECONDS);
            fail();
        } catch (HtcAccountRestServiceException e) {
            assertEquals(HtcAccountServiceErrorCode.InvalidCredentials, e.getErrorCode());
        }

        // Without an error reader the caller gets the status code alone.
        try {
            // setErrorReader(null) overrides, on this request, the reader the client was created
            // with.
            client.post(client.getRequestBuilder(signIn, new StringInputStreamReader())
                    .setDataWriter(new StringOutputStreamWriter(wrongPassword))
                    .setErrorReader(null).build(), null, null).getResult(30, TimeUnit.SECONDS);
            fail();
        } catch (HttpException e) {
            // The exact class is checked, because a subclass such as
            // HtcAccountRestServiceException would also be caught here.
            assertEquals(HttpException.class, e.getClass());
            assertEquals(401, e.getStatusCode());
        }
    }
}
