// Stand-in for the permission result class (f.g.a.a) of the runtime-permission helper library
// the app uses. Not the real library: a plain value holder written for this build.
package f.g.a;

/** The result for one permission. */
public class a {

    /** The permission name. */
    public final String a;
    /** True when the permission is granted. */
    public final boolean b;
    /** True when the system may still ask again (shouldShowRequestPermissionRationale). */
    public final boolean c;

    public a(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.a = name;
        this.b = granted;
        this.c = shouldShowRequestPermissionRationale;
    }
}
