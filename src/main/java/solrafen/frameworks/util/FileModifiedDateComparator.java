package solrafen.frameworks.util;

import java.util.Comparator;

/** Comparator used to sort file modified dates. */
public interface FileModifiedDateComparator extends Comparator<FileModifiedDate> {
}
