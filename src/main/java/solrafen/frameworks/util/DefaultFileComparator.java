package solrafen.frameworks.util;

import java.io.File;

/** Default comparator to be used for files. */
class DefaultFileComparator implements FileComparator {

    /** Puts directories first, then orders by file name.
     * @see FileComparator#compare(Object, Object)
     */
    public int compare(final File pFile1, final File pFile2) {

        // Directories sort before files; two of the same kind fall through to a case-sensitive
        // name comparison.
        if (pFile1.isDirectory() && !pFile2.isDirectory()) {
            return -1;
        } else if (!pFile1.isDirectory() && pFile2.isDirectory()) {
            return 1;
        }

        return pFile1.getName().compareTo(pFile2.getName());
    }
}
