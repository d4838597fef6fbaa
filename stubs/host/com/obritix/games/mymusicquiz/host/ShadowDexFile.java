// Stands in for the installed APK's dex file (dalvik.system.DexFile): lists the class names of the
// app's compiled main classes, as entries() does on a phone. Use with @Config(shadows = ShadowDexFile.class).
package com.obritix.games.mymusicquiz.host;

import dalvik.system.DexFile;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

@Implements(DexFile.class)
public class ShadowDexFile {

    /** A class of the app, used to find where its compiled classes are. */
    public static final String APP_MARKER_CLASS = "com.obritix.games.mymusicquiz.Parameters";

    private static List<String> cachedNames;

    private String name;

    // DexFile(String) and DexFile(File) both delegate to this constructor, which would open the
    // dex file natively (and fails here, since Robolectric's getPackageCodePath() may be null).
    @Implementation
    protected void __constructor__(String fileName, ClassLoader loader,
            @ClassName("[Ldalvik.system.DexPathList$Element;") Object elements) {
        this.name = fileName;
    }

    /**
     * Every instance lists the same sorted names, whatever file it was opened with, whereas the
     * library reads the entries of the named dex file.
     */
    @Implementation
    protected Enumeration<String> entries() {
        return Collections.enumeration(appClassNames());
    }

    @Implementation
    protected String getName() {
        return name;
    }

    /**
     * Nothing is held open here, so this is empty; the library's close releases the native dex
     * file.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected Class<?> loadClass(String className, ClassLoader loader) {
        try {
            return Class.forName(className.replace('/', '.'), false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** Binary names (a.b.C, a.b.C$D) of every class in the folder or jar holding the app's classes. */
    public static synchronized List<String> appClassNames() {
        if (cachedNames == null) {
            Path root = appClassesRoot();
            List<String> names = new ArrayList<>();
            try {
                if (root.toFile().isDirectory()) {
                    try (Stream<Path> files = java.nio.file.Files.walk(root)) {
                        files.filter(p -> p.toString().endsWith(".class"))
                                .forEach(p -> names.add(toClassName(root.relativize(p).toString())));
                    }
                } else {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                            String n = en.nextElement().getName();
                            if (n.endsWith(".class") && !n.startsWith("META-INF/")) names.add(toClassName(n));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot list the app's classes in " + root, e);
            }
            names.removeIf(n -> n.endsWith("module-info") || n.endsWith("package-info"));
            Collections.sort(names);
            cachedNames = Collections.unmodifiableList(names);
        }
        return cachedNames;
    }

    private static String toClassName(String relativePath) {
        String n = relativePath.replace(File.separatorChar, '/');
        return n.substring(0, n.length() - ".class".length()).replace('/', '.');
    }

    /** The main classes folder (or jar): from the marker class's code source, else its resource URL. */
    static Path appClassesRoot() {
        String resource = APP_MARKER_CLASS.replace('.', '/') + ".class";
        ClassLoader loader = ShadowDexFile.class.getClassLoader();
        try {
            Class<?> marker = Class.forName(APP_MARKER_CLASS, false, loader);
            CodeSource cs = marker.getProtectionDomain() == null ? null : marker.getProtectionDomain().getCodeSource();
            if (cs != null && cs.getLocation() != null && "file".equals(cs.getLocation().getProtocol())) {
                Path p = Paths.get(cs.getLocation().toURI());
                if (p.toFile().isDirectory() ? p.resolve(resource).toFile().isFile() : p.toFile().isFile()) return p;
            }
        } catch (ClassNotFoundException | URISyntaxException | RuntimeException e) {
            // fall through to the resource lookup
        }
        URL url = loader.getResource(resource);
        if (url == null) url = ClassLoader.getSystemResource(resource);
        if (url == null) throw new IllegalStateException("the app's classes are not on the class path: " + resource);
        try {
            if ("file".equals(url.getProtocol())) {
                Path classFile = Paths.get(url.toURI());
                Path root = classFile;
                for (int i = resource.split("/").length; i > 0; i--) root = root.getParent();
                return root;
            }
            if ("jar".equals(url.getProtocol())) {
                String s = url.getPath();
                return Paths.get(new URL(s.substring(0, s.indexOf("!/"))).toURI());
            }
        } catch (URISyntaxException | IOException e) {
            throw new IllegalStateException("cannot locate the app's classes from " + url, e);
        }
        throw new IllegalStateException("cannot locate the app's classes from " + url);
    }
}
