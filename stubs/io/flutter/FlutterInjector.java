// Stand-in for Flutter's FlutterInjector: hands out the host's one asset loader.
package io.flutter;

import loader.AssetLoader;

public final class FlutterInjector {
    private static final FlutterInjector INSTANCE = new FlutterInjector();
    private final AssetLoader flutterLoader = new AssetLoader();

    public static FlutterInjector instance() {
        return INSTANCE;
    }

    public AssetLoader flutterLoader() {
        return flutterLoader;
    }
}
