package com.huawei.dm.tools.rest.annotator;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes of a package and its sub-packages on the class path of this class's loader, in
 * class directories (such as an exploded webapp's WEB-INF/classes) and in jars. Classes are
 * visited in name order, so a scan gives the same list on every start.
 */
public class ClassPathScanner {
    private static final String CLASS_SUFFIX = ".class";

    private final String packageName;

    private final ClassFilter filter;

    /**
     * @param packageName package to scan, e.g. "com.huawei.dm.tools.rest.business"
     * @param filter decides which of the found classes are returned
     */
    public ClassPathScanner(String packageName, ClassFilter filter) {
        this.packageName = packageName;
        this.filter = filter;
    }

    /**
     * scan the package.
     *
     * @return the accepted classes
     * @throws IOException when a class directory or jar cannot be read
     * @throws ClassNotFoundException when a found class cannot be loaded
     * @throws URISyntaxException when a class directory has no valid file URI
     */
    public List<Class<?>> scan() throws IOException, ClassNotFoundException, URISyntaxException {
        // The same loader both finds the package resources and loads the found classes.
        ClassLoader loader = ClassPathScanner.class.getClassLoader();
        String packagePath = packageName.replace('.', '/');
        List<String> classNames = new ArrayList<>();
        // One URL is returned for each class-path entry holding the package, for example a class
        // directory and a jar that both contain it.
        Enumeration<URL> resources = loader.getResources(packagePath);
        while (resources.hasMoreElements()) {
            URL url = resources.nextElement();
            // URLs with other protocols are skipped, so their classes are never found.
            if ("file".equals(url.getProtocol())) {
                findInDirectory(new File(url.toURI()), packageName, classNames);
            } else if ("jar".equals(url.getProtocol())) {
                findInJar(url, packagePath, classNames);
            }
        }
        // Sorting gives a stable order; duplicates were already dropped by addClassName.
        Collections.sort(classNames);

        List<Class<?>> classes = new ArrayList<>();
        for (String className : classNames) {
            // Loaded with initialize false, so static initializers do not run and the filter sees
            // uninitialized classes.
            Class<?> clazz = Class.forName(className, false, loader);
            if (filter == null || filter.accept(clazz)) {
                classes.add(clazz);
            }
        }
        return classes;
    }

    private static void findInDirectory(File dir, String pkg, List<String> classNames) {
        // listFiles() returns null when the path is not a directory or cannot be read; it is then
        // skipped.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                findInDirectory(file, pkg + "." + name, classNames);
            } else if (name.endsWith(CLASS_SUFFIX)) {
                // Nested classes such as Outer$Inner.class are listed too and are passed to the
                // filter.
                addClassName(pkg + "." + name.substring(0, name.length() - CLASS_SUFFIX.length()), classNames);
            }
        }
    }

    private static void findInJar(URL url, String packagePath, List<String> classNames) throws IOException {
        JarURLConnection connection = (JarURLConnection) url.openConnection();
        // Without caching, the JarFile is not a shared cached instance, so closing it below
        // affects no other user of the jar.
        connection.setUseCaches(false);
        try (JarFile jarFile = connection.getJarFile()) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // The "/" after the package path stops "a/b" from also matching classes in "a/bc".
                if (name.startsWith(packagePath + "/") && name.endsWith(CLASS_SUFFIX)) {
                    addClassName(name.substring(0, name.length() - CLASS_SUFFIX.length()).replace('/', '.'),
                        classNames);
                }
            }
        }
    }

    private static void addClassName(String className, List<String> classNames) {
        // A class found in more than one class-path entry is listed only once.
        if (!classNames.contains(className)) {
            classNames.add(className);
        }
    }

    /**
     * Decides whether a found class is returned.
     */
    public interface ClassFilter {
        /**
         * @param clazz a class of the package
         * @return true to return the class
         */
        boolean accept(Class<?> clazz);
    }
}
