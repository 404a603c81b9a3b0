/*
 * Timber debug tree whose log tag is a fixed marker, then the default class-based tag, then the
 * calling line number in parentheses.
 */
package app;

import kotlin.jvm.internal.Intrinsics;

import timber.log.Timber;

public final class TaggedDebugTree extends Timber.DebugTree {
    private final String tag = "[EXAMPLECO]";

    public TaggedDebugTree() {
    }

    @Override
    protected String createStackElementTag(final StackTraceElement element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return this.tag + super.createStackElementTag(element) + "(" + element.getLineNumber() + ')';
    }
}
