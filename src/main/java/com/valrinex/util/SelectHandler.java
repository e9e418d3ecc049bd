package com.valrinex.util;

import java.nio.channels.SocketChannel;

/**
 * Receives the socket events that a {@link SelectThread} catches; the callbacks run on the select
 * thread.
 */
public interface SelectHandler {

  /**
   * A listening socket accepted a connection.
   *
   * @param sc the accepted channel
   * @return the handler for the accepted channel's events, or null to leave it unregistered
   */
  SelectHandler selectAccepted(SocketChannel sc);

  /**
   * A registered channel was closed.
   */
  void selectClosed(SocketChannel sc);

  /**
   * A registered channel has bytes to read.
   */
  void selectRead(SocketChannel sc);
}
