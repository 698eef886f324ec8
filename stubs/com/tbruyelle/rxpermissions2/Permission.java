// Stand-in for the permission result class of RxPermissions, the runtime-permission helper
// library the app uses. Not the real library: a plain value holder written for this build.
package com.tbruyelle.rxpermissions2;

/** The result for one permission. */
public class Permission {

    /** The permission name. */
    public final String name;
    /** True when the permission is granted. */
    public final boolean granted;
    /** True when the system may still ask again (shouldShowRequestPermissionRationale). */
    public final boolean shouldShowRequestPermissionRationale;

    /**
     * Unlike the library's Permission, equals and hashCode aren't overridden, so results compare
     * by identity.
     */
    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
