// Stand-in for the shrunk event-bus class the application keeps a reference to: one shared
// instance, with no subscribers in this app.
package com.squareup.a;

public final class a {

    public static final a a = new a();
}
