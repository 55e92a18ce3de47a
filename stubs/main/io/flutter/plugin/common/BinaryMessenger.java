// Stand-in for the Flutter engine (stubs/): the messenger between the Dart side and the plugins.
// There is no codec here: a channel's handler is the MethodCallHandler or StreamHandler itself,
// and the console (the Dart side's stand-in) calls it in process.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
