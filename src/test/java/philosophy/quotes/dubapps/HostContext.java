package philosophy.quotes.dubapps;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
    private static final List<String> started = new ArrayList<>();
    private static int startId;

    /** Forgets the services of an earlier run. */
    static void clear() {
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
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + name, e);
            }
            services.put(name, service);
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
            Service service = obtain(command);
            started.add(command.getComponent().getClassName());
            lastStartIds.put(command.getComponent().getClassName(), id);
            service.onStartCommand(command, 0, id);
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

    /** Destroys each service that is no longer started (or stopped itself) and no longer bound. */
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
            }
        }
    }
}
