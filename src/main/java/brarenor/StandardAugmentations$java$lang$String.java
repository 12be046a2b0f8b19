/*
 * Adds string-to-number conversion and formatting helpers that take the receiver as self and hand
 * it to dynamically linked calls. Each public method forwards to private helpers. Each helper
 * builds a CallSite on first use, through a bootstrap handle from FunctionCallSupport,
 * OperatorSupport or MethodInvocationSupport, and then calls the site's target with invokeExact. A
 * built site, or the LinkageError raised while building it, is stored once per slot in the shared
 * Linkage.cells array, so later calls reuse the site or rethrow the stored error. format is the
 * only public method that branches, choosing a call shape by how many arguments it gets.
 */
package brarenor;

import fr.insalyon.citi.golo.runtime.FunctionCallSupport;
import fr.insalyon.citi.golo.runtime.MethodInvocationSupport;
import fr.insalyon.citi.golo.runtime.OperatorSupport;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StandardAugmentations$java$lang$String {

  public static Object toFloat(Object self) {
      return parseFloat(self);
  }

  public static Object format(Object self, Object... args) {
      // lengthOf and equalsCall are both dynamic calls, and the Boolean cast unboxes whatever the
      // equals site returns. For example, format("%d items", 3) gets an args array of length 1, so
      // the test is true and formatOne receives self and args[0] = 3.
      if ((Boolean) equalsCall(lengthOf(args), 1)) {
          return formatOne(self, getElement(args, 0));
      } else {
          // Zero arguments, or two or more such as format("%s=%s", "a", 1), send the whole array
          // to formatAll.
          return formatAll(self, args);
      }
  }

  public static Object toInteger(Object self) {
      return parseInteger(self);
  }

  public static Object toInt(Object self) {
      return parseInt(self);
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

  public static Object toLong(Object self) {
      return parseLong(self);
  }

  public static Object toDouble(Object self) {
      return parseDouble(self);
  }

  /**
   * Owns slot 0. On the first call it bootstraps a site for the '#'-separated name of
   * Float.parseFloat with type (Object)Object. If linking throws a LinkageError, that error is
   * stored in the slot instead, and every later call rethrows it without trying to link again.
   */
  private static Object parseFloat(Object first) {
    Linkage l = Linkage.cells.get(0);
    if (l == null) {
      try {
        l = Linkage.keep(0, Linkage.site(functionCallBootstrap(), MethodHandles.lookup(), "java#lang#Float#parseFloat", objectToObjectType()), null);
      } catch (LinkageError error) {
        l = Linkage.keep(0, null, error);
      }
    }
    try {
      // The argument and result casts give invokeExact the exact (Object)Object shape that site()
      // checked. Exceptions thrown by the parse leave through pass unchanged.
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(first);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Owns slot 1, which every function-call helper shares. A reflective lookup failure is turned
   * into a LinkageError by failure() before it is stored.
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
    // If the lookup failed, get() throws the stored error. The calling helper's LinkageError catch
    // then stores that same error in its own slot.
    return (MethodHandle) l.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType objectToObjectType() {
    return MethodType.methodType(Object.class, Object.class);
  }

  /**
   * Owns slot 2. It binds Integer.parseInt.
   */
  private static Object parseInteger(Object first) {
    Linkage l = Linkage.cells.get(2);
    if (l == null) {
      try {
        l = Linkage.keep(2, Linkage.site(functionCallBootstrap(), MethodHandles.lookup(), "java#lang#Integer#parseInt", objectToObjectType()), null);
      } catch (LinkageError error) {
        l = Linkage.keep(2, null, error);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(first);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Owns slot 3. It also binds Integer.parseInt, but in its own slot, so it links separately from
   * parseInteger.
   */
  private static Object parseInt(Object first) {
    Linkage l = Linkage.cells.get(3);
    if (l == null) {
      try {
        l = Linkage.keep(3, Linkage.site(functionCallBootstrap(), MethodHandles.lookup(), "java#lang#Integer#parseInt", objectToObjectType()), null);
      } catch (LinkageError error) {
        l = Linkage.keep(3, null, error);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(first);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Owns slot 4. It links the "equals" operator for two Object operands, passing a trailing int
   * static argument of 2.
   */
  private static Object equalsCall(Object first, Object second) {
    Linkage l = Linkage.cells.get(4);
    if (l == null) {
      try {
        l = Linkage.keep(4, Linkage.site(operatorBootstrap(), MethodHandles.lookup(), "equals", objectPairToObjectType(), 2), null);
      } catch (LinkageError error) {
        l = Linkage.keep(4, null, error);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(first, second);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Owns slot 5. It works like functionCallBootstrap, but looks up OperatorSupport.bootstrap with
   * the four-parameter type.
   */
  private static MethodHandle operatorBootstrap() {
    Linkage l = Linkage.cells.get(5);
    if (l == null) {
      try {
        l = Linkage.keep(5, MethodHandles.lookup().findStatic(OperatorSupport.class, "bootstrap", indexedBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        l = Linkage.keep(5, null, Linkage.failure(error));
      } catch (LinkageError error) {
        l = Linkage.keep(5, null, error);
      }
    }
    return (MethodHandle) l.get();
  }

  private static MethodType indexedBootstrapType() {
    // The extra int parameter takes the fifth element that helpers pass to site(), after the
    // lookup, name and type.
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, int.class);
  }

  private static MethodType objectPairToObjectType() {
    return MethodType.methodType(Object.class, Object.class, Object.class);
  }

  /**
   * Owns slot 6. It invokes the method named length on its argument, with a trailing static
   * argument of 0.
   */
  private static Object lengthOf(Object first) {
    Linkage l = Linkage.cells.get(6);
    if (l == null) {
      try {
        l = Linkage.keep(6, Linkage.site(methodInvocationBootstrap(), MethodHandles.lookup(), "length", objectToObjectType(), 0), null);
      } catch (LinkageError error) {
        l = Linkage.keep(6, null, error);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(first);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Owns slot 7, which lengthOf and getElement share.
   */
  private static MethodHandle methodInvocationBootstrap() {
    Linkage l = Linkage.cells.get(7);
    if (l == null) {
      try {
        l = Linkage.keep(7, MethodHandles.lookup().findStatic(MethodInvocationSupport.class, "bootstrap", indexedBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        l = Linkage.keep(7, null, Linkage.failure(error));
      } catch (LinkageError error) {
        l = Linkage.keep(7, null, error);
      }
    }
    return (MethodHandle) l.get();
  }

  /**
   * Owns slot 8. It targets String.format with two Object parameters, so the second is a single
   * format argument.
   */
  private static Object formatOne(Object first, Object second) {
    Linkage l = Linkage.cells.get(8);
    if (l == null) {
      try {
        l = Linkage.keep(8, Linkage.site(functionCallBootstrap(), MethodHandles.lookup(), "java#lang#String#format", objectPairToObjectType()), null);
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

  /**
   * Owns slot 9. It invokes "get" on first with second as the argument; format calls it with index
   * 0.
   */
  private static Object getElement(Object first, Object second) {
    Linkage l = Linkage.cells.get(9);
    if (l == null) {
      try {
        l = Linkage.keep(9, Linkage.site(methodInvocationBootstrap(), MethodHandles.lookup(), "get", objectPairToObjectType(), 0), null);
      } catch (LinkageError error) {
        l = Linkage.keep(9, null, error);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(first, second);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Owns slot 10. It uses the same String.format name as formatOne but a different MethodType, so
   * it needs its own slot.
   */
  private static Object formatAll(Object first, Object[] second) {
    Linkage l = Linkage.cells.get(10);
    if (l == null) {
      try {
        // The Object[] parameter hands args on as String.format's argument array.
        l = Linkage.keep(10, Linkage.site(functionCallBootstrap(), MethodHandles.lookup(), "java#lang#String#format", objectAndArrayToObjectType()), null);
      } catch (LinkageError error) {
        l = Linkage.keep(10, null, error);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(first, second);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType objectAndArrayToObjectType() {
    return MethodType.methodType(Object.class, Object.class, Object[].class);
  }

  private static Object parseLong(Object first) {
    Linkage l = Linkage.cells.get(11);
    if (l == null) {
      try {
        l = Linkage.keep(11, Linkage.site(functionCallBootstrap(), MethodHandles.lookup(), "java#lang#Long#parseLong", objectToObjectType()), null);
      } catch (LinkageError error) {
        l = Linkage.keep(11, null, error);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(first);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Owns slot 12, the last index of the 13-slot cells array.
   */
  private static Object parseDouble(Object first) {
    Linkage l = Linkage.cells.get(12);
    if (l == null) {
      try {
        l = Linkage.keep(12, Linkage.site(functionCallBootstrap(), MethodHandles.lookup(), "java#lang#Double#parseDouble", objectToObjectType()), null);
      } catch (LinkageError error) {
        l = Linkage.keep(12, null, error);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(first);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Immutable pair holding either a linked value or the LinkageError raised while linking it.
   */
  private static final class Linkage {
    /**
     * Each private helper owns one fixed index, from 0 to 12. A new helper needs an unused index
     * and a larger array; otherwise get throws IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);

    final Object value;

    /**
     * When this is non-null, value is null and get() rethrows it.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // Only the first write to an empty slot succeeds. If two threads link the same slot at once,
      // both may run the bootstrap, but both receive the one Linkage that was stored, even when
      // that Linkage is a failure.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The arguments are the lookup, the name, the MethodType and, for the indexed bootstraps, an
     * int. They go to the bootstrap in that order.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the helper's MethodType. Checking it here means the later invokeExact
        // cannot hit a type mismatch. Both exceptions thrown here are not Errors, so the last
        // catch wraps them in BootstrapMethodError.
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
     * Requires a bootstrap whose first parameter, of at least two, is a Lookup. It runs the
     * bootstrap and then passes the result through an identity handle for the class in
     * arguments[2], which adapts the result to that class.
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
     * Maps a reflective failure to the matching LinkageError. For example, a NoSuchMethodException
     * without a cause becomes a NoSuchMethodError that has the exception as its cause. A cause
     * that is already a LinkageError is returned as it is. Any other type falls back to
     * IncompatibleClassChangeError.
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
     * T is inferred as RuntimeException at each call site, so a checked Throwable is rethrown
     * without wrapping. The return type lets callers write "throw pass(t)", so no return statement
     * is needed after the call.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
