/*
 * Exercises ClassPathScanner in two ways: through RestResourceManager, which registers a package's
 * operators by URI and HTTP method, and directly. The direct test compares the classes found in
 * the test's classes directory with those found when the same classes are packed into a jar. In
 * the jar case the scanner, its filter type and ResourceOperator are reloaded through a
 * URLClassLoader whose parent is the platform loader, so every class comes from the jar and the
 * calls go through reflection and a proxy filter. Equal name lists show that the directory walk
 * and the jar walk find the same classes in the same order.
 */
package com.huawei.dm.tools.rest.annotator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResourceManager;
import com.huawei.dm.tools.rest.business.DeployCommonOperator;
import com.huawei.dm.tools.rest.business.DeployPhaseOperator;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scan that RestfulAPIServlet's init-param "resources" starts: it must find the operators in a
 * classes directory (exploded webapp) and in a jar.
 */
class ClassPathScannerTest {
    private static final String BUSINESS = "com.huawei.dm.tools.rest.business";

    @Test
    void operatorsOfClassesDirectoryAreRegistered() throws Exception {
        // Setting the package starts the scan. Afterwards GET on the deploy phase URI maps to a
        // DeployPhaseOperator instance, and an unknown URI is not processable.
        RestResourceManager.getInstance().setResourcePackage(BUSINESS);

        assertTrue(RestResourceManager.getInstance().canProcessResource("/deployment/deploy_phase", "GET"));
        assertTrue(RestResourceManager.getInstance().getResourceOperatorObject("/deployment/deploy_phase", "GET")
            instanceof DeployPhaseOperator);
        assertFalse(RestResourceManager.getInstance().canProcessResource("/deployment/no_such_thing", "GET"));
    }

    @Test
    void operatorsInJarAreFoundAsInClassesDirectory() throws Exception {
        // The filter keeps ResourceOperator subtypes. DeployCommonOperator is expected to be left
        // out even though it is in the scanned package.
        List<String> inDirectory = names(new ClassPathScanner(BUSINESS, ResourceOperator.class::isAssignableFrom).scan());
        assertTrue(inDirectory.contains(DeployPhaseOperator.class.getName()));
        assertFalse(inDirectory.contains(DeployCommonOperator.class.getName()));

        // ClassPathScanner's code source location is the classes directory it was loaded from, and
        // that directory becomes the root whose tools subtree is packed.
        URL jar = jarOfClasses(new File(ClassPathScanner.class.getProtectionDomain().getCodeSource().getLocation()
            .toURI()).toPath());
        // only the jar: no parent that could see target/classes
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar}, ClassLoader.getSystemClassLoader().getParent())) {
            // The outer loader's Class objects would not match here. The filter must implement the
            // jar's own ClassFilter and test assignability against the jar's own ResourceOperator,
            // so both are loaded by name from the jar loader.
            Class<?> filterType = loader.loadClass(ClassPathScanner.ClassFilter.class.getName());
            Class<?> operatorType = loader.loadClass(ResourceOperator.class.getName());
            InvocationHandler accept = (proxy, method, args) -> operatorType.isAssignableFrom((Class<?>) args[0]);
            Object filter = Proxy.newProxyInstance(loader, new Class<?>[] {filterType}, accept);
            Class<?> scannerType = loader.loadClass(ClassPathScanner.class.getName());
            Object scanner = scannerType.getConstructor(String.class, filterType).newInstance(BUSINESS, filter);
            @SuppressWarnings("unchecked")
            List<Class<?>> inJar = (List<Class<?>>) scannerType.getMethod("scan").invoke(scanner);

            assertNotNull(inJar.get(0).getProtectionDomain().getCodeSource());
            // The location shows the found class was defined from the jar rather than from the
            // classes directory.
            assertEquals(jar, inJar.get(0).getProtectionDomain().getCodeSource().getLocation());
            assertEquals(inDirectory, names(inJar));
        }
    }

    private static List<String> names(List<Class<?>> classes) {
        return classes.stream().map(Class::getName).collect(Collectors.toList());
    }

    @TempDir
    Path tempDir;

    /**
     * Entry names are taken relative to the classes root, use forward slashes, and give
     * directories a trailing slash. The jar therefore mirrors the package layout the scanner
     * walks, including the directory entries.
     */
    private URL jarOfClasses(Path classes) throws Exception {
        Path jar = tempDir.resolve("dm-tools.jar");
        // directory and class entries, as the jar tool writes them
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out);
            Stream<Path> files = Files.walk(classes.resolve(Paths.get("com", "huawei", "dm", "tools")))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(file).toString().replace(File.separatorChar, '/');
                boolean isDirectory = Files.isDirectory(file);
                jarOut.putNextEntry(new JarEntry(isDirectory ? name + "/" : name));
                if (!isDirectory) {
                    Files.copy(file, jarOut);
                }
                jarOut.closeEntry();
            }
        }
        return jar.toUri().toURL();
    }
}
