/* Stand-in for the host platform (not the platform itself): a platform service by its interface (the
 * class registered under the interface's name in services.properties). */
package kd.bos.service;

import kd.bos.stub.Services;

public class ServiceFactory {
    public static Object getService(Class<?> cls) {
        return Services.create(cls.getName());
    }
}
