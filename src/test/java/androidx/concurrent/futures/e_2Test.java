/*
 * These tests pin down what a future from e_2.a() must do. The first checks that only the first
 * set takes effect and later sets return false. The second checks two things: a failure set with
 * setException comes out of get as the cause of an ExecutionException, and a future tied to a
 * source through setFuture stays pending until the source completes, then takes its value.
 */
package androidx.concurrent.futures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class e_2Test {
    @Test
    public void setGivesItsValueOnce() throws Exception {
        e_2<String> future = e_2.a();
        assertTrue(future.set("value"));
        assertFalse(future.set("other"));
        assertEquals("value", future.get());
    }

    @Test
    public void setExceptionAndSetFuture() throws Exception {
        IOException cause = new IOException("offline");
        e_2<String> failed = e_2.a();
        failed.setException(cause);
        assertSame(cause, assertThrows(ExecutionException.class, failed::get).getCause());

        e_2<String> source = e_2.a();
        e_2<String> follower = e_2.a();
        assertTrue(follower.setFuture(source));
        assertFalse(follower.isDone());
        source.set("later");
        assertEquals("later", follower.get());
    }
}
