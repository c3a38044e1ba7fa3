package com.jalnera.sudoku.util;

import android.content.Context;

import com.jalnera.sudoku.R;
import com.jalnera.sudoku.ui.MainActivity;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Stored as "name.timestamp.savedAt.solved.pinned.score" by toString and parsed back by the String
 * constructor, so a name must not contain '.'. A solved record is always built pinned.
 */
public final class PuzzleRecord implements Serializable, Comparable {
   private String name;
   private long timestamp;
   private Date savedAt;
   private boolean solved;
   private boolean pinned;
   private int score;
   private static HashMap<String, String> shortLabels = new HashMap<>();
   private static HashMap<String, String> labels = new HashMap<>();

   /**
    * Nulls go last and unsolved records come before solved. Ties are ordered by ascending
    * timestamp.
    */
   public static final Comparator<PuzzleRecord> RECENT_FIRST = new Comparator() {
      @Override
      public int compare(Object a, Object b) {
         return compareRecords((PuzzleRecord)a, (PuzzleRecord)b);
      }

      public int compareRecords(PuzzleRecord a, PuzzleRecord b) {
         if(a == null && b == null) {
            return 0;
         } else if(a == null && b != null) {
            return 1;
         } else if(a != null && b == null) {
            return -1;
         } else if(!a.solved && b.solved) {
            return -1;
         } else if(a.solved && !b.solved) {
            return 1;
         } else {
            return Long.compare(a.timestamp, b.timestamp);
         }
      }
   };

   @Override
   public int compareTo(Object another) {
      return compareByPriority((PuzzleRecord)another);
   }

   /**
    * Natural order is the reverse of RECENT_FIRST on solved: solved records first, then larger
    * timestamps first.
    */
   public int compareByPriority(PuzzleRecord other) {
      if(!this.solved && other.solved) {
         return 1;
      } else if(this.solved && !other.solved) {
         return -1;
      } else {
         return Long.compare(other.timestamp, this.timestamp);
      }
   }

   /**
    * Uses only savedAt, which equals also compares, so equal records hash alike.
    */
   @Override
   public int hashCode() {
      return (int)savedAt.getTime();
   }

   @Override
   public boolean equals(final Object o) {
      return !(o instanceof PuzzleRecord) ? false :
         (
            (this.savedAt.equals(((PuzzleRecord)o).savedAt))
            && (this.timestamp == (((PuzzleRecord)o).timestamp))
         );
   }

   /**
    * Cached per level for the life of the process. The first call fixes the text, including
    * whether fullScreenOverride cut it to four characters (a 6-character label keeps its first 4).
    */
   public static final String getShortLabel(final Context context, final String level) {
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
            // Any level not listed is labelled as a custom puzzle.
            out = context.getResources().getString(R.string.custom_puzzle_lc);
         }
         if(MainActivity.fullScreenOverride && (out.length() > 4)) {
            out = out.substring(0, 4);
         }
         shortLabels.put(level, out);
      }
      return out;
   }

   public static final String getLabel(final Context context, final String level) {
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
      // loads as solved and pinned with score -1.
      String[] parts = stringData.split("\\.");
      boolean pinned = parts.length >= 5 && parts[4].equals("yes");
      int score = -1;
      if(parts.length >= 6) {
         try {
            score = Integer.parseInt(parts[5]);
         } catch(NumberFormatException e) {

         }
      }
      this.name = parts[0];
      this.timestamp = Long.parseLong(parts[1]);
      this.savedAt = new Date(Long.parseLong(parts[2]));
      this.solved = parts[3].equals("yes");
      this.pinned = (pinned || this.solved);
      this.score = score;
   }

   public PuzzleRecord(String name, long timestamp, boolean solved, boolean pinned, int score) {
      // savedAt is the current time.
      this(name, timestamp, System.currentTimeMillis(), solved, pinned, score);
   }

   public PuzzleRecord(String name, long timestamp, long savedAt, boolean solved, boolean pinned, int score) {
      this.name = name;
      this.timestamp = timestamp;
      this.savedAt = new Date(savedAt);
      this.solved = solved;
      this.pinned = (pinned || solved);
      this.score = score;
   }

   public String getName() {
      return name;
   }

   public long getTimestamp() {
      return timestamp;
   }

   public Date getSavedAt() {
      return savedAt;
   }

   public boolean isSolved() {
      return solved;
   }

   public boolean isPinned() {
      return pinned;
   }

   public void setPinned(boolean pinned) {
      this.pinned = pinned;
   }

   public int getScore() {
      return score;
   }

   /**
    * -1 stands for no score.
    */
   public boolean hasScore() {
      return score != -1;
   }

   public String toString() {
      return new StringBuilder(name)
         .append('.')
         .append(timestamp)
         .append('.')
         .append(savedAt.getTime())
         .append('.')
         .append(solved ? "yes" : "no")
         .append('.')
         .append(pinned ? "yes" : "no")
         .append('.')
         .append(score)
         .toString();
   }
}
