/*
 * Pairs the shared Client with the lock that guards access to it.
 */
package net.lanbeno.waiting.client;

import net.lanbeno.waiting.lib.Client;

public class ClientWrapper {

  public final Object lock;
  public Client client;

  public ClientWrapper(final Client client) {
    this.lock = new Object();
    this.client = client;
  }
}
