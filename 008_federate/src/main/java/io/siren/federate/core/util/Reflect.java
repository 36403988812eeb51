/*
 * Reaches private constructors, methods and fields of other classes. Lookups run inside
 * AccessController.doPrivileged, turn off access checks on constructors and methods, and rethrow
 * checked lookup failures as ElasticsearchException. Field reads and writes bypass
 * java.lang.reflect and go through one sun.misc.Unsafe instance using the field's memory offset,
 * so callers first get a Field with getField and then pass it to the get or set helpers.
 */
package io.siren.federate.core.util;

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

public class Reflect {

  /**
   * Created in the static initializer, so if it fails the class cannot load and no method here is
   * usable.
   */
  private static final Unsafe unsafe = createUnsafe();

  private Reflect() {

  }

  /**
   * Loads the class by name and finds a declared constructor of any visibility with exactly these
   * parameter types. Checked failures such as a missing class or constructor come back as the
   * cause of a PrivilegedActionException and are rethrown as ElasticsearchException; unchecked
   * exceptions from setAccessible pass through unchanged.
   */
  @VisibleForTesting
  public static <C> Constructor<C> getConstructor(final String className, final Class... paramTypes) {
    try {
      return AccessController.doPrivileged((PrivilegedExceptionAction<Constructor<C>>) () -> {
        final Class aClass = Class.forName(className);
        final Constructor<C> constructor = aClass.getDeclaredConstructor(paramTypes);
        constructor.setAccessible(true);
        return constructor;
      });
    } catch (final PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to get constructor for {} with params {}", e.getException(), className, Arrays.toString(paramTypes));
    }
  }

  /**
   * Same lookup for a class that is already loaded, with the same failure handling.
   */
  @VisibleForTesting
  public static <C> Constructor<C> getConstructor(final Class clazz, final Class... paramTypes) {
    try {
      return AccessController.doPrivileged((PrivilegedExceptionAction<Constructor<C>>) () -> {
        final Constructor<C> constructor = clazz.getDeclaredConstructor(paramTypes);
        constructor.setAccessible(true);
        return constructor;
      });
    } catch (final PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to get constructor for {} with params {}", e.getException(), clazz, Arrays.toString(paramTypes));
    }
  }

  /**
   * Any failure, including wrong arguments or an exception from the constructor body, becomes an
   * ElasticsearchException with the original as its cause.
   */
  public static <C> C newInstance(final Constructor<C> constructor, final Object[] args) {
    try {
      return constructor.newInstance(args);
    } catch (final Exception e) {
      throw new ElasticsearchException("Unable to create new instance with constructor {}", e, constructor);
    }
  }

  /**
   * Finds a declared method of any visibility by class name, method name and exact parameter
   * types; methods inherited from superclasses are not searched.
   */
  @VisibleForTesting
  public static Method getMethod(final String className, final String method, final Class... paramTypes) {
    try {
      return AccessController.doPrivileged((PrivilegedExceptionAction<Method>) () -> {
        final Class clazz = Class.forName(className);
        final Method m = clazz.getDeclaredMethod(method, paramTypes);
        m.setAccessible(true);
        return m;
      });
    } catch (final PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to get method={} from the class {} with params {}", e.getException(), method, className, Arrays.toString(paramTypes));
    }
  }

  @VisibleForTesting
  public static Method getMethod(final Class<?> clazz, final String method, final Class... paramTypes) {
    try {
      return AccessController.doPrivileged((PrivilegedExceptionAction<Method>) () -> {
        final Method m = clazz.getDeclaredMethod(method, paramTypes);
        m.setAccessible(true);
        return m;
      });
    } catch (final PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to get method={} from the class {} with params {}", e.getException(), method, clazz, Arrays.toString(paramTypes));
    }
  }

  /**
   * The result is cast unchecked, so a type mismatch shows up as ClassCastException where the
   * caller uses it. An exception thrown by the method itself becomes the cause, with the
   * InvocationTargetException kept as suppressed; access or argument errors are wrapped directly.
   */
  public static <C> C invokeMethod(final Method method, final Object obj, final Object... args) {
    try {
      return (C) method.invoke(obj, args);
    } catch (final InvocationTargetException ite) {
      final ElasticsearchException exception = new ElasticsearchException("Unable to call method={} with args {} on {}", ite.getTargetException(), method, Arrays.toString(args), obj);
      exception.addSuppressed(ite);
      throw exception;
    } catch (final Exception e) {
      throw new ElasticsearchException("Unable to call method={} with args {} on {}", e, method, Arrays.toString(args), obj);
    }
  }

  /**
   * The field is not made accessible, and the Unsafe helpers below do not need it to be because
   * they work from its offset.
   */
  public static Field getField(final String className, final String field) {
    try {
      return AccessController.doPrivileged((PrivilegedExceptionAction<Field>) () -> {
        final Class clazz = Class.forName(className);
        return clazz.getDeclaredField(field);
      });
    } catch (final PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to get field={} from the class {}", e.getException(), field, className);
    }
  }

  public static Field getField(final Class clazz, final String field) {
    try {
      return AccessController.doPrivileged((PrivilegedExceptionAction<Field>) () -> {
        return clazz.getDeclaredField(field);
      });
    } catch (final PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to get field={} from the class {}", e.getException(), field, clazz);
    }
  }

  /**
   * Each helper looks up the offset on every call; the volatile variants read or write with
   * volatile ordering, while getFieldValue does a plain read. Nothing checks that obj or value fit
   * the field.
   */
  public static <C> C getFieldVolatile(final Field field, final Object obj) {
    final long offset = unsafe.objectFieldOffset(field);
    return (C) unsafe.getObjectVolatile(obj, offset);
  }

  public static boolean getBooleanFieldVolatile(final Field field, final Object obj) {
    final long offset = unsafe.objectFieldOffset(field);
    return unsafe.getBooleanVolatile(obj, offset);
  }

  public static long getLongFieldVolatile(final Field field, final Object obj) {
    final long offset = unsafe.objectFieldOffset(field);
    return unsafe.getLongVolatile(obj, offset);
  }

  public static <C> C getFieldValue(final Field field, final Object obj) {
    final long offset = unsafe.objectFieldOffset(field);
    return (C) unsafe.getObject(obj, offset);
  }

  /**
   * The offset comes from staticFieldOffset and is applied to obj exactly as the caller passes it.
   */
  public static <C> C getStaticFieldValue(final Field field, final Object obj) {
    final long offset = unsafe.staticFieldOffset(field);
    return (C) unsafe.getObject(obj, offset);
  }

  public static void setFieldVolatile(final Field field, final Object obj, final Object value) {
    final long offset = unsafe.objectFieldOffset(field);
    unsafe.putObjectVolatile(obj, offset, value);
  }

  public static void setBooleanFieldVolatile(final Field field, final Object obj, final boolean value) {
    final long offset = unsafe.objectFieldOffset(field);
    unsafe.putBooleanVolatile(obj, offset, value);
  }

  /**
   * Swaps in value atomically; the previous value is dropped, not returned.
   */
  public static void getAndSetField(final Field field, final Object obj, final Object value) {
    final long offset = unsafe.objectFieldOffset(field);
    unsafe.getAndSetObject(obj, offset, value);
  }

  public static void getAndSetStaticField(final Field field, final Object obj, final Object value) {
    final long offset = unsafe.staticFieldOffset(field);
    unsafe.getAndSetObject(obj, offset, value);
  }

  /**
   * Reads the private static theUnsafe field, with access checks turned off, to get the shared
   * instance.
   */
  private static Unsafe createUnsafe() {
    try {
      return AccessController.doPrivileged((PrivilegedExceptionAction<Unsafe>) () -> {
        final java.lang.reflect.Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return (Unsafe) f.get(null);
      });
    } catch (final PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to access the unsafe", e.getException());
    }
  }

  public static Unsafe getUnsafe() {
    return unsafe;
  }

  /**
   * Creates the object without running any constructor, so all of its fields hold their default
   * values.
   */
  public static <T> T allocateInstance(final Class<? super T> rawType) {
    try {
      return AccessController.doPrivileged((PrivilegedExceptionAction<T>) () -> (T) unsafe.allocateInstance(rawType));
    } catch (final PrivilegedActionException e) {
      throw new ElasticsearchException("Unable to allocate an object of type {}", e.getException(), rawType);
    }
  }

  /**
   * Byte offset of the first element in arrays of the given array class, for use with the Unsafe
   * accessors.
   */
  public static int arrayBaseOffset(final Class<?> clazz) {
    return unsafe.arrayBaseOffset(clazz);
  }

}
