// Stand-in for Android's hidden interface com.android.internal.util.Predicate, which Fresco 0.14.1
// links against and android-all 15 no longer has.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
