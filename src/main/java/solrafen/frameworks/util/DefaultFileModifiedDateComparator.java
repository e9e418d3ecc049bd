package solrafen.frameworks.util;

/** Default comparator to be used for files. */
class DefaultFileModifiedDateComparator implements FileModifiedDateComparator {

    /** Puts directories first, then orders by modified date.
     * @see FileModifiedDate
     * @see FileModifiedDateComparator#compare(FileModifiedDate, FileModifiedDate)
     */
    public int compare(final FileModifiedDate pDate1, final FileModifiedDate pDate2) {

        // Delegates to FileModifiedDate.compareTo: directories first, then by date, missing dates
        // earliest.
        return pDate1.compareTo(pDate2);
    }
}
