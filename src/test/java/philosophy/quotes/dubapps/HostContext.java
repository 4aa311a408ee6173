package philosophy.quotes.dubapps;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in running services, which Robolectric alone only records: startService,
 * startForegroundService, bindService, stopService and unbindService of the app's own services go
 * to one real instance per class, created on first use, and reach it on the main thread as they
 * would on a device. A service is destroyed once it is stopped (by stopService, or by stopSelf for
 * its latest start) and no connection is bound to it.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContext extends ShadowContextImpl {
    private static final Map<String, Service> services = new LinkedHashMap<>();
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static final Map<ServiceConnection, String> connections = new HashMap<>();
    private static final Set<String> started = new HashSet<>();
    private static int startId;

    /**
     * Forgets the services of an earlier run, the local broadcast manager that holds their
     * receivers and the download cache's maps, as a new process would.
     */
    static void clear() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        services.clear();
        lastStartIds.clear();
        connections.clear();
        started.clear();
    }

    /** The running instance of the app's service class, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.get(serviceClass.getName());
    }

    private static boolean isAppService(Intent intent) {
        ComponentName component = intent.getComponent();
        return component != null && component.getClassName().startsWith("philosophy.quotes.dubapps.");
    }

    @SuppressWarnings("unchecked")
    private static Service obtain(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            ServiceController<? extends Service> controller;
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + name, e);
            }
            // Known before create(), which runs the main looper after onCreate: a bind or start
            // queued behind this one then reaches this instance instead of making a second.
            service = controller.get();
            services.put(name, service);
            controller.create();
        }
        return service;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        if (!isAppService(intent)) {
            return super.startService(intent);
        }
        final Intent command = new Intent(intent);
        final int id = ++startId;
        post(() -> {
            // Marked started first: creating the service runs the main looper, and a pending
            // clean-up must not take it for an idle one.
            started.add(command.getComponent().getClassName());
            lastStartIds.put(command.getComponent().getClassName(), id);
            obtain(command).onStartCommand(command, 0, id);
        });
        return intent.getComponent();
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        if (!isAppService(intent)) {
            return super.stopService(intent);
        }
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            return false;
        }
        post(() -> {
            HostContext.started.remove(name);
            destroyStopped();
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        if (!isAppService(intent)) {
            return super.bindService(intent, connection, flags);
        }
        connections.put(connection, intent.getComponent().getClassName());
        final Intent bound = new Intent(intent);
        post(() -> {
            if (connections.containsKey(connection)) {
                IBinder binder = obtain(bound).onBind(bound);
                connection.onServiceConnected(bound.getComponent(), binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        if (connections.remove(connection) == null) {
            super.unbindService(connection);
            return;
        }
        post(HostContext::destroyStopped);
    }

    /**
     * Destroys each service that is no longer started (or stopped itself) and no longer bound,
     * and takes down its foreground notification, as the system does.
     */
    static void destroyStopped() {
        for (Map.Entry<String, Service> entry : new ArrayList<>(services.entrySet())) {
            String name = entry.getKey();
            Service service = entry.getValue();
            Integer lastStart = lastStartIds.get(name);
            boolean selfStopped = shadowOf(service).isStoppedBySelf()
                    && (shadowOf(service).getStopSelfId() == 0 || lastStart == null || shadowOf(service).getStopSelfId() == lastStart);
            if ((!started.contains(name) || selfStopped) && !connections.containsValue(name)) {
                services.remove(name);
                started.remove(name);
                lastStartIds.remove(name);
                service.onDestroy();
                if (shadowOf(service).isLastForegroundNotificationAttached()) {
                    service.getSystemService(NotificationManager.class).cancel(shadowOf(service).getLastForegroundNotificationId());
                }
            }
        }
    }
}
