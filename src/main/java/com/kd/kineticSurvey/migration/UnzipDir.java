package com.kd.kineticSurvey.migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a template export into a folder, as a template import does.
 */
public class UnzipDir {
  private UnzipDir() {
  }

  /**
   * Extracts every entry of the zip file under destDir, creating folders as needed and replacing
   * existing files. An entry whose path would lead outside destDir is refused. Errors are thrown
   * unchecked (the import wraps the call in no handler of its own).
   */
  public static void unzipDir(String zipFilePath, String destDir) {
    File dest = new File(destDir);
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFilePath))) {
      // The trailing separator stops a sibling folder such as destDir + "2" from passing the
      // prefix test.
      String destPath = dest.getCanonicalPath() + File.separator;
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        File target = new File(dest, entry.getName());
        // Canonical paths resolve ".." and links, so an entry such as ../x is refused before it is
        // written. Entries extracted earlier stay on disk.
        if (!target.getCanonicalPath().startsWith(destPath)) {
          throw new IOException("The zip entry " + entry.getName() + " is outside the target folder.");
        }
        if (entry.isDirectory()) {
          target.mkdirs();
        } else {
          // A zip may omit folder entries, so parents are created for every file.
          target.getParentFile().mkdirs();
          // Copies only the bytes of the current entry.
          Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        in.closeEntry();
      }
    } catch (IOException e) {
      throw new RuntimeException("Unable to unzip " + zipFilePath + " to " + destDir + ": " + e.getMessage(), e);
    }
  }
}
