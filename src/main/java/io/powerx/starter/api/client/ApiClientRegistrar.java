/*
 * Registers one lazily built Feign client bean per API interface when a configuration class
 * carrying EnableApiClient is imported. registerBeanDefinitions collects interfaces from two
 * sources: those listed in the annotation and those found by scanning its packages with
 * ApiClientScanner. It takes each interface's app name from AppName or ApiClient, then wires a
 * FeignClientFactoryBean whose getObject supplies the bean instance. Registration reads the
 * Environment set through setEnvironment, which decides whether anything is registered and whether
 * calls go through a proxy URL.
 */
package io.powerx.starter.api.client;

import io.powerx.common.api.annotation.AppName;
import io.powerx.common.core.annotation.ApiClient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.cloud.openfeign.FeignClientFactoryBean;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.StringUtils;

public class ApiClientRegistrar implements ImportBeanDefinitionRegistrar, EnvironmentAware {
    private final Logger logger = LoggerFactory.getLogger(ApiClientRegistrar.class);

    private Environment environment;

    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {

        // 判断当前服务是否开启了服务连接功能
        boolean enabled = environment.getProperty("powerx.api.client.enabled", Boolean.class, true);
        if (!enabled) {
            logger.warn("powerx.api.client.enabled=false, skip register api client");
            return;
        }

        // attrs is null when the importing class does not carry EnableApiClient itself; nothing is
        // then collected and the method returns at the empty check below.
        Map<String, Object> attrs = metadata.getAnnotationAttributes(EnableApiClient.class.getName());
        // A set, so an interface that is both listed in value and found by scanning gets only one
        // bean.
        Set<Class<?>> classes = new HashSet<>();

        // 获取直接放到EnableApiClient注解中的接口类
        Class<?>[] apis = attrs == null ? null : (Class<?>[]) attrs.get("value");
        if (apis != null) {
            classes.addAll(Arrays.asList(apis));
        }

        // 获取basePackages
        Set<String> basePackages = new HashSet<>();
        String[] pkgs = attrs == null ? null : (String[]) attrs.get("basePackages");
        if (pkgs != null) {
            basePackages.addAll(Arrays.asList(pkgs));
        }
        // Each class stands for its whole package, e.g. a class com.acme.api.Foo adds com.acme.api
        // to the scan.
        Class<?>[] basePackageClass = attrs == null ? null : (Class<?>[]) attrs.get("basePackageClass");
        if (basePackageClass != null) {
            for (Class<?> clazz : basePackageClass) {
                basePackages.add(clazz.getPackage().getName());
            }
        }

        if (!basePackages.isEmpty()) {
            ApiClientScanner scanner = new ApiClientScanner(registry);
            for (String basePackage : basePackages) {
                // findCandidateComponents only returns definitions; the scanner's registry is not
                // written here, and registration happens in the loop below.
                scanner.findCandidateComponents(basePackage).forEach(beanDefinition -> {
                    try {
                        // Classes that cannot be loaded are skipped silently and get no bean.
                        Class<?> clazz = Class.forName(beanDefinition.getBeanClassName());
                        classes.add(clazz);
                    } catch (ClassNotFoundException ignored) {
                    }
                });
            }
        }

        if (classes.isEmpty()) {
            return;
        }

        for (Class<?> api : classes) {
            String appName = getAppName(api);
            // Interfaces with no app name text are skipped, since the app name is the Feign client
            // name.
            if (!StringUtils.hasText(appName)) {
                continue;
            }
            // The fully qualified interface name is the bean name, so interfaces with the same
            // simple name in different packages do not clash.
            String beanName = api.getName();
            String url = getUrl(appName);

            // The Feign factory gets a bean factory only when the registry is also one; otherwise
            // it is left unset.
            ConfigurableBeanFactory beanFactory = registry instanceof ConfigurableBeanFactory ? (ConfigurableBeanFactory) registry : null;

            // feign的Bean工厂类
            FeignClientFactoryBean bean = new FeignClientFactoryBean();
            if (beanFactory != null) {
                bean.setBeanFactory(beanFactory);
            }
            bean.setName(appName);
            // Name and context id are both the app name, so every interface of one app shares
            // them.
            bean.setContextId(appName);
            bean.setType(api);
            // Without a proxy URL the factory targets the client name instead of a fixed address.
            if (StringUtils.hasText(url)) {
                bean.setUrl(url);
            }

            // 接口的代理类依赖Bean
            BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(api);

            // 设置接口代理类
            builder.getBeanDefinition().setInstanceSupplier(bean::getObject);

            builder.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE);
            // Lazy, so each Feign proxy is built only when first requested.
            builder.setLazyInit(true);

            // 注册Bean
            registry.registerBeanDefinition(beanName, builder.getBeanDefinition());
        }

    }

    /**
     * AppName wins over ApiClient, and ApiClient's blank appName falls back to its value; with
     * neither annotation the result is the empty string, which the caller skips.
     */
    private static String getAppName(Class<?> api) {
        String appName = "";
        AppName appNameAnnotation = api.getAnnotation(AppName.class);
        ApiClient apiClientAnnotation = api.getAnnotation(ApiClient.class);
        if (appNameAnnotation != null) {
            appName = appNameAnnotation.value();
        } else if (apiClientAnnotation != null) {
            appName = apiClientAnnotation.appName();
            if (appName.isBlank()) {
                appName = apiClientAnnotation.value();
            }
        }
        return appName;
    }

    private String getUrl(String appName) {
        String url = environment.getProperty("powerx.api.client.proxy");

        if (url != null) {
            if (url.endsWith("/")) {
                return url + appName;
            } else {
                return url + "/" + appName;
            }
        }

        return null;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
