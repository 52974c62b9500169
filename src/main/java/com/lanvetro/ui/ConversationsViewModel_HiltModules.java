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
public final class ConversationsViewModel_HiltModules {
  private ConversationsViewModel_HiltModules() {
  }

  // Registers ConversationsViewModel in the ViewModel map. The lazy class key delays loading the
  // class until lookup.
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ConversationsViewModel.class)
    public abstract ViewModel binds(ConversationsViewModel vm);
  }

  // Marks ConversationsViewModel under its class key with a constant true value.
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ConversationsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
