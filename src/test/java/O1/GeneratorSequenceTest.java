/*
 * Checks the first value's range and that each later value comes from the step.
 */
package O1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

public class GeneratorSequenceTest {
    @Test
    public void firstValueIsAboveTheCharRangeAndEachNextIsTheStep() {
        Iterator<Integer> ids = new GeneratorSequence<Integer>(previous -> previous / 2 + 1).iterator();

        int first = ids.next();
        assertTrue(first >= 65536);
        assertTrue(ids.hasNext());
        int second = ids.next();
        // With a step of halving plus one, a first value of 70000 gives 35001 and then 17501.
        assertEquals(first / 2 + 1, second);
        assertEquals(second / 2 + 1, (int) ids.next());
    }
}
