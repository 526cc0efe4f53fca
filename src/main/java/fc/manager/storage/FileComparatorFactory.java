/*
 * Builds the comparator that orders file listings, based on preferences. An optional folders-first
 * rule comes first, followed by one sort key (size, date, type or name) in ascending or descending
 * order. The rules are chained so each later one only breaks ties left by the earlier ones.
 * IFileComparator supplies the single rules: each descending variant negates its ascending one,
 * and TYPE falls back to natural name order when extensions match.
 */
package fc.manager.storage;

import android.content.Context;

import fc.manager.utils.Prefs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class FileComparatorFactory {

    private FileComparatorFactory() {}

    public static Comparator<IFile> getFileComparator(Context context, String path) {

        // Folders-first is a single global setting, while the sort order and sort key are read per
        // path.
        boolean listFoldersFirst = Prefs.listFoldersFirst(context);
        boolean isAscending = Prefs.isAscendingOrder(context, path);
        int sortBy = Prefs.getSortBy(context, path);
        ArrayList<IFileComparator> ifc = new ArrayList<>();

        // Placed first in the chain, folders-first overrides the chosen key; folders and files are
        // then each sorted by that key.
        if (listFoldersFirst) {
            ifc.add(IFileComparator.DIRECTORY);
        }

        // 1 = size, 2 = date, 3 = type, anything else = name
        switch (sortBy) {
            case 1:
                if (isAscending) {
                    ifc.add(IFileComparator.SIZE);
                } else {
                    ifc.add(IFileComparator.SIZE_REVERSE);
                }
                break;
            case 3:
                if (isAscending) {
                    ifc.add(IFileComparator.TYPE);
                } else {
                    ifc.add(IFileComparator.TYPE_REVERSE);
                }
                break;
            case 2:
                if (isAscending) {
                    ifc.add(IFileComparator.LAST_MODIFIED);
                } else {
                    ifc.add(IFileComparator.LAST_MODIFIED_REVERSE);
                }
                break;
            default:
                if (isAscending) {
                    ifc.add(IFileComparator.ALPHA_NUM);
                } else {
                    ifc.add(IFileComparator.ALPHA_NUM_REVERSE);
                }
                break;
        }

        return buildChainedComparator(ifc.toArray(new IFileComparator[ifc.size()]));
    }

    /**
     * Returns the first nonzero result in the given order, or 0 only when every option ties. With
     * DIRECTORY first, a folder compared with a file returns -1 before its size is ever checked.
     */
    private static Comparator<IFile> buildChainedComparator(final IFileComparator...multipleOptions) {
        return new Comparator<IFile>() {
            public int compare(IFile o1, IFile o2) {
                for (IFileComparator option : multipleOptions) {
                    int result = option.compare(o1, o2);
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }

    public enum IFileComparator implements Comparator<IFile> {

        DIRECTORY {
            public int compare(final IFile o1, final IFile o2) {
                // A folder sorts before a file; two folders, or two files, tie.
                return (o1.isDirectory() && !o2.isDirectory()) ? -1 : (!o1.isDirectory() && o2.isDirectory()) ? 1 : 0;
            }
        },

        SIZE {
            public int compare(final IFile o1, final IFile o2) {
                return (o1.length() < o2.length()) ? -1 : (o1.length() > o2.length()) ? 1 : 0;
            }
        },

        SIZE_REVERSE {
            public int compare(final IFile o1, final IFile o2) {
                // Negation flips the order but keeps ties as ties, so later chained options still
                // apply.
                return -1 * SIZE.compare(o1, o2);
            }
        },

        TYPE {
            public int compare(final IFile o1, final IFile o2) {
                // Extensions are compared case-insensitively, and equal extensions fall back to
                // name order. TYPE_REVERSE negates the whole result, so names then descend too.
                int res = o1.getFileExtension().compareToIgnoreCase(o2.getFileExtension());
                if (res == 0) {
                    res = ALPHA_NUM.compare(o1, o2);
                }
                return res;
            }
        },

        TYPE_REVERSE {
            public int compare(final IFile o1, final IFile o2) {
                return -1 * TYPE.compare(o1, o2);
            }
        },

        LAST_MODIFIED {
            public int compare(final IFile o1, final IFile o2) {
                return (o1.lastModified() < o2.lastModified()) ? -1 : (o1.lastModified() > o2.lastModified()) ? 1 : 0;
            }
        },

        LAST_MODIFIED_REVERSE {
            public int compare(final IFile o1, final IFile o2) {
                return -1 * LAST_MODIFIED.compare(o1, o2);
            }
        },

        /**
         * Natural name order: runs of digits compare by numeric value and other runs compare as
         * text, so "file9" sorts before "file10".
         */
        ALPHA_NUM {
            private final boolean isDigit(final char ch) {
                return ch >= '0' && ch <= '9';
            }

            // Returns the longest run starting at marker that is either all digits or all
            // non-digits, depending on the first character; marker must be below slength. On
            // "img12b", marker 0 gives "img" and marker 3 gives "12".
            private final String getChunk(final String s, final int slength,
                                          int marker) {
                StringBuilder chunk = new StringBuilder();
                char c = s.charAt(marker);
                chunk.append(c);
                marker++;
                if (isDigit(c)) {
                    while (marker < slength) {
                        c = s.charAt(marker);
                        if (!isDigit(c)) {
                            break;
                        }
                        chunk.append(c);
                        marker++;
                    }
                } else {
                    while (marker < slength) {
                        c = s.charAt(marker);
                        if (isDigit(c)) {
                            break;
                        }
                        chunk.append(c);
                        marker++;
                    }
                }
                return chunk.toString();
            }

            @Override
            public int compare(IFile file1, IFile file2) {
                // A null file is treated as equal to anything.
                if (file1 == null || file2 == null) {
                    return 0;
                }

                // Lowercasing with Locale.US makes the order ignore case and stay the same on
                // every device locale.
                String s1 = file1.getName().toLowerCase(Locale.US), s2 = file2.getName().toLowerCase(Locale.US);
                int thisMarker = 0;
                int thatMarker = 0;
                int s1Length = s1.length();
                int s2Length = s2.length();

                while (thisMarker < s1Length && thatMarker < s2Length) {
                    String thisChunk = getChunk(s1, s1Length, thisMarker);
                    thisMarker += thisChunk.length();

                    String thatChunk = getChunk(s2, s2Length, thatMarker);
                    thatMarker += thatChunk.length();

                    // If both chunks contain numeric characters, sort them
                    // numerically
                    int result;
                    // Two digit runs compare by length first, then by the first differing digit.
                    // "9" against "10" gives 1-2 = -1, so file9 comes first. Leading zeros add
                    // length, so "007" sorts after "10".
                    if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                        int thisChunkLength = thisChunk.length();
                        result = thisChunkLength - thatChunk.length();

                        if (result == 0) {
                            for (int i = 0; i < thisChunkLength; i++) {
                                result = thisChunk.charAt(i) - thatChunk.charAt(i);
                                if (result != 0) {
                                    return result;
                                }
                            }
                        }
                    } else {
                        // Text runs, or a text run against a digit run, use plain String order on
                        // the lowercased chunks.
                        result = thisChunk.compareTo(thatChunk);
                    }
                    if (result != 0) {
                        return result;
                    }
                }

                // Reached when one name's chunks are a prefix of the other's, so the shorter name
                // comes first: "a" before "a1". Equal lengths here mean equal names.
                return s1Length - s2Length;
            }
        },

        ALPHA_NUM_REVERSE {
            public int compare(final IFile o1, final IFile o2) {
                // Negates the natural order, so names descend while equal names still tie.
                return -1 * ALPHA_NUM.compare(o1, o2);
            }
        }
    }
}
