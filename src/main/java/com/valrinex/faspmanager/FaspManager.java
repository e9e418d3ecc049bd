package com.valrinex.faspmanager;

import com.valrinex.util.SelectHandler;
import com.valrinex.util.SelectThread;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for initializing the FASP Manager and for launching file transfer sessions.
 * After <em>FaspManager</em> is started, a management thread receives messages from ascp
 * as sessions begin, update and end.
 * <p>
 * The FASP Manager sends status reports on transfer sessions to listeners.
 * To register a listener call {@link #addListener(TransferListener)}.
 * To unregister the listener, call {@link #removeListener(TransferListener)}.
 */

public class FaspManager
{
	/**
	 * Receives select events from the management socket; callbacks run on the select thread.
	 */
	class FmManagementSelectHandler implements SelectHandler
	{
		@Override
		public SelectHandler selectAccepted(final SocketChannel sc)
		{
			LOGGER.debug("Management connection accepted: " + sc);
			return this;
		}

		@Override
		public void selectClosed(final SocketChannel sc)
		{
			// A close on a channel with no known session is ignored; for a known session,
			// readKey's read failure or -1 path does the cleanup.
			if (socketChannelToSessionHash.get(sc) != null) {
				// Let readKey handle the closed channel of a known session
				readKey(sc);
			}
		}

		@Override
		public void selectRead(final SocketChannel sc)
		{
			readKey(sc);
		}

	}

	class FMTransferListener implements TransferListener
	{
		@Override
		public void fileSessionEvent(final TransferEvent event, final SessionStats stats, final FileInfo info)
		{
			final LinkedList<TransferListener> listeners;
			// Clone the list of listeners
			synchronized (transferListeners) {
				listeners = (LinkedList<TransferListener>)transferListeners.clone();
			}
			for (final TransferListener listener : listeners) {
				listener.fileSessionEvent(event, stats, info);
			}
		}
	}

	/**
	 * Volatile so threads see the instance only after it is published by getSingleton.
	 */
	volatile static FaspManager fm = null;

	private final static Logger LOGGER = LoggerFactory.getLogger(FaspManager.class);

	private final static String RELEASE_VERSION = "x.x.x.x";

	private static final int BUFSIZE = 8 * 1024;

	/**
	 * Construct a FASPManager FaspManager singleton instance.
	 * 
	 * @return The FaspManager singleton
	 * @throws InitializationException
	 */
	public static synchronized FaspManager getSingleton() throws InitializationException
	{
		// Synchronized lazy creation; fm is set before start so that sessions find it, and cleared
		// again if start throws, so the next call tries again.
		if (fm == null) {
			fm = new FaspManager();
			try {
				fm.start();
			} catch (final InitializationException e) {
				fm = null;
				throw e;
			}
		}
		return fm;
	}

	/**
	 * Returns the bytes up to and including the next newline and moves past them; when no newline
	 * remains, it restores the position and returns null.
	 */
	private static byte[] nextLine(final ByteBuffer xbuf)
	{
		xbuf.mark();
		while (true) {
			if (xbuf.remaining() == 0) {
				xbuf.reset();
				return null;
			}
			if (xbuf.get() == '\n') {
				break;
			}
		}
		// Example: mark at 10 and newline at 14 leave the position at 15, giving a 5-byte line.
		final int len = xbuf.position();
		xbuf.reset();
		final byte[] b = new byte[len - xbuf.position()];
		xbuf.get(b, 0, len - xbuf.position());
		return b;
	}

	/**
	 * Partial message bytes kept per channel between reads; this map is a plain HashMap touched
	 * only from the select thread and stop.
	 */
	private final HashMap<SocketChannel, ByteBuffer> channelToBufferHash = new HashMap<SocketChannel, ByteBuffer>();
	private final Hashtable<String, FileTransferSession> cookieToSessionHash = new Hashtable<String, FileTransferSession>();
	private final LinkedList<TransferListener> transferListeners = new LinkedList<TransferListener>();
	private final FMTransferListener fmSessionListener = new FMTransferListener();
	private boolean isManagementPortPublic = false;
	private SelectThread selectThread = null;
	private final Hashtable<String, FileTransferSession> sessionHash = new Hashtable<String, FileTransferSession>();

	private final Hashtable<SocketChannel, FileTransferSession> socketChannelToSessionHash = new Hashtable<SocketChannel, FileTransferSession>();
	private SessionAuthorizer m_session_authorizer = null;
	private boolean m_authorization_enabled = false;
	private boolean m_fasp_debug = false;
	private int activeMgmtPort = 0;

	/**
	 * Creates a new instance of this class.
	 */
	private FaspManager()
	{
	}

	/**
	 * Register a transfer session listener to receive all transfer session events.
	 * <p>
	 * Example:
	 * 
	 * <pre>
	 * class MyTransferListener implements TransferListener
	 * {
	 * 	public void fileSessionEvent(final TransferEvent event, final SessionStats stats, final FileInfo info)
	 * 	{
	 * 		System.out.println(event.toString());
	 * 	}
	 * }
	 * 
	 * faspManager.addListener(new MyTransferListener());
	 * </pre>
	 * 
	 * @param listener
	 *            Receiver of status updates
	 */

	public void addListener(final TransferListener listener)
	{
		synchronized (transferListeners) {
			transferListeners.add(listener);
		}
	}

	/**
	 * Register a transfer session listener on the session with the given ID. Use this method to receive transfer
	 * events for a specific session.
	 * <p>
	 * Example:
	 * 
	 * <pre>
	 * String sessionId = faspManager.startTransfer(order);
	 * faspManager.addSessionListener(sessionId, new MyTransferListener());
	 * </pre>
	 * 
	 * @param sessionId
	 *            ID of the session to listen on
	 * @param listener
	 *            Receiver of status updates
	 * @throws SessionNotFoundException
	 *             If no session with the given ID exists
	 */

	public void addSessionListener(final String sessionId, final TransferListener listener)
			throws SessionNotFoundException
	{
		final FileTransferSession session = sessionHash.get(sessionId);
		if (session == null) {
			throw new SessionNotFoundException("id not found");
		} else {
			session.addListener(listener);
		}
	}

	/**
	 * Add an additional source to an active session.
	 * 
	 * @param sessionId
	 *            ID of the session to add a source to
	 * @param source
	 *            File to transfer with optional path
	 * @param destination
	 *            Destination path of this additional source
	 * @throws SessionNotFoundException
	 *             If session with given ID is not found
	 * @throws ControlException
	 * @throws StateException
	 * @throws InvalidOperationException
	 */

	public void addSource(final String sessionId, final String source, final String destination)
			throws SessionNotFoundException, ControlException, StateException, InvalidOperationException
	{
		addSource(sessionId, source, destination, 0, 0);
	}

	/**
	 * Add an additional source to an active session.
	 * <p>
	 * <em>offset</em> can be used to transfer only part of a file: the transfer will start at the <em>offset</em>;<br>
	 * and <em>length</em> sets the maximum length to transfer.
	 * 
	 * @param sessionId
	 *            ID for this session, returned by {@link #startTransfer(TransferOrder)}
	 * @param source
	 *            File to transfer with optional path
	 * @param destination
	 *            Destination path of this additional source
	 * @param offset
	 * @param length
	 *            Maximum number of bytes to transfer (0 for no limit)
	 * @throws SessionNotFoundException
	 *             If session with given ID is not found
	 * @throws ControlException
	 * @throws StateException
	 * @throws InvalidOperationException
	 */

	public void addSource(final String sessionId, final String source, final String destination, final long offset,
			final long length) throws SessionNotFoundException, ControlException, StateException,
			InvalidOperationException
	{
		final FileTransferSession session = sessionHash.get(sessionId);
		if (session == null) {
			throw new SessionNotFoundException("id not found");
		} else {
			session.addSource(source, destination, offset, length);
		}
	}

	/**
	 * Cancel a source being transferred on an active session.
	 * 
	 * @param sessionId
	 *            ID for this session, returned by {@link #startTransfer(TransferOrder)}
	 * @param source
	 *            Source path, as given to {@link #addSource}
	 * @throws SessionNotFoundException
	 *             If session with given ID is not found
	 * @throws InvalidOperationException
	 * @throws StateException
	 * @throws ControlException
	 */

	public void cancelSource(final String sessionId, final String source) throws SessionNotFoundException,
			InvalidOperationException, StateException, ControlException
	{
		final FileTransferSession session = sessionHash.get(sessionId);
		if (session == null) {
			throw new SessionNotFoundException("id not found");
		} else {
			session.cancelSource(source);
		}
	}

	/**
	 * Cancel an active transfer session.
	 * 
	 * @param sessionId
	 *            ID for this session, returned by {@link #startTransfer(TransferOrder)}
	 * @throws SessionNotFoundException
	 *             If session with given ID is not found
	 * @throws ControlException
	 */

	public void cancelTransfer(final String sessionId) throws SessionNotFoundException, ControlException
	{
		final FileTransferSession session = sessionHash.get(sessionId);
		if (session == null) {
			throw new SessionNotFoundException("id not found");
		} else {
			session.cancel();
		}
	}

	SessionAuthorizer getAuthorizer()
	{
		return m_session_authorizer;
	}

	/**
	 * Get Solrafen FASP Manager version
	 * 
	 * @return Version string
	 */
	public String getReleaseVersion()
	{
		return RELEASE_VERSION;
	}

	/**
	 * Get the ID of all active transfer sessions.
	 * <p>
	 * 
	 * @return Session IDs as returned by {@link #startTransfer(TransferOrder)}. Note, the order of IDs is not guaranteed.
	 */

	public List<String> getSessionIDList()
	{
		final Enumeration<String> sessionIDs = sessionHash.keys();
		final List<String> sessionIDsList = new ArrayList<String>();
		while (sessionIDs.hasMoreElements()) {
			sessionIDsList.add(sessionIDs.nextElement());
		}
		return sessionIDsList;
	}

	/**
	 * Get the stats for an active session ID.
	 * <p>
	 * 
	 * @param sessionID
	 *            Session ID as returned by {@link #startTransfer(TransferOrder)}.
	 * @return Stats for session.
	 * @throws SessionNotFoundException
	 *             If no active session with the given ID exists
	 */
	public SessionStats getSessionStats(final String sessionID) throws SessionNotFoundException
	{
		final FileTransferSession session = sessionHash.get(sessionID);
		if (session == null) {
			throw new SessionNotFoundException("id not found");
		}

		return session.getStats();
	}

	/**
	 * Get the stats for a active session whose transfer order contains the cookie.
	 * <p>
	 * 
	 * @param cookie
	 *            Cookie in {@link TransferOrder}
	 * @return Stats for session.
	 * @throws SessionNotFoundException
	 *             If no active session with the given cookie exists
	 */
	public SessionStats getSessionStatsByCookie(final String cookie) throws SessionNotFoundException
	{
		final FileTransferSession session = cookieToSessionHash.get(cookie);
		if (session == null) {
			throw new SessionNotFoundException("cookie not found");
		}

		return session.getStats();
	}

	/**
	 * Get value authorization_enabled flag
	 * 
	 * @return true if authorization is enabled, otherwise false
	 */
	public boolean isAuthorizationEnabled()
	{
		return m_authorization_enabled;
	}

	/**
	 * Get the value isManagementPortPublic flag
	 * 
	 * @return true if managementport is public, otherwise false
	 */
	public boolean isManagementPortPublic()
	{
		return isManagementPortPublic;
	}

	/**
	 * Convenience method to determine if faspManager is running.
	 * <p>
	 * 
	 * @return true if the management thread is alive
	 */

	public boolean isRunning()
	{
		return (selectThread != null) && selectThread.isAlive();
	}

	private void processMessage(final FaspMessage message, final SocketChannel sc)
	{
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(message.toString());
		}

		// A channel is bound to its session on the first message; later messages skip the lookup
		// by user string.
		FileTransferSession session = socketChannelToSessionHash.get(sc);
		if (session == null) {

			final String userStr = message.getUserStr();
			session = sessionHash.get(userStr);
			if (session == null) {

				// Only a Transfer message may create a new session
				if (!"Transfer".equals(message.getOperation())) {
					LOGGER.warn("Got null session for message: " + message);
					return;
				}

				session = new FileTransferSession();
				sessionHash.put(session.id, session);
				cookieToSessionHash.put(message.getCookie(), session);
				session.addListener(fmSessionListener);

			}
			socketChannelToSessionHash.put(sc, session);
			// pass socketChannel along with transfer message
			// this assumes we get a transfer message first for a session
			session.setChannel(sc);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(session.id + " - new session");
			}
		}

		try {
			session.processMgmtMessage(message);
		} catch (final IOException e) {
			LOGGER.error(session.id + " - Error processing management message: " + e.getLocalizedMessage(), e);
		}

		// Session finished
		if (session.isFinished()) {
			// All four maps must be cleared together, or finished sessions stay reachable through
			// a stale key.
			sessionHash.remove(session.id);
			socketChannelToSessionHash.remove(session.getChannel());
			cookieToSessionHash.remove(session.cookie);
			channelToBufferHash.remove(session.getChannel());
		}
	}

	void readKey(final SocketChannel sc)
	{
		ByteBuffer buf = channelToBufferHash.get(sc);
		if (buf == null) {
			// Each channel keeps a fixed 8 KB buffer, so a single message larger than that can
			// never complete.
			buf = ByteBuffer.allocate(BUFSIZE);
			channelToBufferHash.put(sc, buf);
		}
		int bufRead;

		try {
			bufRead = sc.read(buf);
		} catch (final IOException e2) {
			// A read error on a known session is turned into a synthetic ERROR message, so
			// listeners see the session end.
			if (socketChannelToSessionHash.containsKey(sc)) {
				final FileTransferSession session = socketChannelToSessionHash.get(sc);

				LOGGER.error(session.id + " - Management socket (" + sc.socket() + ") closed unexpectedly - "
						+ e2.getLocalizedMessage());
				final FaspMessage message = new FaspMessage();
				message.setSocketChannel(sc);
				message.setType(FaspMessage.Type.ERROR);
				message.setInternalMessage(session.errDescription);
				message.setCode("11");
				message.setDescription("ascp closed management connection unexpectedly");
				message.setVersion(session.faspVersion);
				processMessage(message, sc);
			} else {
				LOGGER.error("Socket (" + sc.socket() + ") closed unexpectedly!", e2);
			}
			channelToBufferHash.remove(sc);
			try {
				sc.close();
			} catch (final IOException e1) {
				LOGGER.warn(e2.getLocalizedMessage(), e1);
			}

			return;
		}
		// Nothing new arrived, so the bytes already buffered are left as they are.
		if (bufRead == 0) {
			return;
		}
		if (bufRead == -1) {
			// No more bytes are available: the channel's buffer goes with it
			channelToBufferHash.remove(sc);
			try {
				sc.close();
			} catch (final IOException e1) {
				LOGGER.warn(e1.getLocalizedMessage(), e1);
			}
			return;
		}
		// Switches the buffer to reading; the loop below must leave it in writing mode again
		// before returning.
		buf.flip();

		// Parses every complete message in the buffer; a message spans lines until processLine
		// reports it is complete.
		while (true) {
			final FaspMessage message = new FaspMessage();
			message.setSocketChannel(sc);
			final int pos = buf.position();

			boolean complete;
			do {
				final byte[] line = nextLine(buf);
				if (line == null) {
					// Incomplete message: keep its bytes for the next read
					buf.position(pos);

					final byte[] rest = new byte[buf.limit() - pos];
					buf.get(rest, 0, buf.limit() - pos);
					buf.clear();
					buf.put(rest);
					return;
				}
				try {
					complete = message.processLine(new String(line, "UTF-8"));
				} catch (final UnsupportedEncodingException e1) {
					LOGGER.warn(e1.getLocalizedMessage(), e1);
					throw new Error("UTF-8 not supported. Installation broken ?");
				}
			} while (!complete);

			processMessage(message, sc);
		}
	}

	/**
	 * Remove a previously registered transfer session listener.
	 * 
	 * @param listener
	 *            Receiver of status updates
	 */

	public void removeListener(final TransferListener listener)
	{
		synchronized (transferListeners) {
			transferListeners.remove(listener);
		}
	}

	/**
	 * Removes a session listener from the session with the given ID.
	 * 
	 * @param sessionId
	 *            ID of the session to listen on
	 * @param listener
	 *            Receiver of status updates
	 * @throws SessionNotFoundException
	 *             If no session with the given ID exists
	 */

	public void removeSessionListener(final String sessionId, final TransferListener listener)
			throws SessionNotFoundException
	{
		final FileTransferSession session = sessionHash.get(sessionId);
		if (session == null) {
			throw new SessionNotFoundException("id not found");
		} else {
			session.removeListener(listener);
		}
	}

	/**
	 * Toggle authorization state.
	 * <p>
	 * Enable or disable incoming session authorization. Note that authorization is also enabled if a session authorizer
	 * is set via {@link #setAuthorizer(SessionAuthorizer)}.
	 * 
	 * @param enable
	 *            Set to true to enable session authorization
	 */

	public void setAuthorizationEnabled(final boolean enable)
	{
		m_authorization_enabled = enable;
	}

	/**
	 * Set authorizer for upload and download server sessions from remote.
	 * <p>
	 * 
	 * @param authorizer
	 *            Object instantiated with SessionAuthorizer interface
	 */

	public void setAuthorizer(final SessionAuthorizer authorizer)
	{
		m_authorization_enabled = true;
		m_session_authorizer = authorizer;
	}

	/**
	 * Enable or disable fasp debugging for transfers started afterwards.
	 * 
	 * @param enable
	 *            Set to true to enable fasp debugging
	 */
	public void setFaspDebug(final boolean enable)
	{
		m_fasp_debug = enable;
	}

	/**
	 * Listens for incoming server sessions. Port specified via {@link Environment#setManagementPort(int)}). If port
	 * number is zero then system picks any free port. Information about the actual port is written to a port file.
	 * 
	 * @param isPublic
	 *            Management port is public
	 * @throws InitializationException
	 */
	public void listenForServerSessions(final boolean isPublic) throws InitializationException
	{
		if (isPublic) {
			// Writes the port actually bound, which differs from the configured one when the
			// configured port is 0.
			writePortFile(activeMgmtPort);
		} else {
			// Not public: the port file is removed so other processes cannot find the port.
			if (!new File(Environment.getPortFilePath()).delete()) {
				LOGGER.warn("Failed to delete prot file");
			}
		}
		this.isManagementPortPublic = isPublic;
	}

	private void writePortFile(final int mgmtPort) throws InitializationException
	{
		FileWriter fw = null;
		BufferedWriter bw = null;
		final File portFile = new File(Environment.getPortFilePath());
		// getParentFile is null if the port-file path has no parent, and this call then throws.
		if (!portFile.getParentFile().exists()) {
			if (!portFile.getParentFile().mkdirs()) {
				LOGGER.warn("Error creating port file path.");
				return;
			}
		}
		try {
			fw = new FileWriter(portFile);
			bw = new BufferedWriter(fw);
			bw.write("" + mgmtPort);
		} catch (final IOException e) {
			throw new InitializationException("Error writing port file to " + Environment.getPortFilePath(), e);
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (final IOException e) {
				LOGGER.warn("Error closing portfile buffered writer", e);
			}
		}

		// Make sure we delete the port file when we close
		new File(Environment.getPortFilePath()).deleteOnExit();
	}

	/**
	 * Set target and minimum rate for a session.
	 * 
	 * @param sessionId
	 * @param rate
	 *            Target transfer rate in Mbit/s
	 * @param minRate
	 *            Minimum transfer rate in Mbit/s
	 * @param policy
	 *            Transfer policy
	 * @throws SessionNotFoundException
	 *             If no session with the given ID exists
	 * @throws ControlException
	 */

	public void setRate(final String sessionId, final int rate, final int minRate, final Policy policy)
			throws SessionNotFoundException, ControlException
	{
		final FileTransferSession session = sessionHash.get(sessionId);
		if (session == null) {
			throw new SessionNotFoundException("id not found");
		} else {
			session.setRate(rate, minRate, policy);
		}
	}

	private int start() throws InitializationException
	{
		if (selectThread != null && selectThread.isAlive()) {
			LOGGER.warn("fasp Manager is running already");

			// Calling again while running returns the existing port instead of binding a second
			// socket.
			return activeMgmtPort;
		} else if (Environment.getFasp2AscpPath() == null || Environment.getFasp2AscpPath().length() == 0) {
			throw new InitializationException("ascp not found");
		}
		LOGGER.debug("fasp Manager version " + getReleaseVersion() + " start");

		Environment.logSettings();

		// Start the management server
		final int port = Environment.getManagementPort();
		try {
			LOGGER.debug("Starting management server socket");
			selectThread = new SelectThread();
			// Zero or a negative port lets the system choose a free port.
			if (port <= 0) {
				activeMgmtPort = selectThread.startServer(new FmManagementSelectHandler());
			} else {
				activeMgmtPort = selectThread.startServer(port, new FmManagementSelectHandler());
			}
		} catch (final IOException e) {
			throw new InitializationException("Error initializing management server socket on port " + port, e);
		}
		selectThread.start();

		return activeMgmtPort;
	}

	/**
	 * Start a transfer with remote.
	 * <p>
	 * 
	 * @param order
	 *            TransferOrder
	 * @return ID for the session you just started to track for viewing progress
	 * @throws ValidationException
	 *             in case invalid transfer order values are given
	 * @throws LaunchException
	 *             if ascp could not be started, check {@link Environment}
	 */

	public String startTransfer(final TransferOrder order) throws ValidationException, LaunchException
	{
		return startTransfer(order, null);
	}

	/**
	 * Start a new transfer session for an upload or a download. Register a transfer session listener to receive
	 * transfer events for this session. If you don't register a transfer listener here, call
	 * {@link #addListener(TransferListener)} before calling this method, otherwise events generated right after the
	 * session starts might be missed. You can also use {@link #addSessionListener(String, TransferListener)} to
	 * register a session listener afterwards.
	 * <p>
	 * 
	 * @param order
	 *            TransferOrder
	 * @param listener
	 *            Receiver of status updates
	 * @return ID for the session you just started to track for viewing progress
	 * @throws ValidationException
	 *             in case invalid transfer order values are given
	 * @throws LaunchException
	 *             if ascp could not be started, check {@link Environment}
	 */

	public String startTransfer(final TransferOrder order, final TransferListener listener)
			throws ValidationException, LaunchException
	{
		LOGGER.debug("Transfer order submitted: cookie=" + order.getXferParams().cookie);
		order.validate();
		final FileTransferSession session = new FileTransferSession(order);
		session.addListener(fmSessionListener);
		if (listener != null) {
			session.addListener(listener);
		}
		// The session is registered before start, so management messages for it can be matched by
		// ID right away.
		sessionHash.put(session.id, session);
		if (order.getXferParams().cookie != null && order.getXferParams().cookie.length() > 0) {
			cookieToSessionHash.put(order.getXferParams().cookie, session);
		}
		// The management port must already be bound; sessions launched before start would receive
		// port 0.
		return session.start(activeMgmtPort, m_fasp_debug);
	}

	/**
	 * Destroy the FASP Manager singleton and cancel all unfinished transfer sessions.
	 */
	public static synchronized void destroy()
	{
		LOGGER.debug("Destroying fasp Manager singleton.");

		if (fm != null) {
			fm.stop();
			fm = null;
		}
	}

	private void stop()
	{
		if (isRunning()) {
			LOGGER.debug("Stopping the fasp Manager.");
			// The select thread is stopped first, so no new messages change the maps while they
			// are cleared.
			selectThread.terminate();

			// Cancel all unfinished sessions
			for (final String sessionID : sessionHash.keySet()) {
				final FileTransferSession session = sessionHash.get(sessionID);
				if (!session.isFinished()) {
					try {
						session.cancel();
					} catch (final ControlException e) {
						LOGGER.warn(e.getLocalizedMessage(), e);
					}
				}
			}
			sessionHash.clear();

			// Channel-bound sessions were already removed from sessionHash, so clean-up walks this
			// map separately.
			for (final FileTransferSession session : socketChannelToSessionHash.values()) {
				session.cleanUp();
			}
			socketChannelToSessionHash.clear();
			cookieToSessionHash.clear();
			channelToBufferHash.clear();

		} else {
			LOGGER.warn("fasp Manager already stopped.");
		}
	}

	/**
	 * Stop an active transfer session.
	 * 
	 * @param sessionId
	 *            ID for this session, returned by {@link #startTransfer(TransferOrder)}
	 * @throws SessionNotFoundException
	 *             If session with given ID is not found
	 * @throws ControlException
	 * @throws InvalidOperationException
	 */

	public void stopTransfer(final String sessionId) throws SessionNotFoundException, ControlException, InvalidOperationException
	{
		final FileTransferSession session = sessionHash.get(sessionId);
		if (session == null) {
			throw new SessionNotFoundException("id not found");
		} else {
			session.stop();
		}
	}

	/**
	 * Make an active persistent transfer session stop once it becomes idle.
	 *
	 * @param sessionId
	 *            ID for this session, returned by {@link #startTransfer(TransferOrder)}
	 * @throws SessionNotFoundException
	 * @throws ControlException
	 * @throws InvalidOperationException
	 */
	public void lockPersistentSession(final String sessionId) throws SessionNotFoundException, ControlException, InvalidOperationException
	{
		final FileTransferSession session = sessionHash.get(sessionId);
		if (session == null)  {
			throw new SessionNotFoundException("id not found");
		} else {
			session.stopWhenIdle();
		}
	}
}
