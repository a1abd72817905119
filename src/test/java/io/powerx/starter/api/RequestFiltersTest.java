/*
 * Unit tests for two servlet filters, run with mock requests. RequestContextFilter must fill the
 * thread's context for the chain and clear it afterwards. TraceFilter must take the trace id from
 * the header that ApiProperties names.
 */
package io.powerx.starter.api;

import io.powerx.common.api.context.RequestContext;
import io.powerx.common.api.context.RequestContextUtil;
import io.powerx.starter.api.context.RequestContextFilter;
import io.powerx.starter.api.trace.DefaultIdGenerator;
import io.powerx.starter.api.trace.TraceFilter;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.assertj.core.api.Assertions.assertThat;

class RequestFiltersTest {

    @Test
    void contextKeepsTheTraceIdAndIsClearedAfterTheRequest() throws Exception {
        var request = new MockHttpServletRequest();
        // The header name has mixed case, and the context lower-cases it, so ctx-user-id finds u1.
        request.addHeader("Ctx-User-Id", "u1");
        var seen = new AtomicReference<RequestContext>();
        // Set before the filter runs, so the test can see that filling the context keeps it.
        RequestContextUtil.get().setTraceId("t1");

        // The chain captures the context as seen during the request.
        new RequestContextFilter().doFilter(request, new MockHttpServletResponse(),
                (req, res) -> seen.set(RequestContextUtil.get()));

        assertThat(seen.get().getUserId()).isEqualTo("u1");
        assertThat(seen.get().getTraceId()).isEqualTo("t1");
        // After the filter, get creates a new empty context, so both fields are null.
        assertThat(RequestContextUtil.get().getUserId()).isNull();
        assertThat(RequestContextUtil.get().getTraceId()).isNull();
    }

    @Test
    void traceIdComesFromTheConfiguredHeader() throws Exception {
        var properties = new ApiProperties();
        properties.setTraceHeader("x-request-id");
        var request = new MockHttpServletRequest();
        request.addHeader("x-request-id", "r-1");
        // The default trace header is ignored once another one is configured.
        request.addHeader("ctx-trace-id", "ignored");
        var response = new MockHttpServletResponse();

        new TraceFilter(properties, new DefaultIdGenerator()).doFilter(request, response, new MockFilterChain());

        // The id is echoed in x-trace-id, whatever header it came from.
        assertThat(response.getHeader("x-trace-id")).isEqualTo("r-1");
    }
}
