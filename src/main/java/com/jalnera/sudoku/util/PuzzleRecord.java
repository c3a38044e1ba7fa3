/*
 * Holds one saved puzzle result (name, elapsed time, save time, help flag, pin flag and score) and
 * converts it to and from a dotted text form. Two orders are offered: BEST_FIRST for ranking, and
 * the natural order behind compareTo, which runs the other way. Equality and hashing rest on the
 * save time and elapsed time only. Static caches turn level keys into display labels, reading the
 * resources once per key.
 */
package com.jalnera.sudoku.util;

import android.content.Context;

import com.jalnera.sudoku.R;
import com.jalnera.sudoku.ui.MainActivity;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Stored as "name.elapsedTime.savedAt.helpUsed.pinned.score" by toString and parsed back by the
 * String constructor, so a name must not contain '.'. A record with help used is always built pinned.
 */
public final class PuzzleRecord implements Serializable, Comparable {
   private String name;
   private long elapsedTime;
   private Date savedAt;
   private boolean helpUsed;
   private boolean pinned;
   private int score;
   /**
    * Each cache maps a level key to its label and keeps the first value stored, so later changes
    * to resources or to fullScreenOverride do not alter cached entries.
    */
   private static HashMap<String, String> shortLabels = new HashMap<>();
   private static HashMap<String, String> labels = new HashMap<>();

   /**
    * Nulls go last and records without help come before those with help. Ties are ordered by
    * ascending elapsed time.
    */
   public static final Comparator<PuzzleRecord> BEST_FIRST = new Comparator() {
      @Override
      public int compare(Object a, Object b) {
         return compareRecords((PuzzleRecord)a, (PuzzleRecord)b);
      }

      // Example: an unhelped record of 5000 ms sorts before a helped one of 1000 ms, and two
      // unhelped ones of 3000 and 5000 ms keep that order.
      public int compareRecords(PuzzleRecord a, PuzzleRecord b) {
         if(a == null && b == null) {
            return 0;
         } else if(a == null && b != null) {
            return 1;
         } else if(a != null && b == null) {
            return -1;
         } else if(!a.helpUsed && b.helpUsed) {
            return -1;
         } else if(a.helpUsed && !b.helpUsed) {
            return 1;
         } else {
            return Long.compare(a.elapsedTime, b.elapsedTime);
         }
      }
   };

   @Override
   public int compareTo(Object another) {
      return compareByPriority((PuzzleRecord)another);
   }

   /**
    * Natural order is the reverse of BEST_FIRST on help: records with help first, then longer
    * times first.
    */
   public int compareByPriority(PuzzleRecord other) {
      // Example: for two unhelped records, 5000 ms compares below 3000 ms, so an ascending sort
      // puts the longer time first.
      if(!this.helpUsed && other.helpUsed) {
         return 1;
      } else if(this.helpUsed && !other.helpUsed) {
         return -1;
      } else {
         return Long.compare(other.elapsedTime, this.elapsedTime);
      }
   }

   @Override
   public int hashCode() {
      // The save time in milliseconds is cut to an int; records that are equal share savedAt and
      // so share this hash.
      return (int)savedAt.getTime();
   }

   @Override
   public boolean equals(final Object o) {
      // Name, help, pin and score play no part, so two records saved at the same instant with the
      // same time are equal even under different names.
      return !(o instanceof PuzzleRecord) ? false :
         (
            (this.savedAt.equals(((PuzzleRecord)o).savedAt))
            && (this.elapsedTime == (((PuzzleRecord)o).elapsedTime))
         );
   }

   public static final String getShortLabel(final Context context, final String level) {
      // level must not be null, since a cache miss calls level.equals; any key other than the four
      // known levels gets the custom puzzle label.
      String out = shortLabels.get(level);
      if(out == null) {
         if(level.equals("easy")) {
            out = context.getResources().getString(R.string.easy_lc);
         } else if(level.equals("medium")) {
            out = context.getResources().getString(R.string.medium_lc);
         } else if(level.equals("hard")) {
            out = context.getResources().getString(R.string.hard_lc);
         } else if(level.equals("very")) {
            out = context.getResources().getString(R.string.very_lc);
         } else {
            out = context.getResources().getString(R.string.custom_puzzle_lc);
         }
         // On small screens the short label is cut to its first four characters before it is
         // cached.
         if(MainActivity.fullScreenOverride && (out.length() > 4)) {
            out = out.substring(0, 4);
         }
         shortLabels.put(level, out);
      }
      return out;
   }

   public static final String getLabel(final Context context, final String level) {
      // Same lookup as getShortLabel, with the full-length strings and no truncation.
      String out = labels.get(level);
      if(out == null) {
         if(level.equals("easy")) {
            out = context.getResources().getString(R.string.easy);
         } else if(level.equals("medium")) {
            out = context.getResources().getString(R.string.medium);
         } else if(level.equals("hard")) {
            out = context.getResources().getString(R.string.hard);
         } else if(level.equals("very")) {
            out = context.getResources().getString(R.string.very);
         } else {
            out = context.getResources().getString(R.string.custom_puzzle);
         }
         labels.put(level, out);
      }
      return out;
   }

   public PuzzleRecord(String stringData) {
      // split takes a regex, so the dot is escaped. A four-field record such as "p.1000.2000.yes"
      // loads with help used and pinned, with score -1.
      String[] parts = stringData.split("\\.");
      // A fifth field of "yes" pins the record; a sixth field that is not an integer leaves the
      // score at -1.
      boolean pinned = parts.length >= 5 && parts[4].equals("yes");
      int score = -1;
      if(parts.length >= 6) {
         try {
            score = Integer.parseInt(parts[5]);
         } catch(NumberFormatException e) {

         }
      }
      // Fewer than four fields throw ArrayIndexOutOfBoundsException, and a non-numeric time or
      // save time throws NumberFormatException.
      this.name = parts[0];
      this.elapsedTime = Long.parseLong(parts[1]);
      this.savedAt = new Date(Long.parseLong(parts[2]));
      this.helpUsed = parts[3].equals("yes");
      // Help used forces the pin on, whatever the fifth field says.
      this.pinned = (pinned || this.helpUsed);
      this.score = score;
   }

   public PuzzleRecord(String name, long elapsedTime, boolean helpUsed, boolean pinned, int score) {
      // Stamps the record with the current time as its save time.
      this(name, elapsedTime, System.currentTimeMillis(), helpUsed, pinned, score);
   }

   public PuzzleRecord(String name, long elapsedTime, long savedAt, boolean helpUsed, boolean pinned, int score) {
      this.name = name;
      this.elapsedTime = elapsedTime;
      this.savedAt = new Date(savedAt);
      this.helpUsed = helpUsed;
      this.pinned = (pinned || helpUsed);
      this.score = score;
   }

   public String getName() {
      return name;
   }

   public long getElapsedTime() {
      return elapsedTime;
   }

   public Date getSavedAt() {
      return savedAt;
   }

   public boolean isHelpUsed() {
      return helpUsed;
   }

   public boolean isPinned() {
      return pinned;
   }

   /**
    * This can clear the pin even on a record with help used; the pin comes back if the record is
    * written out and parsed again.
    */
   public void setPinned(boolean pinned) {
      this.pinned = pinned;
   }

   public int getScore() {
      return score;
   }

   public boolean hasScore() {
      // -1 marks a record without a score, as the String constructor sets when the field is
      // missing or unreadable.
      return score != -1;
   }

   public String toString() {
      // Example: name "p", 1000 ms, saved at 2000, no help, pinned, score 42 gives
      // "p.1000.2000.no.yes.42", which the String constructor reads back.
      return new StringBuilder(name)
         .append('.')
         .append(elapsedTime)
         .append('.')
         .append(savedAt.getTime())
         .append('.')
         .append(helpUsed ? "yes" : "no")
         .append('.')
         .append(pinned ? "yes" : "no")
         .append('.')
         .append(score)
         .toString();
   }
}
