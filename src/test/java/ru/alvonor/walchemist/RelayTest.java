/*
 * Checks that a Relay passes the dispatched payload to the handler it was built with, and that
 * resolveClass returns the class given to its constructor.
 */
package ru.alvonor.walchemist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RelayTest {
    @Test
    void dispatchHandsThePayloadToTheHandler() {
        List<Object> received = new ArrayList<>();
        Relay relay = new Relay((short) 1, String.class, 2, received::add, 'r');
        relay.dispatch((byte) 1, 2, 3, "payload");
        assertEquals(List.of("payload"), received);
        assertEquals(String.class, relay.resolveClass('r', 0, (short) 1));
    }
}
