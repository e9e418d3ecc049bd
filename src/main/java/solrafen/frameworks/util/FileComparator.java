package solrafen.frameworks.util;

import java.io.File;
import java.util.Comparator;

/** Comparator used to sort files. */
public interface FileComparator extends Comparator<File> {
}
