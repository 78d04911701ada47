/*
 * Wraps each HTTP request so that its whole body is read into memory once, when the wrapper is
 * built. Each later getInputStream or getReader call gets a fresh stream over those bytes, so
 * every reader sees the full body from the start. Requests that are not HTTP pass through
 * unwrapped.
 */
package com.huawei.rest.util.web;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * Keeps the request body so that it can be read more than once: by the controller's @RequestBody
 * and again by AuthenticationAspect. Registered by FilterConfig.
 */
public class BodyReaderFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            chain.doFilter(new BodyReaderRequestWrapper((HttpServletRequest) request), response);
        } else {
            chain.doFilter(request, response);
        }
    }

    private static class BodyReaderRequestWrapper extends HttpServletRequestWrapper {
        private final byte[] body;

        BodyReaderRequestWrapper(HttpServletRequest request) throws IOException {
            super(request);
            // The body is consumed here, before the chain runs, so later code must read it through
            // this wrapper. An empty body gives an empty array.
            body = IOUtils.toByteArray(request.getInputStream());
        }

        @Override
        public ServletInputStream getInputStream() {
            // A new stream on each call, so a second reader starts again at the first byte.
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    // On a byte array stream, available() is the count of unread bytes. So this
                    // turns true once every byte is read, and at once for an empty body.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    // Reading through a listener is not offered; callers must use the blocking
                    // read methods, which never wait here.
                    throw new UnsupportedOperationException();
                }

                @Override
                public int read() {
                    return in.read();
                }
            };
        }

        @Override
        public BufferedReader getReader() {
            String encoding = getCharacterEncoding();
            // With no declared encoding the bytes are decoded as UTF-8; an unknown encoding name
            // makes Charset.forName throw.
            Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
            return new BufferedReader(new InputStreamReader(getInputStream(), charset));
        }
    }
}
