/* Stand-in for the host platform (not the platform itself): services registered in a transaction run in this process after its commit; the service class
 * is found by "<app>.<service>" in the resource services.properties. A failure is logged. */
package kd.bos.kdtx.sdk.session.ec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.stub.Services;

public class ECGlobalSession {
    private static final Log LOG = LogFactory.getLog(ECGlobalSession.class);
    private static final ThreadLocal<List<Object[]>> PENDING = ThreadLocal.withInitial(ArrayList::new);

    public static void begin(String name, DBRoute route, boolean async) {
    }

    public static void begin(String name, DBRoute route) {
    }

    public static void setBusinessType(String type) {
    }

    public static void setAsync(boolean async) {
    }

    public static void register(String cloud, String app, String service, CommonParam param) {
        PENDING.get().add(new Object[] {app + "." + service, copy(param)});
    }

    /** The parameters as the service will get them: a copy made when registered (as they are kept till the commit). */
    private static CommonParam copy(CommonParam param) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(param);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (CommonParam) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Called by the host after the commit. */
    public static void runRegistered() {
        List<Object[]> list = new ArrayList<>(PENDING.get());
        PENDING.get().clear();
        for (Object[] s : list) {
            try {
                ((EventualConsistencyService) Services.create((String) s[0])).execute(s[1], null);
            } catch (Exception e) {
                LOG.error("服务" + s[0] + "执行失败", e);
            }
        }
    }

    /** Called by the host on a rollback. */
    public static void clear() {
        PENDING.get().clear();
    }
}
