/*
 * Turns exceptions thrown from controllers into HTTP error responses, most with an ErrorMessage
 * body of code, message and detail. Spring picks the handler for the closest matching exception
 * type, so the Throwable handler only takes what no other handler covers. Codes double as
 * MessageSource keys, resolved in the current locale through getMessage, and build attaches either
 * a given detail string or the start of a stack trace.
 */
package io.powerx.starter.api.advice;

import io.powerx.common.api.exception.ApiException;
import io.powerx.common.api.exception.LoginException;
import io.powerx.common.api.exception.PermissionException;
import io.powerx.common.api.exception.ScopeException;
import io.powerx.common.api.exception.ValidateException;

import java.io.PrintWriter;
import java.io.StringWriter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingPathVariableException;
import org.springframework.web.bind.MissingRequestHeaderException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice
@Slf4j
public class ExceptionAdvice {
    private final MessageSource messageSource;

    public ExceptionAdvice(MessageSource messageSource) {
        this.messageSource = messageSource;
    }


    @ExceptionHandler(ValidateException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public HttpEntity<ErrorMessage> handle(ValidateException e) {
        // Detail stays empty here, so validation errors carry no stack trace.
        var msg = getMessage(e.getCode(), e.getMessage(), e.getArgs());
        return new HttpEntity<>(build(e.getCode(), msg, ""));
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public HttpEntity<ErrorMessage> handle(MethodArgumentNotValidException e) {
        // Each field error adds a line of field name, error code, colon and default message: field
        // name, code NotBlank and message must not be blank give nameNotBlank:must not be blank.
        // The message stays empty and the lines go into detail.
        var sb = new StringBuilder();
        e.getFieldErrors().forEach(fieldError -> sb
                .append(fieldError.getField())
                .append(fieldError.getCode())
                .append(":")
                .append(fieldError.getDefaultMessage())
                .append("\n"));

        return new HttpEntity<>(build("PARAM_VALID_ERROR", "", sb.toString()));
    }

    @ExceptionHandler(MissingRequestHeaderException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public HttpEntity<ErrorMessage> handle(MissingRequestHeaderException e) {
        var code = "HEADER_PARAM_MISSING";

        // The header name is the message argument; with an empty default the code itself is the
        // fallback text.
        var msg = getMessage(code, "", e.getHeaderName());
        return new HttpEntity<>(build(code, msg, e.getMessage()));
    }

    @ExceptionHandler(MissingPathVariableException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public HttpEntity<ErrorMessage> handle(MissingPathVariableException e) {
        var code = "PATH_VARIABLE_MISSING";

        var msg = getMessage(code, "", e.getVariableName());
        return new HttpEntity<>(build(code, msg, e.getMessage()));
    }

    @ExceptionHandler(PermissionException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public HttpEntity<String> handle(PermissionException e) {
        log.error("permission error: {}", e.getMessage());

        return new HttpEntity<>(e.getMessage());
    }

    @ExceptionHandler(LoginException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public HttpEntity<Void> handle(LoginException e) {
        log.error("need login");

        return new HttpEntity<>(null);
    }

    @ExceptionHandler(ScopeException.class)
    @ResponseStatus(HttpStatus.METHOD_NOT_ALLOWED)
    public HttpEntity<ErrorMessage> handle(ScopeException e) {
        log.error("bad scope", e);

        return new HttpEntity<>(build("BAD_REQUEST_SCOPE", "", ""));
    }


    @ExceptionHandler(ApiException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public HttpEntity<ErrorMessage> handle(ApiException e) {
        log.error(e.getCode(), e);
        var msg = getMessage(e.getCode(), e.getMessage(), e.getArgs());

        return new HttpEntity<>(build(e.getCode(), msg, e));
    }

    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(Throwable.class)
    public HttpEntity<ErrorMessage> handle(Throwable e) {
        log.error("INTERNAL_SERVER_ERROR", e);
        return new HttpEntity<>(build("INTERNAL_SERVER_ERROR", "", e));
    }


    /**
     * A 150-character trace is kept whole and a 5000-character trace is cut to 200, each followed
     * by ...; a null throwable leaves detail empty.
     */
    private ErrorMessage build(String code, String message, Throwable e) {
        StringWriter w = new StringWriter();
        String detail = "";
        if (e != null) {
            // detail carries only the first 200 characters of the stack trace
            e.printStackTrace(new PrintWriter(w));
            detail = w.getBuffer().substring(0, Math.min(w.getBuffer().length(), 200)) + "...";
        }

        var errorMessage = new ErrorMessage();
        errorMessage.setCode(code);
        errorMessage.setMessage(message);
        errorMessage.setDetail(detail);
        return errorMessage;
    }

    private ErrorMessage build(String code, String message, String detail) {
        var errorMessage = new ErrorMessage();
        errorMessage.setCode(code);
        errorMessage.setMessage(message);
        errorMessage.setDetail(detail);
        return errorMessage;
    }

    /**
     * A blank default message falls back to the code, so the lookup yields the code when no
     * message exists: code X with no bundle entry returns X.
     */
    private String getMessage(String code, String defaultMessage, Object... args) {
        var msg = defaultMessage;
        if (!StringUtils.hasText(defaultMessage)) {
            msg = code;
        }
        return this.messageSource.getMessage(code, args, msg, LocaleContextHolder.getLocale());
    }
}
