package app;

import internal.Intrinsics;

import timber.Timber;

public final class TaggedDebugTree extends Timber.DebugTree {
    private final String tag = "[EXAMPLECO]";

    public TaggedDebugTree() {
    }

    @Override
    protected String m(final StackTraceElement element) {
        Intrinsics.f(element, "element");
        return this.tag + super.m(element) + "(" + element.getLineNumber() + ')';
    }
}
