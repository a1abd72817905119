/*
 * Tests ApiAutoConfiguration alone in an ApplicationContextRunner for an app named orders. One
 * test expects the defaults: docs served under /orders, a permission provider that allows
 * anything, and a client decoder and interceptor. The other expects settings to turn off docs and
 * clients, and an app's own IdGenerator to replace the default one.
 */
package io.powerx.starter.api;

import io.powerx.common.api.context.RequestContext;
import io.powerx.starter.api.advice.PermissionCheckProvider;
import io.powerx.starter.api.client.ApiResultDecoder;
import io.powerx.starter.api.client.RequestContextInterceptor;
import io.powerx.starter.api.trace.IdGenerator;
import io.swagger.v3.oas.models.OpenAPI;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

class ApiAutoConfigurationTest {
    /**
     * Each run builds a fresh context from this base and adds its own properties and beans.
     */
    final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ApiAutoConfiguration.class))
            .withPropertyValues("spring.application.name=orders");

    @Test
    void defaultsServeTheAppUnderItsName() {
        runner.withPropertyValues("powerx.bootstrap.env=test").run(context -> {
            assertThat(context.getBean(OpenAPI.class).getServers().get(0).getUrl()).isEqualTo("/orders");
            // The default provider is expected to grant any permission, even on an empty context.
            assertThat(context.getBean(PermissionCheckProvider.class).checkPermission(new RequestContext(), "any")).isTrue();
            assertThat(context).hasSingleBean(ApiResultDecoder.class).hasSingleBean(RequestContextInterceptor.class);
        });
    }

    @Test
    void settingsAndAppBeansReplaceTheDefaults() {
        // The inner lambda is the IdGenerator itself, and its traceId returns own-id. Turning docs
        // and clients off must still let the context start.
        runner.withPropertyValues("powerx.api.docs.enabled=false", "powerx.api.client.enabled=false")
                .withBean(IdGenerator.class, () -> () -> "own-id")
                .run(context -> {
                    assertThat(context).hasNotFailed().doesNotHaveBean(OpenAPI.class)
                            .doesNotHaveBean(ApiResultDecoder.class).doesNotHaveBean(RequestContextInterceptor.class);
                    assertThat(context.getBean(IdGenerator.class).traceId()).isEqualTo("own-id");
                });
    }
}
