/*
 * Adds method handle combinators that take the receiver as self: conversion to an interface
 * instance, argument binding, argument spreading and return-value filtering. Public methods
 * forward to private helpers. Each helper links a CallSite on first use, through a bootstrap
 * handle from FunctionCallSupport or MethodInvocationSupport, and calls it with invokeExact.
 * Linked sites and linking errors are kept per slot in the nine-slot Linkage.cells array, so each
 * slot links once, and a failure is rethrown on every later call. spread chains four of these
 * dynamic calls.
 */
package brarenor;

import fr.insalyon.citi.golo.runtime.FunctionCallSupport;
import fr.insalyon.citi.golo.runtime.MethodInvocationSupport;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StandardAugmentations$java$lang$invoke$MethodHandle {

  /**
   * The interface class goes first and the handle second, the reverse of this method's own
   * parameter order.
   */
  public static Object to(Object self, Object interfaceClass) {
      return interfaceInstance(interfaceClass, self);
  }

  /**
   * Passes self, position and value in that order to the MethodHandles.insertArguments site.
   */
  public static Object bindAt(Object self, Object position, Object value) {
      return insertArguments(self, position, value);
  }

  /**
   * Arguments are evaluated left to right: self, then objectArrayClass(), then lengthOf(args),
   * before asSpreader runs. The spreader takes as many trailing arguments as args has elements.
   * For args of length 3 it spreads 3, and an empty args spreads none.
   */
  public static Object spread(Object self, Object args) {
      return invokeWithArguments(asSpreader(self, objectArrayClass(), lengthOf(args)), args);
  }

  /**
   * self is the target and filter receives its return value. With MethodHandles.filterReturnValue,
   * an (int)int target and an (int)String filter give an (int)String handle.
   */
  public static Object andThen(Object self, Object filter) {
      return filterReturnValue(self, filter);
  }

  /**
   * Builds a new array on each call, holding three names in a fixed order.
   */
  public static String[] $imports() {
    return new String[]{
      "brarenor",
      "brarenor.Predefined",
      "brarenor.StandardAugmentations"
    };
  }

  /**
   * Owns slot 0. Unlike the '#'-separated names, "asInterfaceInstance" is linked as an unqualified
   * name with type (Object,Object)Object.
   */
  private static Object interfaceInstance(Object first, Object second) {
    Linkage l = Linkage.cells.get(0);
    if (l == null) {
      try {
        l = Linkage.keep(0, Linkage.site(functionCallBootstrap(), MethodHandles.lookup(), "asInterfaceInstance", objectPairToObjectType()), null);
      } catch (LinkageError error) {
        l = Linkage.keep(0, null, error);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(first, second);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Owns slot 1, which every function-call helper shares. A reflective failure is converted by
   * failure() before it is stored, so dependent helpers store a LinkageError.
   */
  private static MethodHandle functionCallBootstrap() {
    Linkage l = Linkage.cells.get(1);
    if (l == null) {
      try {
        l = Linkage.keep(1, MethodHandles.lookup().findStatic(FunctionCallSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        l = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        l = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) l.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType objectPairToObjectType() {
    return MethodType.methodType(Object.class, Object.class, Object.class);
  }

  /**
   * Owns slot 2. It uses a three-Object type, so all three arguments reach the target as separate
   * parameters.
   */
  private static Object insertArguments(Object first, Object second, Object third) {
    Linkage l = Linkage.cells.get(2);
    if (l == null) {
      try {
        l = Linkage.keep(2, Linkage.site(functionCallBootstrap(), MethodHandles.lookup(), "java#lang#invoke#MethodHandles#insertArguments", objectTripleToObjectType()), null);
      } catch (LinkageError error) {
        l = Linkage.keep(2, null, error);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(first, second, third);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType objectTripleToObjectType() {
    return MethodType.methodType(Object.class, Object.class, Object.class, Object.class);
  }

  /**
   * Owns slot 3. It invokes invokeWithArguments on first with second, passing a trailing static
   * argument of 0.
   */
  private static Object invokeWithArguments(Object first, Object second) {
    Linkage l = Linkage.cells.get(3);
    if (l == null) {
      try {
        l = Linkage.keep(3, Linkage.site(invocationBootstrap(), MethodHandles.lookup(), "invokeWithArguments", objectPairToObjectType(), 0), null);
      } catch (LinkageError error) {
        l = Linkage.keep(3, null, error);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(first, second);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Owns slot 4, which every method-invocation helper shares. The lookup uses the four-parameter
   * type that ends in int.
   */
  private static MethodHandle invocationBootstrap() {
    Linkage l = Linkage.cells.get(4);
    if (l == null) {
      try {
        l = Linkage.keep(4, MethodHandles.lookup().findStatic(MethodInvocationSupport.class, "bootstrap", invocationBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        l = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        l = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) l.get();
  }

  private static MethodType invocationBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, int.class);
  }

  /**
   * Owns slot 5. It invokes asSpreader on first, passing second and third.
   */
  private static Object asSpreader(Object first, Object second, Object third) {
    Linkage l = Linkage.cells.get(5);
    if (l == null) {
      try {
        l = Linkage.keep(5, Linkage.site(invocationBootstrap(), MethodHandles.lookup(), "asSpreader", objectTripleToObjectType(), 0), null);
      } catch (LinkageError error) {
        l = Linkage.keep(5, null, error);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(first, second, third);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Owns slot 6. The site takes no arguments and has type ()Object, so invokeExact is called with
   * an empty argument list.
   */
  private static Object objectArrayClass() {
    Linkage l = Linkage.cells.get(6);
    if (l == null) {
      try {
        l = Linkage.keep(6, Linkage.site(functionCallBootstrap(), MethodHandles.lookup(), "objectArrayType", noArgsType()), null);
      } catch (LinkageError error) {
        l = Linkage.keep(6, null, error);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact();
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType noArgsType() {
    return MethodType.methodType(Object.class);
  }

  /**
   * Owns slot 7. It invokes the method named length on its argument.
   */
  private static Object lengthOf(Object first) {
    Linkage l = Linkage.cells.get(7);
    if (l == null) {
      try {
        l = Linkage.keep(7, Linkage.site(invocationBootstrap(), MethodHandles.lookup(), "length", objectToObjectType(), 0), null);
      } catch (LinkageError error) {
        l = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(first);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType objectToObjectType() {
    return MethodType.methodType(Object.class, Object.class);
  }

  /**
   * Owns slot 8, the last of the nine slots.
   */
  private static Object filterReturnValue(Object first, Object second) {
    Linkage l = Linkage.cells.get(8);
    if (l == null) {
      try {
        l = Linkage.keep(8, Linkage.site(functionCallBootstrap(), MethodHandles.lookup(), "java#lang#invoke#MethodHandles#filterReturnValue", objectPairToObjectType()), null);
      } catch (LinkageError error) {
        l = Linkage.keep(8, null, error);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(first, second);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static final class Linkage {
    /**
     * One fixed index per private helper, from 0 to 8. A new helper needs an unused index and a
     * larger array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first stored Linkage wins a race, so every thread sees the same site or the same
     * failure.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the helper's MethodType. A mismatch is thrown here and wrapped in
        // BootstrapMethodError, instead of surfacing later at invokeExact.
        if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Checks that the bootstrap's first parameter is a Lookup. It then adapts the bootstrap's
     * result to the class in arguments[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch(Error e) {
        throw e;
      } catch(Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Falls back to IncompatibleClassChangeError when the exception matches none of the three
     * specific types.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError ret = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        ret = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        ret = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        ret = new NoSuchFieldError(error.getMessage());
      }
      ret.initCause(error.getCause() == null ? error : error.getCause());
      return ret;
    }

    /**
     * Rethrows any Throwable without wrapping, because T is inferred as RuntimeException where it
     * is called.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
