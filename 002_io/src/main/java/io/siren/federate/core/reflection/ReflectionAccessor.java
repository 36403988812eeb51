/*
 * Finds constructors, methods and fields by Class or by class name, where the by-name overloads
 * resolve the class with forName and then delegate. Each lookup uses the getDeclared* calls, so
 * only members declared on that exact class are found and inherited ones are not. A found member
 * is made accessible before it is returned, so callers can look it up once and reuse it. The use
 * methods turn access failures into ElasticsearchException, and invoke and newInstance unwrap
 * InvocationTargetException through rethrow.
 */
package io.siren.federate.core.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.elasticsearch.ElasticsearchException;

import io.siren.federate.core.util.UncheckedInvocationException;

/**
 * Looks up constructors, methods and fields that are not public, makes them accessible, and uses
 * them. A member that cannot be found fails with an {@link ElasticsearchException}; an exception
 * thrown by the member itself is rethrown as it is when unchecked, and wrapped in an
 * {@link UncheckedInvocationException} otherwise.
 */
public final class ReflectionAccessor {

    /**
     * Holds only static methods and is never instantiated.
     */
    private ReflectionAccessor() {
    }

    public static <T> Constructor<T> getConstructor(Class<T> type, Class<?>... parameterTypes) {
        try {
            // The parameter types must match the declared ones exactly; a subtype of a declared
            // parameter type does not match.
            return accessible(type.getDeclaredConstructor(parameterTypes));
        } catch (NoSuchMethodException e) {
            throw new ElasticsearchException("Unable to find constructor of [{}]", e, type.getName());
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> Constructor<T> getConstructor(String className, Class<?>... parameterTypes) {
        // The cast is unchecked because of erasure, so a T that does not fit the named class only
        // fails, with a ClassCastException, where the instance is later used.
        return getConstructor((Class<T>) forName(className), parameterTypes);
    }

    public static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            // Superclasses are not searched, so a method that a parent declares must be looked up
            // on that parent class.
            return accessible(type.getDeclaredMethod(name, parameterTypes));
        } catch (NoSuchMethodException e) {
            throw new ElasticsearchException("Unable to find method [{}] of [{}]", e, name, type.getName());
        }
    }

    public static Method getMethod(String className, String name, Class<?>... parameterTypes) {
        return getMethod(forName(className), name, parameterTypes);
    }

    public static Field getField(Class<?> type, String name) {
        try {
            return accessible(type.getDeclaredField(name));
        } catch (NoSuchFieldException e) {
            throw new ElasticsearchException("Unable to find field [{}] of [{}]", e, name, type.getName());
        }
    }

    public static Field getField(String className, String name) {
        return getField(forName(className), name);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getFieldValue(Field field, Object target) {
        try {
            // The target is ignored for static fields, so null may be passed; the unchecked cast
            // means a wrong T fails at the caller's assignment.
            return (T) field.get(target);
        } catch (IllegalAccessException e) {
            throw new ElasticsearchException("Unable to read field [{}]", e, field.getName());
        }
    }

    public static void setField(Field field, Object target, Object value) {
        try {
            // An IllegalArgumentException for a wrong target or value type is not caught and
            // reaches the caller as it is.
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new ElasticsearchException("Unable to write field [{}]", e, field.getName());
        }
    }

    /**
     * A null target calls a static method.
     */
    @SuppressWarnings("unchecked")
    public static <T> T invoke(Method method, Object target, Object... args) {
        try {
            // InvocationTargetException wraps whatever the called method threw, so its cause is
            // rethrown and callers see the original exception.
            return (T) method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new ElasticsearchException("Unable to invoke method [{}]", e, method.getName());
        }
    }

    public static <T> T newInstance(Constructor<T> constructor, Object... args) {
        try {
            // As in invoke, an exception thrown by the constructor body is unwrapped; only
            // failures of reflection itself become ElasticsearchException.
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ElasticsearchException("Unable to create an instance of [{}]", e,
                constructor.getDeclaringClass().getName());
        }
    }

    private static Class<?> forName(String className) {
        try {
            // Class.forName uses the class loader of this class and initializes the loaded class.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new ElasticsearchException("Unable to find class [{}]", e, className);
        }
    }

    private static <M extends java.lang.reflect.AccessibleObject> M accessible(M member) {
        // Under a security manager, doPrivileged makes setAccessible run with this class's own
        // permissions and not those of its callers.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            member.setAccessible(true);
            return null;
        });
        return member;
    }

    /**
     * Returns rather than throws, so callers write throw rethrow(...) and the compiler sees the
     * branch end; an Error is thrown here because it is not a RuntimeException, and a checked
     * cause such as an IOException is wrapped.
     */
    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new UncheckedInvocationException(cause);
    }
}
