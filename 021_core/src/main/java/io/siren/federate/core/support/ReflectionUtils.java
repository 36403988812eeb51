/*
 * Wraps Java reflection and sun.misc.Unsafe to reach non-public members of other classes.
 * Constructor, method and field lookups run in privileged blocks; constructor and method handles
 * are made accessible; and any lookup failure becomes an ElasticsearchException naming the target.
 * Field handles are then read or written through Unsafe at their computed offsets, which skips
 * access checks, with volatile variants for volatile read and write semantics. The single Unsafe
 * instance is loaded when the class initializes, so if it cannot be obtained the class itself
 * fails to load.
 */
package io.siren.federate.core.support;

import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import org.elasticsearch.ElasticsearchException;

import sun.misc.Unsafe;

public class ReflectionUtils {

    /**
     * Obtained once during class initialization. Every field accessor below and allocateInstance
     * read this instance.
     */
    private static final Unsafe unsafe = loadUnsafe();

    private ReflectionUtils() {
    }

    @VisibleForTesting
    public static <C> Constructor<C> getConstructorByName(String className, Class... paramTypes) {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<Constructor<C>>) () -> {
                Class aClass = Class.forName(className);
                Constructor<C> constructor = aClass.getDeclaredConstructor(paramTypes);
                constructor.setAccessible(true);
                return constructor;
            });
        } catch (PrivilegedActionException e) {
            throw new ElasticsearchException("Unable to get constructor for {} with params {}", e.getException(), className,
                    Arrays.toString(paramTypes));
        }
    }

    @VisibleForTesting
    public static <C> Constructor<C> getConstructor(Class clazz, Class... paramTypes) {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<Constructor<C>>) () -> {
                Constructor<C> constructor = clazz.getDeclaredConstructor(paramTypes);
                constructor.setAccessible(true);
                return constructor;
            });
        } catch (PrivilegedActionException e) {
            throw new ElasticsearchException("Unable to get constructor for {} with params {}", e.getException(), clazz,
                    Arrays.toString(paramTypes));
        }
    }

    /**
     * Any failure becomes an ElasticsearchException, including an exception thrown by the
     * constructor itself. Unlike invokeMethod, the InvocationTargetException stays the direct
     * cause and is not unwrapped.
     */
    public static <C> C newInstance(Constructor<C> constructor, Object[] args) {
        try {
            return constructor.newInstance(args);
        } catch (Exception e) {
            throw new ElasticsearchException("Unable to create new instance with constructor {}", e, constructor);
        }
    }

    @VisibleForTesting
    public static Method getMethodByName(String className, String method, Class... paramTypes) {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<Method>) () -> {
                Class clazz = Class.forName(className);
                Method m = clazz.getDeclaredMethod(method, paramTypes);
                m.setAccessible(true);
                return m;
            });
        } catch (PrivilegedActionException e) {
            throw new ElasticsearchException("Unable to get method={} from the class {} with params {}", e.getException(), method, className,
                    Arrays.toString(paramTypes));
        }
    }

    @VisibleForTesting
    public static Method getMethod(Class<?> clazz, String method, Class... paramTypes) {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<Method>) () -> {
                Method m = clazz.getDeclaredMethod(method, paramTypes);
                m.setAccessible(true);
                return m;
            });
        } catch (PrivilegedActionException e) {
            throw new ElasticsearchException("Unable to get method={} from the class {} with params {}", e.getException(), method, clazz,
                    Arrays.toString(paramTypes));
        }
    }

    /**
     * The result is cast unchecked, so a type mismatch surfaces as ClassCastException where the
     * caller assigns it. When the invoked method throws, its exception becomes the cause and the
     * InvocationTargetException is kept as a suppressed exception. Other failures, such as wrong
     * argument types, are wrapped directly.
     */
    public static <C> C invokeMethod(Method method, Object o, Object... args) {
        try {
            return (C) method.invoke(o, args);
        } catch (InvocationTargetException ite) {
            ElasticsearchException exception = new ElasticsearchException("Unable to call method={} with args {} on {}",
                    ite.getTargetException(), method, Arrays.toString(args), o);
            exception.addSuppressed(ite);
            throw exception;
        } catch (Exception e) {
            throw new ElasticsearchException("Unable to call method={} with args {} on {}", e, method, Arrays.toString(args), o);
        }
    }

    /**
     * The returned Field is not made accessible, so Field.get on a private field may fail. The
     * Unsafe accessors below need only its offset.
     */
    public static Field getFieldByName(String className, String field) {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<Field>) () -> {
                Class clazz = Class.forName(className);
                return clazz.getDeclaredField(field);
            });
        } catch (PrivilegedActionException e) {
            throw new ElasticsearchException("Unable to get field={} from the class {}", e.getException(), field, className);
        }
    }

    /**
     * Same lookup as getFieldByName, but takes an already loaded class, so no class initialization
     * is triggered here.
     */
    public static Field getField(Class clazz, String field) {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<Field>) () -> {
                return clazz.getDeclaredField(field);
            });
        } catch (PrivilegedActionException e) {
            throw new ElasticsearchException("Unable to get field={} from the class {}", e.getException(), field, clazz);
        }
    }

    /**
     * In the instance-field accessors, the offset is recomputed from the Field on every call. The
     * object o must be an instance of the field's declaring class, because Unsafe performs no type
     * check.
     */
    public static <C> C getObjectVolatile(Field field, Object o) {
        long offset = unsafe.objectFieldOffset(field);
        return (C) unsafe.getObjectVolatile(o, offset);
    }

    public static boolean getBooleanVolatile(Field field, Object o) {
        long offset = unsafe.objectFieldOffset(field);
        return unsafe.getBooleanVolatile(o, offset);
    }

    public static long getLongVolatile(Field field, Object o) {
        long offset = unsafe.objectFieldOffset(field);
        return unsafe.getLongVolatile(o, offset);
    }

    /**
     * Plain read with no volatile ordering, so a value written by another thread may not yet be
     * visible. getObjectVolatile gives volatile semantics.
     */
    public static <C> C getObject(Field field, Object o) {
        long offset = unsafe.objectFieldOffset(field);
        return (C) unsafe.getObject(o, offset);
    }

    /**
     * The offset comes from staticFieldOffset, so o must be the matching static field base as
     * returned by Unsafe.staticFieldBase.
     */
    public static <C> C getStaticObject(Field field, Object o) {
        long offset = unsafe.staticFieldOffset(field);
        return (C) unsafe.getObject(o, offset);
    }

    public static void putObjectVolatile(Field field, Object o, Object value) {
        long offset = unsafe.objectFieldOffset(field);
        unsafe.putObjectVolatile(o, offset, value);
    }

    public static void putBooleanVolatile(Field field, Object o, boolean value) {
        long offset = unsafe.objectFieldOffset(field);
        unsafe.putBooleanVolatile(o, offset, value);
    }

    /**
     * Atomically swaps in value and drops the old value that Unsafe returns, so this acts as an
     * atomic store.
     */
    public static void getAndSetObject(Field field, Object o, Object value) {
        long offset = unsafe.objectFieldOffset(field);
        unsafe.getAndSetObject(o, offset, value);
    }

    /**
     * Static-field variant of getAndSetObject; o must be the static field base that matches the
     * staticFieldOffset.
     */
    public static void getAndSetStaticObject(Field field, Object o, Object value) {
        long offset = unsafe.staticFieldOffset(field);
        unsafe.getAndSetObject(o, offset, value);
    }

    /**
     * theUnsafe is Unsafe's private static singleton field, so Field.get(null) reads it. A failure
     * here is thrown during static initialization of this class.
     */
    private static Unsafe loadUnsafe() {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<Unsafe>) () -> {
                Field f = Unsafe.class.getDeclaredField("theUnsafe");
                f.setAccessible(true);
                return (Unsafe) f.get(null);
            });
        } catch (PrivilegedActionException e) {
            throw new ElasticsearchException("Unable to access the unsafe", e.getException());
        }
    }

    public static Unsafe getUnsafe() {
        return unsafe;
    }

    /**
     * Creates an object without running any constructor, so its fields hold default values (null,
     * 0, false) and instance initializers are skipped.
     */
    public static <T> T allocateInstance(Class<? super T> rawType) {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<T>) () -> (T) ReflectionUtils.unsafe.allocateInstance(rawType));
        } catch (PrivilegedActionException e) {
            throw new ElasticsearchException("Unable to allocate an object of type {}", e.getException(), rawType);
        }
    }

    /**
     * Returns the byte offset of element 0 in arrays of clazz, for addressing array elements
     * through Unsafe.
     */
    public static int arrayBaseOffset(Class<?> clazz) {
        return unsafe.arrayBaseOffset(clazz);
    }

}
