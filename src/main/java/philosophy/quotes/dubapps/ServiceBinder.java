package philosophy.quotes.dubapps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to the screens bound to it: it holds the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
