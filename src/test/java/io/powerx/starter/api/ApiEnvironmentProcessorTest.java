/*
 * Runs ApiEnvironmentProcessor on a MockEnvironment seeded from name/value pairs and checks the
 * properties it adds. Docs follow powerx.bootstrap.env: off when it is unset or prod-eu, API docs
 * on for test, Swagger UI on as well for dev-local. Logger defaults fill in only what the app left
 * unset.
 */
package io.powerx.starter.api;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

import static org.assertj.core.api.Assertions.assertThat;

class ApiEnvironmentProcessorTest {

    MockEnvironment process(String... properties) {
        var environment = new MockEnvironment();
        for (var i = 0; i < properties.length; i += 2) {
            environment.setProperty(properties[i], properties[i + 1]);
        }
        // No application is passed in; only the environment is given.
        new ApiEnvironmentProcessor().postProcessEnvironment(environment, null);
        return environment;
    }

    @Test
    void docsFollowTheBootstrapEnv() {
        // null stands for no env property at all, and both cases must turn docs off.
        for (var env : new String[]{null, "prod-eu"}) {
            var environment = env == null ? process() : process("powerx.bootstrap.env", env);
            assertThat(environment.getProperty("springdoc.api-docs.enabled")).isEqualTo("false");
            assertThat(environment.getProperty("springdoc.swagger-ui.enabled")).isEqualTo("false");
        }
        var test = process("powerx.bootstrap.env", "test");
        assertThat(test.getProperty("springdoc.api-docs.enabled")).isEqualTo("true");
        assertThat(test.getProperty("springdoc.swagger-ui.enabled")).isEqualTo("false");
        // dev-local also serves docs at /docs.json and turns off the Spring Cloud compatibility
        // check.
        var local = process("powerx.bootstrap.env", "dev-local");
        assertThat(local.getProperty("springdoc.swagger-ui.enabled")).isEqualTo("true");
        assertThat(local.getProperty("springdoc.api-docs.path")).isEqualTo("/docs.json");
        assertThat(local.getProperty("spring.cloud.compatibility-verifier.enabled")).isEqualTo("false");
    }

    @Test
    void loggerDefaultsKeepWhatTheAppSets() {
        var defaults = process();
        // The default pattern prints the MDC traceId, or "-" when it is absent.
        assertThat(defaults.getProperty("powerx.bootstrap.logger.pattern")).contains("%X{traceId:--}");
        assertThat(defaults.getProperty("powerx.bootstrap.logger.includes-0")).isEqualTo("powerx-api-logback.xml");

        // Includes 0 and 1 are taken, so the starter's include is expected at the next free index,
        // 2. The app's own pattern stays.
        var own = process("powerx.bootstrap.logger.pattern", "%msg%n",
                "powerx.bootstrap.logger.includes-0", "a.xml", "powerx.bootstrap.logger.includes-1", "b.xml");
        assertThat(own.getProperty("powerx.bootstrap.logger.pattern")).isEqualTo("%msg%n");
        assertThat(own.getProperty("powerx.bootstrap.logger.includes-0")).isEqualTo("a.xml");
        assertThat(own.getProperty("powerx.bootstrap.logger.includes-2")).isEqualTo("powerx-api-logback.xml");
    }
}
