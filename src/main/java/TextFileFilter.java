/*
 * Lets a Swing file chooser show only directories and files whose names end in .txt, in any letter
 * case.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

public class TextFileFilter extends FileFilter {

  @Override
  public boolean accept(File f) {
    String filename = f.getName();
    // Directories must pass so the user can still browse into folders.
    if (f.isDirectory() || filename.toLowerCase().endsWith(".txt")) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public String getDescription() {
    return "Text files";
  }
}
