package solrafen.frameworks.util;

/** Default comparator to be used for files. */
class DefaultFileAttributesComparator implements FileAttributesComparator {

    /** Puts directories first, then orders by the attribute description.
     * @see FileAttributes
     * @see FileAttributesComparator#compare(FileAttributes, FileAttributes)
     */
    public int compare(final FileAttributes pAttr1, final FileAttributes pAttr2) {

        // Delegates to FileAttributes.compareTo: directories first, then by description.
        return pAttr1.compareTo(pAttr2);
    }
}
