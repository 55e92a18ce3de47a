// Stand-in for the Flutter engine (stubs/): the engine's messenger. It keeps each channel's
// handler by name, for the console (the Dart side's stand-in) to call in process.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The MethodCallHandler or StreamHandler set on the channel, or null. */
    public Object getHandler(String channel) {
        return handlers.get(channel);
    }
}
