/*
 * Binds settings under powerx.api: the trace header name, handed to TraceFilter, plus nested
 * client and docs switches that default to enabled.
 */
package io.powerx.starter.api;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "powerx.api")
public class ApiProperties {
    @Getter
    @Setter
    private String traceHeader;
    @Getter
    @Setter

    private Client client = new Client();

    @Getter
    @Setter
    private Docs docs = new Docs();


    public static class Client {
        @Getter
        @Setter
        private boolean enabled = true;

        @Getter
        @Setter
        private String proxy;
    }

    public static class Docs {
        @Getter
        @Setter
        private boolean enabled = true;
    }
}
