/*
 * Holds one request's trace id, user id and headers, with header names kept in lower case.
 */
package io.powerx.common.api.context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class RequestContext {
    @Getter
    @Setter
    private String traceId;

    @Getter
    @Setter
    private String userId;

    // request headers, names in lower case
    @Getter
    @Setter
    private Map<String, String> headers = new HashMap<>();

    /**
     * Lower-cases the name with the root locale, so "Ctx-Tenant" finds the "ctx-tenant" key.
     */
    public String getHeader(String name) {
        return headers.get(name.toLowerCase(Locale.ROOT));
    }
}
