// Stand-in for the support library's ContextCompat: hands on to the platform permission check.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(final Context context, final String permission) {
        // Calls the platform method directly, without the library's fallback for older runtimes.
        return context.checkSelfPermission(permission);
    }
}
