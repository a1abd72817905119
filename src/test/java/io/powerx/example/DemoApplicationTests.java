/*
 * End-to-end tests that start the example app on a free port and call it over HTTP through
 * TestRestTemplate. The api client proxy points back at the same port, so EchoApi calls loop into
 * this app. call and get build requests from header name/value pairs, and json reads a JSON path
 * from the body. Each test checks one concern: context, tracing and logging, scope, login and
 * permission checks, error bodies, result wrapping, docs, clients and extensions.
 */
package io.powerx.example;

import com.jayway.jsonpath.JsonPath;

import io.powerx.starter.api.ApiAutoConfiguration;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.TestSocketUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Each job of the starter through the example app, called over HTTP on this machine.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ExtendWith(OutputCaptureExtension.class)
class DemoApplicationTests {
    /**
     * Picked once when the class loads, so the server port and the proxy URL agree.
     */
    static final int PORT = TestSocketUtils.findAvailableTcpPort();

    @DynamicPropertySource
    static void port(DynamicPropertyRegistry registry) {
        registry.add("server.port", () -> PORT);
        // Points api clients at this same server, so EchoApi calls come back into DemoController.
        registry.add("powerx.api.client.proxy", () -> "http://localhost:" + PORT + "/");
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    ApplicationContext context;

    @Autowired
    DemoApplication.EchoApi echoApi;

    ResponseEntity<String> call(HttpMethod method, String path, String body, String... headers) {
        var httpHeaders = new HttpHeaders();
        // Headers come in name, value pairs: ("a","1","b","2") adds a=1 and b=2.
        for (var i = 0; i < headers.length; i += 2) {
            httpHeaders.add(headers[i], headers[i + 1]);
        }
        // The JSON content type is set on every call, including GETs with a null body.
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        // The body is read as a String, so the status and the raw text can be checked on error
        // answers too.
        return rest.exchange(path, method, new HttpEntity<>(body, httpHeaders), String.class);
    }

    ResponseEntity<String> get(String path, String... headers) {
        return call(HttpMethod.GET, path, null, headers);
    }

    /**
     * The generic return type lets callers cast the path's value to String, Map or List.
     */
    static <T> T json(ResponseEntity<String> response, String path) {
        return JsonPath.read(response.getBody(), path);
    }

    @Test
    void startsWithTheStarterRegistered() {
        assertThat(context.getBean(ApiAutoConfiguration.class)).isNotNull();
        assertThat(context.getBeanNamesForType(DemoApplication.EchoApi.class)).hasSize(1);
        // The starter is expected to add its logback include as the first logger include.
        assertThat(context.getEnvironment().getProperty("powerx.bootstrap.logger.includes-0"))
                .isEqualTo("powerx-api-logback.xml");
    }

    @Test
    void handlersSeeTheRequestContext() {
        // Mixed-case names such as Inner-Function-Call are expected under lower-case keys in the
        // context's headers.
        var response = get("/context", "ctx-user-id", "u1", "ctx-tenant", "t9", "inner-from", "frontend",
                "Inner-Function-Call", "false");
        assertThat(response.getStatusCode().value()).isEqualTo(200);
        assertThat((String) json(response, "$.data.userId")).isEqualTo("u1");
        assertThat((Map<String, String>) json(response, "$.data.headers")).containsEntry("ctx-tenant", "t9")
                .containsEntry("inner-from", "frontend").containsEntry("inner-function-call", "false");
    }

    @Test
    void answersCarryTheTraceIdAndEachRequestIsLogged(CapturedOutput output) {
        // A trace id sent in ctx-trace-id is expected back in the x-trace-id answer header and in
        // the context.
        var given = get("/context", "ctx-trace-id", "trace-given-1");
        assertThat(given.getHeaders().getFirst("x-trace-id")).isEqualTo("trace-given-1");
        assertThat((String) json(given, "$.data.traceId")).isEqualTo("trace-given-1");
        // the handler's own log line carries the trace id through the MDC
        assertThat(output).containsPattern(" trace-given-1 \\[.*context of user null");

        // Without a given trace id each request gets a freshly generated one, so two calls must
        // differ.
        var first = get("/outer", "inner-from", "inner").getHeaders().getFirst("x-trace-id");
        var second = get("/context").getHeaders().getFirst("x-trace-id");
        // Expected shape: the prefix pwt1, then 24 hex digits, then 4 decimal digits.
        assertThat(first).matches("pwt1[0-9a-f]{24}[0-9]{4}").isNotEqualTo(second);
        // Each request is expected as a pipe-separated log line: trace id, HTTP, method and path
        // under the /powerx-demo prefix, elapsed time, then status. The refused /outer call logs
        // 405.
        assertThat(output).containsPattern("\\|trace-given-1\\|HTTP\\|GET /powerx-demo/context\\|\\d+\\|200")
                .containsPattern("\\|" + first + "\\|HTTP\\|GET /powerx-demo/outer\\|\\d+\\|405");
    }

    @Test
    void apiMethodChecksScopeFunctionLoginAndPermission() {
        // /outer has inner = false, so a call with inner-from: inner is refused with 405 and
        // BAD_REQUEST_SCOPE.
        var scope = get("/outer", "inner-from", "inner");
        assertThat(scope.getStatusCode().value()).isEqualTo(405);
        assertThat(scope.getBody()).contains("\"code\":\"BAD_REQUEST_SCOPE\"");
        // The frontend source and an unknown source such as other both pass /outer.
        assertThat(get("/outer", "inner-from", "frontend").getStatusCode().value()).isEqualTo(200);
        // /context leaves open at false, so an open call is refused.
        assertThat(get("/context", "inner-from", "open").getStatusCode().value()).isEqualTo(405);
        assertThat(get("/outer", "inner-from", "other").getStatusCode().value()).isEqualTo(200);

        // A function call passes only where function = true: /outer refuses it and /function
        // accepts it.
        assertThat(get("/outer", "Inner-Function-Call", "true").getStatusCode().value()).isEqualTo(405);
        assertThat(call(HttpMethod.POST, "/function", null, "Inner-Function-Call", "true").getStatusCode().value())
                .isEqualTo(200);

        // /me keeps the default login = true, so a call without ctx-user-id gets 401 with an empty
        // body.
        var anonymous = get("/me");
        assertThat(anonymous.getStatusCode().value()).isEqualTo(401);
        assertThat(anonymous.getBody()).isNull();
        // With a user id, the String result comes back wrapped as JSON data.
        assertThat(get("/me", "ctx-user-id", "u7").getBody()).isEqualTo("{\"data\":\"u7\"}");

        // The refusal answers 403 with the missing permission as its plain body. Adding order:read
        // to the list lets the call through.
        var refused = get("/orders", "ctx-permissions", "order:write");
        assertThat(refused.getStatusCode().value()).isEqualTo(403);
        assertThat(refused.getBody()).isEqualTo("order:read");
        assertThat(get("/orders", "ctx-permissions", "order:write,order:read").getStatusCode().value()).isEqualTo(200);
    }

    @Test
    void errorsAnswerTheirStatusAndErrorMessage() {
        // The expected text differs from the handler's own pattern. Only the code AGE_INVALID and
        // the argument -3 carry over, and detail stays empty.
        var invalid = get("/age?age=-3");
        assertThat(invalid.getStatusCode().value()).isEqualTo(400);
        assertThat(invalid.getBody()).isEqualTo("{\"code\":\"AGE_INVALID\",\"message\":\"age -3 must not be negative\",\"detail\":\"\"}");

        // A blank name fails @NotBlank, and the test expects 400 PARAM_VALID_ERROR with the field
        // named in detail.
        var notValid = call(HttpMethod.POST, "/items", "{\"name\":\"\"}");
        assertThat(notValid.getStatusCode().value()).isEqualTo(400);
        assertThat((String) json(notValid, "$.code")).isEqualTo("PARAM_VALID_ERROR");
        assertThat((String) json(notValid, "$.detail")).contains("name");

        // The missing x-token header is expected to map to HEADER_PARAM_MISSING.
        var header = get("/token");
        assertThat(header.getStatusCode().value()).isEqualTo(400);
        assertThat((String) json(header, "$.code")).isEqualTo("HEADER_PARAM_MISSING");
        // The handler binds a variable named itemId while the mapping declares id, so
        // PATH_VARIABLE_MISSING is expected.
        var path = get("/items/5");
        assertThat(path.getStatusCode().value()).isEqualTo(400);
        assertThat((String) json(path, "$.code")).isEqualTo("PATH_VARIABLE_MISSING");

        // An ApiException answers 500 with its code and its message with {0} filled by 7.
        var api = get("/orders/7");
        assertThat(api.getStatusCode().value()).isEqualTo(500);
        assertThat((String) json(api, "$.code")).isEqualTo("ORDER_NOT_FOUND");
        assertThat((String) json(api, "$.message")).isEqualTo("order 7 not found");
        // detail is expected to hold the exception's text cut to 200 characters plus "...", 203
        // characters in all.
        assertThat((String) json(api, "$.detail")).startsWith("io.powerx.common.api.exception.ApiException")
                .endsWith("...").hasSize(203);

        // Any other exception is expected as 500 INTERNAL_SERVER_ERROR.
        var other = get("/boom");
        assertThat(other.getStatusCode().value()).isEqualTo(500);
        assertThat((String) json(other, "$.code")).isEqualTo("INTERNAL_SERVER_ERROR");
    }

    @Test
    void apiMethodResultsComeAsData() {
        // Results come as {"data": ...}, and the Item record serializes as its name field.
        assertThat(call(HttpMethod.POST, "/items", "{\"name\":\"pen\"}").getBody()).isEqualTo("{\"data\":{\"name\":\"pen\"}}");
        var string = get("/token", "x-token", "tk");
        assertThat(string.getBody()).isEqualTo("{\"data\":\"tk\"}");
        // A String result is written as JSON text with a JSON content type, through the advice's
        // String-converter branch.
        assertThat(string.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_JSON);
        // A void handler yields data null.
        assertThat(call(HttpMethod.POST, "/function", null).getBody()).isEqualTo("{\"data\":null}");
        // An ApiResult return is not wrapped a second time.
        assertThat(get("/wrapped").getBody()).isEqualTo("{\"data\":\"once\"}");
        // /plain lacks @ApiMethod, so its map is written unwrapped.
        assertThat(get("/plain").getBody()).isEqualTo("{\"wrapped\":\"no\"}");
    }

    @Test
    void docsDescribeEachApiMethod() {
        // Docs are expected at /docs.json, with the app name as title and / as the server url.
        var docs = get("/docs.json");
        assertThat(docs.getStatusCode().value()).isEqualTo(200);
        assertThat((String) json(docs, "$.info.title")).isEqualTo("powerx-demo");
        assertThat((String) json(docs, "$.servers[0].url")).isEqualTo("/");

        Map<String, Object> orders = json(docs, "$.paths['/orders'].get");
        // The ApiMethod flags appear as x- extensions. x-permission is a boolean that is true when
        // a permission is set.
        assertThat(orders).containsEntry("x-login", false).containsEntry("x-function", false)
                .containsEntry("x-open", false).containsEntry("x-inner", true).containsEntry("x-permission", true);
        // The 200 response describes the data envelope and offers only application/json.
        assertThat((String) json(docs, "$.paths['/orders'].get.responses.200.description")).isEqualTo("{\"data\": DATA }");
        assertThat((Map<String, Object>) json(docs, "$.paths['/orders'].get.responses.200.content")).containsOnlyKeys("application/json");
        // Summaries come from the @ApiMethod description or from @Description.
        assertThat((String) json(docs, "$.paths['/context'].get.summary")).isEqualTo("the request context");
        assertThat((String) json(docs, "$.paths['/outer'].get.summary")).isEqualTo("for the app's frontend only");
        assertThat((Boolean) json(docs, "$.paths['/function'].post.x-function")).isTrue();
        // The @DateTimeFormat pattern is expected to yield an example value for the parameter.
        assertThat((String) json(docs, "$.paths['/time'].get.parameters[0].schema.example")).isEqualTo("2024-03-15 12:00:00");

        Map<String, Object> plain = json(docs, "$.paths['/plain'].get");
        assertThat(plain).doesNotContainKey("x-login");
        assertThat((Map<String, Object>) json(docs, "$.paths['/plain'].get.responses.200.content")).containsOnlyKeys("*/*");
    }

    @Test
    void apiClientsCallWithTheContextAndMapRefusals() {
        // The client call is expected to forward the ctx- headers and to add inner-from: inner
        // plus inner-source with the caller's app name.
        var response = get("/call", "ctx-user-id", "u3", "ctx-tenant", "t1");
        Map<String, String> headers = json(response, "$.data.headers");
        assertThat(headers).containsEntry("ctx-tenant", "t1").containsEntry("ctx-user-id", "u3")
                .containsEntry("inner-from", "inner").containsEntry("inner-source", "powerx-demo");

        // The user id travels with the client call. Without it, the remote 401 comes back here as
        // a 401.
        assertThat(get("/call?to=me", "ctx-user-id", "u5").getBody()).isEqualTo("{\"data\":\"u5\"}");
        assertThat(get("/call?to=me").getStatusCode().value()).isEqualTo(401);
        // A remote 403 likewise maps to 403. With order:read forwarded, the list comes through.
        assertThat(get("/call?to=orders").getStatusCode().value()).isEqualTo(403);
        assertThat((List<Integer>) json(get("/call?to=orders", "ctx-permissions", "order:read"), "$.data"))
                .containsExactly(1, 2, 3);

        // outside any request
        assertThat(echoApi.context().getData()).containsEntry("userId", null);
    }

    @Test
    void extensionsAnswerByBeanName(CapturedOutput output) {
        // An extension answer is the bare JSON value, not wrapped in data, and has a JSON content
        // type.
        var hello = call(HttpMethod.POST, "/extension?type=hello", "{\"name\":\"bob\"}");
        assertThat(hello.getBody()).isEqualTo("\"hello bob\"");
        assertThat(hello.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_JSON);
        assertThat(call(HttpMethod.POST, "/extension?type=sum", "[1,2,3]").getBody()).isEqualTo("6");
        // These successful calls are expected to log no ERROR line.
        assertThat(output).doesNotContain("ERROR");

        // An unknown bean name answers 400.
        assertThat(call(HttpMethod.POST, "/extension?type=nothing", "{}").getStatusCode().value()).isEqualTo(400);
    }
}
