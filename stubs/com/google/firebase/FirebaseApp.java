// Stand-in for Firebase's app registry (not served here): each running Android application gets its
// own set of Firebase services, so one app's database, sign-in and files never reach another's.
package com.google.firebase;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

public final class FirebaseApp {
    private static final Map<Object, Map<Class<?>, Object>> SERVICES = new WeakHashMap<>();

    private FirebaseApp() {}

    /** The service of this type that belongs to the running application, made on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T service(Class<T> type, Supplier<T> create) {
        Map<Class<?>, Object> services = SERVICES.computeIfAbsent(currentApplication(), k -> new java.util.HashMap<>());
        return (T) services.computeIfAbsent(type, k -> create.get());
    }

    private static Object currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app != null ? app : FirebaseApp.class;
        } catch (ReflectiveOperationException e) {
            return FirebaseApp.class;
        }
    }
}
