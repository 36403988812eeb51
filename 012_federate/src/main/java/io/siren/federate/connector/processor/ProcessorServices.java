/*
 * Lazily creates and caches one instance per ManagedSingleton class, built from the shared node
 * Settings. Callers such as processors share these instances through getSingleton.
 */
package io.siren.federate.connector.processor;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.ThreadSafe;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.Settings;

/**
 * A makeshift dependency injection primarily to be used for singleton objects like registries.
 */
public class ProcessorServices {
    private final Settings settings;
    private final ConcurrentHashMap<Class<? extends ManagedSingleton>, ManagedSingleton> singletons;

    public ProcessorServices(final Settings settings) {
        this.settings = settings;
        singletons = new ConcurrentHashMap<>();
    }

    public <T extends ManagedSingleton> T getSingleton(final Class<T> managerClass) {
        // computeIfAbsent creates one instance per class even under concurrent calls. The class
        // needs a public constructor taking Settings. A reflective failure is wrapped in an
        // ElasticsearchException and stores no mapping, so a later call tries again.
        return managerClass.cast(singletons.computeIfAbsent(managerClass, mc -> {
            try {
                return mc.getConstructor(Settings.class).newInstance(settings);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new ElasticsearchException("The process singleton {} cannot be created.", e, managerClass.getSimpleName());
            }
        }));
    }

    @ThreadSafe
    public interface ManagedSingleton extends AutoCloseable {

        /**
         * The default close does nothing, so implementations need only override it when they hold
         * resources.
         */
        @Override
        default void close() {

        }
    }
}
