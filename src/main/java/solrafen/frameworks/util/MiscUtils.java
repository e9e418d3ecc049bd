/*
 * Groups small static helpers: operating-system detection, random numbers, free local ports and a
 * reversible byte scrambling. getOs reads the os.name system property once and caches the result
 * in cachedOs; isLinux, isMac, isPosix and isWindows all go through it. scramble and unscramble
 * wrap scrambleUnscrambleBytes, converting between text, UTF-8 bytes and hex via ConversionUtils.
 * Because the XOR step is its own inverse, unscramble(scramble(t, k), k) returns t.
 */
package solrafen.frameworks.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Miscellaneous functions that couldn't fit elsewhere. 
 *
 */
public class MiscUtils {
    public enum Os {
        LINUX("Linux"),
        MAC("Mac"),
        @Deprecated UNKNOWN("Unknown"),
        WINDOWS("Windows");
        
        /**
         * Matching the substring indows catches both Windows and windows. Mac or mac is checked
         * next, and every other name maps to LINUX, so UNKNOWN is never returned here.
         */
        public static Os fromString(String name) {
            Os os;
            if (name.contains("indows")) {
                os = WINDOWS;
            } else if (name.contains("Mac") || name.contains("mac")) {
                os = MAC;
            } else {
                os = LINUX;
            }
            LOGGER.debug("Detected OS: " + os + " (" + name + ")");
            return os;
        }
        
        public String name;
        Os(String name) {
            this.name = name;
        }
        
        public String toString() {
            return name;
        }
    }

    /**
     * Null until the first getOs call; because it is public, assigning it overrides detection for
     * every caller.
     */
    public static Os cachedOs = null;
	static final String ENCODING ="UTF-8";

	public static final Logger LOGGER = LoggerFactory.getLogger(MiscUtils.class);
	
    /**
     * Seeded from the clock when the class loads.
     */
    private final static Random numGen = new Random(System.currentTimeMillis());

    /**
	 * 
	 * @return random number
	 */
	public static int genRandNum() {
	    return Math.abs(numGen.nextInt());
	}
	
    public static Os getOs() {
        if (cachedOs == null) {
            cachedOs = Os.fromString(System.getProperty("os.name"));
        }
        return cachedOs;
    }
    
	public static int getRandomPort() {
	    // Picks a port from the minimum up to one below the maximum, since Math.random() stays
	    // below 1 and the cast truncates. It then tries to bind a socket to that port on the
	    // loopback address. Try-with-resources closes the socket, and the loop retries with no
	    // limit until a bind succeeds.
	    while (true) {
	        int port = (int)(Constants.PORT_EPHEMERAL_MIN
	                + (Math.random() * (Constants.PORT_EPHEMERAL_MAX - Constants.PORT_EPHEMERAL_MIN))); // possible dynamic port
	        
	        try (Socket socket = new Socket()) {
	            socket.bind(new InetSocketAddress("127.0.0.1", port));
	            return port;
	        } catch (IOException e) {
	            //If this port is not available try another one 
	        }
	    }
	}
	
	public static boolean isLinux() {
        if (getOs() == Os.LINUX) {
            return true;
        } else {
            return false;
        }
	}

	public static boolean isMac() {
        if (getOs() == Os.MAC) {
            return true;
        } else {
            return false;
        }
	}

	public static boolean isPosix() {
        return (isLinux() || isMac());
	}

	public static boolean isWindows() {
        if (getOs() == Os.WINDOWS) {
            return true;
        } else {
            return false;
        }
	}

	/**
	 * @param unscrambled - raw text
	 * @param key - scramble key
	 * @return scrambled text as hex
	 */
    public static String scramble(String unscrambled, String key) {
        try {
            // The XORed bytes need not be valid UTF-8, so they are returned as hex text.
            return ConversionUtils.toHex(scrambleUnscrambleBytes(unscrambled.getBytes(ENCODING), key));
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
            throw new Error(e); // This should never happen - all Java VM's support UTF-8
        }
    }

    /*
     * scramble/unscramble
     */
    public static byte[] scrambleUnscrambleBytes(byte[] pass, String key) {
        //if there is no company key use this one
        byte[] s;
        // An empty key falls back to fixed default key bytes, so the modulo in the loop never uses
        // a zero length.
        if (key.length() == 0) {
            try {
                s = "DEFAULT_SCRAMBLE_KEY".getBytes(ENCODING);
            } catch(Exception e){
                LOGGER.error(e.getLocalizedMessage(), e);
                throw new Error(e); // This should never happen - all Java VM's support UTF-8
            }
        }
        else {
            try {
                s = key.getBytes(ENCODING);
            } catch(Exception e){
                LOGGER.error(e.getLocalizedMessage(), e);
                throw new Error(e); // This should never happen - all Java VM's support UTF-8
            }
        }
        byte [] r = new byte[pass.length]; 
        for (int i = 0; i < pass.length; i++) {
            // Each byte is XORed with the key byte at i modulo the key length, repeating the key;
            // with a 3-byte key, byte 5 uses key byte 2. The output is as long as the input, and
            // applying the same key again restores the input.
            r[i] = (byte) (pass[i] ^ s[i % s.length]);
        }
        return r;
    }

    public static String unscramble(String scrambled, String key) {
        try {
            // The hex is decoded to bytes first, then XORed with the same key and read back as
            // UTF-8.
            return new String(scrambleUnscrambleBytes(ConversionUtils.toBytesFromHex(scrambled), key), ENCODING);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
            throw new Error(e); // This should never happen - all Java VM's support UTF-8
        }
    }
}
