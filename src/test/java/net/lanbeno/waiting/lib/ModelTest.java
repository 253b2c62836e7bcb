/*
 * Tests of the model classes in lib: that init() replaces null fields with empty values, that the
 * Waits copy constructor copies its lists, and that PlayItem and PlayList compare by value and
 * order.
 */
package net.lanbeno.waiting.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ModelTest {

    /** Unsets every field of the object, then expects init() to fill each with its default. */
    private static void assertInitFillsUnset(InitObject o) throws Exception {
        for (Field f : o.getClass().getFields()) {
            // Primitives are skipped because they cannot hold null; static fields are skipped so
            // shared values stay as they are.
            if (!f.getType().isPrimitive() && !Modifier.isStatic(f.getModifiers())) f.set(o, null);
        }
        o.init();
        // getFields returns public fields only, inherited ones included, so every public field
        // must be non-null after init, with strings and lists empty.
        for (Field f : o.getClass().getFields()) {
            Object value = f.get(o);
            String name = o.getClass().getSimpleName() + "." + f.getName();
            assertNotNull(name, value);
            if (value instanceof String) assertEquals(name, "", value);
            if (value instanceof List) assertTrue(name, ((List<?>) value).isEmpty());
        }
    }

    @Test
    public void initFillsEveryUnsetField() throws Exception {
        for (InitObject o : new InitObject[]{new Client(), new Waits(), new PlayList(), new Caller(),
                new User(), new Manager(), new Connection(), new Meta(), new NG()}) {
            assertInitFillsUnset(o);
        }
        Connection connection = new Connection("A");
        Caller caller = new Caller();
        // Each nested object gets a null field for init to fill.
        caller.client = null;
        User user = new User();
        user.clients = null;
        // init on a Connection must also reach the callers and users it holds.
        connection.callers.add(caller);
        connection.users.add(user);
        connection.init();
        assertEquals("", caller.client);
        assertNotNull(user.clients);
    }

    @Test
    public void waitsCopiesItsLists() {
        Waits waits = new Waits();
        waits.client = "A";
        waits.now = "1";
        waits.list.add("2");
        waits.keep.add("3");
        Waits copy = new Waits(waits);
        // Changing the source after copying must not show in the copy, so the copy's lists are new
        // objects.
        waits.list.add("4");
        waits.keep.clear();
        assertEquals("A", copy.client);
        assertEquals("1", copy.now);
        assertEquals(Arrays.asList("2"), copy.list);
        assertEquals(Arrays.asList("3"), copy.keep);
    }

    private static PlayItem item(String name, long size, long time) {
        PlayItem item = new PlayItem();
        item.name = name;
        item.size = size;
        item.time = time;
        return item;
    }

    private static PlayList list(PlayItem... items) {
        PlayList list = new PlayList();
        list.items.addAll(Arrays.asList(items));
        return list;
    }

    @Test
    public void playItemsAndListsCompareInOrder() {
        PlayItem a = item("a", 1, 2);
        assertEquals(item("a", 1, 2), a);
        assertNotEquals(item("b", 1, 2), a);
        assertNotEquals(item("a", 9, 2), a);
        // Equality needs name, size and time all to match; changing any one of them breaks it.
        assertNotEquals(item("a", 1, 9), a);
        PlayItem b = item("b", 3, 4);
        assertEquals(list(a, b), list(item("a", 1, 2), b));
        // The same items in another order are not equal.
        assertNotEquals(list(b, a), list(a, b));
    }
}
