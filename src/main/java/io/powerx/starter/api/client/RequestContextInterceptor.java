/*
 * Feign interceptor that copies the current request context's ctx- headers onto each outgoing call
 * and marks the call as internal, naming this application as its source.
 */
package io.powerx.starter.api.client;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import io.powerx.common.api.context.RequestContext;
import io.powerx.common.api.context.RequestContextUtil;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

public class RequestContextInterceptor implements RequestInterceptor, EnvironmentAware {

    private String appName;

    @Override
    public void apply(RequestTemplate requestTemplate) {
        RequestContext ctx = RequestContextUtil.get();
        // Only ctx-prefixed headers propagate, e.g. ctx-trace-id is copied but authorization is
        // not.
        ctx.getHeaders().forEach((k, v) -> {
            if (k.startsWith("ctx-")) {
                requestTemplate.header(k, v);
            }
        });
        requestTemplate.header("inner-from", "inner");

        requestTemplate.header("inner-source", appName);
    }

    @Override
    public void setEnvironment(Environment environment) {
        // Read once when the environment is set, then sent with every request as inner-source.
        appName = environment.getProperty("spring.application.name");
    }
}
