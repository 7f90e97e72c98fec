/*
 * Each call to start() points the JVM-wide catalina.home property at a fresh temp copy, so each
 * context reads its own build tree and files a test writes never reach the sample tree. get() only
 * works on a context that start() returned.
 */
package com.syratec.clients.versioning;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Loads the shipped Spring XML, as web.xml does, with a copy of the sample client builds as
 * catalina.home, and sends mock requests to the servlet bean.
 */
final class VersioningContext {

    private VersioningContext() {
    }

    static GenericXmlApplicationContext start() {
        // Set before the context is created, so it is already in place when the XML's beans are
        // built.
        System.setProperty("catalina.home", copyCatalinaHome().toString());
        return new GenericXmlApplicationContext(
                "file:src/main/webapp/WEB-INF/versioning-context.xml", "classpath:stubs-context.xml");
    }

    static MockHttpServletResponse get(GenericXmlApplicationContext context, String uri, String token) throws Exception {
        // Splits at the first question mark only; any later one stays in the query.
        String[] pathAndQuery = uri.split("\\?", 2);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", pathAndQuery[0]);
        // Port 8080 is the port the servlet tests expect in same-host redirects.
        request.setServerPort(8080);
        if (pathAndQuery.length > 1) {
            // Both the raw query and the parsed parameters are set: redirects that keep the query
            // use the raw string, and lookups such as tenant or state use the parameters.
            request.setQueryString(pathAndQuery[1]);
            for (String arg : pathAndQuery[1].split("&")) {
                // Splits at the first equals sign, so x=y stays whole. Each pair must contain =,
                // or keyValue[1] throws ArrayIndexOutOfBoundsException. Values are added without
                // URL decoding.
                String[] keyValue = arg.split("=", 2);
                request.addParameter(keyValue[0], keyValue[1]);
            }
        }
        if (token != null) {
            request.addHeader("Authorization", "Bearer " + token);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The servlet bean is called directly, with no container or filters in between.
        context.getBean("templateVersioningServlet", TemplateVersioningServlet.class).handleRequest(request, response);
        return response;
    }

    private static Path copyCatalinaHome() {
        try {
            // A relative path, so tests must run with the project root as the working directory.
            Path source = Paths.get("stubs/catalina");
            Path target = Files.createTempDirectory("catalina");
            try (Stream<Path> paths = Files.walk(source)) {
                // Files.walk yields the root first and each parent before its children, so every
                // directory exists before files are copied into it. The root relativizes to an
                // empty path, which resolves to target itself.
                for (Path path : (Iterable<Path>) paths::iterator) {
                    // REPLACE_EXISTING lets the root copy over the empty target directory just
                    // created, and NOFOLLOW_LINKS copies links as links.
                    Files.copy(path, target.resolve(source.relativize(path).toString()),
                            LinkOption.NOFOLLOW_LINKS, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return target;
        } catch (IOException e) {
            // Wrapped as unchecked, so start() needs no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
