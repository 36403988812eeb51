/*
 * Lazily creates and caches one instance per Singleton class, built by reflection through a public
 * constructor that takes Settings, so all holders of this registry share it.
 * ConcurrentHashMap.computeIfAbsent makes concurrent first requests for a class yield a single
 * instance. A class lacking that constructor, or one whose constructor throws, surfaces as an
 * ElasticsearchException naming the class.
 */
package io.siren.federate.connector.processor;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.ThreadSafe;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.Settings;

/**
 * Singletons shared by all processors.
 */
public class ProcessSingletonRegistry {

    private final ConcurrentHashMap<Class<? extends Singleton>, Singleton> singletons;
    private final Settings settings;

    public ProcessSingletonRegistry(final Settings settings) {
        this.settings = settings;
        singletons = new ConcurrentHashMap<>();
    }

    public <T extends Singleton> T getSingleton(final Class<T> managerClass) {
        return managerClass.cast(singletons.computeIfAbsent(managerClass, mc -> {
            try {
                return mc.getConstructor(Settings.class).newInstance(settings);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new ElasticsearchException("The process singleton {} cannot be created.", e, managerClass.getSimpleName());
            }
        }));
    }

    @ThreadSafe
    public interface Singleton extends AutoCloseable {
        @Override
        default void close() {
        }
    }

}
