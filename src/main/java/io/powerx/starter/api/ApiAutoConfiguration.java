/*
 * Registers the API starter's beans: a fallback permission provider, an AOP advisor that runs
 * ApiMethodAdvice around ApiMethod handlers in controller classes, exception and result advice,
 * three servlet filters, Feign client support and springdoc customisation. The trace filter has a
 * lower order value than the request-context filter, so on each request it runs first, while the
 * extension filter is mapped only to /extension. Beans conditional on a missing IdGenerator or
 * PermissionCheckProvider yield to any bean of that type the application defines. The Feign beans
 * and the OpenAPI bean are switched by powerx.api.client.enabled and powerx.api.docs.enabled, both
 * treated as on when unset.
 */
package io.powerx.starter.api;

import io.powerx.common.api.annotation.ApiMethod;
import io.powerx.starter.api.advice.ApiDocsCustomizer;
import io.powerx.starter.api.advice.ApiMethodAdvice;
import io.powerx.starter.api.advice.ApiResultAdvice;
import io.powerx.starter.api.advice.ExceptionAdvice;
import io.powerx.starter.api.advice.PermissionCheckProvider;
import io.powerx.starter.api.client.ApiResultDecoder;
import io.powerx.starter.api.client.RequestContextInterceptor;
import io.powerx.starter.api.context.RequestContextFilter;
import io.powerx.starter.api.extension.ExtensionFilter;
import io.powerx.starter.api.trace.DefaultIdGenerator;
import io.powerx.starter.api.trace.IdGenerator;
import io.powerx.starter.api.trace.TraceFilter;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.servers.Server;

import java.util.Collections;
import java.util.List;

import org.springdoc.core.customizers.OpenApiCustomizer;
import org.springframework.aop.Advisor;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Controller;

@AutoConfiguration
@EnableConfigurationProperties(ApiProperties.class)
public class ApiAutoConfiguration {
    /**
     * Used only when the application defines no PermissionCheckProvider; it grants every
     * permission, so with it ApiMethodAdvice never throws PermissionException.
     */
    @ConditionalOnMissingBean(PermissionCheckProvider.class)
    @Bean
    PermissionCheckProvider nopPermissionCheckProvider() {
        return (context, permission) -> true;
    }

    @Bean
    ExceptionAdvice exceptionAdvice(MessageSource messageSource) {
        return new ExceptionAdvice(messageSource);
    }

    /**
     * The pointcut matches methods annotated with ApiMethod in classes annotated with Controller;
     * the true flag makes both lookups also check superclasses, interfaces and meta-annotations,
     * so classes marked RestController match too.
     */
    @Bean
    Advisor apiSpecAdvisor(PermissionCheckProvider permissionCheckProvider) {
        Pointcut pointcut = new AnnotationMatchingPointcut(Controller.class, ApiMethod.class, true);

        return new DefaultPointcutAdvisor(pointcut, new ApiMethodAdvice(permissionCheckProvider));
    }

    @Bean
    ApiResultAdvice apiResultAdvice() {
        return new ApiResultAdvice();
    }

    /**
     * Order HIGHEST_PRECEDENCE + 2 places this filter right after the trace filter below; swapping
     * the two offsets swaps the order in which they run.
     */
    @Bean
    FilterRegistrationBean<RequestContextFilter> powerxRequestContextFilter() {
        var bean = new FilterRegistrationBean<RequestContextFilter>();
        bean.setFilter(new RequestContextFilter());
        bean.setOrder(Ordered.HIGHEST_PRECEDENCE + 2);
        bean.setUrlPatterns(Collections.singletonList("*"));

        return bean;
    }

    @Bean
    @ConditionalOnMissingBean(IdGenerator.class)
    IdGenerator traceIdGenerator() {
        return new DefaultIdGenerator();
    }

    /**
     * The filter receives ApiProperties, which carries the configurable trace header name, and the
     * IdGenerator, which is DefaultIdGenerator unless the application supplies its own.
     */
    @Bean
    FilterRegistrationBean<TraceFilter> powerxTraceFilter(ApiProperties properties, IdGenerator idGenerator) {
        var bean = new FilterRegistrationBean<TraceFilter>();
        bean.setFilter(new TraceFilter(properties, idGenerator));
        bean.setOrder(Ordered.HIGHEST_PRECEDENCE + 1);
        bean.setUrlPatterns(List.of("*"));
        return bean;
    }

    /**
     * The filter is created with new rather than as a bean, so the application context is handed
     * to it by hand; no order is set, so it keeps the registration bean's default order.
     */
    @Bean
    FilterRegistrationBean<ExtensionFilter> powerxExtensionFilter(ApplicationContext applicationContext) {
        var filter = new ExtensionFilter();
        filter.setApplicationContext(applicationContext);
        var bean = new FilterRegistrationBean<>(filter);
        bean.setUrlPatterns(List.of("/extension"));
        return bean;
    }

    /**
     * Active unless powerx.api.client.enabled is set to a value other than true; the decoder below
     * follows the same switch.
     */
    @Bean
    @ConditionalOnProperty(name = "powerx.api.client.enabled", havingValue = "true", matchIfMissing = true)
    RequestContextInterceptor feignContextInterceptor() {
        return new RequestContextInterceptor();
    }

    /**
     * Decoding is layered: ApiResultDecoder wraps ResponseEntityDecoder, which wraps SpringDecoder
     * reading bodies with the application's HTTP message converters, looked up lazily through the
     * ObjectFactory.
     */
    @Bean
    @ConditionalOnProperty(name = "powerx.api.client.enabled", havingValue = "true", matchIfMissing = true)
    ApiResultDecoder apiResultDecoder(ObjectFactory<HttpMessageConverters> messageConverters) {
        return new ApiResultDecoder(new ResponseEntityDecoder(new SpringDecoder(messageConverters)));
    }

    @Bean
    ApiDocsCustomizer apiMethodCustomizer() {
        return new ApiDocsCustomizer();
    }

    /**
     * For appName order and env dev the docs list server /order, while any env containing -local,
     * such as dev-local, gives /. The env defaults to production; spring.application.name has no
     * default, so startup fails if it is unset.
     */
    @Bean
    @ConditionalOnProperty(name = "powerx.api.docs.enabled", havingValue = "true", matchIfMissing = true)
    public OpenAPI customOpenAPI(@Value("${spring.application.name}") String appName,
                                 @Value("${powerx.bootstrap.env:production}") String env) {
        var url = "/";
        if (!env.contains("-local")) {
            url += appName;
        }
        return new OpenAPI().servers(List.of(new Server().url(url)))
                .info(new Info().title(appName).version("1.0").description("api docs"));


    }

    /**
     * Walks every operation of every path and gives each string parameter with format date-time a
     * fixed example in space-separated date and time form; parameters lacking a schema or a types
     * set are skipped.
     */
    @Bean
    public OpenApiCustomizer openApiCustomiser() {
        return openApi -> openApi.getPaths().values().forEach(pathItem -> pathItem.readOperations().forEach(operation -> {
            if (operation.getParameters() != null) {
                operation.getParameters().stream().filter(p -> p.getSchema() != null && p.getSchema().getTypes() != null)
                        .filter(p -> p.getSchema().getTypes().contains("string") && p.getSchema().getFormat() != null
                                && p.getSchema().getFormat().equals("date-time"))
                        .forEach(p -> {
                            p.getSchema().example("2024-03-15 12:00:00");
                        });
            }
        }));
    }

}
