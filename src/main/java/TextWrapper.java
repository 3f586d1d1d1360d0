/*
 * Splits text into lines that each fit a pixel width in the given font, on a background thread.
 * The caller builds it, calls wrap once, since a thread can only be started once, then waits for
 * wrapping to become false before reading lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 *  
 * Class to wrap text.
 * 
 * Runs in it's own thread.
 *
 */
class TextWrapper implements Runnable {
  public TextWrapper(int width, Font font) {
    this.font = font;
    this.width = width;
    thread = new Thread(this); }
  Thread thread;
  Font font;
  int width;
  String text;
  boolean wrapping = true;
  public void wrap(String text) {
    this.text = text;
    thread.start(); }
  String[] lines;
  
  public void run() {
    while(thread != null) {
      String line;
      Vector strings = new Vector();
      while(text.length() > 0) {
        Thread.currentThread().yield();
        StringBuffer sb = new StringBuffer();
        // Grows the longest prefix of the remaining text whose rendered width stays within width.
        for(int i=0; i < text.length() && font.stringWidth(sb.toString() + text.charAt(i)) <= width; i++)
          sb.append(text.charAt(i));
        line = sb.toString();
        int idx = line.lastIndexOf(' ');
        // Backs up to the last space when the cut would split a word.
        if(idx > 0 && line.length() < text.length() && text.charAt(line.length()) != ' ') line = line.substring(0,idx);
        idx = line.indexOf("\r");
        if(idx > 0) 
          line = line.substring(0, idx);
        else
          if(idx == 0) line = " ";
        text = text.substring(line.length(), text.length());
        while(line.startsWith(" "))
          line = line.substring(1, line.length());
        strings.addElement(line); }
      lines = new String[strings.size()];
      strings.copyInto(lines);
      // Set only after lines is filled, so a reader that sees false gets the complete array.
      wrapping = false;
      thread = null; } } }
