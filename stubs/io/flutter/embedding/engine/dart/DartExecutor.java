// Stand-in for the Flutter engine's dart executor: it only hands out the binary messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
