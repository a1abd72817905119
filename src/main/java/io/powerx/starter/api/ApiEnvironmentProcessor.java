/*
 * Adds default properties for the API starter to the environment before the application context is
 * built: springdoc endpoint settings driven by powerx.bootstrap.env, a logger pattern and logback
 * include, and a switch that turns off the Spring Cloud compatibility verifier. All values are
 * gathered in one map and published as a single property source.
 */
package io.powerx.starter.api;

import java.util.HashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

@Slf4j
public class ApiEnvironmentProcessor implements EnvironmentPostProcessor {

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        var map = new HashMap<String, Object>();
        setDocProperties(environment, map);

        setApiLogger(environment, map);

        map.put("spring.cloud.compatibility-verifier.enabled", false);

        var apiSource = new MapPropertySource("PowerxApiProperties", map);
        // addAfter throws when no source named bootstrap-properties exists, so the fallback puts
        // the defaults first, where they outrank every other source.
        try {
            environment.getPropertySources().addAfter("bootstrap-properties", apiSource);
        } catch (Exception e) {
            environment.getPropertySources().addFirst(apiSource);
        }
    }

    /**
     * Env names starting with prod turn off both the docs endpoint and Swagger UI; others keep
     * docs at /docs.json, and the UI is on only for names like dev-local that start with dev and
     * end with local. Unset env counts as production.
     */
    private void setDocProperties(ConfigurableEnvironment environment, HashMap<String, Object> map) {
        var env = environment.getProperty("powerx.bootstrap.env", "production");
        map.put("springdoc.api-docs.path", "/docs.json");
        if (env.startsWith("prod")) {
            map.put("springdoc.api-docs.enabled", false);
            map.put("springdoc.swagger-ui.enabled", false);
        } else {
            map.put("springdoc.api-docs.enabled", true);
            map.put("springdoc.swagger-ui.enabled", env.startsWith("dev") && env.endsWith("local"));
        }
    }

    private void setApiLogger(ConfigurableEnvironment environment, HashMap<String, Object> map) {
        var pattern = environment.getProperty("powerx.bootstrap.logger.pattern");
        // A pattern the user set is kept; the default one prints the traceId MDC value, or - when
        // absent.
        if (pattern == null) {
            map.put("powerx.bootstrap.logger.pattern", "%d %X{traceId:--} [%thread] %-5level %logger{35} - %msg %n");
        }

        // register the api logback include in the first free includes-N slot
        for (var i = 0; i < 20; i++) {
            var key = String.format("powerx.bootstrap.logger.includes-%d", i);
            var value = environment.getProperty(key);
            // If includes-0 through includes-19 are all set, no include is added.
            if (value == null) {
                map.put(key, "powerx-api-logback.xml");
                return;
            }
        }
    }
}
