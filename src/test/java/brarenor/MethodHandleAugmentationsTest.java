/*
 * Calls the static methods of StandardAugmentations$java$lang$invoke$MethodHandle directly on
 * handles found by lookup, then checks what the returned handle or object does when it runs. Most
 * tests use the concat handle, whose receiver string is argument 0.
 */
package brarenor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class MethodHandleAugmentationsTest {
    /**
     * Filled only by record; the to test expects exactly one entry, so no other test may run
     * record.
     */
    private static final List<String> RUNS = new ArrayList<>();

    static void record() {
        RUNS.add("ran");
    }

    private static MethodHandle concat() throws ReflectiveOperationException {
        // findVirtual puts the receiver first, so this handle has the type (String, String) to
        // String.
        return MethodHandles.lookup().findVirtual(String.class, "concat", MethodType.methodType(String.class, String.class));
    }

    @Test
    void bindAtFixesTheArgumentAtThePosition() throws Throwable {
        // Position 1 is concat's parameter, not the receiver, so "hi" is followed by "!".
        MethodHandle bound = (MethodHandle) StandardAugmentations$java$lang$invoke$MethodHandle.bindAt(concat(), 1, "!");
        assertEquals("hi!", bound.invoke("hi"));
    }

    @Test
    void andThenFiltersTheReturnValue() throws Throwable {
        MethodHandle upper = MethodHandles.lookup().findVirtual(String.class, "toUpperCase", MethodType.methodType(String.class));
        // concat("a", "b") gives "ab", and toUpperCase then turns it into "AB".
        MethodHandle both = (MethodHandle) StandardAugmentations$java$lang$invoke$MethodHandle.andThen(concat(), upper);
        assertEquals("AB", both.invoke("a", "b"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void toMakesAnInterfaceInstanceThatRunsTheHandle() throws Throwable {
        MethodHandle compare = MethodHandles.lookup().findVirtual(String.class, "compareTo", MethodType.methodType(int.class, String.class));
        // Sorting c, a, b into a, b, c holds only if the instance forwards Comparator's two
        // arguments to compareTo.
        Comparator<String> comparator = (Comparator<String>) StandardAugmentations$java$lang$invoke$MethodHandle.to(compare, Comparator.class);
        List<String> words = new ArrayList<>(List.of("c", "a", "b"));
        words.sort(comparator);
        assertEquals(List.of("a", "b", "c"), words);

        MethodHandle record = MethodHandles.lookup().findStatic(MethodHandleAugmentationsTest.class, "record", MethodType.methodType(void.class));
        ((Runnable) StandardAugmentations$java$lang$invoke$MethodHandle.to(record, Runnable.class)).run();
        assertEquals(List.of("ran"), RUNS);
    }

    @Test
    void spreadCallsTheHandleWithTheArrayElements() throws Throwable {
        // The two array elements become receiver and argument: "a".concat("b").
        assertEquals("ab", StandardAugmentations$java$lang$invoke$MethodHandle.spread(concat(), new Object[]{"a", "b"}));
    }
}
