/*
 * Tells React Native which native code this package adds: one new SnapchatAdsModule bound to the
 * given context, and no view managers.
 */
package com.vallelix.modules.snapchatadskit;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers SnapchatAdsModule with React Native, which creates native modules only through a
 * package.
 */
public class SnapchatAdsPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        // A new module is made on each call, so each React context gets its own instance.
        return Collections.singletonList(new SnapchatAdsModule(context));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext context) {
        return Collections.emptyList();
    }
}
