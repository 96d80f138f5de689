/*
 * Pins SimplePool's rules. release keeps instances up to the pool's size and drops the rest,
 * acquire returns the most recently released first and null when empty, and releaseUnique rejects
 * an instance already pooled.
 */
package M;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimplePoolTest {
    @Test
    public void poolHandsBackTheLastReleasedAndDropsWhenFull() {
        SimplePool<StringBuilder> pool = new SimplePool<>(2);
        StringBuilder first = new StringBuilder("first");
        StringBuilder second = new StringBuilder("second");
        pool.release(first);
        pool.release(second);
        // A pool of size 2 is already full here, so this third instance is not kept.
        pool.release(new StringBuilder("dropped"));

        assertSame(second, pool.acquire());
        assertSame(first, pool.acquire());
        assertNull(pool.acquire());
    }

    @Test
    public void releaseUniqueRefusesAPooledInstanceAndReportsFull() {
        SimplePool<StringBuilder> pool = new SimplePool<>(1);
        StringBuilder pooled = new StringBuilder();
        assertTrue(pool.releaseUnique(pooled));

        assertEquals("Already in the pool!", assertThrows(IllegalStateException.class, () -> pool.releaseUnique(pooled)).getMessage());
        // With its single slot taken, the pool refuses a fresh instance by returning false rather
        // than throwing.
        assertFalse(pool.releaseUnique(new StringBuilder()));
    }
}
