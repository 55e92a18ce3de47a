// Stand-in for the Flutter engine (stubs/): the engine's set of plugins.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
