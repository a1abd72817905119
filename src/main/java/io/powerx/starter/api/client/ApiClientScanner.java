/*
 * Classpath scanner that keeps only types annotated with ApiClient; ApiClientRegistrar uses it to
 * find API interfaces in base packages. Passing false to the superclass disables the default
 * component filters. The two isCandidateComponent overrides replace Spring's default check, which
 * accepts only concrete classes, so that annotated interfaces qualify.
 */
package io.powerx.starter.api.client;

import io.powerx.common.core.annotation.ApiClient;

import java.io.IOException;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class ApiClientScanner extends ClassPathBeanDefinitionScanner {

    public ApiClientScanner(BeanDefinitionRegistry registry) {
        super(registry, false);
        addIncludeFilter(new AnnotationTypeFilter(ApiClient.class));
    }

    @Override
    protected boolean isCandidateComponent(MetadataReader metadataReader) throws IOException {
        AnnotationMetadata metadata = metadataReader.getAnnotationMetadata();
        // hasAnnotation checks only annotations placed directly on the type, not meta-annotations,
        // so the type itself must carry ApiClient.
        return metadata.hasAnnotation(ApiClient.class.getName());
    }

    @Override
    protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
        AnnotationMetadata metadata = beanDefinition.getMetadata();
        return metadata.hasAnnotation(ApiClient.class.getName());
    }
}
