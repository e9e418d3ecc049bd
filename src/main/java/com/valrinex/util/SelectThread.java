package com.valrinex.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide a thread and a selector to handle all casual socket listeners and other connections in a
 * single thread to save thread overhead. The <code>SelectHandler</code> API must be
 * implemented by the client for handling the socket events that are caught.
 */
public class SelectThread extends Thread {
  public static int ACCEPT_TIMOUT_MS = 5000;

  Selector selector = null;
  private static final Logger LOGGER = LoggerFactory.getLogger(SelectThread.class);

  /* stores the association from the key's to their handlers; other threads read and change it too */
  ConcurrentHashMap<SelectionKey, SelectHandler> keyToHandlerHash = new ConcurrentHashMap<SelectionKey, SelectHandler>();
  /**
   * Read at the top of each loop pass, so run exits after the current select and dispatch.
   * Volatile, since terminate sets it from another thread.
   */
  volatile boolean terminate = false;

  /**
   * Keyed by the port actually bound, never by a requested zero or negative port.
   */
  ConcurrentHashMap<Integer, SelectionKey> portToKeyHash = new ConcurrentHashMap<Integer, SelectionKey>();

  /**
   * Create a new SelectThread that provides a separate thread to receive selector events for
   * registered handlers.
   * 
   * @throws IOException
   */
  public SelectThread() throws IOException {
    super("solrafen.util.SelectThread");

    this.selector = SelectorProvider.provider().openSelector();
  }

  /**
   * Closing a channel cancels its keys, so the handler gets selectClosed on a later
   * cleanupChannels pass.
   */
  public void closeChannels(SelectHandler handler) {
    LinkedList<SelectableChannel> channels = getChannels(handler);

    for (SelectableChannel channel : channels) {
      try {
        channel.close();
      } catch (IOException ex) {
        LOGGER.warn(ex.getLocalizedMessage(), ex);
      }
    }
  }

  /**
   * Matches handlers by identity and returns an empty list when none match.
   */
  public LinkedList<SelectableChannel> getChannels(SelectHandler handler) {
    Set<SelectionKey> selectionKeys = keyToHandlerHash.keySet();

    LinkedList<SelectableChannel> channels = new LinkedList<SelectableChannel>();
    for (SelectionKey key : selectionKeys) {
      if (handler == keyToHandlerHash.get(key)) {
        channels.add(key.channel());
      }
    }
    return channels;
  }

  private void opAccept(SelectionKey key) {
    // accept connection
    ServerSocketChannel serverChannel = (ServerSocketChannel) key.channel();
    SocketChannel channel = null;

    try {
      channel = serverChannel.accept();
      channel.configureBlocking(false);

      SelectHandler handler = keyToHandlerHash.get(key);

      // The listener's handler picks the handler for the accepted connection. If it returns null,
      // the channel is not registered for reads here.
      handler = handler.selectAccepted(channel);

      if (null != handler) {
        SelectionKey newKey = channel.register(selector, SelectionKey.OP_READ);

        keyToHandlerHash.put(newKey, handler);
      }
    } catch (IOException accessEx) {
      LOGGER.error("Error accepting connection: " + accessEx.getLocalizedMessage(), accessEx);

      try {
        if (null != channel) {
          channel.close();
        }
      } catch (IOException ex) {
        LOGGER.warn(accessEx.getLocalizedMessage(), ex);
      }
    }
  }

  /**
   * Run loop for the selector thread.
   */
  @Override
  public void run() {

    LOGGER.debug("Starting select thread.");

    while (!terminate) {
      try {
        // The bounded wait lets the terminate flag be rechecked at least every 100 ms.
        selector.select(100L); // wait up to 100ms for something to happen
      } catch (IOException e) {
        LOGGER.warn(e.getLocalizedMessage());
        continue;
      }

      try {
        walkThroughMessages();

        // Cleanup runs after dispatch, so keys canceled during dispatch are reported in the same
        // pass.
        cleanupChannels();
      } catch (Throwable ex) {
        // prevent exit
        LOGGER.error("Unexpected select thread error: " + ex, ex);
      }
    }

    LOGGER.debug("Cleaning up select thread");
    try {
      for (SelectionKey key : keyToHandlerHash.keySet()) {
        key.channel().close();
      }

      selector.close();
    } catch (IOException ex) {
      LOGGER.warn(ex.getLocalizedMessage(), ex);
    }
  }

  /**
   * Report an event form the selector to the respective handler.
   */
  private void walkThroughMessages() {
    // service messages
    for (Iterator<SelectionKey> iter = selector.selectedKeys().iterator(); iter.hasNext();) {
      SelectionKey key = iter.next();

      try {
        if (!key.isValid()) {
          // canceled keys stay in the selected set here
          LOGGER.debug("Selection key was canceled");
          continue;
        }
        if (key.isAcceptable()) {
          opAccept(key);
        } else if (key.isReadable()) {
          SocketChannel channel = (SocketChannel) key.channel();

          SelectHandler handler = keyToHandlerHash.get(key);

          handler.selectRead(channel);
        } else {
          LOGGER.error("Unexpected selection key operation.");
        }

        // The selector never clears its selected set itself. A key whose handler throws skips this
        // removal and is seen again on the next pass.
        iter.remove();
      } catch (Throwable ex) {
        LOGGER.error("Error walking through messages with selection key: " + key, ex);
      }
    }
  }

  /**
   * Cleanup all closed channels.
   */
  private void cleanupChannels() {
    // A key becomes invalid when its channel closes or unregisterChannel cancels it. The handler
    // is told, then the mapping is dropped.
    for (Iterator<SelectionKey> iter = keyToHandlerHash.keySet().iterator(); iter.hasNext();) {
      SelectionKey key = iter.next();

      try {
        if (!key.isValid()) {
          SelectHandler handler = keyToHandlerHash.get(key);

          // A closed listener has no SocketChannel to report: only its mapping is dropped.
          if (key.channel() instanceof SocketChannel) {
            handler.selectClosed((SocketChannel) key.channel());
          }

          iter.remove();
        }
      } catch (Throwable ex) {
        LOGGER.error("Error in cleanup channels with selection key: " + key, ex);
      }
    }

    // Dropping ports of dead listeners lets startServer bind those ports again.
    for (Iterator<Integer> iter = portToKeyHash.keySet().iterator(); iter.hasNext();) {
      Integer portNo = iter.next();
      SelectionKey key = portToKeyHash.get(portNo);

      if (!key.isValid()) {
        iter.remove();
      }
    }
  }

  /**
   * Starts a socket.
   *
   * @param port positive port number, if zero or negative the port will be chosen automatically
   * @param handler the handler for the new socket
   * @return chosen port
   * @throws IOException
   */
  public int startServer(int port, SelectHandler handler) throws IOException {
    // A repeat request returns the existing port and does not register the new handler.
    if (portToKeyHash.get(port) != null) {
      LOGGER.warn("Already listening on port " + port);

      return port;
    }

    LOGGER.debug("Initializing server socket on port " + port);

    ServerSocketChannel channel = null;

    ServerSocket sockListener = null;

    try {
      channel = ServerSocketChannel.open();
      channel.configureBlocking(false);
      sockListener = channel.socket();
      if (port <= 0) {
        // Binding to null lets the system choose a free port.
        sockListener.bind(null);
      } else {
        sockListener.bind(new InetSocketAddress(port));
      }

      sockListener.setSoTimeout(ACCEPT_TIMOUT_MS);

      SelectionKey key = channel.register(selector, SelectionKey.OP_ACCEPT);

      keyToHandlerHash.put(key, handler);

      portToKeyHash.put(sockListener.getLocalPort(), key);

      LOGGER.debug("Server socket initialized: " + sockListener.toString());

      return sockListener.getLocalPort();
    } catch (IOException accessEx) {
      LOGGER.error(
          "Error starting server socket on port " + port + ": " + accessEx.getLocalizedMessage(),
          accessEx);

      try {
        // Closing the ServerSocket also closes its channel, so one close is enough.
        if (null != sockListener) {
          sockListener.close();
        } else if (null != channel) {
          channel.close();
        }
      } catch (IOException ex) {
        LOGGER.warn(accessEx.getLocalizedMessage(), accessEx);
      }

      throw accessEx;
    }
  }

  /**
   * Start a server socket on a random port.
   *
   * @param handler the handler for the socket
   * @return the port assigned
   * @throws IOException when some unexpected error occurs
   */
  public int startServer(SelectHandler handler) throws IOException {
    // A negative port means the port is chosen automatically.
    return startServer(-1, handler);
  }

  /**
   * Terminate the select thread.
   */
  public void terminate() {
    LOGGER.debug("Stopping select thread");
    terminate = true;
  }

  /**
   * Only cancels the key. The channel stays open, and cleanupChannels later calls selectClosed and
   * removes the mapping.
   */
  public void unregisterChannel(SelectableChannel channel) {
    Set<SelectionKey> keys = keyToHandlerHash.keySet();

    for (Iterator<SelectionKey> iter = keys.iterator(); iter.hasNext();) {
      SelectionKey key = iter.next();

      if (channel == key.channel()) {
        key.cancel();
      }
    }
  }
}
