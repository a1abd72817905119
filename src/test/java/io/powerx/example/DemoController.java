/*
 * Example REST handlers that exercise the starter. Each @ApiMethod handler shows one rule: login,
 * permission, call scope, function calls, validation, error mapping or result wrapping, while
 * /plain carries no annotation. /call loops back into this app through EchoApi, to show what a
 * client call carries from the request context.
 */
package io.powerx.example;

import io.powerx.common.api.annotation.ApiMethod;
import io.powerx.common.api.context.RequestContext;
import io.powerx.common.api.context.RequestContextUtil;
import io.powerx.common.api.exception.ApiException;
import io.powerx.common.api.exception.ValidateException;
import io.powerx.starter.api.advice.ApiResult;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Description;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
public class DemoController {
    /**
     * Client for this same app, used only by call.
     */
    private final DemoApplication.EchoApi echoApi;

    public DemoController(DemoApplication.EchoApi echoApi) {
        this.echoApi = echoApi;
    }

    public record Item(@NotBlank String name) {
    }

    @ApiMethod(login = false, description = "the request context")
    @GetMapping("/context")
    public RequestContext context() {
        // The test matches this log line with the MDC trace id in front of it.
        log.info("context of user {}", RequestContextUtil.get().getUserId());
        // Returns the thread's context itself, so it serializes as traceId, userId and headers.
        return RequestContextUtil.get();
    }

    /**
     * Keeps the defaults, so login is required and the caller must send a user id.
     */
    @ApiMethod
    @GetMapping("/me")
    public String me() {
        return RequestContextUtil.get().getUserId();
    }

    /**
     * Needs no login, but the permission provider must grant order:read.
     */
    @ApiMethod(login = false, permission = "order:read")
    @GetMapping("/orders")
    public List<Integer> orders() {
        return List.of(1, 2, 3);
    }

    @Description("for the app's frontend only")
    @ApiMethod(login = false, inner = false)
    @GetMapping("/outer")
    public int outer() {
        return 42;
    }

    /**
     * function = true lets calls marked Inner-Function-Call: true through, and the void result
     * becomes data null.
     */
    @ApiMethod(login = false, function = true)
    @PostMapping("/function")
    public void function() {
        log.info("function called");
    }

    @ApiMethod(login = false)
    @GetMapping("/orders/{id}")
    public String order(@PathVariable String id) {
        // The argument fills the {0} slot of the message with the path id.
        throw new ApiException("ORDER_NOT_FOUND", "order {0} not found", id);
    }

    @ApiMethod(login = false)
    @GetMapping("/age")
    public int age(@RequestParam int age) {
        if (age < 0) {
            // Only negative ages are refused, so 0 passes.
            throw new ValidateException("AGE_INVALID", "age {0} is invalid", age);
        }
        return age;
    }

    @ApiMethod(login = false)
    @PostMapping("/items")
    public Item add(@Valid @RequestBody Item item) {
        return item;
    }

    @ApiMethod(login = false)
    @GetMapping("/token")
    public String token(@RequestHeader("x-token") String token) {
        return token;
    }

    /**
     * Binds a variable named itemId while the mapping declares id, and the test expects
     * PATH_VARIABLE_MISSING.
     */
    @ApiMethod(login = false)
    @GetMapping("/items/{id}")
    public String item(@PathVariable("itemId") String id) {
        return id;
    }

    @ApiMethod(login = false)
    @GetMapping("/boom")
    public String boom() {
        // Not an ApiException, so the test expects INTERNAL_SERVER_ERROR.
        throw new IllegalStateException("boom");
    }

    /**
     * at must match yyyy-MM-dd HH:mm:ss, and the docs show an example in that pattern.
     */
    @ApiMethod(login = false)
    @GetMapping("/time")
    public String time(@RequestParam @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") LocalDateTime at) {
        return at.toString();
    }

    @ApiMethod(login = false)
    @GetMapping("/wrapped")
    public ApiResult<String> wrapped() {
        // Already an ApiResult, so the advice does not wrap it again.
        return new ApiResult<>("once");
    }

    @GetMapping("/plain")
    public Map<String, String> plain() {
        return Map.of("wrapped", "no");
    }

    // calls this app again through its api client: to = context, me or orders
    @ApiMethod(login = false)
    @GetMapping("/call")
    public Object call(@RequestParam(defaultValue = "context") String to) {
        // Any value other than me or orders, the default included, calls context. getData unwraps
        // the remote result, so the advice wraps it only once here.
        return switch (to) {
            case "me" -> echoApi.me().getData();
            case "orders" -> echoApi.orders().getData();
            default -> echoApi.context().getData();
        };
    }
}
