/* Stand-in for the host platform (not the platform itself): the registry of services by name
 * (resources services.properties: name=class). */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public final class Services {
    private static Properties registry;

    private Services() {
    }

    public static synchronized Object create(String name) {
        String cls = find(name);
        if (cls == null) {
            throw new IllegalArgumentException("没有注册服务" + name);
        }
        return newInstance(cls);
    }

    /** The class registered by the name, or null. */
    public static synchronized String find(String name) {
        if (registry == null) {
            registry = new Properties();
            try {
                Enumeration<URL> urls = Services.class.getClassLoader().getResources("services.properties");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        registry.load(in);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return registry.getProperty(name);
    }

    public static Object newInstance(String cls) {
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
