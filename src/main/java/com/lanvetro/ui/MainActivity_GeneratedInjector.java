/*
 * Declares the hook a component calls to inject fields into a MainActivity.
 */
package com.lanvetro.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
