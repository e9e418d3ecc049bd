package solrafen.frameworks.util;

import java.util.Comparator;

/** Comparator used to sort file attributes. */
public interface FileAttributesComparator extends Comparator<FileAttributes> {
}
