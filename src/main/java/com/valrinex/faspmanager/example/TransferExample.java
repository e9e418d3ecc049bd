/*
 * Runs one transfer from the command line. It splits the operands into local and remote paths,
 * builds a TransferOrder in the direction the first operand implies, and starts it on the
 * FaspManager singleton. It then blocks until a stop or error event arrives. The listener prints
 * every event and hands the outcome back to the main thread through a latch and an atomic exit
 * code, and the manager is destroyed before the process exits.
 */
package com.valrinex.faspmanager.example;

import com.valrinex.faspmanager.FaspManager;
import com.valrinex.faspmanager.FileInfo;
import com.valrinex.faspmanager.LocalLocation;
import com.valrinex.faspmanager.RemoteLocation;
import com.valrinex.faspmanager.SessionStats;
import com.valrinex.faspmanager.TransferEvent;
import com.valrinex.faspmanager.TransferListener;
import com.valrinex.faspmanager.TransferOrder;
import com.valrinex.faspmanager.XferParams;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uploads the files named on the command line to <code>user@host:folder</code>, or downloads them when the first
 * operand is the remote one, and prints each event with the bytes so far. The password is read from the
 * environment variable TRANSFER_PASSWORD. Exits 0 when the session stops and 1 when it fails.
 * <p>
 * Usage: <code>TransferExample source... user@host:folder</code> or
 * <code>TransferExample user@host:path... folder</code>
 */
public final class TransferExample
{
	public static void main(final String[] args) throws Exception
	{
		if (args.length < 2) {
			System.err.println("usage: TransferExample source... user@host:folder | user@host:path... folder");
			System.exit(2);
		}
		// An '@' in the first operand makes this a download, so for "bob@h:/in dl" the remote end
		// is the first operand and dl is the local folder.
		final boolean download = args[0].contains("@");
		final List<String> sources = Arrays.asList(args).subList(0, args.length - 1);
		final String destination = args[args.length - 1];
		// Only this one operand supplies user and host, so in a download every source is fetched
		// from the first operand's host.
		final String remoteEnd = download ? sources.get(0) : destination;
		final String user = remoteEnd.substring(0, remoteEnd.indexOf('@'));
		// For "bob@h:/in" this gives user "bob" and host "h"; the remote end must hold an '@'
		// before its first ':'.
		final String host = remoteEnd.substring(remoteEnd.indexOf('@') + 1, remoteEnd.indexOf(':'));
		final String password = System.getenv("TRANSFER_PASSWORD");

		// An unset variable becomes an empty password.
		final RemoteLocation remote = new RemoteLocation(host, user, password == null ? "" : password);
		final LocalLocation local = new LocalLocation();
		final TransferOrder order;
		if (download) {
			for (final String source : sources) {
				// Each source keeps only what follows its first ':', so "bob@h:/in" adds the
				// remote path "/in".
				remote.addPath(source.substring(source.indexOf(':') + 1));
			}
			local.addPath(destination);
			order = new TransferOrder(remote, local, new XferParams());
		} else {
			for (final String source : sources) {
				local.addPath(source);
			}
			remote.addPath(destination.substring(destination.indexOf(':') + 1));
			order = new TransferOrder(local, remote, new XferParams());
		}

		final CountDownLatch ended = new CountDownLatch(1);
		// Starts at 1 and is set before the latch opens, so await returns with the code already in
		// place.
		final AtomicInteger exitCode = new AtomicInteger(1);
		final FaspManager manager = FaspManager.getSingleton();
		manager.startTransfer(order, new TransferListener() {
			@Override
			public void fileSessionEvent(final TransferEvent event, final SessionStats stats, final FileInfo info)
			{
				System.out.println(event.getDescription() + ": " + stats.getTotalWrittenBytes() + " bytes"
						+ (info == null ? "" : " - " + info.getName())
						+ (event == TransferEvent.SESSION_ERROR ? " - " + stats.getErrorDescription() : ""));
				// Only these two events end the wait; SESSION_STOP gives exit code 0 and
				// SESSION_ERROR gives 1.
				if (event == TransferEvent.SESSION_STOP || event == TransferEvent.SESSION_ERROR) {
					exitCode.set(event == TransferEvent.SESSION_STOP ? 0 : 1);
					ended.countDown();
				}
			}
		});
		ended.await();
		FaspManager.destroy();
		System.exit(exitCode.get());
	}
}
