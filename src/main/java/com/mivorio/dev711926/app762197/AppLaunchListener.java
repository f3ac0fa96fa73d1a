/*
 * When a() is called, passes the package name to a.a as a key and value, then passes "app_launch"
 * with a map holding the same package name.
 */
package com.mivorio.dev711926.app762197;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements com.flurry.android.b {
    @Override
    public final void a() {
        a.a("package_name", "com.mivorio.dev711926.app762197");
        Map<String, String> params = new HashMap<String, String>();
        params.put("package_name", "com.mivorio.dev711926.app762197");
        a.a("app_launch", params);
    }
}
