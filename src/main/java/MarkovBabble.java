import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

// Program to generate babbling text based on Markov chains
// Input: normal txt file
// Writes to [filename].out.txt

public class MarkovBabble {

  public static void main(String[] args) throws Exception {

    String dirString = null;

    File dir = new File(".");

    try {
      dirString = dir.getCanonicalPath();
    } catch (Exception e) {}

    // look-and-feel window decorations
    JFrame.setDefaultLookAndFeelDecorated(true);
    JDialog.setDefaultLookAndFeelDecorated(true);

    // file selection
    JFileChooser chooser = new JFileChooser(dirString);
    TextFileFilter filter = new TextFileFilter();
    chooser.setFileFilter(filter);

    File file = null;

    int val = chooser.showOpenDialog(null);

    if (val == JFileChooser.APPROVE_OPTION) {

      file = chooser.getSelectedFile();

      if (file == null) {
        return;
      }

      String filePath = file.getCanonicalPath();
      // Drops the last four characters, assuming a ".txt" extension: "/a/notes.txt" becomes
      // "/a/notes", so output goes to "/a/notes.out.txt".
      filePath = filePath.substring(0, filePath.length() - 4);

      Integer order = (Integer) JOptionPane.showInputDialog(
          null,
          "Markov order:",
          "Input",
          JOptionPane.QUESTION_MESSAGE,
          null,
          new Integer[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
          3);

      if (order == null) {
        return;
      }

      String lengthstr = JOptionPane.showInputDialog(
          null,
          "Length of output (0-100000):");

      if (lengthstr == null || lengthstr.equals("")) {
        return;
      }

      int length = -1;
      try {
        length = Integer.parseInt(lengthstr);
      } catch (Exception e) {}
      if (length < 0 || length > 100000) {
        JOptionPane.showMessageDialog(
            null,
            "Invalid input.",
            "Oops!",
            JOptionPane.ERROR_MESSAGE);
        return;
      }

      // begin slurp
      Scanner scan = new Scanner(file);
      ArrayList<String> wordList = new ArrayList<String>();
      while (scan.hasNextLine()) {
        String s = scan.nextLine();
        String[] words = s.split("(\\s)+");
        for (String word : words) {
          if (word.length() > 0) {
            // The trailing space keeps concatenated keys word-separated and spaces the printed
            // output.
            wordList.add(word + " ");
          }
        }
      }
      scan.close();

      if (wordList.isEmpty()) {
        JOptionPane.showMessageDialog(
            null,
            "Invalid input.",
            "Oops!",
            JOptionPane.ERROR_MESSAGE);
        return;
      }

      TreeMap<String, TreeMap<String, Integer>> freqMaps = new TreeMap<String, TreeMap<String, Integer>>();
      TreeMap<String, Integer> totalMap = new TreeMap<String, Integer>();

      for (int i = 0; i < wordList.size(); i++) {
        String s = "";
        // Each key is the order-1 words before the predicted word, so order 3 maps two-word
        // contexts to the third word; orders 0 and 1 use the empty key, so each word counts once.
        // Indices wrap past either end, treating the text as circular, so every context met while
        // generating has at least one successor.
        for (int j = 0; j < order - 1; j++) {
          s += wordList.get((i + j) % wordList.size());
        }
        String nextWord = wordList.get(Math.floorMod(i + order - 1, wordList.size()));

        if (!freqMaps.containsKey(s)) {
          freqMaps.put(s, new TreeMap<String, Integer>());
          totalMap.put(s, 0);
        }

        TreeMap<String, Integer> freqMap = freqMaps.get(s);
        if (freqMap.containsKey(nextWord)) {
          freqMap.put(nextWord, freqMap.get(nextWord) + 1);
        } else {
          freqMap.put(nextWord, 1);
        }
        totalMap.put(s, totalMap.get(s) + 1);
      }

      PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(new File(filePath + ".out.txt"))));
      ArrayList<String> prevStrings = new ArrayList<String>();

      // print out order word cache, wrapping as the keys do when the text is shorter
      for (int i = 0; i < order - 1; i++) {
        prevStrings.add(wordList.get(i % wordList.size()));
        writer.print(wordList.get(i % wordList.size()));
      }

      for (int i = 0; i < length; i++) {
        String prev = "";
        for (int j = 0; j < prevStrings.size(); j++) {
          prev += prevStrings.get(j);
        }
        int total = totalMap.get(prev);
        TreeMap<String, Integer> freqMap = freqMaps.get(prev);
        Set<String> keys = freqMap.keySet();
        Collection<Integer> values = freqMap.values();
        Iterator<String> keyIterator = keys.iterator();
        Iterator<Integer> valIterator = values.iterator();
        // randIndex lies in 1..total; subtracting counts in key order picks each word with
        // probability count/total. With counts a=2 and b=1, values 1-2 pick a and 3 picks b.
        int randIndex = (int)(Math.random() * total) + 1;
        String nextWord = null;
        while (keyIterator.hasNext()) {
          nextWord = keyIterator.next();
          randIndex -= valIterator.next();
          if (randIndex <= 0) {
            break;
          }
        }
        writer.print(nextWord);
        // Slides the window, adding the newest word and dropping the oldest, so it keeps order-1
        // words; an empty window (orders 0 and 1) stays empty.
        prevStrings.add(nextWord);
        prevStrings.remove(0);
      }
      writer.close();
      JOptionPane.showMessageDialog(
          null,
          "Output to " + filePath + ".out.txt",
          "Success!",
          JOptionPane.INFORMATION_MESSAGE);
    }
  }
}
