/*
 * Put on a consumer's configuration class, it imports ApiClientRegistrar and names API interfaces
 * directly through value, or by package through basePackages and basePackageClass.
 */
package io.powerx.starter.api.client;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 服务消费方启用api客户端库
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(ApiClientRegistrar.class)
public @interface EnableApiClient {

    Class<?>[] value() default {};

    /**
     * Each class given here adds its own package to the scan.
     */
    Class<?>[] basePackageClass() default {};

    String[] basePackages() default {};

}
