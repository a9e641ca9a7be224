// Stand-in for the support library's MultiDex: the platform runtime loads every dex file itself,
// so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    /**
     * Empty here, unlike the library, which copies in secondary dex files where the runtime does
     * not.
     */
    public static void install(final Context context) {
    }
}
