/*
 * Base class for requests to a support API. A subclass builds an HttpUriRequest, signs it with
 * setHmacAuth, addresses it with getUrl, and passes it to doSend. doSend runs the request on a new
 * client and returns the response after it has been fully read. getUrl chooses the staging base
 * and test bucket when the feature flag, the test-storage setting or the static IS_TEST flag is
 * on, and the production base and bucket otherwise. The IDE descriptor given to the constructor
 * supplies the id and key used for signing.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportUtil;

public abstract class AbstractRequest {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(AbstractRequest.class);
    private static final String ZT_API_URL = "https://api.support-service.example/";
    private static final String ZT_DEV_API_URL = "https://api-staging.support-service.example/";

    private static final String SUPPORT_BUCKET = "jr-support-tickets";
    private static final String SUPPORT_DEV_BUCKET = "jr-support-tickets-test";
    /**
     * Static, so every request instance shares it; both useTestStorage and isTest read it.
     */
    private static final AtomicBoolean IS_TEST = new AtomicBoolean(false);

    /**
     * Timeout value handed to HttpClientBuilder; that builder decides its unit.
     */
    private static final int REQUEST_TIMEOUT = 30_000;

    protected final SupportDataSender.IDE ide;

    protected AbstractRequest(@NotNull SupportDataSender.IDE ide) {
        this.ide = ide;
    }

    @NotNull
    protected abstract ConsumedHttpResponse send() throws Exception;

    @NotNull
    ConsumedHttpResponse doSend(HttpUriRequest request) throws Exception{
        log.debug("Creating HttpClient for {}", request.getUri());
        try (CloseableHttpClient client = new HttpClientBuilder(REQUEST_TIMEOUT).build()) {
            return client.execute(request, new HttpClientResponseHandler<ConsumedHttpResponse>(){
                @Override
                public ConsumedHttpResponse handleResponse(ClassicHttpResponse response) throws HttpException, IOException {
                    return new ConsumedHttpResponse(response);
                }
            });
        }
    }

    /**
     * The body passed in must be the one actually sent, because the signature covers
     * body.toString(). A new random request id is made on every call and goes both into the
     * Zt-Request-Id header and into the signature, together with ide.id and ide.key.
     */
    protected void setHmacAuth(@NotNull HttpUriRequest request, @NotNull JSONObject body) {
        String uuid4 = UUID.randomUUID().toString();
        request.setHeader("Zt-Request-Id", uuid4);
        request.setHeader("Zt-Client-Id", ide.id);
        request.setHeader("Zt-Signature", SupportUtil.calculateSignature(uuid4, body.toString(), ide.id, ide.key));
        request.setHeader("Content-Type", "application/json");
    }

    @NotNull
    protected String getUrl(String api) {
        return useTestStorage()
                ? ZT_DEV_API_URL + api + SUPPORT_DEV_BUCKET
                : ZT_API_URL + api + SUPPORT_BUCKET;
    }

    @NotNull
    protected String getBucketRegion() {
        return "us-east-1";
    }

    /**
     * Any one of the three switches is enough to route the request to the staging base and the
     * test bucket.
     */
    private boolean useTestStorage() {
        return RebelConf.isFeatureFlagEnabled() || RebelConf.useTestStorage() || IS_TEST.get();
    }

    public static boolean isTest() {
        return IS_TEST.get();
    }
}
