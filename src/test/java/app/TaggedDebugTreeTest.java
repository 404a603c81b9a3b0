/*
 * Checks that TaggedDebugTree tags an Android log line with its bracketed prefix, the caller's
 * simple class name and the calling line.
 */
package app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaggedDebugTreeTest {
    @Test
    public void tagsLinesWithPrefixClassAndLine() {
        // Removes trees that other tests planted, so only this tree writes the line read below.
        Timber.uprootAll();
        Timber.plant(new TaggedDebugTree());
        Timber.i("hello");
        // This gives the line just above, where Timber.i is called, so the two statements must
        // stay adjacent.
        int line = new Throwable().getStackTrace()[0].getLineNumber() - 1;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        ShadowLog.LogItem item = logs.get(logs.size() - 1);
        assertEquals("[EXAMPLECO]TaggedDebugTreeTest(" + line + ")", item.tag);
        assertEquals("hello", item.msg);
    }
}
