/*
 * Stand-in for androidx.appcompat's AppCompatActivity, the type that the served Cordova framework
 * (10.x; no older one is served) takes for its host activity. The app is built on the support
 * library's AppCompatActivity, and androidx appcompat cannot share the class path and resources
 * with it, so this bridge is that support-library activity under the name Cordova asks for.
 */
package androidx.appcompat.app;

public class AppCompatActivity extends android.support.v7.app.AppCompatActivity
{
}
