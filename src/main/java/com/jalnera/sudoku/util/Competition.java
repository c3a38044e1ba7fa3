package com.jalnera.sudoku.util;

import java.io.Serializable;

/**
 * The puzzle server's answer "status|message|competition id". Fields are split at '|' or a line
 * break, so "false\ndummy" reads as a failure too.
 */
public final class Competition implements Serializable {
   private boolean success;
   private String message;
   private int competitionId;

   public Competition(String response) {
      parseResponse(response);
   }

   /**
    * A missing message is empty and a missing or non-numeric competition id is 0.
    */
   public void parseResponse(String response) {
      String[] parts = response.split("[|\n]");
      this.success = parts[0].equals("true");
      this.message = parts.length >= 2 ? parts[1] : "";
      int id = 0;
      if(parts.length >= 3) {
         try {
            id = Integer.parseInt(parts[2]);
         } catch(NumberFormatException e) {

         }
      }
      this.competitionId = id;
   }

   public boolean isSuccess() {
      return success;
   }

   public String getMessage() {
      return message;
   }

   public int getCompetitionId() {
      return competitionId;
   }
}
