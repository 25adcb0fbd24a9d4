// Stand-in for the Flutter embedding's FlutterActivity (the Flutter engine is not served by any
// registry here): it creates a FlutterEngine in onCreate and hands it to configureFlutterEngine.
// getFlutterEngine lets a caller play the Dart side through the engine's binary messenger.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The real FlutterEngine constructor needs a Context; this stub's takes none.
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
