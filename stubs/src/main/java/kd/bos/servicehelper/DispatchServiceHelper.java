// Stand-in for the host platform's service dispatch: calls a service registered in dispatch-services.json.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static Map<String, String> registrations;

    /** Calls method on the service registered as cloud.app.service, with a new service instance. */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String className = registrations().get(cloud + "." + app + "." + service);
        if (className == null) {
            throw new KDBizException(String.format("No service %s.%s.%s is registered", cloud, app, service));
        }
        try {
            Object target = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(target, args);
                }
            }
            throw new KDBizException(String.format("%s has no method %s", className, method));
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
    }

    /**
     * Registrations of every dispatch-services.json on the class path: the module's, and the
     * stand-ins' (stubs/dispatch-services.json, so that the two files do not overwrite each other).
     */
    public static synchronized Map<String, String> registrations() {
        if (registrations == null) {
            registrations = new HashMap<>();
            try {
                for (String name : new String[]{"dispatch-services.json", "stubs/dispatch-services.json"}) {
                    Enumeration<URL> files = DispatchServiceHelper.class.getClassLoader().getResources(name);
                    while (files.hasMoreElements()) {
                        try (InputStream in = files.nextElement().openStream();
                             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
                            JSON.parseObject(scanner.next()).forEach((k, v) -> {
                                if (!"_".equals(k)) {
                                    registrations.put(k, String.valueOf(v));
                                }
                            });
                        }
                    }
                }
            } catch (IOException e) {
                throw new KDBizException(e.toString());
            }
        }
        return registrations;
    }
}
