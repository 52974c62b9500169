/*
 * Builds KeyExchangeViewModel objects for Dagger. get() takes a BluetoothKeyExchange from the
 * stored provider and passes it to newInstance, which calls the constructor. create() wraps a
 * provider in a new factory, and newInstance accepts a value already in hand.
 */
package com.lanvetro.ui;

import com.lanvetro.bluetooth.BluetoothKeyExchange;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class KeyExchangeViewModel_Factory implements Factory<KeyExchangeViewModel> {
  private final Provider<BluetoothKeyExchange> keyExchangeProvider;

  public KeyExchangeViewModel_Factory(Provider<BluetoothKeyExchange> keyExchangeProvider) {
    // The provider is kept and not called; it is read each time get() runs.
    this.keyExchangeProvider = keyExchangeProvider;
  }

  @Override
  public KeyExchangeViewModel get() {
    return newInstance(keyExchangeProvider.get());
  }

  public static KeyExchangeViewModel_Factory create(
      Provider<BluetoothKeyExchange> keyExchangeProvider) {
    return new KeyExchangeViewModel_Factory(keyExchangeProvider);
  }

  public static KeyExchangeViewModel newInstance(BluetoothKeyExchange keyExchange) {
    return new KeyExchangeViewModel(keyExchange);
  }
}
