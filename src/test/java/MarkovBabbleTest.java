/*
 * Each test starts MarkovBabble.main on a fresh thread, then works its file chooser and option
 * panes from the test thread through the event dispatch thread, and at the end joins that thread
 * and reads the file it wrote. The fields main and thrown are set by start and read by find and
 * finish. So start must come before any find, choose or answer, and finish only after the last
 * dialog is answered. Output is expected beside the input, as in.out.txt in the temporary folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs MarkovBabble.main on a thread of its own and answers its real dialogs.
public class MarkovBabbleTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Thread main;
  /**
   * Set on the background thread when main throws. find and finish rethrow it on the test thread,
   * so the real failure shows instead of a timeout.
   */
  private Throwable thrown;

  // A failed test leaves its dialog open: close it, so that the next test starts clean.
  @After
  public void closeDialogs() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      for (Window window : Window.getWindows()) {
        window.dispose();
      }
    });
  }

  @Test
  public void choosingAFileUsesTheTextFilterAndCancelEndsQuietly() throws Throwable {
    File in = write("a b c");
    start();
    JFileChooser chooser = find(JFileChooser.class);
    // Both sides are canonical, so "." matches the chooser's resolved directory.
    assertEquals(new File(".").getCanonicalFile(), chooser.getCurrentDirectory());
    FileFilter filter = chooser.getFileFilter();
    // Directories pass the filter, and the extension test ignores case: .TXT passes, .md does not.
    assertTrue(filter.accept(tmp.getRoot()));
    assertTrue(filter.accept(new File("notes.TXT")));
    assertFalse(filter.accept(new File("notes.md")));
    assertEquals("Text files", filter.getDescription());
    SwingUtilities.invokeAndWait(() -> {
      chooser.setSelectedFile(in);
      // A file is selected before cancelling, to show that selection alone does not count: main
      // must end without writing.
      chooser.cancelSelection();
    });
    finish();
    assertFalse(output().exists());
  }

  @Test
  public void generatingWritesTheFirstWordsThenTheChainAndSaysWhere() throws Throwable {
    // Each three-word prefix in this six-word text has one follower, so the result is fixed. After
    // f the chain wraps back to a.
    assertEquals("a b c d e f a ", babble("a b c\nd e f\n", 3, "5"));
  }

  @Test
  public void orderZeroDrawsLengthWordsOfTheText() throws Throwable {
    String text = "the cat sat on the mat\nand the dog sat on the log\n";
    // Order zero gives a random result, so only the word count and membership in the text are
    // checked.
    String[] words = babble(text, 0, "10").split(" ");
    assertEquals(10, words.length);
    for (String word : words) {
      assertTrue(word, Arrays.asList(text.split("\\s")).contains(word));
    }
  }

  @Test
  public void aTextShorterThanTheOrderIsReadAsCircular() throws Throwable {
    assertEquals("two words two words two words two words two words ", babble("two words\n", 6, "5"));
  }

  @Test
  public void aBadLengthGetsOopsAndNoFile() throws Throwable {
    // One length is not a number and the other is over the limit. Each round overwrites the same
    // in.txt.
    for (String length : new String[] {"abc", "100001"}) {
      JOptionPane oops = run(write("a b c"), 3, length);
      assertEquals("Oops!", title(oops));
      assertEquals("Invalid input.", oops.getMessage());
      answer(oops, null);
      finish();
      assertFalse(output().exists());
    }
  }

  @Test
  public void aCancelledOrderOrLengthEndsQuietly() throws Throwable {
    start();
    choose(write("a b c"));
    // A null input value stands for cancelling the order prompt. The second run gives order 3 and
    // then cancels the length prompt.
    answer(find(JOptionPane.class), null);
    finish();
    start();
    choose(write("a b c"));
    answer(find(JOptionPane.class), 3);
    answer(find(JOptionPane.class), null);
    finish();
    assertFalse(output().exists());
  }

  private String babble(String text, int order, String length) throws Throwable {
    JOptionPane done = run(write(text), order, length);
    assertEquals("Success!", title(done));
    assertEquals("Output to " + output().getCanonicalPath(), done.getMessage());
    answer(done, null);
    finish();
    return new String(Files.readAllBytes(output().toPath()));
  }

  // Chooses the file, answers the order and length, and returns the last dialog's pane.
  private JOptionPane run(File in, int order, String length) throws Throwable {
    start();
    choose(in);
    JOptionPane orders = find(JOptionPane.class);
    // The order prompt offers 3 as its default, which is compared as a boxed Integer.
    assertEquals(3, orders.getInitialSelectionValue());
    answer(orders, order);
    answer(find(JOptionPane.class), length);
    return find(JOptionPane.class);
  }

  private File write(String text) throws Exception {
    // The input name is always the same, so output() can always name in.out.txt.
    File in = new File(tmp.getRoot(), "in.txt");
    Files.write(in.toPath(), text.getBytes());
    return in;
  }

  private File output() {
    return new File(tmp.getRoot(), "in.out.txt");
  }

  private void start() {
    thrown = null;
    main = new Thread(() -> {
      try {
        MarkovBabble.main(new String[0]);
      } catch (Throwable e) {
        thrown = e;
      }
    });
    main.start();
  }

  private void finish() throws Throwable {
    // Join first, so an exception from main is rethrown before the liveness check.
    main.join(10000);
    if (thrown != null) {
      throw thrown;
    }
    assertFalse("main still waits on a dialog", main.isAlive());
  }

  private void choose(File file) throws Throwable {
    JFileChooser chooser = find(JFileChooser.class);
    SwingUtilities.invokeAndWait(() -> {
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
  }

  private static void answer(JOptionPane pane, Object input) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      // Setting the value closes the dialog, and main then reads the input, so the input must be
      // set first.
      pane.setInputValue(input);
      pane.setValue(JOptionPane.OK_OPTION);
    });
  }

  private static String title(Component c) {
    return ((Dialog) SwingUtilities.getWindowAncestor(c)).getTitle();
  }

  // Waits for a showing dialog whose content is a component of the given type.
  private <T extends Component> T find(Class<T> type) throws Throwable {
    // 500 tries of 20 ms each is about ten seconds.
    for (int tries = 0; tries < 500; tries++) {
      if (thrown != null) {
        throw thrown;
      }
      // A dialog answered before main waits in its modal loop hides, yet leaves main waiting.
      boolean waiting = main.getState() == Thread.State.WAITING
          && Arrays.toString(main.getStackTrace()).contains("WaitDispatchSupport.enter");
      for (Window window : Window.getWindows()) {
        if (waiting && window.isShowing() && window instanceof JDialog) {
          // The pane is taken as the first child of the dialog's content pane.
          Component content = ((JDialog) window).getContentPane().getComponent(0);
          if (type.isInstance(content)) {
            return type.cast(content);
          }
        }
      }
      Thread.sleep(20);
    }
    throw new AssertionError("no " + type.getSimpleName() + " is showing");
  }
}
