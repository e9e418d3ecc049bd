/*
 * Maps the JVM's os.name and os.arch properties to the path of an ascp binary under ascpRoot/bin.
 * It returns null for a null root or an unmatched OS.
 */
package com.valrinex.util;

public class Platform {
  /**
   * Returns path to ascp executable on platform where the app is running
   * @param ascpRoot path to 'ascp' root folder
   * @return path
   */
  public static String ascpEmbeddedPath(String ascpRoot) {
    if (ascpRoot == null) {
      return null;
    }
    String path = null;
    String suffix = "/bin";
    String name = System.getProperty("os.name").toLowerCase();
    String arch = System.getProperty("os.arch").toLowerCase();
    // OS names are tested in this order, and the first substring match decides the folder.
    if (name.contains("bsd")) {
      if (arch.contains("64")) {
        path = ascpRoot + suffix + "/bsd-64";
      } else {
        path = ascpRoot + suffix + "/bsd-32";
      }
    } else if (name.contains("linux")) {
      if (arch.contains("64")) {
        path = ascpRoot + suffix + "/linux-64";
      } else {
        path = ascpRoot + suffix + "/linux-32";
      }
    } else if (name.contains("mac")) {
      // An arch containing "86", such as x86_64, selects mac-intel. Any other arch selects
      // mac-ppc.
      if (arch.contains("86")) {
        path = ascpRoot + suffix + "/mac-intel";
      } else {
        path = ascpRoot + suffix + "/mac-ppc";
      }
    } else if (name.contains("solaris")) {
      if (arch.contains("86")) {
        path = ascpRoot + suffix + "/solaris-x86";
      } else {
        path = ascpRoot + suffix + "/solaris-sparc";
      }
    } else if (name.contains("win")) {
      // Windows always maps to windows-32, whatever the arch.
      path = ascpRoot + suffix + "/windows-32";
    } else {
      return null;
    }
    // Example: root "/opt/ascp" on Linux amd64 gives "/opt/ascp/bin/linux-64/ascp".
    return path + "/ascp";
  }
}
