/*
 * Looks up constructors, methods and fields reflectively, and reads or writes fields through
 * sun.misc.Unsafe. Each lookup or call failure becomes an ElasticsearchException that names the
 * target. Lookups run inside AccessController.doPrivileged, so they use this class's own
 * permissions. The constructor and method lookups also call setAccessible so that private members
 * can be invoked, but field lookups return the Field unchanged. Callers pass those fields to the
 * Unsafe accessors, which compute the field offset on each call and read or write there without
 * reflective access checks.
 */
package io.siren.federate.core.codec;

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

public class ReflectionUtil {

    /**
     * Loaded in the static initializer. If loading fails, the exception surfaces as
     * ExceptionInInitializerError on first use of the class, and later uses fail with
     * NoClassDefFoundError.
     */
    private static final Unsafe UNSAFE = loadUnsafe();

    // No instantiation
    private ReflectionUtil() {
    }

    public static <C> Constructor<C> getDeclaredConstructorByName(String className, Class... paramTypes) {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<Constructor<C>>) () -> {
                // Class.forName loads and initializes the class through this class's loader.
                // ClassNotFoundException or NoSuchMethodException arrive wrapped in
                // PrivilegedActionException and are unwrapped into the cause below.
                Class aClass = Class.forName(className);
                Constructor<C> constructor = aClass.getDeclaredConstructor(paramTypes);
                // setAccessible throws unchecked exceptions, so a refusal escapes doPrivileged as
                // it is rather than becoming an ElasticsearchException.
                constructor.setAccessible(true);
                return constructor;
            });
        }
        catch (PrivilegedActionException e) {
            // The {} placeholders are filled from the trailing arguments in order, and the real
            // lookup error becomes the cause.
            throw new ElasticsearchException(
                "Unable to get constructor for {} with params {}",
                e.getException(),
                className,
                Arrays.toString(paramTypes));
        }
    }

    public static <C> Constructor<C> getDeclaredConstructor(Class clazz, Class... paramTypes) {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<Constructor<C>>) () -> {
                Constructor<C> constructor = clazz.getDeclaredConstructor(paramTypes);
                constructor.setAccessible(true);
                return constructor;
            });
        }
        catch (PrivilegedActionException e) {
            throw new ElasticsearchException(
                "Unable to get constructor for {} with params {}",
                e.getException(),
                clazz,
                Arrays.toString(paramTypes));
        }
    }

    public static <C> C newInstance(Constructor<C> constructor, Object... args) {
        try {
            // Any failure becomes the cause unchanged here. That includes an exception thrown by
            // the constructor itself, which arrives wrapped in InvocationTargetException;
            // invokeMethod, by contrast, unwraps it.
            return constructor.newInstance(args);
        }
        catch (Exception e) {
            throw new ElasticsearchException(
                "Unable to create new instance with constructor {}",
                e,
                constructor);
        }
    }

    public static Method getDeclaredMethodByName(String className, String method, Class... paramTypes) {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<Method>) () -> {
                Class clazz = Class.forName(className);
                Method m = clazz.getDeclaredMethod(method, paramTypes);
                m.setAccessible(true);
                return m;
            });
        }
        catch (PrivilegedActionException e) {
            throw new ElasticsearchException(
                "Unable to get method={} from the class {} with params {}",
                e.getException(),
                method,
                className,
                Arrays.toString(paramTypes));
        }
    }

    public static Method getDeclaredMethod(Class<?> clazz, String method, Class... paramTypes) {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<Method>) () -> {
                Method m = clazz.getDeclaredMethod(method, paramTypes);
                m.setAccessible(true);
                return m;
            });
        }
        catch (PrivilegedActionException e) {
            throw new ElasticsearchException(
                "Unable to get method={} from the class {} with params {}",
                e.getException(),
                method,
                clazz,
                Arrays.toString(paramTypes));
        }
    }

    public static <C> C invokeMethod(Method method, Object o, Object... args) {
        try {
            // The cast is unchecked, so a wrong C fails with ClassCastException at the caller's
            // assignment, not here.
            return (C) method.invoke(o, args);
        } catch (InvocationTargetException ite) {
            // The exception thrown by the invoked method becomes the cause, so it shows first in
            // the trace. The InvocationTargetException wrapper is kept as suppressed for context.
            final ElasticsearchException exception = new ElasticsearchException(
                "Unable to call method={} with args {} on {}",
                ite.getTargetException(),
                method,
                Arrays.toString(args),
                o);
            exception.addSuppressed(ite);
            throw exception;
        }
        catch (Exception e) {
            // Other failures are wrapped as they are: IllegalAccessException,
            // IllegalArgumentException for a wrong argument count or types, or
            // NullPointerException for a null target on an instance method.
            throw new ElasticsearchException(
                "Unable to call method={} with args {} on {}",
                e,
                method,
                Arrays.toString(args),
                o);
        }
    }

    public static Field getDeclaredFieldByName(String className, String field) {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<Field>) () -> {
                Class clazz = Class.forName(className);
                return clazz.getDeclaredField(field);
            });
        }
        catch (PrivilegedActionException e) {
            throw new ElasticsearchException(
                "Unable to get field={} from the class {}",
                e.getException(),
                field,
                className);
        }
    }

    public static Field getDeclaredField(Class clazz, String field) {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<Field>) () -> {
                return clazz.getDeclaredField(field);
            });
        }
        catch (PrivilegedActionException e) {
            throw new ElasticsearchException(
                "Unable to get field={} from the class {}",
                e.getException(),
                field,
                clazz);
        }
    }

    public static <C>C getObjectVolatile(Field field, Object o) {
        // objectFieldOffset is the offset form for instance fields. Static fields go through the
        // variants below that call staticFieldOffset.
        final long offset = UNSAFE.objectFieldOffset(field);
        // A volatile read sees the latest value written by any thread, as if the field were
        // declared volatile.
        return (C) UNSAFE.getObjectVolatile(o, offset);
    }

    public static boolean getBooleanVolatile(Field field, Object o) {
        final long offset = UNSAFE.objectFieldOffset(field);
        return UNSAFE.getBooleanVolatile(o, offset);
    }

    public static long getLongVolatile(Field field, Object o) {
        final long offset = UNSAFE.objectFieldOffset(field);
        return UNSAFE.getLongVolatile(o, offset);
    }

    public static <C>C getObject(Field field, Object o) {
        final long offset = UNSAFE.objectFieldOffset(field);
        return (C) UNSAFE.getObject(o, offset);
    }

    public static <C>C getStaticObject(Field field, Object o) {
        final long offset = UNSAFE.staticFieldOffset(field);
        return (C) UNSAFE.getObject(o, offset);
    }


    public static void putObjectVolatile(Field field, Object o, Object value) {
        final long offset = UNSAFE.objectFieldOffset(field);
        UNSAFE.putObjectVolatile(o, offset, value);
    }

    public static void putBooleanVolatile(Field field, Object o, boolean value) {
        final long offset = UNSAFE.objectFieldOffset(field);
        UNSAFE.putBooleanVolatile(o, offset, value);
    }
    public static void getAndSetObject(Field field, Object o, Object value) {
        final long offset = UNSAFE.objectFieldOffset(field);
        UNSAFE.getAndSetObject(o, offset, value);
    }

    public static void getAndSetStaticObject(Field field, Object o, Object value) {
        final long offset = UNSAFE.staticFieldOffset(field);
        UNSAFE.getAndSetObject(o, offset, value);
    }

    private static Unsafe loadUnsafe() {
        try {
            return AccessController.doPrivileged((PrivilegedExceptionAction<Unsafe>) () -> {
                // theUnsafe is the JDK's private static singleton field. Reading it with a null
                // receiver is the common way to obtain the instance.
                Field f = Unsafe.class.getDeclaredField("theUnsafe");
                f.setAccessible(true);
                return (Unsafe) f.get(null);
            });
        }
        catch (PrivilegedActionException e) {
            throw new ElasticsearchException("Unable to access the unsafe", e.getException());
        }
    }

    public static Unsafe getUnsafe() {
        return UNSAFE;
    }


    public static <T> T allocateInstance(Class<? super T> rawType) {
        try {
            // allocateInstance creates the object without running any constructor, so each field
            // holds its default value (0, false or null). InstantiationException, for example for
            // an abstract class or an interface, is unwrapped into the cause.
            return AccessController.doPrivileged((PrivilegedExceptionAction<T>) () -> (T)UNSAFE.allocateInstance(rawType));
        }
        catch (PrivilegedActionException e) {
            throw new ElasticsearchException(
                "Unable to allocate an object of type {}",
                e.getException(),
                rawType);
        }
    }

    public static int arrayBaseOffset(Class<?> clazz) {
        // Returns the byte offset of element 0 inside an array object of the given array class,
        // for use as the base when addressing elements through Unsafe.
        return UNSAFE.arrayBaseOffset(clazz);
    }
}
