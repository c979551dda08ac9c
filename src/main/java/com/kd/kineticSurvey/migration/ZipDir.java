package com.kd.kineticSurvey.migration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder, as a template export does with its export folder.
 */
public class ZipDir {
  private ZipDir() {
  }

  /**
   * Writes every file under sourceDir (recursively) into a new zip file, named by its path
   * relative to sourceDir (so the folder itself is not a level of the zip), and returns the zip.
   */
  public static File zipDir(String zipFilePath, String sourceDir) throws IOException {
    File zipFile = new File(zipFilePath);
    File source = new File(sourceDir);
    // Closing the stream writes the zip's central directory, and the file is only complete after
    // that.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
      addFolder(out, source, "");
    }
    return zipFile;
  }

  private static void addFolder(ZipOutputStream out, File folder, String prefix) throws IOException {
    // listFiles returns null when the folder cannot be read or is no folder. Failing here keeps it
    // from being zipped as if it were empty.
    File[] files = folder.listFiles();
    if (files == null) {
      throw new IOException("Unable to list the folder " + folder.getPath());
    }
    for (File file : files) {
      // For example, file b.txt in folder a becomes the entry "a/b.txt".
      String name = prefix + file.getName();
      if (file.isDirectory()) {
        // A name ending in "/" marks a folder entry, which keeps empty folders in the zip.
        out.putNextEntry(new ZipEntry(name + "/"));
        out.closeEntry();
        addFolder(out, file, name + "/");
      } else {
        out.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), out);
        out.closeEntry();
      }
    }
  }
}
