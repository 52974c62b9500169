/*
 * Fills the userIdentity field of a MainActivity. Each injectMembers call takes a value from the
 * provider and passes it to injectUserIdentity. That method assigns the field directly, so the
 * field has to be reachable from this package. The static helper can also set the field without a
 * provider.
 */
package com.lanvetro.ui;

import com.lanvetro.network.UserIdentity;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<UserIdentity> userIdentityProvider;

  public MainActivity_MembersInjector(Provider<UserIdentity> userIdentityProvider) {
    this.userIdentityProvider = userIdentityProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<UserIdentity> userIdentityProvider) {
    return new MainActivity_MembersInjector(userIdentityProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectUserIdentity(instance, userIdentityProvider.get());
  }

  public static void injectUserIdentity(MainActivity instance, UserIdentity userIdentity) {
    instance.userIdentity = userIdentity;
  }
}
