/*
 * Servlet filter that gives each request a trace id, taken from the configured header
 * (ctx-trace-id by default) or created by IdGenerator. The id is stored in the request context,
 * the x-trace-id response header and the logging MDC while the chain runs. Afterwards a
 * pipe-separated line is written to the trace logger, even when the chain throws.
 */
package io.powerx.starter.api.trace;

import io.powerx.common.api.context.RequestContextUtil;
import io.powerx.starter.api.ApiProperties;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.StringUtils;

public class TraceFilter implements Filter {

    private final ApiProperties apiProperties;

    private final IdGenerator idGenerator;

    private static final String TRACE_ID_KEY = "traceId";

    private final Logger traceLogger = LoggerFactory.getLogger("trace");


    public TraceFilter(ApiProperties apiProperties, IdGenerator idGenerator) {
        this.apiProperties = apiProperties;
        this.idGenerator = idGenerator;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        long start = System.currentTimeMillis();
        // These starting values appear in the log line if a failure comes before they are set;
        // status stays 0 when the chain throws.
        String traceId = "";
        String service = "";
        int status = 0;

        try {
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            HttpServletRequest request = (HttpServletRequest) servletRequest;

            String name = StringUtils.hasText(apiProperties.getTraceHeader())
                    ? apiProperties.getTraceHeader()
                    : "ctx-trace-id";

            traceId = request.getHeader(name);
            // Only a missing header triggers generation; an empty header value is kept as the id.
            if (traceId == null) {
                traceId = idGenerator.traceId();
            }
            service = request.getMethod() + " " + request.getRequestURI();
            RequestContextUtil.get().setTraceId(traceId);

            // Added before the chain runs, so the header is set before the response can be
            // committed.
            response.addHeader("x-trace-id", traceId);
            MDC.put(TRACE_ID_KEY, traceId);

            filterChain.doFilter(servletRequest, servletResponse);
            status = response.getStatus();
        } finally {
            long t = System.currentTimeMillis();

            // time traceId HTTP service cost status
            traceLogger.info("{}|{}|HTTP|{}|{}|{}", t, traceId, service, t - start, status);
            // Removed in finally so a reused thread does not log a stale id on its next request.
            MDC.remove(TRACE_ID_KEY);
        }

    }
}
