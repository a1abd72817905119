/*
 * Servlet filter that dispatches a request to an Extension bean chosen by the type query
 * parameter. It reads the JSON body into the extension's request type, passes it to invoke, and
 * writes the result back as JSON. It never calls the rest of the filter chain, so it serves as the
 * endpoint itself. setApplicationContext must have run before the first request.
 */
package io.powerx.starter.api.extension;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.powerx.common.api.extension.Extension;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ExtensionFilter implements Filter, ApplicationContextAware {
    private ApplicationContext applicationContext;

    /**
     * One mapper with default settings is shared by every request for both reading and writing.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String type = request.getParameter("type");
        // A missing type, an unknown bean name, or a bean that is not an Extension each get 400,
        // and the body is not read.
        if (type == null || !applicationContext.containsBean(type) || !applicationContext.isTypeMatch(type, Extension.class)) {
            ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        Extension extension = (Extension) applicationContext.getBean(type);
        // A body that does not bind to the request type raises a Jackson exception, which is an
        // IOException and leaves the filter.
        Object req = objectMapper.createParser(request.getInputStream()).readValueAs(extension.requestType());

        Object resp = extension.invoke(req);
        servletResponse.setContentType("application/json");
        objectMapper.writeValue(servletResponse.getOutputStream(), resp);
    }


}
