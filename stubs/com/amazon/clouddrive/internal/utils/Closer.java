// Stand-in for Amazon Cloud Drive's Closer.
package com.amazon.clouddrive.internal.utils;

import java.io.Closeable;
import java.io.IOException;

public class Closer {
    public static void closeQuietly(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException ignored) {
        }
    }
}
