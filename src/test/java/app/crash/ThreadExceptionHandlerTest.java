/*
 * Checks that the coroutine runtime finds ThreadExceptionHandler among its platform handlers. It
 * also checks that, when a coroutine fails uncaught, the exception reaches the thread's own
 * uncaught handler once and unwrapped.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import java.util.ArrayList;
import java.util.List;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.internal.CoroutineExceptionHandlerImplKt;
import kotlinx.coroutines.internal.CoroutineExceptionHandlerImpl_commonKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThreadExceptionHandlerTest {
    @Test
    public void runtimeFindsHandlerAndPassesTheExceptionOn() {
        boolean found = false;
        // Every handler is checked, and found ends true if any one of them is a
        // ThreadExceptionHandler.
        for (CoroutineExceptionHandler handler : CoroutineExceptionHandlerImplKt.getPlatformExceptionHandlers()) {
            found |= handler instanceof ThreadExceptionHandler;
        }
        assertTrue(found);

        List<Throwable> uncaught = new ArrayList<>();
        Thread thread = Thread.currentThread();
        // The thread handler and SDK_INT are process-wide, so both are saved here and put back in
        // finally for later tests.
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        int sdk = Build.VERSION.SDK_INT;
        // API 27 makes the handler look for the platform pre-handler (absent on the JVM).
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        // Records the exception instead of crashing, so what reaches the thread's handler can be
        // compared.
        thread.setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        IllegalStateException crash = new IllegalStateException("boom");
        try {
            // Takes the runtime's path for an exception that no coroutine handled, with an empty
            // context, so only the platform handlers and then the thread handler see it.
            CoroutineExceptionHandlerImpl_commonKt.handleUncaughtCoroutineException(EmptyCoroutineContext.INSTANCE, crash);
        } finally {
            thread.setUncaughtExceptionHandler(previous);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // A handler that threw would add a wrapped exception here.
        assertEquals(List.of(crash), uncaught);
    }
}
