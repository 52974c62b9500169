package com.lanvetro.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class KeyExchangeViewModel_HiltModules {
  private KeyExchangeViewModel_HiltModules() {
  }

  // Registers KeyExchangeViewModel in the ViewModel map. The lazy class key delays class loading
  // until lookup.
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(KeyExchangeViewModel.class)
    public abstract ViewModel binds(KeyExchangeViewModel vm);
  }

  // Contributes a constant true entry under KeyExchangeViewModel's class key.
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(KeyExchangeViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
