/*
 * Example Spring Boot host for the starter, with api clients enabled from its own package. It
 * declares EchoApi, a client that calls this same app. It also declares a PermissionCheckProvider
 * that reads granted permissions from a request header, and two Extension beans that the extension
 * endpoint finds by bean name.
 */
package io.powerx.example;

import io.powerx.common.api.extension.Extension;
import io.powerx.common.core.annotation.ApiClient;
import io.powerx.starter.api.advice.ApiResult;
import io.powerx.starter.api.advice.PermissionCheckProvider;
import io.powerx.starter.api.client.EnableApiClient;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * The example host app: run it with mvn spring-boot:test-run.
 */
@SpringBootApplication
@EnableApiClient(basePackageClass = DemoApplication.class)
public class DemoApplication {

    public static void main(String[] args) {
        SpringApplication.run(DemoApplication.class, args);
    }

    // a client of this app itself, through powerx.api.client.proxy
    @ApiClient("powerx-demo")
    public interface EchoApi {
        /**
         * Each path matches a DemoController handler, and the client reads that handler's {"data":
         * ...} body back as an ApiResult.
         */
        @GetMapping("/context")
        ApiResult<Map<String, Object>> context();

        @GetMapping("/me")
        ApiResult<String> me();

        @GetMapping("/orders")
        ApiResult<List<Integer>> orders();
    }

    public record Greeting(String name) {
    }

    // allows the permissions listed in the ctx-permissions header
    @Bean
    PermissionCheckProvider permissionCheckProvider() {
        // Grants only an exact entry of the comma-split header, so "order:write,order:read" grants
        // order:read. A missing header refuses every permission. Spaces after commas stay in the
        // entries.
        return (context, permission) -> context.getHeader("ctx-permissions") != null
                && Arrays.asList(context.getHeader("ctx-permissions").split(",")).contains(permission);
    }

    @Bean
    Extension<Greeting, String> hello() {
        // The request body is read as a Greeting record, so {"name":"bob"} answers "hello bob".
        return new Extension<>() {
            @Override
            public Class<Greeting> requestType() {
                return Greeting.class;
            }

            @Override
            public String invoke(Greeting request) {
                return "hello " + request.name();
            }
        };
    }

    @Bean
    Extension<int[], Integer> sum() {
        return new Extension<>() {
            @Override
            public Class<int[]> requestType() {
                return int[].class;
            }

            @Override
            public Integer invoke(int[] request) {
                // Sums the posted JSON array: [1,2,3] gives 6, and an empty array gives 0.
                return Arrays.stream(request).sum();
            }
        };
    }
}
