/*
 * Checks TransferOrder from two sides: validate() must accept well-formed orders and reject bad
 * ones with a message naming the broken rule, and buildCommand plus FileTransferSession.buildEnv
 * must turn an accepted order into an exact argument array and environment map. The upload and
 * download helpers build fixed orders that tests then change or reuse. assertRejected runs
 * validate and matches a fragment of the exception message. The @Before hook sets the executable
 * path that each expected command starts with.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * M4: orders are validated before launch, and the ascp command line and environment follow them.
 */
public class TransferOrderTest {

    /**
     * Expected as element 0 of every built command; setAscpPath installs it before each test.
     */
    private static final String ASCP = "/opt/stand-in/bin/ascp";

    @Before
    public void setAscpPath() {
        Environment.setFasp2ScpPath(ASCP);
    }

    /**
     * Builds an order with two local sources, one padded with spaces, sent with key-file
     * authentication to one remote path; the padded path shows up trimmed as /data/folder in the
     * command.
     */
    private static TransferOrder upload(XferParams params) {
        LocalLocation local = new LocalLocation();
        local.addPath("/data/a.txt");
        local.addPath(" /data/folder ");
        // Four-argument form: host, user, key file and key passphrase; the key file becomes -i and
        // the passphrase is what buildEnv exports as the password entry.
        RemoteLocation remote = new RemoteLocation("localhost", "user", "/keys/id_rsa", "keypass");
        remote.addPath("/dest");
        return new TransferOrder(local, remote, params);
    }

    /**
     * Source and destination swap roles here, with password authentication, so the command has no
     * -i and ends with the remote path followed by the local directory.
     */
    private static TransferOrder download(XferParams params) {
        RemoteLocation remote = new RemoteLocation("localhost", "user", "secret");
        remote.addPath("/remote/file");
        LocalLocation local = new LocalLocation();
        local.addPath("/local/dir");
        return new TransferOrder(remote, local, params);
    }

    @Test
    public void validOrdersBuildTheirCommandLineAndEnvironment() throws Exception {
        XferParams params = new XferParams();
        params.targetRateKbps = 5000;
        params.minimumRateKbps = 100;
        params.policy = Policy.LOW;
        params.tcpPort = 2222;
        params.udpPort = 33002;
        params.datagramSize = 1400;
        params.retryTimeoutS = 30;
        params.encryption = Encryption.AES128;
        params.localLogDir = "/logs";
        params.contentProtection = ContentProtection.ENCRYPT;
        params.contentProtectionPass = "filepass";
        params.deleteSource = DeleteSource.FILES;
        params.overwrite = Overwrite.NEVER;
        params.symLinkPolicy = SymLinkPolicy.COPY;
        params.preCalculateJobSize = true;
        params.createPath = true;
        params.preserveDates = true;
        params.resumeCheck = Resume.OFF;
        params.excludePatterns = Arrays.asList("*.tmp");
        params.cookie = "cookie-1";
        params.token = "token-1";
        TransferOrder up = upload(params);
        // validate runs first, so a rejected order fails the test here rather than in the array
        // comparison.
        up.validate();
        // buildCommand(4000, "abc", true) puts -M4000 and -uabc after the executable, and each set
        // field maps to a flag: policy LOW to -QQ, the ports to -P2222 and -O33002, datagram size
        // to -Z1400, createPath to -d and preserveDates to -p. The grouped -o option carries retry
        // timeout, file encryption, source removal, overwrite and pre-calculation. Resume OFF
        // leaves out -k and AES128 leaves out -T; both appear in the default download below.
        assertArrayEquals(new String[] {ASCP, "-DD", "-M4000", "-uabc", "-q",
                "-oRetryTimeout=30,FileCrypt=encrypt,RemoveAfterTransfer=yes,Overwrite=never,PreCalculateJobSize=yes",
                "-l5000", "-m100", "-Z1400", "-L", "/logs", "-QQ", "-P2222", "-O33002",
                "-d", "--symbolic-links=copy", "-p", "-E*.tmp",
                "-i", "/keys/id_rsa", "/data/a.txt", "/data/folder", "user@localhost:/dest"},
                up.buildCommand(4000, "abc", true));
        // buildEnv carries the secrets as variables, not arguments: the key passphrase, cookie,
        // token and content-protection password each land under their own key.
        Map<String, String> env = new FileTransferSession(up).buildEnv();
        assertEquals("keypass", env.get("SOLRAFEN_SCP_PASS"));
        assertEquals("cookie-1", env.get("SOLRAFEN_SCP_COOKIE"));
        assertEquals("token-1", env.get("SOLRAFEN_SCP_TOKEN"));
        assertEquals("filepass", env.get("SOLRAFEN_SCP_FILEPASS"));

        // Default XferParams give the baseline: -l10000, -m0, TCP port 22, UDP port 33001, retry
        // timeout 0, overwrite diff, resume -k2 and -Q.
        TransferOrder down = download(new XferParams());
        down.validate();
        // With false as the third argument and default fields, no -DD, -d, -p or -E flags appear.
        assertArrayEquals(new String[] {ASCP, "-M4000", "-uabc", "-q",
                "-oRetryTimeout=0,Overwrite=diff,PreCalculateJobSize=no",
                "-l10000", "-m0", "-T", "-Q", "-P22", "-O33001", "-k2",
                "user@localhost:/remote/file", "/local/dir"},
                down.buildCommand(4000, "abc", false));
        env = new FileTransferSession(down).buildEnv();
        assertEquals("secret", env.get("SOLRAFEN_SCP_PASS"));
        // With no cookie, token or file password set, the password is the only entry.
        assertEquals(1, env.size());

        XferParams manyExcludes = new XferParams();
        manyExcludes.excludePatterns = new ArrayList<>();
        // Sixty patterns show that none are dropped: the last one, *.59, sits just before the two
        // trailing paths, at index length - 3.
        for (int i = 0; i < 60; i++) {
            manyExcludes.excludePatterns.add("*." + i);
        }
        String[] command = download(manyExcludes).buildCommand(4000, "abc", false);
        assertEquals("-E*.59", command[command.length - 3]);
    }

    /**
     * Passes only if validate throws a ValidationException whose message contains reason; the
     * AssertionError from fail is not a ValidationException, so it escapes the catch.
     */
    private static void assertRejected(TransferOrder order, String reason) {
        try {
            order.validate();
            fail("accepted an order that should fail with: " + reason);
        } catch (ValidationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    @Test
    public void locationsAndPathsAreChecked() {
        TransferOrder order = upload(new XferParams());
        order.setDestination(new LocalLocation());
        // Replacing the remote destination leaves two local locations; the download case below is
        // swapped to two remote ones.
        assertRejected(order, "one local location and one remote location");
        order = download(new XferParams());
        order.setDestination(new RemoteLocation("localhost", "user", ""));
        assertRejected(order, "one local location and one remote location");

        // The local source here has no paths, yet the expected message is about the host, so the
        // host check runs before the source-path check; the same holds for the null user below.
        assertRejected(new TransferOrder(new LocalLocation(), new RemoteLocation("", "user", "pw"), new XferParams()),
                "remote host");
        assertRejected(new TransferOrder(new RemoteLocation("localhost", null, "pw"), new LocalLocation(), new XferParams()),
                "remote user");

        order = upload(new XferParams());
        // Emptying the source of an upload and the destination of a download tests each side's
        // path rule on its own.
        order.getSource().clearPaths();
        assertRejected(order, "source path is required");
        order = download(new XferParams());
        order.getDestination().clearPaths();
        assertRejected(order, "destination path is required");

        XferParams persistent = new XferParams();
        persistent.persist = true;
        // A persistent order must come without paths, so the two source paths from upload() are
        // enough to reject it.
        assertRejected(upload(persistent), "do not specify any paths");

        order = upload(new XferParams());
        // 20000 long paths exceed the limit; the message only has to contain "Too many file
        // paths".
        for (int i = 0; i < 20000; i++) {
            order.getSource().addPath("/data/some/rather/long/path/number/" + i);
        }
        assertRejected(order, "Too many file paths");
    }

    @Test
    public void encryptionAtRestFollowsTheDirection() {
        // Content protection must match the direction: ENCRYPT is only for uploads, DECRYPT only
        // for downloads.
        XferParams params = new XferParams();
        params.contentProtection = ContentProtection.ENCRYPT;
        assertRejected(download(params), "only supported for uploads");
        params = new XferParams();
        params.contentProtection = ContentProtection.DECRYPT;
        assertRejected(upload(params), "only supported for downloads");
    }

    @Test
    public void transferParametersAreChecked() {
        // Each row holds a field name, a value and the expected message fragment; minimumRateKbps
        // 20000 fails because the default target rate is 10000, as the default command's -l10000
        // shows.
        String[][] cases = {
            {"datagramSize", "-1", "datagramSize must be positive"},
            {"minimumRateKbps", "-1", "minimumRate must be positive"},
            {"targetRateKbps", "-1", "targetRate must be positive"},
            {"minimumRateKbps", "20000", "must be less than targetRate"},
            {"minimumRatePercent", "101", "minimumRateAsPercent must be between"},
            {"targetRatePercent", "-1", "targetRateAsPercent must be between"},
            {"minimumRatePercent", "100,targetRatePercent=50", "must be less than targetRateAsPercent"},
            {"tcpPort", "0", "tcpPort must be between"},
            {"udpPort", "65536", "udpPort must be between"},
            {"retryTimeoutS", "-1", "retryTimeoutS must be positive"},
        };
        for (String[] c : cases) {
            XferParams params = new XferParams();
            // A value with a comma carries a second assignment, so row seven becomes
            // minimumRatePercent=100 and then targetRatePercent=50.
            for (String assignment : (c[0] + "=" + c[1]).split(",")) {
                String[] kv = assignment.split("=");
                try {
                    // Reflection sets public int fields by name, and params must be a
                    // SharedXferParams; an unknown field name ends in an AssertionError.
                    SharedXferParams.class.getField(kv[0]).setInt(params, Integer.parseInt(kv[1]));
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            assertRejected(upload(params), c[2]);
        }

        XferParams fixed = new XferParams();
        fixed.policy = Policy.FIXED;
        // The same 20000 minimum that fails above against the default target of 10000 is accepted
        // under the FIXED policy.
        fixed.minimumRateKbps = 20000;
        try {
            upload(fixed).validate();
        } catch (ValidationException e) {
            fail("a fixed policy has no minimum rate to compare: " + e.getMessage());
        }
        XferParams noVersion = new XferParams();
        // Clearing the version field must be rejected, even with every other default left valid.
        noVersion.faspVersion = null;
        assertRejected(upload(noVersion), "faspVersion must be specified");
    }
}
