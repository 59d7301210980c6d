// Stand-in for the host platform's eventual-consistency session: runs the registered services when the transaction that began it commits.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * A session is kept in the store file's "sessions" section from begin until its services have
 * succeeded; one that failed stays there with its message, and its business info keys stay held.
 */
public class ECGlobalSession {
    private static final Log logger = LogFactory.getLog(ECGlobalSession.class);
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<List<Object[]>> REGISTERED = new ThreadLocal<>();

    /** Begins a session in the transaction open on this thread; it runs when that transaction commits. */
    public static void begin(String name, DBRoute route, boolean flag) {
        String xid = UUID.randomUUID().toString();
        JSONObject session = new JSONObject(true);
        session.put("xid", xid);
        session.put("name", name);
        session.put("route", route.getRouteKey());
        session.put("status", "registered");
        session.put("businessInfo", new JSONArray());
        session.put("services", new JSONArray());
        synchronized (Store.class) {
            Store.sessions().add(session);
        }
        List<Object[]> services = new ArrayList<>();
        CURRENT.set(xid);
        REGISTERED.set(services);
        TX.current().afterCommit(() -> run(xid, services));
    }

    public static void setBusinessType(String businessType) {
        current().put("businessType", businessType);
    }

    public static void setAsync(boolean async) {
        current().put("async", async);
    }

    /** The keys (e.g. pay&lt;id&gt;) that the session holds until its services have succeeded. */
    public static void setBusinessInfo(List<String> businessInfo) {
        current().put("businessInfo", new JSONArray(new ArrayList<>(businessInfo)));
    }

    /** Adds the service registered as cloud.app.service, to be run with param. */
    public static void register(String cloud, String app, String service, Object param) {
        String key = cloud + "." + app + "." + service;
        if (DispatchServiceHelper.registrations().get(key) == null) {
            throw new KDBizException(String.format("No service %s is registered", key));
        }
        JSONObject entry = new JSONObject(true);
        entry.put("service", key);
        entry.put("param", JSON.toJSON(param));
        current().getJSONArray("services").add(entry);
        REGISTERED.get().add(new Object[]{key, param});
    }

    /** Business info keys of every session whose services have not succeeded. */
    public static List<String> heldBusinessInfo() {
        List<String> held = new ArrayList<>();
        synchronized (Store.class) {
            for (Object session : Store.sessions()) {
                held.addAll(((JSONObject) session).getJSONArray("businessInfo").toJavaList(String.class));
            }
        }
        return held;
    }

    private static JSONObject current() {
        JSONObject session = find(CURRENT.get());
        if (session == null) {
            throw new KDBizException("No eventual-consistency session has begun");
        }
        return session;
    }

    private static JSONObject find(String xid) {
        synchronized (Store.class) {
            for (Object session : Store.sessions()) {
                if (((JSONObject) session).getString("xid").equals(xid)) {
                    return (JSONObject) session;
                }
            }
        }
        return null;
    }

    private static void run(String xid, List<Object[]> services) {
        CURRENT.remove();
        REGISTERED.remove();
        try {
            for (Object[] service : services) {
                String className = DispatchServiceHelper.registrations().get((String) service[0]);
                EventualConsistencyService target = (EventualConsistencyService) Class.forName(className).getDeclaredConstructor().newInstance();
                target.execute(service[1], null);
            }
        } catch (Exception e) {
            logger.error(e);
            JSONObject session = find(xid);
            if (session != null) {
                session.put("status", "failed");
                session.put("message", e.getMessage());
            }
            return;
        }
        synchronized (Store.class) {
            Store.sessions().remove(find(xid));
        }
    }
}
