package com.syrafen.stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of Android's host that runs services, which Robolectric leaves out: a
 * started or bound service of the app is created once, as Android would, on the main thread;
 * startService runs its onStartCommand, bindService hands its onBind binder to the connection
 * and stopService destroys it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
    private static final Map<String, Service> services = new HashMap<>();
    private static Application app;
    private static int startId;

    /** The running service of that class, or null. */
    public static synchronized <T extends Service> T service(Class<T> cls) {
        return cls.cast(services().get(cls.getName()));
    }

    private static Map<String, Service> services() {
        // A new application is a new process: services of the last one are gone.
        if (app != RuntimeEnvironment.getApplication()) {
            services.clear();
            app = RuntimeEnvironment.getApplication();
        }
        return services;
    }

    private static synchronized Service create(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services().get(name);
        if (service == null) {
            try {
                Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
                service = Robolectric.buildService(cls, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    private static void onMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    @Implementation
    @Override
    protected ComponentName startService(final Intent intent) {
        ComponentName name = super.startService(intent);
        if (intent.getComponent() != null) {
            onMain(() -> create(intent).onStartCommand(intent, 0, ++startId));
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection conn, final int flags) {
        if (intent.getComponent() == null) {
            return super.bindService(intent, conn, flags);
        }
        onMain(() -> {
            IBinder binder = create(intent).onBind(intent);
            shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            HostContextImpl.super.bindService(intent, conn, flags);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        // As on Android, a stopped service is destroyed and a later start creates it anew.
        synchronized (HostContextImpl.class) {
            Service service = intent.getComponent() == null ? null
                    : services().remove(intent.getComponent().getClassName());
            if (service != null) {
                service.onDestroy();
            }
        }
        return super.stopService(intent);
    }
}
