/*
 * Scans one directory and refills three caller-owned collections: the image files, those files
 * grouped by modification day, and a flat cell list for a three-column grid. Directories, files
 * with no extension and anything other than JPG, JPEG or PNG are dropped. Each day group becomes a
 * header row (the day key plus two empty-string fillers), then its files, then null padding up to
 * a full row.
 */
package app.gallery;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ImageScanner {

    /**
     * Day keys are zero-padded year/month/day, so comparing them as strings orders them as dates.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    public static void loadImages(String rootDir,
                                  List<File> files,
                                  Map<String, List<File>> groupedItems,
                                  List<Object> items) {

        // Clearing first means a missing or unlistable directory leaves all three collections
        // empty rather than stale.
        files.clear();
        items.clear();
        groupedItems.clear();

        File rootFile = new File(rootDir);

        File[] listFiles = rootFile.listFiles();

        if (listFiles == null) return;

        files.addAll(Arrays.asList(listFiles));

        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Compares lastModified values as decimal strings, second file against first, so
                // among timestamps of equal length the newer file comes first.
                return String.valueOf(o2.lastModified()).compareTo(String.valueOf(o1.lastModified()));
            }
        });

        int size = files.size();

        List<File> toDeleteFiles = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            File file = files.get(i);

            if (file.isDirectory()) {
                toDeleteFiles.add(file);
                continue;
            }

            String fileName = file.getName();
            int dotIndex = fileName.lastIndexOf(".");

            // files without an extension are not images
            if (dotIndex < 0) {
                toDeleteFiles.add(file);
                continue;
            }

            // The extension keeps its dot, e.g. '.jpeg' for 'a.b.jpeg', and is matched ignoring
            // case.
            String extension = fileName.substring(dotIndex, fileName.length());

            if ((extension.compareToIgnoreCase(".JPG") != 0)
                    && (extension.compareToIgnoreCase(".JPEG") != 0)
                    && (extension.compareToIgnoreCase(".PNG") != 0)) {

                toDeleteFiles.add(file);
                continue;
            }

            String lastModifiedDate = dateFormat.format(file.lastModified());

            if (groupedItems.containsKey(lastModifiedDate)) {
                groupedItems.get(lastModifiedDate).add(file);

            } else {
                List<File> tempFiles = new ArrayList<>();
                tempFiles.add(file);
                groupedItems.put(lastModifiedDate, tempFiles);
            }
        }

        // Rejected entries are removed after the loop, because removing them inside it would shift
        // indices against the fixed size.
        files.removeAll(toDeleteFiles);

        // fill the items list with special ordered items
        for (Map.Entry<String, List<File>> entry : groupedItems.entrySet()) {
            // add a header item
            items.add(entry.getKey());
            items.add("");
            items.add("");

            items.addAll(entry.getValue());

            // pad the last row of the group to three cells (intentional fall-through)
            switch (entry.getValue().size() % 3) {
                // One leftover file adds two nulls and two leftovers add one; for example, four
                // files fill two rows of three.
                case 1:
                    items.add(null);
                case 2:
                    items.add(null);
                default:
                    break;
            }
        }
    }
}
