package solrafen.frameworks.util;

import java.io.File;

/** Attributes of a file (or directory), including whether it is readable and
 * writeable, and whether it is a directory or a file.
 */
public class FileAttributes implements Comparable<FileAttributes> {
    /**
     * Flags are read once at construction; later changes to the file are not seen.
     */
    @SuppressWarnings("PMD.ShortVariable")
    private final boolean
        mCanRead,
        mCanWrite,
        mDirectory;

    /** The textual value of the file attributes.  It is pre-calculated for easier
     * display.
     */
    private final String mDescription;


    /** Creates a set of file attributes for the given file.
     * @param pFile File whose attributes should be stored.
     */
    public FileAttributes(final File pFile) {

        mDirectory = pFile.isDirectory();
        mCanRead = pFile.canRead();
        mCanWrite = pFile.canWrite();

        // Must run after the flags are set, since the description is built from them.
        mDescription = updateDescription(pFile);

    }

    /** Compares two FileAttributes objects.  Returns negative if
     * this file has directory attribute and the other does not.
     * Returns positive if the other file has directory attribute and
     * this one does not.  Otherwise returns the compareTo result
     * of their attribute descriptions.
     * @param pFileAttributes The FileAttributes object to compare.  Must not be null.
     * @return the directory ordering, or the result of the compareTo method of the two objects' descriptions.
     */
    public int compareTo(final FileAttributes pFileAttributes) {

        // Directories sort before files regardless of description.
        if ((this.mDirectory) && (!pFileAttributes.isDirectory())) {
            return -1;
        } else if ((!this.mDirectory) && (pFileAttributes.isDirectory())) {
            return 1;
        }

        // The toString method returns the value we'll be displaying, and thus it makes sense to use it for comparison.
        return this.toString().compareTo(pFileAttributes.toString());
    }

    /** Returns true if the file is readable.
     * @return {@code true} if the file can be read.
     */
    public boolean isCanRead() {
        return mCanRead;
    }

    /** Returns true if the file is writeable.
     * @return {@code true} if the file can be written.
     */
    public boolean isCanWrite() {
        return mCanWrite;
    }

    /** Returns true if the file is a directory.
     * @return {@code true} if the file is a directory.
     */
    public boolean isDirectory() {
        return mDirectory;
    }


    /** Returns the description of the file.
     * @return Pre-calculated description of the file permissions.
     * This is calculated when the object is created.
     */
    public String toString() {
        return mDescription;
    }

    /** Returns the description of the file permissions.
     *  @param file The file from which to get the permissions.
     * @return textual representation of the file
     */
    protected String updateDescription(final File file) {

        String result = "";

        // Gives two characters, e.g. "rw" or "r-"; the directory flag is not included.
        result += mCanRead ? "r" : "-";
        result += mCanWrite ? "w" : "-";

        return result;
    }

}
