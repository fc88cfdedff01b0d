package com.drasano.idepstech;

/**
 * Entry started on USB attach; the same splash screen under the name the manifest declares.
 */
public class LaunchActivity extends SplashActivity {
}
