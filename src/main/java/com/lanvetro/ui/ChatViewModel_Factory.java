/*
 * Builds ChatViewModel objects for Dagger from five providers, one per constructor dependency.
 * get() takes a value from each provider and passes them to newInstance, which calls the
 * constructor. create() wraps the same providers in a new factory, and newInstance can be called
 * directly with values already in hand. Whether each value is fresh or shared is decided by the
 * provider's own binding.
 */
package com.lanvetro.ui;

import androidx.lifecycle.SavedStateHandle;

import com.lanvetro.network.PeerKeyStore;
import com.lanvetro.network.WebSocketMessagingService;
import com.lanvetro.storage.MessageRepository;
import com.lanvetro.storage.OTPVaultManager;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  private final Provider<WebSocketMessagingService> messagingServiceProvider;

  private final Provider<OTPVaultManager> vaultManagerProvider;

  private final Provider<PeerKeyStore> peerKeyStoreProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<SavedStateHandle> savedStateProvider;

  // Only stores the providers; nothing is resolved until get() is called.
  public ChatViewModel_Factory(Provider<WebSocketMessagingService> messagingServiceProvider,
      Provider<OTPVaultManager> vaultManagerProvider,
      Provider<PeerKeyStore> peerKeyStoreProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    this.messagingServiceProvider = messagingServiceProvider;
    this.vaultManagerProvider = vaultManagerProvider;
    this.peerKeyStoreProvider = peerKeyStoreProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.savedStateProvider = savedStateProvider;
  }

  @Override
  public ChatViewModel get() {
    // The argument order must match ChatViewModel's constructor: messaging service, vault manager,
    // peer key store, message repository, then saved state.
    return newInstance(messagingServiceProvider.get(), vaultManagerProvider.get(), peerKeyStoreProvider.get(), messageRepositoryProvider.get(), savedStateProvider.get());
  }

  public static ChatViewModel_Factory create(
      Provider<WebSocketMessagingService> messagingServiceProvider,
      Provider<OTPVaultManager> vaultManagerProvider,
      Provider<PeerKeyStore> peerKeyStoreProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    return new ChatViewModel_Factory(messagingServiceProvider, vaultManagerProvider, peerKeyStoreProvider, messageRepositoryProvider, savedStateProvider);
  }

  public static ChatViewModel newInstance(WebSocketMessagingService messagingService,
      OTPVaultManager vaultManager, PeerKeyStore peerKeyStore, MessageRepository messageRepository,
      SavedStateHandle savedState) {
    return new ChatViewModel(messagingService, vaultManager, peerKeyStore, messageRepository, savedState);
  }
}
