package com.ixlerel.app;

import io.flutter.embedding.android.FlutterActivity;

/** The launcher activity: shows the Flutter UI, whose engine registers the app's plugins. */
public class MainActivity extends FlutterActivity {
}
