/*
 * Supplies the key-set flag for KeyExchangeViewModel as a Dagger Factory. get() and the static
 * provide() both forward to KeyModule.provide, which returns true. create() always returns the one
 * instance held in InstanceHolder.
 */
package com.lanvetro.ui;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class KeyExchangeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static KeyExchangeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return KeyExchangeViewModel_HiltModules.KeyModule.provide();
  }

  // Class initialization builds INSTANCE once, on the first call to create().
  private static final class InstanceHolder {
    private static final KeyExchangeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new KeyExchangeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
