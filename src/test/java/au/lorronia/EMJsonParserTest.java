/*
 * Feeds JSON text to EMJsonParser and checks the tree it builds: scalars become strings, array
 * entries that are null or empty objects are dropped, and null members are kept. Each object is
 * handed to the item listener as soon as it closes. Malformed input reaches the error listener
 * instead of throwing.
 */
package au.lorronia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EMJsonParserTest {

    private static InputStream Stream(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void parsesNestedValuesAsTextDropsEmptyArrayItemsAndReportsInnerObjectsFirst() {
        List<HashMap<String, Object>> items = new ArrayList<>();
        Map<?, ?> root = (Map<?, ?>) new EMJsonParser(items::add).ParseStream(Stream(
                "{\"user\":{\"admin\":true,\"age\":41.5},\"tags\":[null,{},\"x\",{\"on\":false}],\"none\":null}"));

        Map<?, ?> user = (Map<?, ?>) root.get("user");
        // Booleans become "1" and "0", and numbers become their decimal text.
        assertEquals("1", user.get("admin"));
        assertEquals("41.5", user.get("age"));
        // The null and the empty object are left out of tags, while "x" and the nested object
        // stay.
        assertEquals(Arrays.asList("x", Collections.singletonMap("on", "0")), root.get("tags"));
        assertTrue(root.containsKey("none"));
        assertNull(root.get("none"));
        // Four objects are reported: user, the empty object dropped from tags, {"on":false}, and
        // the root last. Inner objects therefore come before the one holding them.
        assertEquals(4, items.size());
        assertSame(user, items.get(0));
        assertSame(root, items.get(3));
    }

    @Test
    public void malformedJsonGoesToTheErrorListenerAndGivesNull() {
        List<Exception> errors = new ArrayList<>();
        // Cut-off input gives null and exactly one call to the error listener passed as the second
        // constructor argument.
        assertNull(new EMJsonParser(null, errors::add).ParseStream(Stream("{\"a\":")));
        assertEquals(1, errors.size());
    }
}
