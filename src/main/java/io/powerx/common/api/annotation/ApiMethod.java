/*
 * Runtime annotation on a controller method or type that holds its API rules: whether login is
 * needed, which call scopes it accepts (function, open, inner, frontend), a permission string and
 * a description.
 */
package io.powerx.common.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * API spec of a controller method: call scopes, login and permission
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ApiMethod {

    String description() default "";

    boolean login() default true;

    boolean function() default false;

    boolean open() default false;

    boolean inner() default true;

    boolean frontend() default true;

    String permission() default "";
}
