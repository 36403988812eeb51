/*
 * Looks up constructors, methods and fields by class or class name, makes them accessible inside
 * privileged blocks, and calls or reads them, turning checked failures into ElasticsearchException
 * with the member and class in the message. It also obtains the sun.misc.Unsafe singleton and an
 * allocator built on its allocateInstance method, both created once when the class initializes, so
 * a failure there makes the whole class unusable. Lookups return members a caller can reuse with
 * newInstance, invokeMethod, getFieldValue and setFieldValue.
 */
package io.siren.federate.core.util;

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

  private ReflectionUtil() {
  }

  public static <C> Constructor<C> findConstructor(String className, Class... paramTypes) {
    try {
      return AccessController.doPrivileged(
          (PrivilegedExceptionAction<Constructor<C>>) () -> {
            // Class.forName loads through this class's own loader; a ClassNotFoundException or
            // NoSuchMethodException surfaces wrapped in PrivilegedActionException and is unwrapped
            // below with getException.
            Class cls = Class.forName(className);
            Constructor<C> constructor = cls.getDeclaredConstructor(paramTypes);
            // Made accessible here so private constructors can later be called through newInstance
            // without further checks.
            constructor.setAccessible(true);
            return constructor;
          }
      );
    } catch (PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to get constructor for {} with" +
          " params {}", e.getException(), className,
          Arrays.toString(paramTypes));
    }
  }

  public static <C> Constructor<C> findConstructor(Class clazz, Class... paramTypes) {
    try {
      return AccessController.doPrivileged(
          (PrivilegedExceptionAction<Constructor<C>>) () -> {
            Constructor<C> constructor = clazz.getDeclaredConstructor(paramTypes);
            constructor.setAccessible(true);
            return constructor;
          }
      );
    } catch (PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to get constructor for {} with" +
          " params {}", e.getException(), clazz,
          Arrays.toString(paramTypes));
    }
  }

  public static <C> C newInstance(Constructor<C> constructor, Object[] args) {
    try {
      // Any failure, including an exception thrown by the constructor itself, arrives as a new
      // ElasticsearchException; a constructor's own exception stays wrapped in
      // InvocationTargetException as the cause.
      return constructor.newInstance(args);
    } catch (Exception e) {
      throw new ElasticsearchException("Unable to create new instance with " +
          "constructor {}", e, constructor);
    }
  }

  public static Method findMethod(String className, String method,
                                  Class... paramTypes) {
    try {
      return AccessController.doPrivileged(
          (PrivilegedExceptionAction<Method>) () -> {
            Class clazz = Class.forName(className);
            Method m = clazz.getDeclaredMethod(method, paramTypes);
            m.setAccessible(true);
            return m;
          }
      );
    } catch (PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to get method={} from the " +
          "class {} with params {}", e.getException(), method, className,
          Arrays.toString(paramTypes));
    }
  }

  /**
   * Same lookup as the name-based version but on an already loaded class, so no class loading can
   * fail.
   */
  public static Method findMethod(Class<?> clazz, String method,
                                  Class... paramTypes) {
    try {
      return AccessController.doPrivileged(
          (PrivilegedExceptionAction<Method>) () -> {
            Method m = clazz.getDeclaredMethod(method, paramTypes);
            m.setAccessible(true);
            return m;
          }
      );
    } catch (PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to get method={} from the " +
          "class {} with params {}", e.getException(), method, clazz,
          Arrays.toString(paramTypes));
    }
  }

  public static <C> C invokeMethod(Method method, Object o, Object... args) {
    try {
      // The cast is unchecked, so a wrong C fails with ClassCastException only where the caller
      // assigns the result.
      return (C) method.invoke(o, args);
    } catch (InvocationTargetException ite) {
      ElasticsearchException exception =
          new ElasticsearchException("Unable to call method={} with args {} " +
              "on {}", ite.getTargetException(), method,
            Arrays.toString(args), o);
      exception.addSuppressed(ite);
      throw exception;
    } catch (Exception e) {
      throw new ElasticsearchException("Unable to call method={} with args {} " +
          "on {}", e, method, Arrays.toString(args), o);
    }
  }

  public static Field findField(String className, String field) {
    try {
      return AccessController.doPrivileged(
          (PrivilegedExceptionAction<Field>) () -> {
            Class clazz = Class.forName(className);
            Field f = clazz.getDeclaredField(field);
            f.setAccessible(true);
            return f;
          }
      );
    } catch (PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to get field={} from the class" +
          " {}", e.getException(), field, className);
    }
  }

  public static Field findField(Class clazz, String field) {
    try {
      return AccessController.doPrivileged(
          (PrivilegedExceptionAction<Field>) () -> {
            Field f = clazz.getDeclaredField(field);
            f.setAccessible(true);
            return f;
          });
    } catch (PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to get field={} from the class" +
          " {}", e.getException(), field, clazz);
    }
  }

  public static <C> C getFieldValue(Field field, Object o) {
    try {
      // For a static field o is ignored and may be null; the field must already be accessible, as
      // findField leaves it.
      return (C) field.get(o);
    } catch (IllegalAccessException e) {
      throw new ElasticsearchException("Unable to get the value of field={} " +
          "from {}", e, field, o);
    }

  }

  public static void setFieldValue(Field field, Object o, Object value) {
    try {
      field.set(o, value);
    } catch (IllegalAccessException e) {
      throw new ElasticsearchException("Unable to set the value for field={} " +
          "on {}", e, field, o);
    }
  }

  /**
   * Loaded once at class initialization; any use of ReflectionUtil, even a field lookup, triggers
   * it.
   */
  private static final Unsafe UNSAFE = loadUnsafe();

  private static final Unsafe loadUnsafe() {
    try {
      return AccessController.doPrivileged(
          (PrivilegedExceptionAction<Unsafe>) () -> {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            // theUnsafe is the static singleton field of Unsafe, so it is read with a null
            // receiver after being made accessible.
            Field f = unsafeClass.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object unsafe = f.get(null);
            return (Unsafe) unsafe;
          });
    } catch (final PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to access the unsafe",
          e.getException());
    }
  }

  public static final Unsafe getUnsafe() {
    return UNSAFE;
  }

  private static final InstanceAllocator allocator =
      InstanceAllocator.create();

  /**
   * Allocate an instance without calling any constructor.
   *
   * WARNING: this is unsafe
   * @param rawType the desired type
   * @param <T> the desired type
   * @return an instance of the matching type whose fields are in their default state
   */
  public static <T> T allocateInstance(final Class<? super T> rawType) {
    try {
      return AccessController.doPrivileged(
          (PrivilegedExceptionAction<T>) () -> {
            // Checked exceptions from the allocator, such as an InvocationTargetException from the
            // reflective call, come back wrapped by doPrivileged and are rethrown with the
            // requested type in the message.
            final Object newInstance = allocator.allocate(rawType);
            return (T) newInstance;
          });
    } catch (final PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to allocate an object of " +
          "type {}", e.getException(), rawType);
    }
  }

  /**
   * Hides how objects are created without constructors behind one method; create builds the only
   * implementation, which calls Unsafe.allocateInstance reflectively.
   */
  private abstract static class InstanceAllocator {

    public abstract <T> T allocate(Class<T> type) throws Exception;

    private static InstanceAllocator create() {
      try {
        return AccessController.doPrivileged(
            (PrivilegedExceptionAction<InstanceAllocator>) () -> {
              Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
              Field f = unsafeClass.getDeclaredField("theUnsafe");
              f.setAccessible(true);
              Object unsafe = f.get(null);
              // The method is looked up once here and reused on every allocate call; getMethod
              // finds it because allocateInstance is public.
              final Method allocateInstance = unsafeClass.getMethod(
                  "allocateInstance", Class.class);
              return new InstanceAllocator() {
                @Override
                public <T> T allocate(final Class<T> c) throws Exception {
                  return (T) allocateInstance.invoke(unsafe, c);
                }
              };
            });
      } catch (final PrivilegedActionException e) {
        throw new ElasticsearchException("Unable to instantiate the unsafe " +
            "allocator", e.getException());
      }
    }
  }

  public static int getArrayBaseOffset(final Class<?> clazz) {
    // clazz must be an array class such as byte[].class; the result is the byte offset of element
    // zero inside such an array object.
    return UNSAFE.arrayBaseOffset(clazz);
  }
}
