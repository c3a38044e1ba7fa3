package com.jalnera.sudoku.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valterix.crash.CrashReporter;
import com.jalnera.sudoku.Cell;
import com.jalnera.sudoku.Puzzle;
import com.jalnera.sudoku.util.Tip;
import com.jalnera.sudoku.util.UniqueVector;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * View which draws the Sudoku board, the pop-up number pad and the number buttons, and handles input on them.
 */
public final class GameView extends View
{
  /**
   * Instance of main activity for this application.
   */
  com.jalnera.sudoku.ui.MainActivity activity;

  /**
   * Vector containing cells for which to provide hints.
   */
  Vector hintCells;

  /**
   * Vector containing hints for all cells provided in {@link #hintCells}.
   */
  Vector hintTexts;

  /**
   * Vector containing cells with marked differences between the board and the solution.
   */
  Vector diffCells;

  /**
   * Status variable which indicates number of hints revealed since {@link #showHints} was called.
   * The hint timer and onDraw both move it on.
   */
  final AtomicInteger revealedHints = new AtomicInteger();

  /**
   * Color palette for drawing Sudoku puzzle board.
   */
  private static final int[] palette = {Color.BLACK, Color.WHITE, Color.LTGRAY, Color.BLUE, Color.GREEN, Color.rgb(176, 226, 255), Color.rgb(191, 239, 255), 0xFFCCCBA0, 0xFFFFFF9C};

  /**
   * Array of masks for candidate digits. E.g. mask of digit '2' is {@link #digitMasks}[1], which is 2.
   */
  private static final int[] digitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256};

  /**
   * Current orientation of application.
   */
  public static boolean portrait = false;

  /**
   * Density of hosting device.
   */
  private static float density = -1;

  /**
   * Map holding all cached bitmaps.
   */
  private static final HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>(5);

  /**
   * Sizes (WxH) of the bitmaps in {@link #bitmapCache}, by cache key. Used to tell whether a cached bitmap has to be recreated.
   */
  private static final HashMap<String, String> bitmapCacheKeys = new HashMap<String, String>(5);

  /**
   * Array to aid in setting board values from physical keyboard.
   */
  private static final char[] digitChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

  /**
   * Row number of currently selected cell (0 - 8).
   */
  private int selectedRow = 0;

  /**
   * Column number of currently selected cell (0 - 8).
   */
  private int selectedCol = 0;

  /**
   * This holds the last row of the last selected cell. Used when in 'Two touch input' mode to show pad on second tap on same cell.
   */
  private int lastRow = 0;

  /**
   * This holds the last column of the last selected cell. Used when in 'Two touch input' mode to show pad on second tap on same cell.
   */
  private int lastCol = 0;

  /**
   * Row of currently invalid cell.
   */
  private int errorRow = -1;

  /**
   * Column of currently invalid cell.
   */
  private int errorCol = -1;

  /**
   * Flag which indicates that hints should be visible in the board.
   */
  private boolean showingHints = false;

  /**
   * Flag which controls display of differences between board and solution.
   */
  private boolean hasDiffs = false;

  /**
   * Flag which indicates that an active game session is over.
   */
  private boolean done = false;

  /**
   * Mode for entering digits into the board (1 - number first, 2 - cell first).
   */
  private int inputMode = 2;

  /**
   * Number chosen with the number buttons, or -1 if none.
   */
  private int selectedNumber = -1;

  /**
   * Number button currently being pressed.
   */
  private ButtonBounds pressedButton;

  /**
   * Flag which is set while user is dragging over the board.
   */
  private boolean dragging = false;

  /**
   * Number for highlighting in board.
   */
  private int highlightDigit;

  /**
   * Paint for grid lines, cell highlights and bitmaps.
   */
  private final Paint linePaint = new Paint();

  /**
   * Paint for shading blocks in the game board and disabled buttons.
   */
  private final Paint shadePaint = new Paint();

  /**
   * Paint for filling board and pad background.
   */
  private final Paint fillPaint = new Paint();

  /**
   * Paint for button outlines.
   */
  private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Paint for drawing given numbers.
   */
  private final TextPaint givenPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);

  /**
   * Paint for drawing digits entered by the user.
   */
  private final TextPaint digitPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Paint for drawing solution hints.
   */
  private final TextPaint hintTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Paint for highlighting cells.
   */
  private final TextPaint highlightPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Paint for drawing the digit of the selected number button and of a pressed button.
   */
  private final TextPaint noteTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);

  /**
   * Paint for drawing digits in the pop up pad.
   */
  private final TextPaint padTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Paint for drawing candidate digits in cells and digit counts in the pop up pad.
   */
  private final TextPaint noteDigitPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Paint for drawing the digit counts next to number buttons.
   */
  private final TextPaint sideNoteTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Set containing instances of {@link ButtonBounds} objects, which represent the number buttons being painted.
   */
  private Set<ButtonBounds> buttonBounds = new HashSet<ButtonBounds>();

  /**
   * Bounds of the digit "4" in the board digit paint.
   */
  private Rect digitBounds = new Rect();

  /**
   * Bounds of the digit "4" in the pad digit paint.
   */
  private Rect padDigitBounds = new Rect();

  /**
   * Bounds of the digit "4" in the candidate digit paint.
   */
  private Rect noteDigitBounds = new Rect();

  /**
   * Trackball x axis movement value. Positive means to the right, negative to the left.
   */
  private float trackX = 0;

  /**
   * Trackball y axis movement value. Positive means down, negative up.
   */
  private float trackY = 0;

  /**
   * Offset of notes pad in pixels from left.
   */
  private float padLeft;
  /**
   * Offset of notes pad in pixels from top.
   */
  private float padTop;
  /**
   * Cached size of cells in the board.
   */
  private float boardCellSize;
  /**
   * Cached size of keys in notes pad.
   */
  private float padCellSize;
  /**
   * Cached x offset of game board in pixels.
   */
  private float boardOffsetX;
  /**
   * Cached y offset of game board in pixels.
   */
  private float boardOffsetY;


  /**
   * Is notes pad displayed?
   */
  private boolean padShown = false;

  /**
   * Currently selected row of notes pad key.
   */
  private int padRow = -1;

  /**
   * Currently selected column of notes pad key.
   */
  private int padCol = -1;

  /**
   * Handler for redrawing game board as needed.
   */
  private RedrawHandler redrawHandler = new RedrawHandler();

  /**
   * Flag which indicates only time should be redrawn.
   */
  boolean timeOnly = false;

  /**
   * Flag which guarantees that repainting of time only does not drop a pending board repaint.
   */
  boolean redrawPending = false;

  /**
   * Tip to show on the game board, if any.
   */
  private Tip activeTip = null;

  /**
   * Set once a tip has been shown, so that no further tips are offered.
   * @see #activeTip
   */
  private boolean tipShown = false;

  /**
   * Constructs an instance of this class located at <i>context</i> with <i>AttributeSet</i> as its parameters.
   *
   * @param context  A context instance.
   * @param atribSet An extended interface to obtain attributes from xml.
   */
  public GameView(Context context, AttributeSet atribSet)
  {
    super(context, atribSet);

    // On constructing this instance, initialize critical paints.
    initPaints();
  }

  /**
   * Constructs an instance of this class located at <i>context</i> with <i>AttributeSet</i> and <i>defStyle</i> as its parameters.
   *
   * @param context  A context instance.
   * @param atribSet An extended interface to obtain attributes from xml.
   * @param defStyle The default style in xml.
   */
  public GameView(Context context, AttributeSet atribSet, int defStyle)
  {
    super(context, atribSet, defStyle);
    // For same reason as 2 parameter version
    initPaints();
  }

  /**
   * Marks the game session as over and updates the activity on the UI thread.
   */
  private void refreshInBackground()
  {
    done = true;

    // Stop chronometer.
    activity.stopTimer();

    // done is set first, so input stops at once. The activity updates are posted to the UI thread
    // from a separate thread after 10 ms, so they run as a later message, not inside the current
    // input handling or draw.
    final Thread t = new Thread()
    {
      @Override
      public void run()
      {
        SystemClock.sleep(10);
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            // Mark move buttons as disabled.
            activity.disableMoveItems();

            activity.clearKeepScreenOn();

            activity.recordScore();

            // If we have a competition ID, then we are definitely competing.
            if (activity.competitionId > 0)
            {
              activity.competitionPending = true;
            }
          }
        });
      }
    };
    t.start();
  }

  /**
   * Clears {@link #showingHints} status variable.
   */
  void hideHints()
  {
    showingHints = false;
  }

  /**
   * Resets game board to initial state. This is the same as starting a new game.
   */
  public void reset()
  {
    // Hide hints
    hideHints();

    // Clear differences and error markers.
    clearSelection();

    if (hintCells != null)
    {
      // Clear cell hints
      hintCells.removeAllElements();
    }


    if (hintTexts != null)
    {
      // Clear hint texts
      hintTexts.removeAllElements();
    }

    if (diffCells != null)
    {
      // Clear difference cells.
      diffCells.removeAllElements();
    }

    // Restore the digit entry mode chosen by the user.
    inputMode = activity.getDigitEntryMode();

    // The chosen number and the highlight are dropped with the rest of the game state.
    pressedButton = null;
    selectedNumber = -1;
    highlightDigit = 0;
  }

  /**
   * Clears differences and game board error cell indices.
   */
  void clearSelection()
  {
    hasDiffs = false;
    errorRow = -1;
    errorCol = -1;
  }

  /**
   * Selects the first available tip to show on the board.
   */
  void selectTip()
  {
    // The selection returns to the top left cell.
    selectedRow = 0;
    selectedCol = 0;
    try
    {
      // At most one tip is chosen, in this order, and none once a tip has been applied.
      if (!tipShown)
      {
        if (Tip.GAME_BOARD_CELL_HIGHLIGHT.isAvailable())
        {
          activeTip = Tip.GAME_BOARD_CELL_HIGHLIGHT;
        }
        else
        if (Tip.GAME_BOARD_SHOW_DIGITS.isAvailable())
        {
          activeTip = Tip.GAME_BOARD_SHOW_DIGITS;
        }
        else
        if (Tip.GAME_BOARD_PATTERN.isAvailable())
        {
          activeTip = Tip.GAME_BOARD_PATTERN;
        }
        else
        if (Tip.AD_CHOICE.isAvailable())
        {
          activeTip = Tip.AD_CHOICE;
        }
      }
    }
    catch (Throwable t)
    {
      // Tips are optional, so failures are ignored.
    }
  }

  /**
   * Sets a flag whether only time should be updated in game board.
   *
   * @param only Flag which indicates whether only time should be updated or both time and game board.
   */
  void setOnlyTime(boolean only)
  {
    timeOnly = only;
  }

  /**
   * Retrieves the density of this android screen.
   *
   * @return Density of current screen.
   */
  private float getDensity()
  {
    // The density is static and negative until first use, so it is computed once for all
    // instances. The value kept is always the one from the resources.
    if (density < 0)
    {
      try
      {
        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = (Activity) getContext();

        // Windows manager for obtaining the device's display metrics.
        WindowManager windowManager = activity.getWindowManager();

        // Get default display from manager.
        Display display = windowManager.getDefaultDisplay();

        // Set metrics of display to above object
        display.getMetrics(metrics);

        // Now retrieve the density of this display.
        density = metrics.density;
      }
      catch (Throwable t)
      {
        // Fall back to the density from the resources.
        density = getContext().getResources().getDisplayMetrics().density;
        CrashReporter.recordException(t);
      }

      // Use the density from the resources.
      density = getContext().getResources().getDisplayMetrics().density;
    }
    return density;
  }

  /**
   * Prepares color paints for drawing on this custom view.
   */
  private void initPaints()
  {
    // Prepare paint for button outlines.
    strokePaint.setStrokeWidth(3);

    // Configure paint to paint strokes.
    strokePaint.setStyle(Paint.Style.STROKE);

    // Prepare white color for painting background rectangle.
    fillPaint.setStyle(Paint.Style.FILL);

    // Prepare paint for shaded areas.
    shadePaint.setStyle(Paint.Style.FILL);

    // The static palette may already be inverted by an earlier instance.
    applyPalette();

    // Allow this custom view to receive keyboard focus. Otherwise it will not receive keyboard inputs.
    setFocusable(true);
  }

  /**
   * Gets a cached bitmap of requested width and height having provided key. A new bitmap is created from the resource with provided <i>id</i> if none is cached under the key or the cached one
   * has another size.
   *
   * @param cacheKey Key which uniquely identifies a particular bitmap.
   * @param id       Resource id from which to create bitmap.
   * @param width    Desired width for bitmap.
   * @param height   Desired height for bitmap.
   *
   * @return Requested bitmap with provided <i>width</i> and <i>height</i>.
   */
  private Bitmap getCachedBitmap(String cacheKey, int id, int width, int height)
  {
    // Check if width or height are not positive and set them to default value when not
    width = width > 0 ? width : 13;
    // Sizes of 0 or less are replaced, because a bitmap cannot be created with a zero or negative
    // size.
    height = height > 0 ? height : 4;

    // Concatenate width and height with "x" and use it as size key.
    String wxh = new StringBuilder(12).append(width).append('x').append(height).toString();
    // The cache is static and shared by all instances. An entry is reused only if it was made at
    // exactly this size; for example, "e_b" cached at 40x40 is rebuilt when 50x50 is asked for.
    String cachedSize = bitmapCacheKeys.get(cacheKey);
    if (cachedSize != null && cachedSize.equals(wxh))
    {
      Bitmap cached = bitmapCache.get(cacheKey);
      if (cached != null)
      {
        return cached;
      }
    }

    Resources r = getContext().getResources();
    Bitmap bitmap;
    if (id == com.jalnera.sudoku.R.drawable.undo)
    {
      Drawable d = r.getDrawable(com.jalnera.sudoku.R.drawable.undo);
      // The undo image is drawn through its Drawable into a 48x48 bitmap at alpha 175, then scaled
      // to the requested size.
      Bitmap full = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(full);
      d.setBounds(0, 0, 48, 48);
      d.setAlpha(175);
      d.draw(c);
      bitmap = Bitmap.createScaledBitmap(full, width, height, true);
    }
    else
    {
      bitmap = decodeScaledBitmap(r, id, width, height);
    }
    bitmapCache.put(cacheKey, bitmap);
    bitmapCacheKeys.put(cacheKey, wxh);
    return bitmap;
  }

  /**
   * Draws an enlarged copy of the pressed number button next to it.
   *
   * @param canvas Platform canvas on which to draw.
   */
  private void drawPressedButton(Canvas canvas)
  {
    int buttonIndex = pressedButton.index;
    float selectionWidth = pressedButton.right - pressedButton.left;
    float selectionHeight = pressedButton.bottom - pressedButton.top;
    float padding = selectionHeight / 4;
    RectF r;
    if (portrait || !activity.isNumberPanelMode())
    {
      // For an 80x80 button the padding is 20, and the copy is 120x120 with its bottom 100 px
      // above the button's bottom. When the button is wider than tall, the top is measured from
      // bottom minus width, so the copy stays square.
      r = new RectF(pressedButton.left - padding, (selectionWidth > selectionHeight ? pressedButton.bottom - selectionWidth : pressedButton.top) - (7 * padding), pressedButton.right + padding,
          pressedButton.bottom - (5 * padding));
    }
    else
    {
      // In landscape number panel mode the copy goes to the left of the button. An 80x80 button
      // again gives a 120x120 copy, ending 100 px left of the button's right edge.
      r = new RectF(pressedButton.left - (7 * padding), pressedButton.top - padding, pressedButton.right - (5 * padding), pressedButton.bottom + padding);
    }
    // Half the width is used to center both horizontally and vertically, which relies on the copy
    // being square.
    float w2 = r.width() / 2;

    // Buttons 10 to 12 get -1, so they are never shaded as full.
    int digit = buttonIndex < 10 ? activity.getPuzzle().getDigitCount(buttonIndex) : -1;
    if (digit < 9)
    {
      if (buttonIndex == 11 && activity.isReplaying())
      {
        // Pencil button is disabled, so shade it.
        shadePaint.setAlpha(195);
        canvas.drawRoundRect(r, padding, padding, shadePaint);
        shadePaint.setAlpha(175);
      }
      else
      {
        fillPaint.setAlpha(195);
        canvas.drawRoundRect(r, padding, padding, fillPaint);
        fillPaint.setAlpha(255);
      }
    }
    else
    {
      // All nine instances of this digit are placed, so shade it.
      shadePaint.setAlpha(195);
      canvas.drawRoundRect(r, padding, padding, shadePaint);
      shadePaint.setAlpha(175);
    }

    // Draw a border for the button.
    canvas.drawRoundRect(r, padding, padding, strokePaint);

    if (buttonIndex < 10)
    {
      Rect debounds = new Rect();
      noteTextPaint.getTextBounds("4", 0, 1, debounds);
      canvas.drawText(Integer.toString(buttonIndex), r.left + w2 - debounds.exactCenterX(), r.top + w2 - debounds.exactCenterY(), noteTextPaint);
      if (activity.showsDigitCounts())
      {
        // The side paint grows by half here. onDraw sets its size again on every frame, so the
        // growth does not add up.
        sideNoteTextPaint.setTextSize(sideNoteTextPaint.getTextSize() * 1.5f);
        sideNoteTextPaint.getTextBounds("4", 0, 1, debounds);
        canvas.drawText(String.valueOf(digit), (r.left + (1.5f * w2)), (r.top + w2) + debounds.exactCenterY(), sideNoteTextPaint);
      }
    }
    else
    {
      Bitmap bitmap;
      double w = selectionWidth * 2;
      double h = selectionHeight * 2;
      switch (buttonIndex)
      {
        case 10:
          bitmap = getCachedBitmap("e_bi", com.jalnera.sudoku.R.drawable.eraser, (int) (w * .520), (int) (h * .520));
          canvas.drawBitmap(bitmap, r.left + w2 - (bitmap.getWidth() / 2),
              r.top + w2 - (bitmap.getHeight() / 2),
              linePaint);
          break;
        case 11:
          if (activity.isPencilMode())
          {
            bitmap = getCachedBitmap("py_bi", com.jalnera.sudoku.R.drawable.pencil_on, (int) (w * .625), (int) (h * .625));
          }
          else
          {
            bitmap = getCachedBitmap("pn_bi", com.jalnera.sudoku.R.drawable.pencil_off, (int) (w * .550), (int) (h * .550));
          }
          canvas.drawBitmap(bitmap, (r.left + w2) - (bitmap.getWidth() / 2),
              r.top + w2 - (bitmap.getHeight() / 2),
              linePaint);
          break;
        case 12:
          if (inputMode == 2)
          {
            bitmap = getCachedBitmap("mc_bi", com.jalnera.sudoku.R.drawable.mode_cell_first, (int) (w * .525), (int) (h * .525));
          }
          else
          {
            bitmap = getCachedBitmap("mn_bi", com.jalnera.sudoku.R.drawable.mode_number_first, (int) (w * .525), (int) (h * .525));
          }

          canvas.drawBitmap(bitmap,
              (r.left + w2) - (bitmap.getWidth() / 2),
              r.top + w2 - (bitmap.getHeight() / 2),
              linePaint);
          break;
        default:
          break;
      }

    }
  }

  /**
   * Draws a number button on the custom view.
   *
   * @param canvas      Canvas on which to draw.
   * @param button      A special rectangle which stores the location of the button on canvas.
   * @param cached      A boolean which indicates whether this button is already in {@link #buttonBounds}.
   * @param cornerSize  Corner radius for the rounded rectangle.
   * @param digitPivotX X coordinate of the button center.
   * @param w2          X offset of the digit from the center.
   * @param digitPivotY Y coordinate of the button center.
   * @param offsetY     Y offset of the digit from the center.
   * @param circular    A boolean which indicates whether to draw an oval or a rounded rect.
   */
  private void drawButton(Canvas canvas, ButtonBounds button, boolean cached, float cornerSize, float digitPivotX, float w2, float digitPivotY, float offsetY, boolean circular)
  {
    int number = button.index;
    // Buttons 10 to 12 get count -1. Only digit buttons can be shaded when all nine of their digit
    // are placed.
    int count = number < 10 ? activity.getPuzzle().getDigitCount(number) : -1;
    if (!cached)
    {
      // Add a new set of data for this button.
      if (!buttonBounds.add(button))
      {
        // Replace a button with the same index.
        buttonBounds.remove(button);
        buttonBounds.add(button);
      }
    }

    if (circular)
    {
      if (count < 9)
      {
        if (number == 11 && activity.isReplaying())
        {
          canvas.drawOval(button, shadePaint);
        }
        else
        {
          canvas.drawOval(button, fillPaint);
        }
      }
      else
      {
        canvas.drawOval(button, shadePaint);
      }
      canvas.drawOval(button, strokePaint);
    }
    else
    {
      if (count < 9)
      {
        if (number == 11 && activity.isReplaying())
        {
          // Pencil button is disabled, so shade it.
          canvas.drawRoundRect(button, cornerSize, cornerSize, shadePaint);
        }
        else
        {
          canvas.drawRoundRect(button, cornerSize, cornerSize, fillPaint);
        }
      }
      else // All nine instances of this digit are placed, so shade it.
      {
        canvas.drawRoundRect(button, cornerSize, cornerSize, shadePaint);
      }
      canvas.drawRoundRect(button, cornerSize, cornerSize, strokePaint);
    }
    if (number < 10)
    {
      Rect debounds = new Rect();
      // The chosen number uses the bold note paint, centered on its own bounds rather than on the
      // passed offsets.
      if (number == selectedNumber)
      {
        noteTextPaint.getTextBounds("4", 0, 1, debounds);
        canvas.drawText(Integer.toString(number), digitPivotX - debounds.exactCenterX(), digitPivotY - debounds.exactCenterY(), noteTextPaint);
      }
      else
      {
        canvas.drawText(Integer.toString(number), digitPivotX - w2, digitPivotY + offsetY, givenPaint);
      }

      if (activity.showsDigitCounts())
      {
        // Show how many times this digit is on the board.
        sideNoteTextPaint.getTextBounds("4", 0, 1, debounds);
        canvas.drawText(String.valueOf(count), (digitPivotX + (1.5f * w2)), digitPivotY + debounds.exactCenterY(), sideNoteTextPaint);
      }
    }
    else
    {
      Bitmap bitmap;
      float cw = button.width();
      float ch = button.height();
      switch (number)
      {
        case 10:
          if (selectedNumber == 0)
          {
            bitmap = getCachedBitmap("es_b", com.jalnera.sudoku.R.drawable.eraser, (int) (cw * .8125), (int) (ch * .8125));
          }
          else
          {
            bitmap = getCachedBitmap("e_b", com.jalnera.sudoku.R.drawable.eraser, (int) (cw * .625), (int) (ch * .625));
          }
          // display erase icon at center of button
          canvas.drawBitmap(bitmap,
              digitPivotX - (bitmap.getWidth() / 2),
              digitPivotY - (bitmap.getHeight() / 2),
              linePaint);
          break;
        case 11:
          if (activity.isPencilMode())
          {
            bitmap = getCachedBitmap("py_b", com.jalnera.sudoku.R.drawable.pencil_on, (int) (cw * .78125), (int) (ch * .78125));
          }
          else
          {
            bitmap = getCachedBitmap("pn_b", com.jalnera.sudoku.R.drawable.pencil_off, (int) (cw * .78125), (int) (ch * .78125));
          }

          // display pencil icon at center of button
          canvas.drawBitmap(bitmap,
                  digitPivotX - (bitmap.getWidth() / 2),
                  digitPivotY - (bitmap.getHeight() / 2),
              linePaint);
          break;
        case 12:
          if (inputMode == 2)
          {
            bitmap = getCachedBitmap("mc_b", com.jalnera.sudoku.R.drawable.mode_cell_first, (int) (cw * .6875), (int) (ch * .6875));
          }
          else
          {
            bitmap = getCachedBitmap("mn_b", com.jalnera.sudoku.R.drawable.mode_number_first, (int) (cw * .6875), (int) (ch * .6875));
          }

          // display mode icon at center of button
          canvas.drawBitmap(bitmap,
              digitPivotX - (bitmap.getWidth() / 2),
              digitPivotY - (bitmap.getHeight() / 2),
              linePaint);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Places the ad banner in the space left next to or below the board.
   *
   * @param width       Width available for the banner.
   * @param height      Height available for the banner.
   * @param viewHeight  Height of this view.
   * @param viewWidth   Width of this view.
   * @param boardBottom Bottom of the board in portrait layout.
   * @param boardRight  Right of the board in landscape layout.
   */
  private void layoutAdBanner(int width, int height, int viewHeight, int viewWidth, float boardBottom, float boardRight)
  {
    // The banner should not be larger than 320x50 dp.
    int adWidth = width < density * 320 ? width : (int) (density * 320);
    // The banner is capped at 320x50 dp, which is 640x100 px at density 2.
    int adHeight = height < density * 50 ? height : (int) (density * 50);
    if (!activity.adBanner.isDisabled())
    {
      activity.adBanner.setMaxSize(width, height);

      // No banner beside the number buttons in portrait layout.
      if (portrait && activity.isNumberPanelMode())
      {
        return;
      }

      adWidth = activity.adBanner.getAdWidth();
      adHeight = activity.adBanner.getAdHeight();
      if (adWidth == -1 || adHeight == -1)
      {
        activity.removeAdSpace();
      }
    }
    else
    {
      activity.removeAdSpace();
    }

    int adLeft = (width - adWidth) / 2;
    // In landscape the roles swap: adTop is measured along the width and adLeft along the height,
    // as the argument order to placeAdBanner shows.
    int adTop = (portrait ? viewHeight : viewWidth) - adHeight;
    if (adLeft < 0)
    {
      adLeft = 0;
    }
    if (adTop < (portrait ? boardBottom : boardRight))
    {
      adTop = (int) (portrait ? (boardBottom + viewHeight) / 2.0f : (boardRight + viewWidth) / 2.0f);
    }
    if (portrait)
    {
      activity.placeAdBanner(adLeft, adTop, viewWidth - adLeft, viewHeight);
    }
    else
    {
      activity.placeAdBanner(adTop, adLeft, viewWidth, viewHeight - adLeft);
    }
  }

  /**
   * Uses the display's size rather than the view's when the activity is known, and the view's own
   * size otherwise.
   */
  private boolean isPortraitLayout()
  {
    if (activity != null)
    {
      Display display = activity.getWindowManager().getDefaultDisplay();
      int width = display.getWidth();
      int height = display.getHeight();
      return height > width;
    }
    else
    {
      return getHeight() > getWidth();
    }
  }

  /**
   * Change the default colors to their opposites, i.e. black to white, blue to yellow.
   *
   * @return A flag which indicates that the background is white again, i.e. the default color scheme is used.
   */
  public boolean invertColors()
  {
    int i;
    for (i = 0; i < palette.length; i++)
    {
      int color = palette[i];
      int opaque = 0xFF000000 | color;
      // The alpha byte is kept and the RGB part inverted: 0xFFFFFFFF becomes 0xFF000000, and
      // 0xFFCCCBA0 becomes 0xFF33345F. All entries are opaque, so the carry into bit 24 is
      // absorbed by the alpha. A second call restores the original colors.
      palette[i] = (color & ~0x00FFFFFF) | (0x00FFFFFF - opaque);
    }

    applyPalette();

    // Now Redraw this entire view
    invalidate();
    // The palette is static, so the inverted scheme applies to every instance and to later draws.
    // The result is true after an even number of calls.
    return palette[1] == Color.WHITE;
  }

  /**
   * Sets the colors of the paints from the palette.
   */
  private void applyPalette()
  {
    fillPaint.setColor(palette[1]);
    shadePaint.setColor(palette[2]);
    // The shade stays partly transparent so the board fill shows through it.
    shadePaint.setAlpha(175);
    hintTextPaint.setColor(palette[3]);

    // Prepare color for painting text.
    strokePaint.setColor(palette[0]);
    givenPaint.setColor(palette[0]);
    digitPaint.setColor(palette[0]);
    noteTextPaint.setColor(palette[0]);
    padTextPaint.setColor(palette[0]);
    sideNoteTextPaint.setColor(palette[0]);
    noteDigitPaint.setColor(palette[0]);
  }

  /**
   * {@inheritDoc}
   * Draws the number buttons, the Sudoku grid of 9 by 9 cells, hints, errors, differences and the pop up pad.
   */
  @Override
  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    // This is a local copy, used only for stroke widths. On screens of 1.1 and above it is scaled
    // by 1.25; for example, density 2 gives 2.5 and a 5 px frame around the selected cell.
    float density = GameView.density < 0 ? getDensity() : GameView.density;
    if (density >= 1.10)
    {
      // Use thicker strokes on high density screens.
      density *= 1.250;
    }
    // Board transparency in percent becomes alpha: 0 keeps 255, 40 gives 153 and 100 gives 0.
    fillPaint.setAlpha(255 - (int) (activity.getBoardTransparency() * 2.55f));

    // Get width and height of this view.
    int height = getHeight();
    int width = getWidth();

    // The board is a square with the shorter side of the view.
    float boardSize;
    float maxBoardSize;
    if (height > width)
    {
      boardSize = width;
      maxBoardSize = height;
    }
    else
    {
      boardSize = height;
      maxBoardSize = width;
    }

    portrait = isPortraitLayout();
    boolean numberPanel;
    if (activity != null)
    {
      numberPanel = activity.isNumberPanelMode();
    }
    else
    {
      numberPanel = false;
    }

    float cellSize;

    // In number panel mode a cell is at most 3/4 of the longer side over 9, so 800 px gives 66.7.
    // A shorter side of 480 caps it at 53.3, and the board stays 480.
    if (numberPanel)
    {
      // Leave room for the number buttons.
      cellSize = .75f * maxBoardSize / 9;
      float cs2 = boardSize / 9;
      if (cs2 < cellSize)
      {
        cellSize = cs2;
      }
      else
      {
        boardSize = cellSize * 9;
      }
    }
    else
    {
      cellSize = boardSize / 9;
    }

    // At least 2.5 cells along the longer side are kept beyond the 9-cell board for the buttons.
    // Each pass takes one cell off the board size.
    while (numberPanel && (cellSize * 11.5) > maxBoardSize)
    {
      boardSize -= cellSize;
      cellSize = boardSize / 9;
    }

    float padding2 = cellSize / 2.0f;


    Bitmap bmPencil = null, bmPencilOff = null, bmUndo, bmErase;
    if (padShown)
    {
      double cellSize2 = cellSize * 2.0;

      if (activity.isPencilMode())
      {
        int size = (int) (.7725 * cellSize2);
        bmPencil = getCachedBitmap("py_p", com.jalnera.sudoku.R.drawable.pencil_on, size, size);
      }
      else
      {
        int size = (int) (.6800 * cellSize2);
        bmPencilOff = getCachedBitmap("pn_p", com.jalnera.sudoku.R.drawable.pencil_off, size, size);
      }

      int size = (int) (cellSize2 * .460);
      bmUndo = getCachedBitmap("u_p", com.jalnera.sudoku.R.drawable.undo, size, size);
      size = (int) (cellSize2 * .507);
      bmErase = getCachedBitmap("e_p", com.jalnera.sudoku.R.drawable.eraser, size, size);
    }
    else
    {
      bmPencil = null;
      bmPencilOff = null;
      bmUndo = null;
      bmErase = null;
    }

    int mode = activity.getShadingMode();

    // Large digit size relative to cell size.
    float digitRatio = width >= 320 ? 0.7f : 0.75f;

    boolean selectedHasValue = activity.getPuzzle().getCell(selectedRow, selectedCol).getEntry() != 0;

    // Set to display given digit
    final boolean showGiven = activity.isBoldGivens() || mode != 2;

    // Set highlight of given cells.
    final boolean forcedUserEntryHighlight = mode == 2 && activity.shadesGivens();

    // Now set digit and note sizes.
    float digitSize = cellSize * digitRatio;
    givenPaint.setTextSize(digitSize);
    digitPaint.setTextSize(digitSize);
    float noteSize = cellSize * 0.3f;
    noteDigitPaint.setTextSize(noteSize);
    sideNoteTextPaint.setTextSize(noteDigitPaint.getTextSize());

    TextPaint paintForNumber = showGiven ? givenPaint : digitPaint;
    // For digits in cells get their x and y offsets.
    paintForNumber.getTextBounds("4", 0, 1, digitBounds);
    noteDigitPaint.getTextBounds("4", 0, 1, noteDigitBounds);

    float digitOffsetInCellX = digitBounds.exactCenterX();
    float digitOffsetInCellY = -digitBounds.exactCenterY();

    // Offsets for the digits of the number buttons, which are always drawn with the given paint.
    float buttonDigitX;
    float buttonDigitY;
    // If cells use the plain paint, the number buttons need the bold paint's bounds, so they are
    // measured again into digitBounds.
    if (showGiven)
    {
      buttonDigitY = digitOffsetInCellY;
      buttonDigitX = digitOffsetInCellX;
    }
    else
    {
      givenPaint.getTextBounds("4", 0, 1, digitBounds);
      buttonDigitX = digitBounds.exactCenterX();
      buttonDigitY = -digitBounds.exactCenterY();
    }

    if (activity != null)
    {
      boolean sidePanel = activity.hasSidePanel();

      float hPadding;
      // Without a panel, a 480 px board gives hPadding 480/144 = 3.3 px. In landscape, sPadding is
      // the x where the side area begins, right of the board.
      if (sidePanel && activity.isAdShown() || numberPanel)
      {
        hPadding = cellSize / 4;
      }
      else
      {
        hPadding = boardSize / 144;
      }

      float sPadding;
      if (portrait)
      {
        hPadding = hPadding == 0 ? 2 : hPadding;
        sPadding = hPadding;
      }
      else
      {
        if (hPadding == 0)
        {
          hPadding = 1;
        }
        sPadding = boardSize + hPadding;
      }

      // Set this value in activity for availability checks.
      if (activity != null)
      {
        // The undo and redo availability follows canInput on every frame.
        activity.updateUndoRedo(canInput());
      }

      if (sidePanel || numberPanel)
      {
        if (numberPanel)
        {
          strokePaint.setStrokeWidth(1);

          if (portrait)
          {
            // Two rows of six buttons below the board.
            float viewHeight = height;
            // Example for a 480x800 view: cell 53.3, gap 13.3, panel 200. Buttons of 80 would fit
            // by height, but six per row allow only 64.4. Buttons therefore become 64.4, with row
            // gap 23.7 and column gap 13.3, and the first row starts at y 644.4.
            float panelHeight = 0.25f * viewHeight;
            float gaps = hPadding * 3;
            float buttonSize = (panelHeight - gaps) / 2;
            float freeHeight = viewHeight - cellSize * 9;
            float fitSize = (freeHeight - gaps) / 2;
            if (!(fitSize > buttonSize))
            {
              buttonSize = fitSize;
            }
            float widthSize = (width - hPadding * 7) / 6;
            float rowGap;
            float columnGap;
            if (!(buttonSize > widthSize) && !com.jalnera.sudoku.ui.MainActivity.fitButtonsToWidth)
            {
              rowGap = (freeHeight - buttonSize * 2) / 3;
              columnGap = hPadding + (widthSize - buttonSize) * 6 / 7;
            }
            else
            {
              buttonSize = widthSize;
              rowGap = (panelHeight - widthSize * 2) / 3;
              columnGap = hPadding;
            }

            float halfButton = buttonSize / 2;
            float quarterButton = buttonSize / 4;
            float verticalGap;
            if (columnGap > rowGap)
            {
              verticalGap = rowGap;
            }
            else
            {
              verticalGap = columnGap;
            }

            float gridUpperY = viewHeight - (verticalGap + buttonSize) * 2;
            float gridLowerY = gridUpperY + buttonSize;

            int buttonIndex = 0;
            for (int grid = 0; grid < 2; grid++)
            {
              for (int padCell = 0; padCell < 6; padCell++)
              {
                buttonIndex++;
                // Ovals are used when the row gap is less than half the column gap. They widen
                // into the column gap by half the difference between the gaps.
                if (rowGap * 2 < columnGap)
                {
                  // Wide gaps: draw ovals stretched into the gaps.
                  float gridLeftX = columnGap + (columnGap + buttonSize) * padCell;
                  float stretch = (columnGap - verticalGap) / 2;
                  float ovalLeft = gridLeftX - stretch;
                  float ovalRight = gridLeftX + buttonSize + stretch;
                  ButtonBounds r = getButtonBoundsFor(buttonIndex, ovalLeft, gridUpperY, ovalRight, gridLowerY);
                  boolean cached = r != null;
                  if (!cached)
                  {
                    r = new ButtonBounds(ovalLeft, gridUpperY, ovalRight, gridLowerY, buttonIndex);
                  }

                  // False only when the size is not a number.
                  if (buttonSize == buttonSize)
                  {
                    drawButton(canvas, r, cached, -1.0f, gridLeftX + halfButton, buttonDigitX, gridUpperY + halfButton, buttonDigitY, true);
                  }
                  else
                  {
                    drawButton(canvas, r, cached, -1.0f, gridLeftX + widthSize / 2, buttonDigitX, gridUpperY + halfButton, buttonDigitY, true);
                  }
                }
                else
                {
                  float gridLeftX = columnGap + (columnGap + buttonSize) * padCell;
                  float gridRightX = gridLeftX + buttonSize;
                  ButtonBounds r = getButtonBoundsFor(buttonIndex, gridLeftX, gridUpperY, gridRightX, gridLowerY);
                  boolean cached = r != null;
                  if (!cached)
                  {
                    r = new ButtonBounds(gridLeftX, gridUpperY, gridRightX, gridLowerY, buttonIndex);
                  }

                  // False only when the size is not a number.
                  if (buttonSize == buttonSize)
                  {
                    drawButton(canvas, r, cached, quarterButton, gridLeftX + halfButton, buttonDigitX, gridUpperY + halfButton, buttonDigitY, false);
                  }
                  else
                  {
                    drawButton(canvas, r, cached, quarterButton, gridLeftX + widthSize / 2, buttonDigitX, gridUpperY + halfButton, buttonDigitY, false);
                  }
                }
              }

              // Next row of buttons.
              gridUpperY = gridLowerY + verticalGap;
              gridLowerY = gridUpperY + buttonSize;
            }
          }
          else
          {
            // Two columns of six buttons to the right of the board.
            int adHeight = activity.adBanner.getAdHeight();
            // With no banner in the side panel, no strip is reserved. With a banner of unknown
            // height, 50 dp is assumed.
            if (sidePanel && activity.isAdShown())
            {
              if (adHeight == -1)
              {
                // Default banner height.
                adHeight = (int) (GameView.density * 50);
              }
            }
            else
            {
              adHeight = 0;
            }

            float viewWidth = width;
            float adSpace = adHeight;
            // Each of the two button columns gets half of what remains right of the board, after
            // three gaps and the banner strip.
            float availableWidthForGrid = (viewWidth - cellSize * 9 - hPadding * 3 - adSpace) / 2;
            float availableHeightForGrid = (height - hPadding * 7) / 6;
            float buttonSize;
            if (availableHeightForGrid > availableWidthForGrid)
            {
              buttonSize = availableWidthForGrid;
            }
            else
            {
              buttonSize = availableHeightForGrid;
            }

            float verticalGap;
            float horizontalGap;
            // These are equal only when the height limit won. The spare width then goes into the
            // horizontal gaps.
            if (buttonSize == availableHeightForGrid)
            {
              horizontalGap = hPadding + (availableWidthForGrid - availableHeightForGrid) * 6 / 7;
              verticalGap = hPadding;
            }
            else
            {
              verticalGap = hPadding + (availableHeightForGrid - availableWidthForGrid);
              horizontalGap = hPadding;
            }

            float halfButton = buttonSize / 2;
            float quarterButton = buttonSize / 4;
            if (horizontalGap > verticalGap)
            {
              horizontalGap = verticalGap;
            }

            float gridLeftX = viewWidth - (horizontalGap + buttonSize) * 2 - adSpace;
            float gridRightX = gridLeftX + buttonSize;

            int buttonIndex = 0;
            for (int grid = 0; grid < 2; grid++)
            {
              for (int padCell = 0; padCell < 6; padCell++)
              {
                buttonIndex++;
                float gridUpperY = verticalGap + (verticalGap + buttonSize) * padCell;
                float gridLowerY = gridUpperY + buttonSize;
                ButtonBounds r = getButtonBoundsFor(buttonIndex, gridLeftX, gridUpperY, gridRightX, gridLowerY);
                boolean cached = r != null;
                if (!cached)
                {
                  r = new ButtonBounds(gridLeftX, gridUpperY, gridRightX, gridLowerY, buttonIndex);
                }
                drawButton(canvas, r, cached, quarterButton, gridLeftX + halfButton, buttonDigitX, gridUpperY + halfButton, buttonDigitY, false);
              }

              // Next column of buttons.
              gridLeftX = gridRightX + horizontalGap;
              gridRightX = gridLeftX + buttonSize;
            }
          }

          // Restores the stroke width used for the enlarged button's outline.
          strokePaint.setStrokeWidth(3);
        }

        int adAreaWidth = portrait ? width : height;
        int adAreaHeight = (int) ((portrait ? height - (boardSize + hPadding) : width - sPadding) + hPadding / 2);
        if (sidePanel && activity.isAdShown())
        {
          layoutAdBanner(adAreaWidth, adAreaHeight, height, width, boardSize + hPadding, sPadding);
        }

        // Enable the move buttons only while the game can still be played.
        if (activity.undoItem != null && (!done || activity.undoItem.isEnabled()) && !activity.showingSolution)
        {
          // An item is changed only while the game runs, or once after it ends to disable it. It
          // is never changed while the solution is shown.
          activity.undoItem.setEnabled(!activity.paused && !activity.busy && !done);
        }
        if (activity.redoItem != null && (!done || activity.redoItem.isEnabled()) && !activity.showingSolution)
        {
          activity.redoItem.setEnabled(!activity.paused && !activity.busy && !done);
        }
        if (activity.hintItem != null && (!done || activity.hintItem.isEnabled()) && !activity.showingSolution)
        {
          activity.hintItem.setEnabled(!activity.paused && !activity.busy && !done);
        }
        if (activity.checkItem != null && (!done || activity.checkItem.isEnabled()) && !activity.showingSolution)
        {
          activity.checkItem.setEnabled(!activity.paused && !activity.busy && !done);
        }
      }
    }
    // Pad digits are slightly smaller when the selected cell already has a value.
    padTextPaint.setTextSize(cellSize * (selectedHasValue ? 0.9f : 1.0f));
    noteTextPaint.setTextSize(cellSize);
    hintTextPaint.setTextSize(digitPaint.getTextSize());
    noteDigitPaint.setTextSize(noteSize);
    linePaint.setTextSize(digitSize);

    float dx;
    if (portrait)
    {
      // Center the board horizontally.
      float viewWidth = width;
      if (boardSize < viewWidth)
      {
        dx = (viewWidth - boardSize) / 2.0f;
      }
      else
      {
        dx = 0;
      }
    }
    else
    {
      dx = 0;
    }

    // Fill the board background.
    canvas.drawRect(dx, 0, dx + boardSize, boardSize, fillPaint);

    float third = cellSize * 3;
    float twoThirds = cellSize * 6;
    float full = cellSize * 9;
    // Mode 0 shades the four corner boxes and the center. Mode 1 shades the four edge boxes. Mode
    // 2 shades none and relies on peer highlighting instead.
    if (mode == 0)
    {
      // Top left box
      canvas.drawRect(dx, 0, dx + third, third, shadePaint);

      // Top right box
      canvas.drawRect(dx + twoThirds, 0, dx + full, third, shadePaint);

      // Center box
      canvas.drawRect(dx + third, third, dx + twoThirds, twoThirds, shadePaint);

      // Bottom left box
      canvas.drawRect(dx, twoThirds, dx + third, full, shadePaint);

      // Bottom right box
      canvas.drawRect(dx + twoThirds, twoThirds, dx + full, full, shadePaint);
    }
    else
    if (mode == 1)
    {
      // Top middle box
      canvas.drawRect(dx + third, 0, dx + twoThirds, third, shadePaint);

      // Middle left box
      canvas.drawRect(dx, third, dx + third, twoThirds, shadePaint);

      // Middle right box
      canvas.drawRect(dx + twoThirds, third, dx + full, twoThirds, shadePaint);

      // Bottom middle box
      canvas.drawRect(dx + third, twoThirds, dx + twoThirds, full, shadePaint);
    }

    // Stored for onTouchEvent, which maps touches back to cells with these values.
    boardOffsetX = dx;
    boardOffsetY = 0;
    boardCellSize = cellSize;

    float noteWidth = noteDigitBounds.width();
    float noteHeight = noteDigitBounds.height();
    // The three note columns share the leftover width. A 60 px cell with 10 px digits leaves
    // margins of 3.75.
    float noteMargin = (cellSize - noteWidth * 3) / 8;

    // While dragging, no digit is highlighted. After that the digit comes from the selected cell:
    // its own value, or the solution for given and revealed cells.
    if (dragging)
    {
      highlightDigit = 0;
    }
    else
    if (highlightDigit == 0)
    {
      Cell current = activity.getPuzzle().getCell(selectedRow, selectedCol);
      if (!current.isPlaced() && !current.isFixed())
      {
        highlightDigit = current.getEntry();
      }
      else
      {
        highlightDigit = current.getValue();
      }
    }

    int highlightMode = activity.getHighlightMode();
    boolean highlightValues = highlightDigit > 0 && (highlightMode == 3 || highlightMode == 1);
    boolean highlightNotes = highlightDigit > 0 && (highlightMode == 3 || highlightMode == 2);

    // The cell highlight tip waits until a digit is actually highlighted. The transparency tip
    // appears only with the pad open. The digit tip appears outside the pad only in number panel
    // mode.
    if (highlightDigit > 0 && activeTip != null && !tipShown && activeTip == Tip.GAME_BOARD_CELL_HIGHLIGHT)
    {
      tipShown = activeTip.showIfAllowed(activity);
    }
    if (activeTip != null && !tipShown && activeTip != Tip.GAME_BOARD_CELL_HIGHLIGHT
        && activeTip != Tip.GAME_BOARD_POP_UP_TRANSPARENCY && (activeTip != Tip.GAME_BOARD_SHOW_DIGITS || activity.isNumberPanelMode()))
    {
      tipShown = activeTip.showIfAllowed(activity);
    }

    float cellLeft = dx;
    float cellTop = 0;
    float selLeft = 0, selTop = 0;
    float hlLeft = 0, hlRight = 0, hlTop = 0, hlBottom = 0;

    for (int r = 0; r < 9; r++)
    {
      for (int c = 0; c < 9; c++)
      {
        // Cells are numbered 1 to 81 row by row. After every ninth cell except the last, drawing
        // wraps to the next row.
        int number = r * 9 + c + 1;
        Cell cell = activity.getPuzzle().getCell(r, c);
        int cellDigit = cell.getEntry();

        // See if this cell contains the number to be highlighted
        boolean highlighted;
        // Value matches use palette[5] and candidate matches palette[6]. Given and revealed cells
        // match on their solution.
        if (!cell.isPlaced() && !cell.isFixed())
        {
          if (cellDigit > 0)
          {
            highlighted = highlightValues && highlightDigit == cellDigit;
            highlightPaint.setColor(palette[5]);
          }
          else
          {
            highlighted = highlightNotes && cell.hasNote(highlightDigit);
            highlightPaint.setColor(palette[6]);
          }
        }
        else
        {
          highlighted = highlightValues && highlightDigit == cell.getValue();
          highlightPaint.setColor(palette[5]);
        }

        if (mode == 2 && activity.peerHighlight && cell.isInGroupAt(selectedRow, selectedCol))
        {
          // Highlight peers of the selected cell.
          linePaint.setStyle(Paint.Style.FILL);
          if (cell.isFixed())
          {
            if (forcedUserEntryHighlight)
            {
              linePaint.setColor(palette[7]);
              canvas.drawRect(cellLeft, cellTop, cellLeft + cellSize, cellTop + cellSize, highlighted ? highlightPaint : linePaint);
            }
            else
            {
              linePaint.setColor(palette[8]);
              // An inset of 3 px keeps the grid lines visible around the fill.
              canvas.drawRect(cellLeft + 3, cellTop + 3, cellLeft + cellSize - 3, cellTop + cellSize - 3, highlighted ? highlightPaint : linePaint);
            }
          }
          else
          {
            if (r == selectedRow && c == selectedCol)
            {
              hlLeft = cellLeft + 3;
              hlRight = cellLeft + cellSize - 3;
              hlTop = cellTop + 3;
              hlBottom = cellTop + cellSize - 3;
            }
            linePaint.setColor(palette[8]);
            canvas.drawRect(cellLeft + 3, cellTop + 3, cellLeft + cellSize - 3, cellTop + cellSize - 3, highlighted ? highlightPaint : linePaint);
          }
        }
        else if (cell.isFixed())
        {
          if (forcedUserEntryHighlight)
          {
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(palette[2]);
            canvas.drawRect(cellLeft, cellTop, cellLeft + cellSize, cellTop + cellSize, highlighted ? highlightPaint : linePaint);
          }
        }
        else if (r == selectedRow && c == selectedCol)
        {
          hlLeft = cellLeft + 3;
          hlRight = cellLeft + cellSize - 3;
          hlTop = cellTop + 3;
          hlBottom = cellTop + cellSize - 3;
          if (padShown)
          {
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(palette[8]);
            canvas.drawRect(hlLeft, hlTop, hlRight, hlBottom, highlighted ? highlightPaint : linePaint);
          }
        }

        // Draw a square around current cell.
        linePaint.setColor(palette[0]);
        linePaint.setStyle(Paint.Style.STROKE);
        // With the pad open, the selected cell gets no frame here, because the pad is drawn around
        // it.
        if (!padShown || r != selectedRow || c != selectedCol)
        {
          if (highlighted)
          {
            canvas.drawRect(cellLeft, cellTop, cellLeft + cellSize, cellTop + cellSize, highlightPaint);
          }
          canvas.drawRect(cellLeft, cellTop, cellLeft + cellSize, cellTop + cellSize, linePaint);
        }
        if (r == selectedRow && c == selectedCol)
        {
          selLeft = cellLeft;
          selTop = cellTop;
        }

        if (cellDigit == 0 && !activity.showingSolution)
        {
          if (activity.showsNotes() && cell.hasNotes())
          {
            Enumeration<Integer> possibleValues = cell.getNotes().elements();
            while (possibleValues.hasMoreElements())
            {
              int pv = possibleValues.nextElement().intValue();
              // Candidates sit in a 3x3 layout: 1-3 top, 4-6 middle, 7-9 bottom. Multiples of 3 go
              // right; 2, 5 and 8 go in the middle; 1, 4 and 7 go left.
              double pvy = pv < 4 ? cellSize / 12.0f + noteHeight
                  : pv < 7 ? (cellSize + noteHeight) / 2.0f
                  : cellSize - cellSize / 12.0f;
              double pvx;
              if (pv % 3 == 0)
              {
                pvx = cellSize - noteMargin - noteWidth;
              }
              else if (pv != 2 && pv != 5 && pv != 8)
              {
                pvx = noteMargin;
              }
              else
              {
                pvx = (cellSize - noteWidth) / 2.0f;
              }
              canvas.drawText(String.valueOf(pv), (float) pvx + cellLeft, (float) pvy + cellTop, noteDigitPaint);
            }
          }
        }
        else
        {
          String message;
          if (activity.showingSolution)
          {
            // While the solution is shown, every cell displays its solution. Each filled cell that
            // disagrees is added to diffCells on every draw.
            errorCol = -1;
            errorRow = -1;
            int solution = cell.getValue();

            // If value in cell differs from the solution, then mark this cell as a difference cell.
            if (cellDigit != 0 && cellDigit != solution)
            {
              hasDiffs = true;
              if (diffCells == null)
              {
                diffCells = new Vector<Cell>();
              }
              diffCells.add(cell);
            }
            message = String.valueOf(solution);
          }
          else
          {
            message = String.valueOf(cellDigit);
          }

          if (cell.isFixed())
          {
            canvas.drawText(message, cellLeft + padding2 - digitOffsetInCellX, cellTop + padding2 + digitOffsetInCellY, paintForNumber);
          }
          else
          if (cell.isPlaced())
          {
            canvas.drawText(message, cellLeft + padding2 - digitOffsetInCellX, cellTop + padding2 + digitOffsetInCellY, hintTextPaint);
          }
          else
          {
            canvas.drawText(message, cellLeft + padding2 - digitOffsetInCellX, cellTop + padding2 + digitOffsetInCellY, digitPaint);
          }
        }

        if (number != 81 && number % 9 == 0)
        {
          cellTop += cellSize;
          cellLeft = dx;
        }
        else
        {
          cellLeft += cellSize;
        }
      }
    }

    // Frame the selected cell.
    if (cellSize > 20)
    {
      // On cells over 20 px the frame is 2 density wide, with a second inner rectangle.
      linePaint.setStrokeWidth(density * 2);
    }
    else
    {
      linePaint.setStrokeWidth(density);
    }

    float selRight = selLeft + cellSize;
    float selBottom = selTop + cellSize;
    canvas.drawRect(selLeft + 1, selTop + 1, selRight - 1, selBottom - 1, linePaint);
    if (cellSize > 20)
    {
      canvas.drawRect(selLeft + 2, selTop + 2, selRight - 2, selBottom - 2, linePaint);
    }
    linePaint.setStrokeWidth(0);
    if (showingHints)
    {
      noteDigitPaint.setColor(palette[3]);
      // Only hints already revealed by the timer are drawn. Cells that are filled or revealed are
      // skipped.
      for (int i = 0; i < revealedHints.get() && i < hintCells.size(); i++)
      {
        Cell cell = (Cell) hintCells.elementAt(i);
        if (activity.board.getCell(cell.getRow(), cell.getColumn()).getEntry() == 0 && !activity.board.getCell(cell.getRow(), cell.getColumn()).isPlaced())
        {
          float hintLeft = dx + cell.getColumn() * cellSize;
          float hintTop = cell.getRow() * cellSize;
          linePaint.setColor(palette[1]);
          linePaint.setStyle(Paint.Style.FILL);
          float hintRight = hintLeft + cellSize;
          float hintBottom = hintTop + cellSize;
          canvas.drawRect(hintLeft + 2, hintTop + 2, hintRight - 2, hintBottom - 2, linePaint);
          linePaint.setStyle(Paint.Style.STROKE);
          linePaint.setColor(palette[3]);

          // Draw a boundary around this cell
          canvas.drawRect(hintLeft, hintTop, hintRight, hintBottom, linePaint);
          String hint = (String) hintTexts.elementAt(i);
          if (i < (hintCells.size() - 1))
          {
            // Skip a hint which is repeated for the same cell by the next one.
            Cell nextCell = (Cell) hintCells.elementAt(i + 1);
            String nextHint = (String) hintTexts.elementAt(i + 1);
            // Two consecutive hints with the same cell and text count as one. The counter moves
            // on, so the next hint shows without waiting another tick.
            if (nextCell.getRow() == cell.getRow() && nextCell.getColumn() == cell.getColumn() && hint != null && nextHint != null && hint.equals(nextHint))
            {
              revealedHints.incrementAndGet();
              continue;
            }
          }
          int length = hint.length();
          for (int digit = 0; digit < length; digit++)
          {
            int number = Character.digit(hint.charAt(digit), 10);
            // Only the last hint writes into the board. It places the digit and selects the cell.
            // In notes modes 1 and 3 peers lose that candidate, and the solved check may end the
            // session. Earlier hints are drawn as small candidate-sized digits.
            if (i == (hintCells.size() - 1))
            {
              // The last hint is entered into the board.
              canvas.drawText(String.valueOf(number), hintLeft + padding2 - digitOffsetInCellX, hintTop + padding2 + digitOffsetInCellY, hintTextPaint);
              if (selectedRow != cell.getRow() || selectedCol != cell.getColumn())
              {
                errorCol = -1;
                errorRow = -1;
              }
              selectedRow = cell.getRow();
              selectedCol = cell.getColumn();
              activity.board.placeValue(activity.board.getCell(selectedRow, selectedCol), number);
              if ((activity.getNotesMode() == 1 || activity.getNotesMode() == 3) && number != 0)
              {
                for (Cell peer : activity.board.getCell(selectedRow, selectedCol).getPeers())
                {
                  peer.removeNote(number);
                }
              }
              highlightDigit = number;
              requestRedraw(true);

              if (activity.getPuzzle().isValid())
              {
                refreshInBackground();
              }
            }
            else
            {
              // Same 3x3 layout as candidates, with slightly different top and bottom offsets.
              double y2 = number < 4 ? cellSize / 8.0f + noteHeight
                  : number < 7 ? (cellSize + noteHeight) / 2.0f
                  : cellSize - cellSize / 7.0f;
              double x2;
              if (number % 3 == 0)
              {
                x2 = cellSize - noteMargin - noteWidth;
              }
              else if (number != 2 && number != 5 && number != 8)
              {
                x2 = noteMargin;
              }
              else
              {
                x2 = (cellSize - noteWidth) / 2.0f;
              }

              canvas.drawText(String.valueOf(number), (float) x2 + hintLeft, (float) y2 + hintTop, noteDigitPaint);
            }
          }
        }
      }
      noteDigitPaint.setColor(palette[0]);
    }

    linePaint.setColor(palette[0]);
    if (cellSize > 24)
    {
      linePaint.setStrokeWidth(4);
    }
    else
    {
      linePaint.setStrokeWidth(3);
    }
    // Now paint Sudoku box lines
    // Vertical lines
    float firstLine = dx + third;
    float lineBottom = full - 2;
    // linePaint is still in stroke style, so each 1 px wide rectangle is outlined with the 3 or 4
    // px stroke. This gives the thick box lines.
    canvas.drawRect(firstLine - 0.5f, 2, firstLine + 0.5f, lineBottom, linePaint);
    float secondLine = dx + twoThirds;
    canvas.drawRect(secondLine - 0.5f, 2, secondLine + 0.5f, lineBottom, linePaint);

    // Horizontal lines
    float lineLeft = dx + 2;
    float lineRight = dx + full - 2;
    canvas.drawRect(lineLeft, third - 0.5f, lineRight, third + 0.5f, linePaint);
    canvas.drawRect(lineLeft, twoThirds - 0.5f, lineRight, twoThirds + 0.5f, linePaint);

    if (errorRow >= 0 && errorCol >= 0)
    {
      // Set invalid cell paint color.
      linePaint.setColor(Color.RED);

      // Now draw the border of this invalid cell
      if (cellSize > 20)
      {
        linePaint.setStrokeWidth(density * 2);
      }
      else
      {
        linePaint.setStrokeWidth(density);
      }
      for (int c = 0; c < 3; c++)
      {
        // Three nested outlines 1 px apart, or only two on cells of 20 px or less.
        float inset = c;
        canvas.drawRect(dx + inset + errorCol * cellSize, errorRow * cellSize + inset,
            dx + errorCol * cellSize + cellSize - inset, errorRow * cellSize + cellSize - inset, linePaint);
        if (cellSize <= 20 && c == 1)
        {
          break;
        }
      }
    }
    // Draw red borders around cells which differ from the solution.
    if (!padShown && hasDiffs && diffCells.size() > 0)
    {
      linePaint.setColor(Color.RED);
      linePaint.setStrokeWidth(density * 2);
      for (int i = 0; i < diffCells.size(); i++)
      {
        Cell cell = (Cell) diffCells.elementAt(i);
        float diffLeft = dx + cell.getColumn() * cellSize;
        float diffTop = cell.getRow() * cellSize;
        for (int c = 0; c < 3; c++)
        {
          float inset = c;
          canvas.drawRect(diffLeft + inset, diffTop + inset, diffLeft + cellSize - inset, diffTop + cellSize - inset, linePaint);
        }
      }
    }

    if (padShown)
    {
      linePaint.setStrokeWidth(2.5f);
      Cell cellUnderPad = activity.getPuzzle().getCell(selectedRow, selectedCol);
      if (!cellUnderPad.isFixed() && !cellUnderPad.isPlaced())
      {
        if (!tipShown)
        {
          if (!Tip.GAME_BOARD_POP_UP_TRANSPARENCY.showIfAllowed(activity))
          {
            tipShown = Tip.GAME_BOARD_SHOW_DIGITS.showIfAllowed(activity);
          }
          else
          {
            tipShown = true;
          }
        }

        // Place the pad so that it stays on the board around the selected cell.
        int padTopRow = selectedRow < 2 ? selectedRow : 1, padLeftCol = selectedCol < 4 ? selectedCol : selectedCol >= 5 ? selectedCol - 5 : 3;
        // The pad's top row and left column are chosen so the 6x8-cell pad stays on the board and
        // covers the selected cell. Rows 0 and 1 keep their row and other rows use 1. Columns 0-3
        // keep theirs, column 4 uses 3, and columns 5-8 use column minus 5, so column 7 gives a pad
        // over columns 2-7.
        padTextPaint.getTextBounds("4", 0, 1, padDigitBounds);
        float digitRightX = padDigitBounds.exactCenterX();
        float digitTopY = -padDigitBounds.exactCenterY();

        float left = padLeftCol * cellSize + dx;
        padLeft = left;
        float top = padTopRow * cellSize;
        padTop = top;
        float padKeySize = padCellSize = cellSize * 2;
        float right = dx + (padLeftCol + 6) * cellSize;
        float bottom = (padTopRow + 8) * cellSize;

        // Fill the pad background, leaving the selected cell visible.
        canvas.drawRect(left, top, right, hlTop, fillPaint);
        canvas.drawRect(left, hlTop, hlLeft, bottom, fillPaint);
        canvas.drawRect(hlRight, hlTop, right, bottom, fillPaint);
        canvas.drawRect(hlLeft, hlBottom, hlRight, bottom, fillPaint);

        Puzzle p = activity.getPuzzle();
        int padNumber = 1;
        // Digit keys are 2x2 cells in a 3x3 layout, numbered 1 to 9 row by row. r and c count
        // cells, so padRow*2 and padCol*2 give a key's corner.
        for (int r = 0; r < 6; r += 2)
        {
          for (int c = 0; c < 6; c += 2)
          {
            float keyLeft = c * cellSize;
            float keyTop = r * cellSize;
            float keyRight = (c + 2) * cellSize;
            float keyBottom = (r + 2) * cellSize;
            canvas.drawRect(keyLeft + padLeft, keyTop + padTop, keyRight + padLeft, keyBottom + padTop, linePaint);
            canvas.drawText(String.valueOf(padNumber), keyLeft + padLeft + cellSize - digitRightX, keyTop + padTop + cellSize + digitTopY, padTextPaint);
            if (activity.showsDigitCounts())
            {
              // In these combinations the count right of a key would fall on the selected cell, so
              // it moves to the key's left.
              if ((r == 0 && c == 0 && selectedCol == 4 && (selectedRow == 0 || selectedRow == 1)) ||
                  (c == 0 && r == 2 && selectedCol == 4 && selectedRow == 3) ||
                  (c == 0 && r == 4 && selectedCol == 4 && selectedRow == 5) ||
                  (c == 4 && r == 0 && selectedCol > 4 && (selectedRow == 0 || selectedRow == 1)) ||
                  (c == 4 && r == 2 && selectedCol > 4 && selectedRow == 3) ||
                  (c == 4 && r == 4 && selectedCol > 4 && selectedRow == 5))
              {
                // Put the count on the left so that it does not cover the selected cell.
                canvas.drawText(String.valueOf(p.getDigitCount(padNumber)), keyLeft + padLeft + cellSize - digitRightX - 1.5f * noteWidth, keyTop + padTop + cellSize - digitTopY, noteDigitPaint);
              }
              else
              {
                canvas.drawText(String.valueOf(p.getDigitCount(padNumber)), keyLeft + padLeft + cellSize + digitRightX + noteWidth, keyTop + padTop + cellSize - digitTopY, noteDigitPaint);
              }
            }

            if (r == padRow * 2 && c == padCol * 2)
            {
              if (cellSize > 20)
              {
                linePaint.setStrokeWidth(2.5f * density);
              }
              else
              {
                linePaint.setStrokeWidth(1.5f * density);
              }
              canvas.drawRect(keyLeft + padLeft + 1, keyTop + padTop + 1, keyRight + padLeft - 1, keyBottom + padTop - 1, linePaint);
              if (cellSize > 20)
              {
                canvas.drawRect(keyLeft + padLeft + 2, keyTop + padTop + 2, keyRight + padLeft - 2, keyBottom + padTop - 2, linePaint);
              }
              linePaint.setStrokeWidth(2.5f);
            }
            padNumber++;
          }
        }

        // Bottom row of pad: pencil, eraser and close keys.
        float eightCells = cellSize * 8;
        float fourCells = cellSize * 4;
        // The bottom row holds pencil, eraser and a third key that closes the pad. Each key is 2x2
        // cells, 6 to 8 cells down.
        canvas.drawRect(padLeft, padTop + twoThirds, padLeft + padKeySize, padTop + eightCells, linePaint);
        canvas.drawRect(padLeft + padKeySize, padTop + twoThirds, padLeft + fourCells, padTop + eightCells, linePaint);
        canvas.drawRect(padLeft + fourCells, padTop + twoThirds, padLeft + twoThirds, padTop + eightCells, linePaint);

        if (activity.isPencilMode())
        {
          if (bmPencil != null)
          {
            canvas.drawBitmap(bmPencil,
                padLeft + cellSize - (bmPencil.getWidth() / 2),
                padTop + cellSize * 7 - (bmPencil.getHeight() / 2),
                linePaint);
          }
        }
        else
        {
          if (bmPencilOff != null)
          {
            canvas.drawBitmap(bmPencilOff,
                padLeft + cellSize - (bmPencilOff.getWidth() / 2),
                padTop + cellSize * 7 - (bmPencilOff.getHeight() / 2),
                linePaint);
          }
        }

        if (bmErase != null)
        {
          canvas.drawBitmap(bmErase,
              padLeft + third - (bmErase.getWidth() / 2),
              padTop + cellSize * 7 - (bmErase.getHeight() / 2),
              linePaint);
        }

        padTextPaint.setTextSize(.75f * cellSize);

        if (bmUndo != null)
        {
          // The undo image is drawn on the third key.
          canvas.drawBitmap(bmUndo,
              padLeft + (5 * cellSize) - (bmUndo.getWidth() / 2),
              padTop + cellSize * 7 - (bmUndo.getHeight() / 2),
              linePaint);
        }

        if (padRow == 3)
        {
          if (cellSize > 20)
          {
            linePaint.setStrokeWidth(density * 2.5f);
          }
          else
          {
            linePaint.setStrokeWidth(density * 1.5f);
          }
          canvas.drawRect(padLeft + padKeySize * padCol + 1, padTop + twoThirds + 1, padLeft + (padCol * 2 + 2) * cellSize - 1, padTop + eightCells - 1, linePaint);
          if (cellSize > 20)
          {
            canvas.drawRect(padLeft + padKeySize * padCol + 2, padTop + twoThirds + 2, padLeft + (padCol * 2 + 2) * cellSize - 2, padTop + eightCells - 2, linePaint);
          }
        }
      }
      else
      {
        // A given or revealed cell cannot keep the pad open.
        hidePad();
      }
    }

    if (pressedButton != null && canInput())
    {
      drawPressedButton(canvas);
    }

    linePaint.setStrokeWidth(0);

    if (done)
    {
      activity.clearKeepScreenOn();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onTrackballEvent(MotionEvent event)
  {
    // First of all clear error cell indices.
    errorCol = -1;
    errorRow = -1;

    boolean proceed = false;
    int action = event.getAction();
    if (action == MotionEvent.ACTION_MOVE)
    {
      // Motion adds up until it passes 0.2 on either axis. Horizontal motion wins, and both sums
      // reset, so each crossing moves one step.
      trackX += event.getX();
      trackY += event.getY();
      if (Math.abs(trackX) > .2f)
      {
        if (trackX > 0)
        {
          moveRight(1);
        }
        else
        {
          moveLeft(1);
        }

        trackY = 0;
        trackX = 0;
        proceed = true;
      }
      else
      if (Math.abs(trackY) > .2f)
      {
        if (trackY > 0)
        {
          moveDown(1);
        }
        else
        {
          moveUp(1);
        }

        trackY = 0;
        trackX = 0;
        proceed = true;
      }
    }
    else
    if (canInput() && event.getAction() == MotionEvent.ACTION_DOWN)
    {
      if (activity.isNumberPanelMode())
      {
        if (inputMode == 1 && selectedNumber != -1)
        {
          enterDigit(selectedRow, selectedCol, selectedNumber, false);
          proceed = true;
        }
      }
      else
      {
        if (!padShown)
        {
          // Toggle pad show status
          showPad();
        }
        else
        if (padRow == 3)
        {
          if (padCol == 0)
          {
            activity.togglePencil();
          }
          else
          if (padCol == 1)
          {
            enterDigit(selectedRow, selectedCol, 0, false);
          }
          else
          {
            hidePad();
          }
        }
        else
        {
          // The bottom row is handled above, so this covers keys 1 to 9 only.
          enterDigit(selectedRow, selectedCol, (padRow * 3) + padCol + 1, false);
        }
        proceed = true;
      }
    }

    if (proceed)
    {
      // Redraw the board.
      requestRedraw(true);
    }
    // Trackball events are always consumed.
    return true;
  }

  /**
   * Returns a flag which indicates that user can put a digit in cell currently selected or still entering in pad.
   * @return <code>true</code>, When a game is not finished and the solution is not shown, otherwise false.
   */
  private boolean canInput()
  {
    return !done && !activity.showingSolution;
  }

  /**
   * Handle touchscreen motion events. Down and move events select a cell, a pad key or a number button; an up event enters the digit or opens the pad.
   *
   * @param event Motion event received for game board.
   *
   * @return Flag which indicates whether event was handled.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    int action = event.getAction();
    float x = event.getX();
    float y = event.getY();
    boolean buttonHit = false;
    float column;
    float row;
    boolean handled;
    if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_DOWN)
    {
      column = 0;
      handled = false;
      row = 0;
    }
    else
    {
      if (padShown)
      {
        // Coordinates are in pad keys of 2 cells each: 0-3 across and 0-4 down. Row 3 is the
        // bottom row.
        column = (x - padLeft) / padCellSize;
        row = (y - padTop) / padCellSize;
      }
      else
      {
        // Coordinates are in board cells, 0-9 in both directions.
        column = (x - boardOffsetX) / boardCellSize;
        row = (y - boardOffsetY) / boardCellSize;
      }

      // A touch exactly on the left or top edge (value 0) counts as outside.
      if (canInput() && padShown && column > 0 && column < 3 && row > 0 && row < 4)
      {
        if (row >= 3)
        {
          padRow = 3;
          if (column <= 1)
          {
            padCol = 0;
          }
          else
          if (column <= 2)
          {
            padCol = 1;
          }
          else
          {
            padCol = 2;
          }
        }
        else
        {
          int col = (int) column;
          if (((int) row * 3) + col + 1 > 9)
          {
            row -= 1;
          }
          padRow = (int) row;
          padCol = col;
        }
      }
      else
      if (!padShown && column > 0 && column < 9 && row > 0 && row < 9)
      {
        if (pressedButton != null)
        {
          pressedButton = null;
        }
        // Touching the board sets dragging, which keeps the highlight off until release.
        dragging = true;
        highlightDigit = 0;
        if (selectedRow != (int) row || selectedCol != (int) column)
        {
          errorCol = -1;
          errorRow = -1;
        }
        selectedRow = (int) row;
        selectedCol = (int) column;
      }
      else
      if (canInput())
      {
        // Pressing a number button remembers it, so onDraw shows its enlarged copy until release.
        for (ButtonBounds r2 : buttonBounds)
        {
          // Number button found.
          if (r2.contains(x, y))
          {
            pressedButton = r2;
            break;
          }
        }
      }
      handled = true;
    }
    if (event.getAction() == MotionEvent.ACTION_UP)
    {
      dragging = false;

      // A tap outside of the pad closes it.
      boolean scrolledOut;
      // A release outside the pad closes it. scrolledOut then stops the same release from
      // reopening the pad.
      if (padShown)
      {
        column = (x - padLeft) / padCellSize;
        row = (y - padTop) / padCellSize;
        if (column <= 0 || column >= 3 || row <= 0 || row >= 4)
        {
          hidePad();
          errorCol = -1;
          errorRow = -1;
          scrolledOut = true;
          handled = true;
        }
        else
        {
          scrolledOut = false;
        }
      }
      else
      {
        scrolledOut = false;
      }

      if (!padShown)
      {
        column = (x - boardOffsetX) / boardCellSize;
        row = (y - boardOffsetY) / boardCellSize;
      }

      if (canInput() && padShown && column > 0 && column < 3 && row > 0 && row < 4)
      {
        if (row >= 3)
        {
          if (column <= 1)
          {
            activity.togglePencil();
          }
          else
          if (column <= 2)
          {
            enterDigit(selectedRow, selectedCol, 0, false);
          }
          else
          {
            hidePad();
          }
        }
        else
        {
          int digit = ((int) row * 3) + ((int) column) + 1;
          if (digit > 9)
          {
            digit -= 3;
          }
          enterDigit(selectedRow, selectedCol, digit, false);
        }
        handled = true;
      }
      else
      if (!canInput() || !(column > 0) || !(column < 9) || !(row > 0) || !(row < 9))
      {
        if (canInput() && activity.isNumberPanelMode())
        {
          for (ButtonBounds r2 : buttonBounds)
          {
            if (r2.contains(x, y))
            {
              applyMenuAction(r2);
              handled = true;
              buttonHit = true;
              break;
            }
          }
          // A release off all buttons still applies the last pressed one, so the finger can slide
          // away after pressing.
          if (!buttonHit && pressedButton != null)
          {
            applyMenuAction(pressedButton);
          }
        }
      }
      else
      {
        if (selectedRow != (int) row || selectedCol != (int) column)
        {
          errorCol = -1;
          errorRow = -1;
        }
        selectedRow = (int) row;
        selectedCol = (int) column;

        Cell tappedCell = activity.getPuzzle().getCell(selectedRow, selectedCol);
        if (!tappedCell.isPlaced() && !tappedCell.isFixed())
        {
          highlightDigit = tappedCell.getEntry();
        }
        else
        {
          highlightDigit = tappedCell.getValue();
        }

        // On an empty cell the highlight falls back to the chosen number, if there is one.
        if (highlightDigit <= 0)
        {
          if (selectedNumber > 0)
          {
            highlightDigit = selectedNumber;
          }
          else
          if (selectedNumber == 0)
          {
            highlightDigit = 0;
          }
        }

        // Without the number panel, a tap opens the pad. With two touch input, the pad opens only
        // when the same cell is tapped twice. In single touch, a release that just closed the pad
        // does not reopen it.
        if (!activity.isNumberPanelMode() && (!scrolledOut && !activity.twoTouchInput || activity.twoTouchInput && lastRow == selectedRow && lastCol == selectedCol))
        {
          if (canInput())
          {
            showPad();
          }
        }
        else
        if (inputMode == 1 && selectedNumber != -1)
        {
          // Number first mode: enter the chosen number into the tapped cell.
          errorCol = -1;
          errorRow = -1;
          enterDigit(selectedRow, selectedCol, selectedNumber, false);
        }
        lastRow = selectedRow;
        lastCol = selectedCol;
        handled = true;
      }

      // Clearing the pressed button removes its enlarged copy.
      if (pressedButton != null)
      {
        pressedButton = null;
        handled = true;
      }
    }

    if (handled)
    {
      // Update the image if user has tapped on game board
      requestRedraw(true);
      return true;
    }
    else
    {
      // Offload event to super class, since this one does not handle it
      return super.onTouchEvent(event);
    }
  }

  /**
   * Runs a number button: 1-9 are digits, 10 is the eraser, 11 is the pencil (ignored while
   * replaying), and 12 switches the input mode.
   */
  private void applyMenuAction(ButtonBounds selection)
  {
    errorCol = -1;
    errorRow = -1;
    hideHints();
    switch (selection.index)
    {
      case 10:
        // In cell first mode the eraser clears the cell. In number first mode it becomes chosen
        // number 0, so later taps clear cells.
        if (inputMode == 2)
        {
          // Clear the selected cell.
          enterDigit(selectedRow, selectedCol, 0, false);
          break;
        }
        // Number first mode: the eraser becomes the selected number.
        selectedNumber = 0;
        break;
      case 11:
        if (!activity.isReplaying())
        {
          activity.togglePencil();
        }
        break;
      case 12:
        if (inputMode == 2)
        {
          inputMode = 1;
          activity.setDigitEntryMode(inputMode);
        }
        else
        {
          inputMode = 2;
          activity.setDigitEntryMode(inputMode);
        }
        // Switching the input mode drops the chosen number.
        selectedNumber = -1;
        break;
      default:
        if (inputMode == 2)
        {
          // Enter digit directly into the selected cell.
          enterDigit(selectedRow, selectedCol, selection.index, false);
          break;
        }
        selectedNumber = selection.index;
        highlightDigit = selectedNumber;
        break;
    }
  }

  /**
   * Clears cached buttons and bitmaps in this custom view.
   */
  private void clearCaches()
  {
    buttonBounds.clear();
    // The bitmap cache is static, so clearing it affects every instance.
    bitmapCache.clear();
    bitmapCacheKeys.clear();
  }

  /**
   * Releases bitmaps and button bounds cached by this game board.
   */
  public void releaseCaches()
  {
    clearCaches();
  }

  /**
   * Clears caches on configuration change.
   *
   * @param configuration Changed configuration.
   */
  public void onConfigChanged(Configuration configuration)
  {
    clearCaches();
  }

  /**
   * Hides the pad.
   */
  public void hidePad()
  {
    padShown = false;
    padCol = -1;
    padRow = -1;
  }

  /**
   * Ensures that the pad is shown.
   */
  private void showPad()
  {
    padShown = true;
    padCol = 0;
    padRow = 0;
    errorCol = -1;
    errorRow = -1;
    hideHints();
  }

  /**
   * Gets status code which indicates pad was visible.
   *
   * @return A boolean indicating whether pad is shown.
   */
  public boolean isPadShown()
  {
    return padShown;
  }

  /**
   * Processes a key down event from a keyboard or d-pad. Digit keys set the selected cell value, with shift or alt they toggle a candidate; other keys move the selection.
   *
   * @param keyCode  Code which identifies the pressed key.
   * @param keyEvent Key event containing key modifier, etc.
   *
   * @return true if this event was consumed
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
  {
    // First of all clear error cell indices.
    errorCol = -1;
    errorRow = -1;
    activity.keyboardUsed = true;

    // Get digit from pressed button.
    char digit = keyEvent.getMatch(digitChars);

    boolean canInput = canInput();
    boolean proceed = false;

    // getMatch gives 0 for keys that are not digits, which fails this range check. With Shift or
    // Alt a digit toggles a candidate instead, and 0 toggles all candidates.
    if (canInput && digit >= '0' && digit <= '9')
    {
      if (!keyEvent.isShiftPressed() && !keyEvent.isAltPressed())
      {
        enterDigit(selectedRow, selectedCol, Character.digit(digit, 10), false);
      }
      else
      {
        toggleCandidate(selectedRow, selectedCol, Character.digit(digit, 10), false);
        activity.setSaved(false);
      }

      // Close hints if hints were displaying now.
      showingHints = false;
      proceed = true;
    }
    else
    if (canInput() && keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
    {
      if (activity.isNumberPanelMode())
      {
        if (inputMode == 1 && selectedNumber != -1)
        {
          enterDigit(selectedRow, selectedCol, selectedNumber, false);
          proceed = true;
        }
      }
      else
      {
        if (!padShown)
        {
          // Toggle pad show status
          showPad();
        }
        else
        {
          // Calculate the index of the selected pad key.
          int index = (padRow * 3) + padCol + 1;
          switch (index)
          {
            case 10: // Pencil
              activity.togglePencil();
              break;
            case 11: // Eraser
              enterDigit(selectedRow, selectedCol, 0, false);
              break;
            case 12: // Close pad
              hidePad();
              break;
            default:
              enterDigit(selectedRow, selectedCol, (padRow * 3) + padCol + 1, false);
              break;
          }
        }
        proceed = true;
      }
    }
    else
    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_Z || keyCode == KeyEvent.KEYCODE_X || keyCode == KeyEvent.KEYCODE_M ||
        keyCode == KeyEvent.KEYCODE_N || keyCode == KeyEvent.KEYCODE_PERIOD || keyCode == KeyEvent.KEYCODE_COMMA)
    {
      moveDown(1);
      proceed = true;
    }
    else
    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_K || keyCode == KeyEvent.KEYCODE_L)
    {
      // Onto next cell on the right
      moveRight(1);
      proceed = true;
    }
    else
    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_A || keyCode == KeyEvent.KEYCODE_S)
    {
      // Onto next cell on the left
      moveLeft(1);
      proceed = true;
    }
    else
    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_Q || keyCode == KeyEvent.KEYCODE_W || keyCode == KeyEvent.KEYCODE_E ||
        keyCode == KeyEvent.KEYCODE_I || keyCode == KeyEvent.KEYCODE_O || keyCode == KeyEvent.KEYCODE_P)
    {
      // Onto next cell above
      moveUp(1);
      proceed = true;
    }

    if (proceed)
    {
      // Update the image if user has pressed a handled key
      requestRedraw(true);
      return true;
    }
    else
    {
      // Let super class handle the event.
      return super.onKeyDown(keyCode, keyEvent);
    }
  }

  /**
   * Undoes the last change in the history. Each history entry takes 11 characters: <i>row col mask 00^</i> for a candidate change or <i>row col old_value new_value count^</i> for a
   * digit change, where <i>count</i> is the number of candidate changes recorded before it, which are undone with it.
   */
  void undo()
  {
    // To undo entry historyIndex, its end at historyIndex*11-1 must lie inside the history. An
    // index of 0 means there is nothing left to undo. A bad state is only reported, and the
    // history is left as it is.
    if (activity.historyIndex <= 0 || (activity.historyIndex * 11) - 1 > activity.history.length())
    {
      CrashReporter.recordException(new RuntimeException("UNDO: " + activity.history + ": " + activity.historyIndex));
    }
    else
    {
      // Entry n (counted from 1) takes characters (n-1)*11 to n*11-1. The end index leaves out the
      // closing '^', so "r c mmm cc" splits into 4 fields and "r c old new cc" into 5.
      String changeString = activity.history.substring((activity.historyIndex - 1) * 11, (activity.historyIndex * 11) - 1);
      String[] change = changeString.split(" ");
      if (change.length == 4)
      {
        // This is a notes only change
        applyCandidateMask(Integer.parseInt(change[0]), Integer.parseInt(change[1]), Integer.parseInt(change[2]));
        activity.historyIndex--;
      }
      else
      {
        // A digit change in cell occurred.
        setCell(Integer.parseInt(change[0]), Integer.parseInt(change[1]), Integer.parseInt(change[2]));
        // The last field counts the candidate entries written just before this digit entry. Each
        // recursive undo steps back over one of them. A digit placed with 3 peer removals uses 4
        // entries, and one undo call restores all of them.
        activity.historyIndex--;

        // Undo the candidate changes recorded with it
        for (int counter = Integer.parseInt(change[4]), i = 0; i < counter; ++i)
        {
          undo();
        }
      }
      requestRedraw(true);
    }

    if (activity != null)
    {
      activity.updateUndoRedo(canInput());
    }
  }

  /**
   * Re-applies the next change in the history. See {@link #undo()} for the history format.
   */
  void redo()
  {
    if (activity.historyIndex < 0 || (activity.historyIndex + 1) * 11 - 1 > activity.history.length())
    {
      CrashReporter.recordException(new RuntimeException("REDO: " + activity.history + ": " + activity.historyIndex));
    }
    else
    {
      // Redo reads the entry at historyIndex, characters index*11 to (index+1)*11-1, without the
      // '^'.
      String changeString = activity.history.substring(activity.historyIndex * 11, ((activity.historyIndex + 1) * 11) - 1);
      String[] change = changeString.split(" ");
      if (change.length == 4)
      {
        // This is a notes only change
        applyCandidateMask(Integer.parseInt(change[0]), Integer.parseInt(change[1]), Integer.parseInt(change[2]));
        // In a group only the first candidate entry carries a count (see applyInput). Redoing it
        // pulls in that many following entries: the other candidate entries and finally the digit
        // entry. With two removals the entries are "0 3 016 02", "2 7 016 00" and "2 3 0 5 02",
        // and the first one redoes the other two.
        activity.historyIndex++;
        for (int counter = Integer.parseInt(change[3]), i = 0; i < counter; ++i)
        {
          redo();
        }
      }
      else
      {
        // A digit change in cell occurred.
        setCell(Integer.parseInt(change[0]), Integer.parseInt(change[1]), Integer.parseInt(change[3]));
        activity.historyIndex++;
      }
      requestRedraw(true);
    }

    if (activity != null)
    {
      activity.updateUndoRedo(canInput());
    }
  }

  /**
   * Sets a value in the puzzle and, unless this is an undo or redo, updates the candidates of peer cells according to the notes mode and records the change in the history.
   *
   * @param selRow
   *     Selected row.
   * @param selCol
   *     Selected column.
   * @param selVal
   *     New selected value.
   * @param oldVal
   *     Original value.
   * @param undo
   *     Set when this is result of an undo or redo operation
   */
  private void applyInput(int selRow, int selCol, int selVal, int oldVal, boolean undo)
  {
    // While replaying, rule validation is always on and solution validation always off, whatever
    // the user settings are.
    boolean replaying = activity.isReplaying();
    activity.getPuzzle().setValue(selRow, selCol, selVal, replaying ? true : activity.isValidateRules(), replaying ? false : activity.isValidateSolution());
    // Undo and redo pass true. Their candidate entries are replayed separately, so peers must not
    // be changed a second time, and nothing is written to the history.
    if (!undo)
    {
      // Notes mode 1 removes the new digit from peers. Mode 2 gives a replaced digit back to
      // peers. Mode 3 does both. Only peers whose candidates actually changed get an entry, one
      // each.
      int removalCount;
      StringBuilder removedCellNotesMasks = new StringBuilder();

      // Get notes mode chosen for this game.
      if (activity.getNotesMode() == 1 && selVal != 0)
      {
        // Remove the new value from candidates of peers.
        removalCount = 0;
        for (Cell currentPeer : activity.getPuzzle().getCell(selRow, selCol).getPeers())
        {
          if (currentPeer.removeNote(selVal))
          {
            int mask = digitMasks[selVal - 1];
            // The entry has the form "row col mask 00^". Digit 5 has mask 16, written as "016", so
            // the entry is 11 characters like every other one.
            removedCellNotesMasks.append(String.format("%d %d %03d 00^", currentPeer.getRow(), currentPeer.getColumn(), mask));
            ++removalCount;
          }
        }

        if (removalCount > 0)
        {
          // Writes the group's count over the "00" at characters 8-9 of the first candidate entry.
          // For example, "0 3 016 00^2 7 016 00^" becomes "0 3 016 02^2 7 016 00^". Redo uses this
          // count to replay the whole group.
          removedCellNotesMasks.replace(8, 10, String.format("%02d", removalCount));
          if (Tip.GAME_BOARD_PENCIL_AUTO_FILL.showIfAllowed(activity))
          {
            tipShown = true;
          }
        }
      }
      else
      if (activity.getNotesMode() == 2 && oldVal != 0 && oldVal != selVal)
      {
        // Give the old value back to candidates of peers.
        removalCount = 0;
        for (Cell currentPeer : activity.getPuzzle().getCell(selRow, selCol).getPeers())
        {
          if (currentPeer.addNote(oldVal))
          {
            // The old value is 1 to 9 here because 0 is excluded above, so the mask index stays in
            // range.
            int mask = digitMasks[oldVal - 1];
            removedCellNotesMasks.append(String.format("%d %d %03d 00^", currentPeer.getRow(), currentPeer.getColumn(), mask));
            ++removalCount;
          }
        }

        if (removalCount > 0)
        {
          removedCellNotesMasks.replace(8, 10, String.format("%02d", removalCount));
        }
      }
      else
      if (activity.getNotesMode() == 3)
      {
        removalCount = 0;
        for (Cell currentPeer : activity.getPuzzle().getCell(selRow, selCol).getPeers())
        {
          // In mode 3 one peer can give two entries, one for the old digit and one for the new.
          // The count can therefore reach twice the number of peers.
          if (oldVal != 0 && oldVal != selVal && currentPeer.addNote(oldVal))
          {
            int mask = digitMasks[oldVal - 1];
            removedCellNotesMasks.append(String.format("%d %d %03d 00^", currentPeer.getRow(), currentPeer.getColumn(), mask));
            ++removalCount;
          }

          if (selVal != 0 && currentPeer.removeNote(selVal))
          {
            int mask = digitMasks[selVal - 1];
            removedCellNotesMasks.append(String.format("%d %d %03d 00^", currentPeer.getRow(), currentPeer.getColumn(), mask));
            ++removalCount;
          }
        }

        if (removalCount > 0)
        {
          removedCellNotesMasks.replace(8, 10, String.format("%02d", removalCount));
        }
      }
      else
      {
        removalCount = 0;
      }

      // Record the change in the history.
      if (oldVal != selVal)
      {
        // Entries after historyIndex are undone changes. They are cut before appending, so new
        // input ends the redo chain.
        truncateHistory();
        // The digit entry closes the group. Placing 5 in the empty cell at row 2, column 3 after
        // two peer removals appends "2 3 0 5 02^" and advances historyIndex by 3. Every field must
        // keep its width: single-digit row, column and values, a three-digit mask and a two-digit
        // count. Otherwise the 11-character slicing in undo and redo would read the wrong entries.
        activity.history.append(String.format("%s%d %d %d %d %02d^", removedCellNotesMasks, selectedRow, selectedCol, oldVal, selVal, removalCount));
        activity.historyIndex += removalCount + 1;
      }
    }
  }

  /**
   * Sets value for a cell on game board from the history, selects the cell and marks any error.
   *
   * @param row      Row of the cell.
   * @param col      Column of the cell.
   * @param value    Value to set.
   */
  private void setCell(int row, int col, int value)
  {
    try
    {
      hidePad();
      // Passing the value as both old and new, with undo set, changes no peers and records
      // nothing. The caller moves the history index.
      applyInput(row, col, value, value, true);

      if (selectedRow != row || selectedCol != col)
      {
        errorCol = -1;
        errorRow = -1;
      }
      selectedRow = row;
      selectedCol = col;
      highlightDigit = value;

      // In number first mode, keep highlighting the chosen number when a cell was cleared.
      if (highlightDigit == 0 && inputMode == 1)
      {
        highlightDigit = selectedNumber;
      }

      // Unmark this cell as a difference.
      for (int i = 0; hasDiffs && i < diffCells.size(); i++)
      {
        Cell c = (Cell) diffCells.get(i);
        if (c.getColumn() == col && c.getRow() == row)
        {
          diffCells.remove(i);
          hasDiffs = diffCells.size() != 0;
          break;
        }
      }

      if (!activity.isReplaying() && activity.getPuzzle().isValid())
      {
        refreshInBackground();
      }
    }
    catch (IllegalArgumentException e)
    {
      // Same message format as in enterDigit: "row,col", with an optional third field for a
      // contradiction.
      String coordinates = e.getMessage();
      String[] grid = coordinates.split(",");

      // Set invalid cell position
      errorRow = Integer.parseInt(grid[0]);
      errorCol = Integer.parseInt(grid[1]);
      if (grid.length == 3)
      {
        activity.contradictionFound = true;
      }
    }
  }

  /**
   * Toggles the candidates given by a mask from an undo or redo action in a cell.
   *
   * @param row          Row of the cell.
   * @param col          Column of the cell.
   * @param newValueMask Mask of the candidates to toggle.
   */
  private void applyCandidateMask(int row, int col, int newValueMask)
  {
    hidePad();

    Cell c = activity.getPuzzle().getCell(row, col);

    // Bit i of the mask stands for digit i+1; for example, mask 261 toggles 1, 3 and 9.
    for (int i = 0; i < 9; i++)
    {
      // Toggle each candidate which is set in the mask.
      if ((digitMasks[i] & newValueMask) != 0)
      {
        c.toggleNote(i + 1);
      }
    }
  }

  /**
   * Cuts off history based on current index. Everything after the current index will be cut off.
   */
  private void truncateHistory()
  {
    // Keeps the first historyIndex entries, which is historyIndex*11 characters.
    if (activity.historyIndex >= 0 && activity.historyIndex * 11 <= activity.history.length())
    {
      activity.history.delete(activity.historyIndex * 11, activity.history.length());
    }
    else
    {
      CrashReporter.recordException(new RuntimeException(activity.history + ": " + activity.historyIndex));
      // On a mismatch nothing is cut. The index moves to the number of whole entries; for example,
      // 35 characters give index 3.
      activity.historyIndex = activity.history.length() / 11;
    }
  }

  /**
   * Toggles candidate. Also adds the change to history as <b>row col mask 00^</b>.
   *
   * @param row   Row component of currently selected cell index.
   * @param col   Column component of currently selected cell index.
   * @param value The value of candidate, or 0 for all candidates of the cell.
   * @param auto  Flag which indicates that this is called while entering a digit.
   */
  private void toggleCandidate(int row, int col, int value, boolean auto)
  {
    int mask;
    if (value != 0)
    {
      // For values 1 to 9 the mask is the digit's bit; for example, 7 gives 64.
      mask = digitMasks[value - 1];
    }
    else
    {
      Cell cell = activity.getPuzzle().getCell(row, col);
      // If the value is 0 and the cell holds a digit, the digit is cleared first through
      // enterDigit with auto set. That call records its own entry and does not come back here,
      // because auto skips both the pencil branch and the candidate clearing.
      if (!auto && !cell.isFixed() && !cell.isPlaced() && cell.getEntry() != 0)
      {
        // Clear the value of the cell first.
        enterDigit(row, col, value, true);
      }

      UniqueVector<Integer> candidates = cell.getNotes();
      if (candidates == null || candidates.isEmpty())
      {
        // No candidates to toggle.
        return;
      }

      // The mask holds every current candidate. Candidates 1, 3 and 9 give 1|4|256 = 261, so
      // undoing this toggle brings them all back.
      mask = 0;
      for (Integer candidate : candidates)
      {
        mask |= digitMasks[candidate - 1];
      }
    }

    activity.getPuzzle().getCell(row, col).toggleNote(value);

    // Now add to history
    truncateHistory();

    // A candidate entry written here always has count 00, so redo never chains from it.
    activity.history.append(row).append(' ').append(col).append(' ').append(String.format("%03d", mask)).append(" 00^");

    activity.historyIndex++;
  }

  /**
   * Enters a digit into the selected cell, or toggles a candidate in pencil mode. Errors reported by the puzzle are marked on the board.
   *
   * @param row  Row used to unmark a difference cell.
   * @param col  Column used to unmark a difference cell.
   * @param digit Value to set for the selected cell.
   * @param auto Flag which indicates that this is called while toggling candidates.
   */
  private void enterDigit(int row, int col, int digit, boolean auto)
  {
    try
    {
      // In pencil mode a digit toggles a candidate of the selected cell instead. Digit 0 clears
      // all candidates and closes the pad. The auto flag bypasses this branch so that
      // toggleCandidate can clear a value.
      if (activity.isPencilMode() && !auto)
      {
        toggleCandidate(selectedRow, selectedCol, digit, false);
        activity.setSaved(false);
        if (digit == 0)
        {
          hidePad();
        }
      }
      else
      {
        // The value always goes to the selected cell. Row and col are used only to find the
        // difference mark to remove.
        Cell cell = activity.getPuzzle().getCell(selectedRow, selectedCol);
        // Given and revealed cells never change. The method returns before the pad is closed or
        // anything is recorded.
        if (cell.isFixed() || cell.isPlaced())
        {
          return;
        }
        hidePad();
        int oldVal = activity.getPuzzle().getCell(selectedRow, selectedCol).getEntry();

        // Clearing a cell by the user also clears its candidates.
        if (digit == 0 && !auto)
        {
          // The candidate clearing is written as its own entry before the digit entry. Undo
          // therefore restores the value and the candidates in separate steps.
          toggleCandidate(selectedRow, selectedCol, 0, true);
        }

        applyInput(selectedRow, selectedCol, digit, oldVal, false);

        activity.setSaved(false);
        highlightDigit = digit;

        // Unmark this cell as a difference.
        for (int i = 0; hasDiffs && i < diffCells.size(); i++)
        {
          // Only the first matching difference is removed. The loop also stops once the list is
          // empty, because hasDiffs turns false.
          Cell c = (Cell) diffCells.get(i);
          if (c.getColumn() == col && c.getRow() == row)
          {
            diffCells.remove(i);
            hasDiffs = diffCells.size() != 0;
            break;
          }
        }

        // A replay never ends the session here.
        if (!activity.isReplaying() && activity.getPuzzle().isValid())
        {
          refreshInBackground();
        }
      }
    }
    catch (IllegalArgumentException e)
    {
      // The exception message is read as "row,col", with an optional third field that flags a
      // contradiction. onDraw then frames that cell in red.
      String coordinates = e.getMessage();
      String[] grid = coordinates.split(",");
      // Set invalid cell position
      errorRow = Integer.parseInt(grid[0]);
      errorCol = Integer.parseInt(grid[1]);
      if (grid.length == 3)
      {
        activity.contradictionFound = true;
      }
    }
  }

  /**
   * Moves the selection to the left, in the pad if it is shown.
   *
   * @param step Number of times to navigate left.
   */
  private void moveLeft(int step)
  {
    for (int i = 0; i < step; ++i)
    {
      if (padShown)
      {
        if (padCol > 0)
        {
          padCol--;
        }
        else
        if (padRow > 0)
        {
          padCol = 2;
          padRow--;
        }
      }
      else
      {
        // At column 0 the selection wraps to column 8 of the row above. At cell (0,0) it stays
        // put. The pad, 3 columns by 4 rows, wraps the same way.
        if (selectedCol > 0)
        {
          selectedCol--;
        }
        else
        if (selectedRow > 0)
        {
          selectedCol = 8;
          selectedRow--;
        }
      }
    }
  }

  /**
   * Moves the selection to the right, in the pad if it is shown.
   *
   * @param nSteps Number of times to navigate right.
   */
  private void moveRight(int nSteps)
  {
    for (int i = 0; i < nSteps; ++i)
    {
      if (padShown)
      {
        if (padCol < 2)
        {
          padCol++;
        }
        else
        if (padRow < 3)
        {
          padCol = 0;
          padRow++;
        }
      }
      else
      {
        if (selectedCol < 8)
        {
          selectedCol++;
        }
        else
        if (selectedRow < 8)
        {
          selectedCol = 0;
          selectedRow++;
        }
      }
    }
  }

  /**
   * Moves the selection up, in the pad if it is shown.
   *
   * @param nSteps Number of times to navigate up
   */
  private void moveUp(int nSteps)
  {
    for (int i = 0; i < nSteps; ++i)
    {
      if (padShown)
      {
        if (padRow > 0)
        {
          padRow--;
        }
        else
        if (padCol > 0)
        {
          padRow = 3;
          padCol--;
        }
      }
      else if (selectedRow > 0)
      {
        selectedRow--;
      }
      else
      if (selectedCol > 0)
      {
        selectedRow = 8;
        selectedCol--;
      }
    }
  }

  /**
   * Moves the selection down, in the pad if it is shown.
   *
   * @param nSteps Number of times to navigate down
   */
  private void moveDown(int nSteps)
  {
    for (int i = 0; i < nSteps; ++i)
    {
      if (padShown)
      {
        if (padRow < 3)
        {
          padRow++;
        }
        else
        if (padCol < 2)
        {
          padRow = 0;
          padCol++;
        }
      }
      else
      {
        if (selectedRow < 8)
        {
          selectedRow++;
        }
        else
        if (selectedCol < 8)
        {
          selectedRow = 0;
          selectedCol++;
        }
      }
    }
  }

  /**
   * Once done is set, canInput is false, and input and the move items stop.
   */
  void setDone(boolean over)
  {
    this.done = over;
  }

  /**
   * Marks cells on the game board which differ from the solution.
   *
   * @param difference A vector of mismatched cells. Should not be <code>null</code>
   */
  void setDiff(Vector difference)
  {
    diffCells = difference;
    // difference must not be null.
    hasDiffs = diffCells.size() > 0;
    if (hasDiffs)
    {
      // Clear error marker if board contains differences.
      errorCol = -1;
      errorRow = -1;

      requestRedraw(true);
    }
  }

  /**
   * Shows solution hints in the game view, one more every two seconds.
   *
   * @param cells A vector of cells having a particular hint each.
   * @param texts A vector of hints for {@link #hintCells}.
   */
  void showHints(Vector cells, Vector texts)
  {
    hintCells = cells;
    hintTexts = texts;
    showingHints = true;
    revealedHints.set(0);
    final Timer timer = new Timer();
    // The first tick runs at once, so the first hint appears immediately and each further one 2 s
    // later. The timer cancels itself after the last hint. Ticks run on the timer thread and reach
    // the view only through requestRedraw.
    timer.scheduleAtFixedRate(new TimerTask()
    {
      @Override
      public void run()
      {
        if (revealedHints.get() < hintCells.size())
        {
          revealedHints.incrementAndGet();
          requestRedraw(true);
          if (revealedHints.get() >= hintCells.size())
          {
            timer.cancel();
          }
        }
        else
        {
          timer.cancel();
        }
      }
    }, 0L, 2000L);
  }

  /**
   * Notify if game board should be redrawn.
   *
   * @param timeOnly Flag which indicates whether the board should be redrawn as well, not only the time.
   */
  public void requestRedraw(boolean timeOnly)
  {
    // The parameter is inverted here. requestRedraw(true) clears timeOnly, so the board is
    // invalidated. With false, only the title is refreshed, unless a board redraw is still
    // pending.
    setOnlyTime(!timeOnly);

    // Group pending redraws into one.
    redrawHandler.scheduleRedraw();
  }

  /**
   * Finds the button with this index, moves it to the new rectangle and returns it. Null tells the
   * caller to create a new one. Any failure during the scan is treated as not found.
   */
  private ButtonBounds getButtonBoundsFor(int index, float left, float top, float right, float bottom)
  {
    try
    {
      for (ButtonBounds cr : buttonBounds)
      {
        if (cr.index == index)
        {
          cr.left = left;
          cr.top = top;
          cr.right = right;
          cr.bottom = bottom;
          return cr;
        }
      }
    }
    catch (Throwable t)
    {
      // Ignore here, just take it that this is not there.
    }
    return null;
  }

  /**
   * Schedules redrawing of game board and updates the title.
   */
  class RedrawHandler extends Handler
  {
    /**
     * The handler is created together with the view, so its messages run on the thread that built
     * the view. Requests from the hint timer thread are delivered there.
     */
    @Override
    public void handleMessage(Message msg)
    {
      // A board redraw sets redrawPending, so the next time-only message invalidates once more and
      // then clears the flag.
      if (!timeOnly)
      {
        invalidate();
        redrawPending = true;
      }
      else
      {
        if (redrawPending)
        {
          invalidate();
          redrawPending = false;
        }
      }

      // The title is rebuilt on every message, time-only or not, and includes the elapsed time
      // when the timer is shown.
      StringBuilder builder = new StringBuilder(activity.getTitleText());
      if (activity.isTimerShown() && !activity.isReplaying())
      {
        builder.append(MainActivity.formatElapsedTime());
      }
      activity.setTitle(builder);
    }

    /**
     * Ensures that redraw is scheduled as soon as possible.
     */
    public void scheduleRedraw()
    {
      // Delete last redraw request.
      removeMessages(0);

      // Send a new redraw request.
      sendMessageDelayed(obtainMessage(0), 0);
    }
  }

  /**
   * Stores the bounds of a number button on screen.
   *
   * @see android.graphics.RectF
   */
  private final class ButtonBounds extends RectF
  {
    /**
     * Button index: 1 - 9 for digits, 10 eraser, 11 pencil, 12 input mode.
     */
    int index;

    /**
     * Constructs an instance of this class with provided <i>left</i>, <i>top</i>, <i>right</i> and <i>bottom</i> coordinates and the button <i>index</i>.
     *
     * @param left   X coordinate of the left side.
     * @param top    Y coordinate of the top side.
     * @param right  X coordinate of the right side.
     * @param bottom Y coordinate of the bottom side.
     * @param index  Button index.
     */
    public ButtonBounds(float left, float top, float right, float bottom, int index)
    {
      super(left, top, right, bottom);
      this.index = index;
    }

    /**
     * {@inheritDoc}
     * Reimplemented to check whether this button has same index as <i>o</i>.
     */
    @Override
    public boolean equals(Object o)
    {
      // Equality and hash use only the index. The button set therefore holds one entry per index,
      // and coordinates can change in place without rehashing.
      return ((ButtonBounds) o).index == index;
    }

    @Override
    public int hashCode()
    {
      return index;
    }

    @Override
    public boolean contains(float x, float y)
    {
      // Edges count as inside, unlike RectF.contains, which leaves out the right and bottom edges.
      return left <= x && right >= x && top <= y && bottom >= y;
    }

    @Override
    public String toString()
    {
      return new StringBuilder(super.toString()).append(", index - ").append(index).toString();
    }
  }

  static Bitmap decodeScaledBitmap(Resources r, int id, int width, int height)
  {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // This first decode only fills outWidth and outHeight.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(r, id, options);
    return decodeIntoSize(r, id, width, height, options);
  }

  static Bitmap decodeIntoSize(Resources r, int id, int width, int height, BitmapFactory.Options options)
  {
    options.inSampleSize = calculateSampleSize(options, width, height);

    options.inJustDecodeBounds = false;
    Bitmap bitmap = BitmapFactory.decodeResource(r, id, options);
    // The scaled result has exactly the requested size, whatever sample size was used.
    return Bitmap.createScaledBitmap(bitmap, width, height, false);
  }

  static int calculateSampleSize(BitmapFactory.Options options, int width, int height)
  {
    final int rawHeight = options.outHeight;
    final int rawWidth = options.outWidth;
    int sampleSize = 1;

    // Images no larger than the target are decoded at full size.
    if (rawHeight > height || rawWidth > width)
    {
      // The ratio uses the shorter side. A 200x100 image for a 50x25 target gives round(100/25) =
      // 4.
      if (rawWidth > rawHeight)
      {
        sampleSize = Math.round((float) rawHeight / height);
      }
      else
      {
        sampleSize = Math.round((float) rawWidth / width);
      }
    }
    return sampleSize;
  }
}
