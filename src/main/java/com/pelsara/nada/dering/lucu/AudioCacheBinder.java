package com.pelsara.nada.dering.lucu;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their clients: it holds a weak
 * reference to the service, which the client reads with {@code serviceReference.get()}.
 */
public class AudioCacheBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioCacheBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
