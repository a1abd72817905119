/*
 * Keeps one RequestContext per thread. get creates it on first use, from fills it from a servlet
 * request, and remove drops it so that the thread's next get starts empty.
 */
package io.powerx.common.api.context;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Locale;

public final class RequestContextUtil {
    public static final String USER_ID_HEADER = "ctx-user-id";

    private static final ThreadLocal<RequestContext> CONTEXT = ThreadLocal.withInitial(RequestContext::new);

    private RequestContextUtil() {
    }

    public static RequestContext get() {
        return CONTEXT.get();
    }

    // fills the thread's context from the request headers, keeping a trace id already set
    public static RequestContext from(HttpServletRequest request) {
        // Reuses the thread's existing context rather than a new one, so a trace id set before
        // this call stays in place.
        var context = get();
        var headers = new HashMap<String, String>();
        var names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            var name = names.nextElement();
            headers.put(name.toLowerCase(Locale.ROOT), request.getHeader(name));
        }
        context.setHeaders(headers);
        // The user id comes only from the ctx-user-id header, and it is null when that header is
        // absent.
        context.setUserId(headers.get(USER_ID_HEADER));
        return context;
    }

    /**
     * Needed after each request on pooled threads, or the next request on the thread would see
     * this one's data.
     */
    public static void remove() {
        CONTEXT.remove();
    }
}
