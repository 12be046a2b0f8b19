package brarenor;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;

/**
 * Functions that the augmentations link by plain name: the Golo runtime finds them here through
 * the "brarenor.Predefined" entry of their $imports().
 */
public class Predefined {

  /**
   * An instance of the single-method interface whose method runs the target handle.
   */
  public static Object asInterfaceInstance(Object interfaceClass, Object target) {
    return MethodHandleProxies.asInterfaceInstance((Class<?>) interfaceClass, (MethodHandle) target);
  }

  /**
   * The array type that asSpreader takes for its trailing arguments.
   */
  public static Object objectArrayType() {
    return Object[].class;
  }
}
