/*
 * Checks the contract of the named callback list. Adding the same callback twice throws, and a
 * trigger reaches every registered callback even when an earlier one throws. A callback given
 * through `with` stays only for the lifetime of its try block. Both `remove` and `clear` take
 * callbacks out of later triggers.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vwsa.utils.Callbacks;
import com.vmware.vwsa.utils.CallbacksSimple;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class CallbacksTest {
    @Test
    void triggersEveryCallbackAndRefusesDuplicates() {
        CallbacksSimple<Consumer<String>> callbacks = new CallbacksSimple<>("test");
        List<String> got = new ArrayList<>();
        Consumer<String> failing = s -> {
            throw new IllegalStateException("boom");
        };
        Consumer<String> recording = got::add;
        callbacks.add(failing);
        callbacks.add(recording);
        // The second add of the same instance is refused, so `recording` is registered once and
        // records each value once.
        assertThrows(IllegalStateException.class, () -> callbacks.add(recording));

        // `failing` is registered first and throws, yet `recording` still gets "a", and the
        // exception does not escape `trigger`.
        callbacks.trigger(cb -> cb.accept("a"), "first");
        try (Callbacks.ManagedCallback managed = callbacks.with(s -> got.add("with " + s))) {
            callbacks.trigger(cb -> cb.accept("b"), "second");
        }
        callbacks.trigger(cb -> cb.accept("c"), "third");
        callbacks.remove(recording);
        callbacks.trigger(cb -> cb.accept("d"), "fourth");
        callbacks.add(recording);
        callbacks.clear();
        callbacks.trigger(cb -> cb.accept("e"), "fifth");
        // Traced: "a" from the first trigger, "b" and "with b" inside the try block, "c" after the
        // temporary callback is closed; "d" is skipped after `remove` and "e" after `clear`.
        assertEquals(List.of("a", "b", "with b", "c"), got);
    }
}
