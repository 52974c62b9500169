/*
 * Builds ConversationsViewModel objects for Dagger from four providers, one per constructor
 * dependency. get() takes a value from each provider and hands them to newInstance, which calls
 * the constructor. create() wraps the same providers in a new factory, and newInstance can be
 * called directly with values already in hand.
 */
package com.lanvetro.ui;

import com.lanvetro.network.UserIdentity;
import com.lanvetro.storage.ConversationStore;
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
public final class ConversationsViewModel_Factory implements Factory<ConversationsViewModel> {
  private final Provider<UserIdentity> userIdentityProvider;

  private final Provider<ConversationStore> conversationStoreProvider;

  private final Provider<OTPVaultManager> vaultManagerProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  // Only stores the providers; none of them is called until get() runs.
  public ConversationsViewModel_Factory(Provider<UserIdentity> userIdentityProvider,
      Provider<ConversationStore> conversationStoreProvider,
      Provider<OTPVaultManager> vaultManagerProvider,
      Provider<MessageRepository> messageRepositoryProvider) {
    this.userIdentityProvider = userIdentityProvider;
    this.conversationStoreProvider = conversationStoreProvider;
    this.vaultManagerProvider = vaultManagerProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
  }

  @Override
  public ConversationsViewModel get() {
    // The argument order must match ConversationsViewModel's constructor: user identity,
    // conversation store, vault manager, then message repository.
    return newInstance(userIdentityProvider.get(), conversationStoreProvider.get(), vaultManagerProvider.get(), messageRepositoryProvider.get());
  }

  public static ConversationsViewModel_Factory create(
      Provider<UserIdentity> userIdentityProvider,
      Provider<ConversationStore> conversationStoreProvider,
      Provider<OTPVaultManager> vaultManagerProvider,
      Provider<MessageRepository> messageRepositoryProvider) {
    return new ConversationsViewModel_Factory(userIdentityProvider, conversationStoreProvider, vaultManagerProvider, messageRepositoryProvider);
  }

  public static ConversationsViewModel newInstance(UserIdentity userIdentity,
      ConversationStore conversationStore, OTPVaultManager vaultManager,
      MessageRepository messageRepository) {
    return new ConversationsViewModel(userIdentity, conversationStore, vaultManager, messageRepository);
  }
}
