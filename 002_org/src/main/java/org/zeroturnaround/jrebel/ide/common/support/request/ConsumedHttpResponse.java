/*
 * Keeps a copy of an HTTP response taken while it is still open. The status code, reason phrase
 * and body text are stored in final fields, so callers can read them after the client and
 * connection are gone.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import java.io.IOException;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.zeroturnaround.jrebel.client.constants.JavaConstants;

public class ConsumedHttpResponse {

    private final String content;
    private final int responseStatusCode;
    private final String responseReasonPhrase;

    /**
     * A response with no entity gives an empty content string instead of null; any body is decoded
     * as UTF-8.
     */
    public ConsumedHttpResponse(ClassicHttpResponse httpResponse) throws IOException, ParseException {
        this.responseStatusCode = httpResponse.getCode();
        this.responseReasonPhrase = httpResponse.getReasonPhrase();
        this.content = httpResponse.getEntity() == null ? "" : EntityUtils.toString(httpResponse.getEntity(), JavaConstants.UTF_8);
    }

    public String getContent() {
        return content;
    }

    public int getResponseStatusCode() {
        return responseStatusCode;
    }

    public String getResponseReasonPhrase() {
        return responseReasonPhrase;
    }
}
