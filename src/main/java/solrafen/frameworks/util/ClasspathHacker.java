package solrafen.frameworks.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends entries to the system class loader's search path at runtime.
 */
public class ClasspathHacker {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClasspathHacker.class);

    /**
     * Adds a file to the runtime CLASSPATH for the system class loader. This
     * makes the file available to all classes in the running JVM.
     *
     * @param    pPath    the full pathname to a file to add to the CLASSPATH
     */
    public static void addFile(String pPath) {
        File    f = new File(pPath);
        addFile(f);
    }

    /**
     * Adds a file to the runtime CLASSPATH for the system class loader. This
     * makes the file available to all classes in the running JVM.
     *
     * @param    pFile    a file to add to the CLASSPATH
     */
    public static void addFile(File pFile) {
        try {
            addURL(pFile.toURI().toURL());
        } catch (MalformedURLException e) {
            // Failures are logged and swallowed; the caller gets no signal that the path was not
            // added.
            LOGGER.warn("Error getting URL for file " + pFile.getPath() + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * Adds a file to the runtime CLASSPATH for the system class loader. This
     * makes the file available to all classes in the running JVM.
     *
     * @param    pURL    the URL to a item to add to the CLASSPATH
     * @throws   IllegalStateException    if the system class loader takes no such entry, as on
     *                                    Java 9 and later
     */
    public static void addURL(URL pURL) {

        // Reflectively calls the protected URLClassLoader.addURL on the system class loader.
        try {
            // Works only when the system class loader is a URLClassLoader; otherwise invoke throws
            // and the caller is told.
            Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            method.invoke(ClassLoader.getSystemClassLoader(), pURL);
        } catch (Exception e) {
            throw new IllegalStateException("Error adding content to classpath for URL " + pURL + ": "
                    + e.getLocalizedMessage(), e);
        }
    }
}
