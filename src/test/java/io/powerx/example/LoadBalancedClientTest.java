/*
 * Starts the example app with no proxy. spring.config.name=none keeps the usual application config
 * files from loading. A simple discovery instance for powerx-demo points at a free port, and the
 * test checks that EchoApi reaches the app by name through the load balancer.
 */
package io.powerx.example;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.TestSocketUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Without a proxy the api client finds the app by its name through discovery and the load balancer.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"spring.config.name=none", "spring.application.name=powerx-demo"})
class LoadBalancedClientTest {
    static final int PORT = TestSocketUtils.findAvailableTcpPort();

    @DynamicPropertySource
    static void discovery(DynamicPropertyRegistry registry) {
        registry.add("server.port", () -> PORT);
        // The instance URI points back at this server, so the client call lands in DemoController.
        registry.add("spring.cloud.discovery.client.simple.instances.powerx-demo[0].uri", () -> "http://localhost:" + PORT);
    }

    @Autowired
    DemoApplication.EchoApi echoApi;

    @Test
    void callsTheAppFoundByItsName() {
        // Outside a request no user id is forwarded, so the remote context shows userId null.
        assertThat(echoApi.context().getData()).containsEntry("userId", null);
    }
}
