/*
 * Stand-in for the old platform HTTP client class, which the compile API (android-all 15) no
 * longer has. This app only names it as the type of a field it never assigns (Utility.httpclient),
 * so the class has no members.
 */
package android.net.http;

public final class AndroidHttpClient {

    private AndroidHttpClient() {
    }
}
