/*
 * Servlet filter that builds the thread's request context from the incoming HTTP request before
 * the rest of the chain runs, and clears it afterwards.
 */
package io.powerx.starter.api.context;

import io.powerx.common.api.context.RequestContextUtil;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

public class RequestContextFilter implements Filter {
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        try {
            // 根据http请求头，生产上下文信息
            RequestContextUtil.from((HttpServletRequest) servletRequest);

            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            // Runs in finally so the context is removed even when the chain throws, and a reused
            // thread does not carry it into its next request.
            RequestContextUtil.remove();
        }
    }
}
