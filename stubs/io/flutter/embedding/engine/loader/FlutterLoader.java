// Stand-in for Flutter's FlutterLoader: tells where the Dart app's assets lie among the app's
// assets, "flutter_assets" as Flutter packs them.
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
    public static final class AppInfo {
        /**
         * Fixed here; Flutter reads it from manifest metadata.
         */
        public final String flutterAssetsDir = "flutter_assets";
    }

    public final AppInfo appInfo = new AppInfo();
}
