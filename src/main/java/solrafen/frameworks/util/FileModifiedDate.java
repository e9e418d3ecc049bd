package solrafen.frameworks.util;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class FileModifiedDate implements Comparable<FileModifiedDate> {
    /**
     * Shared by all instances and not synchronized; DateFormat is not thread-safe, so concurrent
     * formatting needs external care.
     */
    private static DateFormat sDateFormat;

    static {
        // Short date and time in the default locale, read when each description is built.
        sDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    }

    /** Gets the global date format used to display modified dates for files.
     * @return The global date format used to display file-modified dates.
     */
    public static DateFormat getDateFormat() {
        return sDateFormat;
    }

    /** Sets the global date format used to display modified dates for files.
     * @param pDateFormat The global date format used to display file-modified dates. <em>Must not be null.</em>
     */
    public static void setDateFormat(final DateFormat pDateFormat) {
        sDateFormat = pDateFormat;
    }

    private final boolean mDirectory;
    private final Date mLastModifiedDate;

    private String mDescription;

    /** Creates a file date description for the given file.
     * @param pFile File whose date attributes should be stored.
     */
    public FileModifiedDate(final File pFile) {

        mDirectory = pFile.isDirectory();
        // A zero result, which File returns for a missing file or an I/O error, is treated as no
        // date.
        if (pFile.lastModified() > 0) {
            mLastModifiedDate = new Date(pFile.lastModified());
        } else {
            mLastModifiedDate = null;
        }
        // The description uses the date format current at construction; a later setDateFormat does
        // not change it.
        updateDescription();
    }

    /** Compares two FileModifiedDate objects.  Returns negative if
     * this file has an earlier modified date than the other.
     * Returns positive if this file has a later modified date. Folders are always sorted before files.
     * @param pFileModifiedDate The FileModifiedDate object to compare.
     * @return negative if this file was modified before the other one or only this one has no
     * modified date; 0 if they have the same modified date or both have none; positive if this
     * file was modified after the other one or only the other one has no modified date.
     */
    public int compareTo(final FileModifiedDate pFileModifiedDate) {

        // Directories always get sorted first.
        if (mDirectory && !pFileModifiedDate.isDirectory()) {
            return -1;
        } else if (!mDirectory && pFileModifiedDate.isDirectory()) {
            return 1;
        }

        // A missing date sorts before any real date; two missing dates compare equal.
        if (mLastModifiedDate == null) {
            if (pFileModifiedDate.getLastModifiedDate() == null) {
                return 0;
            } else {
                return -1;
            }
        } else if (pFileModifiedDate.getLastModifiedDate() == null) {
            return 1;
        } else {
            return this.mLastModifiedDate.compareTo(pFileModifiedDate.getLastModifiedDate());
        }
    }

    /** @return Gets the modified date of the file. */
    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    /** Returns true if the file is a directory.
     * @return {@code true} if the file is a directory.
     */
    public boolean isDirectory() {
        return mDirectory;
    }

    /** Returns the description of the file.
     * @return Pre-calculated description of the file's modified date.
     * This is calculated when the object is created.
     */
    @Override
    public String toString() {
        return mDescription;
    }

    /** Updates the description of the file's modified date.
     */
    private void updateDescription() {

        if (mLastModifiedDate == null) {
            // Empty text stands for a missing date, so toString never returns null.
            mDescription = "";
        } else {
            mDescription = sDateFormat.format(mLastModifiedDate);
        }
    }
}
