// Stand-in for Google Play services (no Play services app here): see README.md.
package com.google.android.gms.common;

/** The outcome of a connection to Play services; only SUCCESS is ever given here. */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
