package com.belsarix.barcodegeneratorapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Scroller;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.FileProvider;

import com.belsarix.barcodegeneratorapp.LabelDialog.OnLabelSaveListener;
import com.belsarix.barcodegeneratorapp.ScrollListView.ScrollListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Custom form that shows a list of labels for the user to fill in.
 */
public class BarcodeLabelsView extends View implements OnLabelSaveListener, ViewCallbackListener, ScrollListener {
  
  /**
   * The menu that appears when selecting the menu icon on the top right.
   */
  protected ScrollListView actionMenu = new ScrollListView(this);

  /**
   * The icon that shows the menu when touched.
   */
  protected DotMarkerView menuIcon = new DotMarkerView(5);
  
  /**
   * Whether the action menu is shown.
   */
  protected boolean menuOpen = false;
  
  /**
   * Cached (and shared) drawing rectangle.
   */
  protected Rect bounds = new Rect();
  
  /**
   * The currently running activity.
   */
  protected WeakReference<GeneratorActivity> activityRef = null;

  /**
   * Scale factor used when converting points to pixels.
   */
  protected float density = 1.0f;
  
  
  // === INTERNAL STATE === //
  
  protected Paint paint = new Paint();
  protected Rect tempRect = new Rect();
  
  /**
   * The product labels.
   */
  private LabelDrawer[] labels = null;
  
  /**
   * Size of a label cell, in pixels.
   */
  private float cellWidth = 10, cellHeight = 10;
  
  /**
   * The currently pressed label.
   * If <0 then there is no pressed label.
   */
  private int pressedIndex = -1;

  /**
   * The index of the label that can be edited.
   * It is set after the user releases tap.
   * It is set to -1 when editing is canceled or the label is dragged.
   */
  private int editIndex = -1;
  
  /**
   * The last data entered by the user about a label.
   */
  private String lastName = null, lastPrice = null, lastBarcode = null;
  private int lastBarcodeType = 0, lastColor = Color.WHITE;
  private String lastCompany = null;
  
  /**
   * The page size when exporting to PDF. This is in PDF units.
   */
  private Rect pageRect = new Rect();

  
  //=== SETTINGS ===//
  
  /**
   * Horizontal margin, in PDF units.
   */
  protected int marginX = 3;

  /**
   * Vertical margin, in PDF units.
   */
  protected int marginY = 3;

  /**
   * The gap between content and the border when exporting, in PDF units.
   */
  protected int gap = 2;


  // === INTERNAL STATE DURING PDF EXPORT ===//
  
  /**
   * Whether we are exporting to PDF.
   */
  private boolean exporting = false;
  
  /**
   * PDF export support; holds the path of the last exported file.
   */
  private PdfSupport exportOptions = null;
  
  /**
   * A listener that is called before exporting to PDF.
   */
  private PdfExportListener exportListener = null;

  
  //=== VIEW STATE ===//
  
  /**
   * The view always renders the content with a fixed size. This is its height in pixels.
   */
  private int contentHeight = 0;

  /**
   * The view always renders the content with a fixed size. This is its width in pixels.
   */
  private int contentWidth = 0;

  /**
   * The size of the empty header above the labels, in pixels.
   */
  private int headerHeight = 0;
  
  /**
   * If the scrollable area can fit on the view then this is the empty size of the top area.
   */
  private int topPadding = 0;
  
  /**
   * The amount of scrolling, in pixels.
   */
  private int scrollOffset = 0;
  
  /**
   * The maximum allowed scrolling value.
   */
  protected int maxScroll = 0;
  
  /**
   * Velocity tracker for fling gestures.
   */
  protected VelocityTracker velocityTracker = null;
  
  /**
   * Scroller for fling gestures.
   */
  protected Scroller scroller = null;
  
  /**
   * If true then we started dragging the list.
   */
  protected boolean dragging = false;
  
  /**
   * The drag threshold - above this number of pixels the view starts dragging.
   */
  protected int touchSlop = 20;
  
  /**
   * The scroll offset when dragging started.
   */
  protected int dragStartScroll = 0;
  
  /**
   * The maximum fling velocity, in pixels per second.
   */
  protected float maxVelocity = 10;

  /**
   * Velocity of the fling in pixels/sec
   */
  protected int flingVelocity = 0;
  
  /**
   * For scrolling the content.
   */
  private Timer scrollTimer = null;

  /**
   * The y coordinate where the touch started.
   */
  private int dragStartY = 0;

  /**
   * Whether the current touch started inside the drawing rectangle.
   */
  private boolean touchInRect = false;

  /**
   * If layoutMode is 0: true shows 3 columns with 4 rows,
   * false shows 2 columns with 6 rows.
   * @see #layoutMode
   */
  private boolean threeColumns = false;

  /**
   * The layout mode.
   * If 0 then the layout depends on #threeColumns.
   * If 1 then show 3 labels on each row, with 8 rows.
   */
  protected int layoutMode = 0;
  
  
  // === INTERFACES === //

  /**
   * A class that can be notified when there is a need to export to a PDF.
   */
  public interface PdfExportListener {
    /**
     * Called when exporting to PDF is about to be done.
     * @return true if successful, false to abort the export.
     */
    public boolean onPDFExport();   
  }

  
  // === CONSTRUCTORS === //

  /**
   * Constructor with context.
   * @param context the context.
   */
  public BarcodeLabelsView(Context context) {
    super(context);
    init(context);
  }

  /**
   * Constructor required when inflating from xml layout.
   * @param context the context.
   * @param attrib the attributes of the tag.
   */
  public BarcodeLabelsView(Context context, AttributeSet attrib) {
    super(context, attrib);
    init(context);
  }

  /**
   * Constructor required when inflating from xml layout.
   * @param context the context.
   * @param attrib the attributes of the tag.
   * @param defStyle the default style, >0 if there is one.
   */
  public BarcodeLabelsView(Context context, AttributeSet attrib, int defStyle) {
    super(context, attrib, defStyle);
    init(context);
  }
  
  // === METHODS === //

  /**
   * Initialize the view.
   */
  private void init(Context context) {
    this.touchSlop = (int)toPixels(5); //touch slop of 5pt
    this.maxVelocity = 3;
    this.scroller = new Scroller(context);
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    // The labels must exist before onSizeChanged calls layoutLabels, which reads labels.length.
    createLabels();
    menuIcon.setLabel("Menu");
    menuIcon.setListener(this);
    this.initMenu(context);
    // If PdfSupport cannot be built, exportOptions stays null and exportPdf then always returns
    // false.
    try { exportOptions = new PdfSupport(); } catch (Throwable t) { exportOptions = null; }
  }

  /**
   * Convert points to pixels.
   * @param points the size in points.
   * @return the size in pixels.
   */
  protected float toPixels(float points) {
    // Converts at 72 points and 160 pixels per inch, scaled by density. For example 5 pt gives 5 *
    // 160 / 72 ≈ 11.1 px at density 1, so touchSlop becomes 11.
    return points * 160.0f / 72.0f * density;
  }
  
  /**
   * Compute the layout of the labels and the menu.
   */
  protected void layoutLabels() {
    // Every failure in here is swallowed, and the values from the previous layout stay in place.
    try {
      
      //set the bounds, to have proper size calculations
      getDrawingRect(bounds);
      
      final int w = bounds.width();
      final int h = bounds.height();
  
      //When drawing to pdf the content fills the page, otherwise its height
      //follows the width with a fixed aspect ratio.
      
      contentHeight = h;
      contentWidth = w;
      headerHeight = 0;
      maxScroll = 0;
      if (!exporting) {
        // Outside export the content keeps a fixed 505:782 width-to-height ratio. A 1010 px wide
        // view gives contentHeight 1564 and headerHeight 19, and with a 1200 px tall view
        // maxScroll is 1564 + 38 - 1200 = 402. Multiplying before dividing keeps integer
        // precision.
        contentHeight = contentWidth*782/505;
        headerHeight = contentHeight/80;
        // Caps the fling speed at four view heights per second.
        maxVelocity = h * 4;
        maxScroll = contentHeight + headerHeight*2 - h;
        // Content shorter than the view gives a negative value, which is clamped so the view
        // cannot scroll.
        if (maxScroll < 0) maxScroll = 0;
        // Keeps the current offset in range after the view shrinks or the layout changes.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
      }
      else {
        contentWidth = w;
        contentHeight = h;
      }
      
      //Now set the sizes of the cells for the current layout.
      final int sw = contentWidth/80; //minimum separating space between blocks.
      // The grid is 3 by 8 in layoutMode 1, 2 by 6 in mode 0 with threeColumns false, and 3 by 4
      // with threeColumns true. Integer division runs before the float assignment, so cells are
      // whole pixels: width 1010 with sw 12 gives two columns of 493.
      if (layoutMode == 1) {
        cellWidth = (contentWidth - 2*sw)/3;
        // Without this, a zero or negative width on an unmeasured view would keep the loop below
        // from wrapping to new rows.
        if (cellWidth<=0) cellWidth = 20;
        cellHeight = (contentHeight - 2*sw)/8;
      }
      else if (!threeColumns) {
        cellWidth = (contentWidth - 2*sw)/2;
        if (cellWidth<=0) cellWidth = 20;
        cellHeight = (contentHeight - 2*sw)/6;
      }
      else {
        cellWidth = (contentWidth - 2*sw)/3;
        if (cellWidth<=0) cellWidth = 20;
        cellHeight = (contentHeight - 2*sw)/4;
      }
  
      //Now layout all the labels cells
      int separating = sw;
      float x = separating + bounds.left, y = sw + bounds.top + headerHeight;
      topPadding = 0;
      // When the content is shorter than the view it is centered vertically. This is never done
      // during export, where the content fills the page.
      if (!exporting && headerHeight + contentHeight < bounds.height()) {
        topPadding = (bounds.height() - (contentHeight + headerHeight))/2;
        y += topPadding;
      }

      // All 30 labels get bounds even when fewer fit. A new row starts as soon as the next cell
      // would pass the right edge. Labels past the last row lie below the content, and drawLabels
      // skips them.
      final int cnt = labels.length;
      final int endX = bounds.left + w;
      for (int i = 0; i < cnt; i++) {
        // Bounds are kept in unscrolled content coordinates. Drawing subtracts scrollOffset and
        // hit testing adds it.
        tempRect.left = (int)x;
        tempRect.top = (int)y;
        tempRect.right = (int)(x + cellWidth);
        tempRect.bottom = (int)(y + cellHeight);
        labels[i].setBounds(tempRect);
        x += cellWidth;
        if (x + cellWidth > endX) {
          x = separating + bounds.left;
          y += cellHeight;
        }
      }

      //menu bar at the top right
      int min = w>h?h:w;
      int size = min/10;
      int padding = size/4;
      if (padding<0) padding = 0;
      int margin = padding; //leave a margin.
      float cx = bounds.right - (size + margin);
      float cy = bounds.top + margin;
      tempRect.set((int)cx, (int)cy, (int)cx + size, (int)cy + size);
      menuIcon.setBounds(tempRect);

      //Menu position when visible.
      cx = bounds.right - (int)(min*0.65f);
      cy = bounds.top + margin + size + margin;
      tempRect.set((int)cx, (int)cy, bounds.right - (margin/2), bounds.bottom - size);
      actionMenu.setBounds(tempRect);

    }
    catch (Throwable t) { }
  }
  
  /*
   * @see android.view.View#getDrawingRect(android.graphics.Rect)
   */
  @Override
  public void getDrawingRect(Rect outRect) {
    // While exporting, the drawing rect is the A4 page less margins, so layout and drawing use
    // page coordinates. With the defaults this is left 5, top 3, right 588, bottom 836.
    if (!exporting) super.getDrawingRect(outRect);
    else {
      if (outRect == null) return;
      // Rect.set takes right and bottom edges, not width and height.
      outRect.set(marginX + gap, marginY, 595 - (marginX + gap*2), 842 - marginY*2);
    }
  }

  /**
   * Set the page size used when exporting to PDF.
   */
  private void setPageSize() {
    pageRect.set(0, 0, 595, 842); //A4 page size in PDF units.
  }
  
  /**
   * Start a new page with the export page size.
   * @param document the document.
   * @param pageNum the page number.
   * @return the started page.
   */
  private PdfDocument.Page startPage(final PdfDocument document, final int pageNum) {
    // Reads pageRect, so setPageSize must run first.
    return document.startPage(new PdfDocument.PageInfo.Builder(pageRect.width(), pageRect.height(), pageNum).create());
  }
  
  /**
   * Open a stream to export to PDF.
   * @param context a context for some operations.
   * @param fileName the name of the file to create.
   * @param options the export settings.
   * @return the stream (still open for writing) or null on error.
   * @throws IOException if something goes wrong.
   */
  private OutputStream createExportStream(final Context context, final String fileName, final PdfSupport options) throws IOException {
    final OutputStream stream;
    // Without mounted storage no file is created and null is returned.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      File dir = context.getExternalFilesDir(null);
      String str = dir.getAbsolutePath();
      str = str + "/" + fileName;
      File file = new File(str);
      // The full path is kept in options.filePath so exportToPdf can scan the file and openPdf
      // can open it.
      if (options != null) options.filePath = str;
      // The file name is fixed, so each export replaces the previous file.
      if (file.exists()) file.delete();
      file.createNewFile();
      stream = new FileOutputStream(file);
    }
    else {
      stream = null;
    }
    return stream;
  }
  
  /**
   * Write the labels to the specified PDF document.
   * @param document the document.
   */
  private void renderPdf(PdfDocument document) {
    try {
      // exporting is true here, so bounds become the page rect used by drawLabels. All labels go
      // on a single page numbered 0.
      getDrawingRect(bounds);
      final PdfDocument.Page page = startPage(document, 0);
      drawLabels(page.getCanvas());
      document.finishPage(page);
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }
  
  /**
   * Export to pdf.
   * @param context a context needed for some operations.
   * @return true if successful, false on error.
   */
  private boolean exportPdf(final Context context) {
    if (context == null) return false;
    if (exportOptions == null) return false;
    if (!exportOptions.isPdfAvailable()) return false;
    boolean res = writePdf(context, exportOptions);
    System.gc();
    return res;
  }
  
  /**
   * Initialize the action menu.
   * @param context the context.
   */
  private void initMenu(final Context context) {
    try {
      actionMenu.configure(context);
      actionMenu.clear();
      actionMenu.addItem("Unlock paid features", MENU_ITEM_UNLOCK);
      actionMenu.addItem("Export to PDF", MENU_ITEM_PDF);
      actionMenu.addItem("Change layout", MENU_ITEM_LAYOUT);
      actionMenu.addItem("Clear", MENU_ITEM_CLEAR);
      actionMenu.addItem("About", MENU_ITEM_ABOUT);
      actionMenu.addItem("More..", MENU_ITEM_MORE);
    }
    catch (Throwable t) { t.printStackTrace(); }
  }
  
  /**
   * This method should yield a name for the pdf file.
   * @return the name of the file to save.
   */
  private String getPdfFileName() {
    return "labels.pdf";
  }

  
  /**
   * Save the labels to shared preferences.
   * @param activity Activity context needed for shared preferences.
   */
  public void saveLabels(Activity activity) {
    if (activity==null) return;
    try {
      SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      final int cnt = labels.length;
      // Keys are a field name plus the label index, for example NAME0 to NAME29, and loadLabels
      // reads the same keys. commit writes synchronously.
      editor.putInt("COUNT", cnt);
      for (int i = 0; i < cnt; i++) {
        LabelDrawer label = labels[i];
        editor.putString("NAME"+i, label.productName());
        editor.putString("PRICE"+i, label.price());
        editor.putString("BARCODE"+i, label.barcode());
        editor.putInt("TYPE"+i, label.barcodeType());
        editor.putInt("COLOR"+i, label.getColor());
        editor.putString("COMPANY"+i, label.getCompany());
      }
      editor.commit();
    }
    catch (Throwable t) { }
  }
 

  @Override
  public void onSettingChanged(final int setting) {
  }

  /**
   * Load the saved labels from shared preferences.
   * The currently existing data is lost.
   * @param activity Activity context needed for shared preferences.
   */
  public void loadLabels(Activity activity) {
    if (activity == null) return;
    try {
      SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
      // With no saved data COUNT is 0 and every label keeps its values, as do labels at or past
      // COUNT. A COUNT above labels.length throws on the array access, and labels read before that
      // stay set.
      final int cnt = prefs.getInt("COUNT", 0);
      for (int i = 0; i < cnt; i++) {
        LabelDrawer label = labels[i];
        label.setProductName(prefs.getString("NAME"+i, null));
        label.setPrice(prefs.getString("PRICE"+i, null));
        label.setBarcode(prefs.getString("BARCODE"+i, null), prefs.getInt("TYPE"+i, 0));
        label.setColor(prefs.getInt("COLOR"+i, Color.WHITE));
        label.setCompany(prefs.getString("COMPANY"+i, null));
      }
    }
    catch (Throwable t) { }
  }
  
  /**
   * Clear all text from labels and reset the barcode.
   */
  private void clearLabels() {
    final int cnt = labels.length;
    for (int i = 0; i < cnt; i++) {
      LabelDrawer l = labels[i];
      if (l!=null) { l.clear(); }
    }
    postInvalidate();
  }
  
  /**
   * Show the dialog to edit the label that the user clicked.
   * If the user set the values of the label then we call onLabelSaved().
   */
  public void editLabel() {
    try {
      // editIndex must stay set while the dialog is open, because onLabelSaved writes into
      // labels[editIndex].
      if (editIndex < 0) return;
      if (labels.length <= editIndex) return;
      LabelDrawer item = labels[editIndex];
      String name = item.productName();
      String price = item.price();
      String barcode = item.barcode();
      int barcodeType = item.barcodeType();
      int color = item.getColor();
      String company = item.getCompany();
      //Use last values if empty label.
      if (item.isEmpty()) {
        name = this.lastName;
        price = this.lastPrice;
        barcode = this.lastBarcode;
        barcodeType = this.lastBarcodeType;
        color = this.lastColor;
        company = this.lastCompany;
      }
      //Start the label dialog. The user will get notified when done.
      LabelDialog.showLabelDialog(getContext(), this, "Edit Label", name, price, barcode, barcodeType, color, company);
    }
    catch (Throwable t) { }
  }
  
  /**
   * Get the item pressed at the given coordinates.
   * @param x the x coordinate of the event, relative to the drawing rect.
   * @param y the y coordinate of the event, relative to the drawing rect.
   * @return the index of the item, or -1 if no item was selected.
   */
  private int labelIndexAt(final int x, final int y) {
    // The caller passes y in content coordinates, meaning view y plus scrollOffset.
    getDrawingRect(bounds);

    final int cnt = labels.length;
    for (int i = 0; i < cnt; i++) {
      LabelDrawer label = labels[i];
      if (label == null) continue;
      // Labels whose scrolled bottom is at or below the visible bottom ignore taps, including
      // partly visible ones.
      if (label.getBottom()-scrollOffset >= bounds.bottom) continue;
      if (label.getBounds().contains(x,y)) return i;
    }

    return -1;
  }
  
  /**
   * Create the labels list. This is just creating and is not destructive for
   * user input data.
   */
  private void createLabels() {
    // Fixed at 30, more than any layout shows (at most 3 by 8 = 24). saveLabels stores this count.
    labels = new LabelDrawer[30];
    final int cnt = labels.length;
    for (int i = 0; i < cnt; i++) {
      LabelDrawer item = new LabelDrawer();
      item.clear();
      labels[i] = item;
    }
  }

  /**
   * Set the activity. This is optional, for showing dialogs.
   * If set, it should be set early on, before the view is started up.
   * @param activity the activity to set
   */
  public void setActivity(GeneratorActivity activity) {
    // Held weakly so the view does not keep the activity alive. getActivity returns null once it
    // is collected.
    activityRef = null;
    if (activity != null) {
      activityRef = new WeakReference<GeneratorActivity>(activity);
    }
  }

  /**
   * Set a listener to call before exporting to PDF.
   * If not set, then we export right away.
   * @param listener the listener to set.
   */
  public void setPDFExportListener(PdfExportListener listener) {
    exportListener = listener;
  }

  
  // === TEXT RENDERING === //
  
  /* (non-Javadoc)
   * @see android.view.View#onDraw(android.graphics.Canvas)
   */
  @Override
  protected void onDraw(Canvas canvas) {
    getDrawingRect(bounds);
    if (canvas == null) return;
    drawBackground(canvas);
    drawLabels(canvas);
    menuIcon.draw(canvas);
    if (menuOpen) {
      actionMenu.draw(canvas);
    }
  }
  
  /**
   * Draw the labels and the separator lines.
   * @param canvas the canvas to draw on.
   */
  protected void drawLabels(final Canvas canvas) {
    // This is the screen y where the scrolled content ends. The area below it down to the bounds
    // bottom gets the background color.
    final int bottom = bounds.top + headerHeight + contentHeight + topPadding - scrollOffset;
    
    //Fill remaining areas with background color. The drawing area may be larger than the content.
    if (!exporting) {
      // The header strip is filled only while it has not scrolled fully out of view.
      if (scrollOffset < headerHeight) {
        tempRect.left = bounds.left; tempRect.right = bounds.right;
        tempRect.top = bounds.top; tempRect.bottom = bounds.top + headerHeight + topPadding - scrollOffset;
        paint.setColor(0xFF5E5E5E);
        canvas.drawRect(tempRect, paint);
      }
      if (bottom < bounds.bottom) {
        tempRect.left = bounds.left; tempRect.right = bounds.right;
        tempRect.top = bottom; tempRect.bottom = bounds.bottom;
        paint.setColor(0xFF5E5E5E);
        canvas.drawRect(tempRect, paint);
      }
    }
    
    int width = bounds.width();
    int height = bounds.height();
    // Matches sw in layoutLabels, because contentWidth equals the bounds width.
    final int sw = width/80;
    //draw the labels
    int cnt = labels.length;
    //Skip labels that end below the content area.
    final int contentBottom = bounds.top + headerHeight + contentHeight + topPadding;
    // Labels stored below the content bottom are not drawn; in the 2 by 6 layout only the first 12
    // are drawn.
    for (int i = 0; i < cnt; i++) {
      LabelDrawer label = labels[i];
      if (label.getBottom() > contentBottom) continue;
      label.draw(canvas, scrollOffset, layoutMode);
      if (pressedIndex == i) {
        // Label bounds are unscrolled, so the highlight is shifted by scrollOffset to line up with
        // the drawn label.
        tempRect.set(label.getBounds());
        tempRect.top -= scrollOffset;
        tempRect.bottom -= scrollOffset;
        //highlight the pressed label
        paint.setColor(0x8800FA00);
        canvas.drawRect(tempRect, paint);
      }
    }
    
    //draw the horizontal lines.
    paint.setColor(0x44000000);
    paint.setStrokeWidth(1);
    // Horizontal lines start sw below the header and repeat every cellHeight to the view bottom.
    // Vertical lines stop at the content bottom.
    float y = bounds.top + sw + headerHeight + topPadding - scrollOffset;
    while (y < bounds.top + height) {
      canvas.drawLine(bounds.left, y, bounds.right, y, paint);
      y += cellHeight;
    }
    //and vertical lines
    y = bounds.top + headerHeight + topPadding - scrollOffset;
    float x = bounds.left + sw;
    while (x < bounds.left + width) {
      canvas.drawLine(x, y, x, bottom, paint);
      x += cellWidth;
    }
    
  }
  
  /**
   * Fill the drawing area with the background color.
   * @param canvas the canvas to draw on.
   */
  protected void drawBackground(final Canvas canvas) {
    paint.setColor(0xFF5E5E5E);
    canvas.drawRect(bounds, paint);
  }
  
  // === UI STUFF === //

  @Override
  public void onMenuKey(int id) {
    // Only id 5 toggles the menu; any other id is ignored.
    if (id == 5) {
      try {
        if (menuOpen) hideMenu(); else showMenu();
      }
      catch (Throwable t) { }
    }
  }

  @Override
  public void refreshView() {
    postInvalidate();
  }  

  @Override
  public void redraw() {
    postInvalidate();
  }

  @Override
  public void onInvalidate() {
    postInvalidate();
  }

  public void hideMenu() {
    try {
      menuOpen = false;
      postInvalidate();
    }
    catch (Throwable t) { }
  }

  public void showMenu() {
    try {
      menuOpen = true;
      updateMenuItems();
      postInvalidate();
    }
    catch (Throwable t) { }
  }

  /**
   * Updates the items visibility on the menu.
   */
  public void updateMenuItems() {
    try {
      if (actionMenu == null) return;
      actionMenu.setItemVisible(MENU_ITEM_PDF, true);
      actionMenu.setItemVisible(MENU_ITEM_LAYOUT, true);
      actionMenu.setItemVisible(MENU_ITEM_CLEAR, true);
      actionMenu.setItemVisible(MENU_ITEM_ABOUT, true);
      actionMenu.setItemVisible(MENU_ITEM_MORE, true);
      //Unlock is shown only when the paid features are not purchased.
      actionMenu.setItemVisible(MENU_ITEM_UNLOCK, false);
      final GeneratorActivity activity = getActivity();
      if (activity != null && !activity._productInfo.purchased)
        actionMenu.setItemVisible(MENU_ITEM_UNLOCK, true);
    } catch (Throwable t) { t.printStackTrace(); }
  }

  /**
   * Hide the open menu when the user touches outside of it.
   * @return true if the event was handled.
   */
  protected boolean handleMenuTouch(MotionEvent event) {
    if (!menuOpen) return false;
    final int action = event.getActionMasked();
    //== Handle clicks... click is anywhere to hide drawer
    if (action == MotionEvent.ACTION_DOWN) {
      final int x = (int)event.getX(), y = (int)event.getY();
      // A press outside the open menu closes it and consumes the event, so it cannot also press a
      // label.
      if (!actionMenu.containsPoint(x, y)) {
        hideMenu();
        return true;
      }
    }
    return false;
  }

  /* (non-Javadoc)
   * @see android.view.View#onSizeChanged(int, int, int, int)
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    layoutLabels();
  }

  /**
   * Called when we should display a message to the user via a toast.
   * @param message the message to show.
   */
  public void showToast(String message) {
    try {
      Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();  }
    catch (Throwable t) { }
  }

  /**
   * Handles touches on the menu, label taps, and scrolling by dragging.
   * @param event the event from MotionEvent.
   * @return true if the event was handled.
   */
  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    //Pass the event to the inner content. If the event is handled then return.
    try {
      // The open menu gets the event first, then the menu icon, then the outside-tap check. Only
      // after those do label taps and scrolling see it.
      if (menuOpen) {
        if (actionMenu.onTouchEvent(event)) {
          touchInRect = false;
          return true;
        }
      }
      if (menuIcon.onTouchEvent(event, 0)) {
        touchInRect = false;
        return true;
      }
      if (handleMenuTouch(event)) {
        touchInRect = false;
        return true;
      }
  
      //Update velocity tracker for fling
      if (velocityTracker==null)
        velocityTracker = VelocityTracker.obtain();
      velocityTracker.addMovement(event);
      boolean res = false;
  
      final int action = event.getActionMasked();
      final int x = (int)event.getX(), y = (int)event.getY();

      if (action == MotionEvent.ACTION_DOWN) {
        // The scroll offset is added so the hit test works in content coordinates.
        this.pressedIndex = labelIndexAt(x, this.scrollOffset + y);
        dragging = false;
        dragStartY = y;
        // A press inside the view stops any running fling and records the offset the drag starts
        // from.
        if (bounds.contains(x, y)) {
          this.stopFling();
          dragStartScroll = this.scrollOffset;
          touchInRect = true;
          res = true;
        }
        postInvalidate();
      }
      else if (action == MotionEvent.ACTION_CANCEL) {
        this.pressedIndex = -1;
        this.editIndex = -1;
        touchInRect = false;
        res = true;
        dragging = false;
        if(velocityTracker!=null) {
          velocityTracker.recycle();
          velocityTracker = null;
        }
        postInvalidate();
      }
      else if (action == MotionEvent.ACTION_MOVE) {
        int dy = (y - dragStartY);
        // Once the finger has moved more than touchSlop from the press point, the gesture is a
        // drag. The press and any pending edit are then dropped, so release does not open the
        // editor.
        if (((dy<0?-dy:dy))>touchSlop) {
          dragging = true;
          this.editIndex = -1;
          this.pressedIndex = -1;
        }
        if (dragging) {
          velocityTracker.computeCurrentVelocity(1000, maxVelocity);
          // The velocity is negated because moving the finger up gives a negative y velocity but
          // must increase scrollOffset. It is in pixels per second, capped at maxVelocity.
          flingVelocity = - (int)velocityTracker.getYVelocity(0);
          // The offset follows the finger's distance from the press point, so the content moves
          // with the finger.
          this.scrollTo(dragStartScroll + dragStartY - y);
        }
      }
      else if (action == MotionEvent.ACTION_UP) {
        if (dragging) { //scroll and apply fling
          scrollTo(dragStartScroll + dragStartY - y);
          startFling(); //start the fling
        }
        else {
          this.stopFling(); //if not dragging, then cancel any ongoing fling
          //list item clicked. Make it modifiable.
          final int index = labelIndexAt(x, y + this.scrollOffset);
          // A label is edited only when press and release land on the same label. If both are -1,
          // editLabel returns at once.
          if (this.pressedIndex == index) {
            this.editIndex = this.pressedIndex;
            editLabel();
          }
          this.pressedIndex = -1;
          postInvalidate();
        }
        dragging = false;
        res = true;
        // The tracker is returned at the end of every gesture, and a new one is obtained on the
        // next event.
        if(velocityTracker!=null) {
          velocityTracker.recycle();
          velocityTracker = null;
        }
        touchInRect = false;
      }
  
      if (res) return true;
      if (touchInRect) return true;
      if (dragging) return true;
      //otherwise fallthrough and return false
      return false;
    }
    catch (Throwable t) {  }
    // If any step throws, the event is still reported as handled.
    return true;
  }
  
  //=== SCROLLING FUNCTIONS ===//
  
  /**
   * Scroll the content of the view at the requested offset.
   * Used for scrolling via dragging and flinging.
   * @param offset the scroll offset from top of the view.
   */
  public synchronized void scrollTo(int offset) {
    final int last = scrollOffset;
    scrollOffset = offset;
    if (scrollOffset < 0) scrollOffset = 0;
    // The offset always stays within 0..maxScroll. postInvalidate is used because this also runs
    // on the fling timer thread.
    if (scrollOffset > maxScroll) scrollOffset = maxScroll;
    boolean changed = (last != scrollOffset);
    if (!changed) return;
    postInvalidate();
  }
  
  /**
   * Start fling (scroll may continue beyond drag events)
   */
  protected synchronized void startFling() {
    // The fling is vertical only and bounded to 0..maxScroll.
    scroller.fling(0, this.scrollOffset, 0, flingVelocity, 0, 0, 0, maxScroll);
    startFlingTimer();
  }

  /**
   * Stop the fling.
   */
  protected synchronized void stopFling() {
    stopFlingTimer();
    if (!scroller.isFinished())
      scroller.forceFinished(true);
  }

  /**
   * Continue the fling, and set the view's scroll offset to the new value,
   * if scrolling changed.
   */
  protected synchronized void continueFling() { //!! inside timer !!//
    // Runs on the timer thread every TIMER_FREQ ms and stops the timer once the scroller ends.
    // scrollTo, startFling and stopFling hold the same lock, since the UI thread calls them too.
    if (scroller.isFinished()) {
      stopFling();
      return;
    }
    boolean res = scroller.computeScrollOffset();
    int y = scroller.getCurrY();
    scrollTo(y);
    if (!res) stopFling();
  }

  /**
   * Start timer that will update the label offsets in the background.
   */
  private void startFlingTimer() {
    // Cancels any earlier timer so only one fling timer runs at a time.
    stopFlingTimer();
    // A daemon timer cannot keep the process alive. The first tick runs immediately.
    scrollTimer = new Timer(true);
    TimerTask tt = new ScrollTask();
    scrollTimer.schedule(tt,0,TIMER_FREQ);
  }

  /**
   * Stop timer that updates the label offsets in the background.
   */
  private void stopFlingTimer() {
    if (scrollTimer==null) return;
    scrollTimer.cancel();
    scrollTimer.purge();
    scrollTimer = null;
  }

  class ScrollTask extends TimerTask {
    @Override
    public void run() {
      try {
        continueFling();
      }
      catch (Throwable t) { }
    }
  }


  //=== MENU STUFF ===//
  
  /**
   * Returns the activity, or null.
   * @return activity or null.
   */
  public GeneratorActivity getActivity() {
    if (activityRef==null) return null;
    return activityRef.get();
  }

  /**
   * Change the layout.
   */
  protected void toggleLayout() {
      // Cycles 2 by 6, then 3 by 4 (threeColumns), then 3 by 8 (mode 1), then back to 2 by 6,
      // since threeColumns is cleared on the way into mode 1.
      if (this.layoutMode==1) this.layoutMode = 0;
      else {
          if (this.threeColumns) {
              this.threeColumns = false;
              this.layoutMode = 1;
          }
          else {
              this.threeColumns = true;
          }
      }
    //force a relayout
    layoutLabels();
    postInvalidate();
  }
  
  /**
   * Export the labels to pdf.
   * If successful, then we show the exported file.
   */
  protected void exportToPdf() {
    try {
      if (exportListener != null) {
        // A listener returning false cancels the export without any message.
        if (!exportListener.onPDFExport()) return;
      }
      boolean res = exportPdf(getContext());
      if (res) {
        try {
          if (null != exportOptions) {
            if (null!=exportOptions.filePath) scanFile(exportOptions.filePath);  //for adding the file to the media provider.
          }
        } catch (Throwable t) { }
        openPdf();
      }
      else {
        showToast("Error");
      }
    }
    catch (Throwable t) { }
  }

  /**
   * Ask the activity to show the purchase dialog.
   */
  protected void unlockFeatures() {
    try {
      final GeneratorActivity activity = getActivity();
      if (activity == null) return;
      activity.showPurchaseDialog();
    }
    catch (Throwable t) { }
  }
  
  /**
   * Launch the more dialog.
   */
  protected void showMore() {
    try {
      final GeneratorActivity activity = getActivity();
      if (activity == null) return;
      activity.openWebsite();
    }
    catch (Throwable t) { }
  }
    
  // === ACTIONS MENU === //
  
  /*
   * @see com.belsarix.barcodegeneratorapp.ScrollListener#onItemClicked(int)
   */
  @Override
  public void onItemClicked(int id) {
    try {
      hideMenu();
      System.gc();
      switch (id) {
        case MENU_ITEM_PDF: {
          exportToPdf();
        } break;
        case MENU_ITEM_LAYOUT: {
          toggleLayout();
        } break;
        case MENU_ITEM_CLEAR: {
          clearLabels();
        } break;
        case MENU_ITEM_ABOUT: {
          showAbout();
        } break;
        case MENU_ITEM_MORE: {
          showMore();
        } break;
        case MENU_ITEM_UNLOCK: {
          unlockFeatures();
        } break;
      }
    }
    catch (Throwable t) { t.printStackTrace(); }
  }

  /**
   * Show the about dialog.
   */
  public void showAbout() {
    try {
      final GeneratorActivity activity = getActivity();
      if (activity == null) return;
      activity.showAbout();
    }
    catch (Throwable t) { }
  }
  
  // === PDF EXPORTING ===//
  
  /**
   * Called by exportPdf and should write the file to the specified stream.
   * @param context a context for operations.
   * @param options the PDF export options (the PDF Support class).
   * @return true if successful.
   */
  public boolean writePdf(Context context, PdfSupport options) {
    if (options==null) return false;
    try {
      // exporting switches getDrawingRect and layoutLabels to page geometry. Every exit path must
      // clear it and relayout, or the view keeps drawing with page sizes.
      exporting = true;
      //reset scroll state and remove any selection
      this.scrollOffset = 0;
      this.pressedIndex = -1;
      this.editIndex = -1;
      //render to pdf
      PdfDocument pdf = new PdfDocument();
      // setPageSize must run before renderPdf, since startPage reads pageRect. layoutLabels must
      // run after exporting is set.
      setPageSize();
      layoutLabels();
      renderPdf(pdf);
      //write to the stream and finish
      OutputStream stream = createExportStream(context, getPdfFileName(), options);
      if (stream == null) {
        pdf.close();
        exporting = false;
        layoutLabels();
        postInvalidate();
        return false;
      }
      // A failed write reaches the catch below, so the export reports false.
      try {
        pdf.writeTo(stream);
      }
      finally { pdf.close(); stream.close(); }
      exporting = false;
      layoutLabels();
      postInvalidate();
      return true;
    }
    catch (Throwable t) {
      exporting = false;
      layoutLabels();
      postInvalidate();
      t.printStackTrace();
    }

    return false;
  }

  /**
   * Starts the app to display the PDF or prompt the user to pick a program to open the PDF.
   */
  protected void openPdf() {
    final ComponentActivity context = getActivity();
    if (context == null) return;
    // Holds the path set by the last successful export. openPdf runs only after exportPdf
    // succeeds.
    String path = exportOptions.filePath;
    String ext = ".PDF";
    MimeTypeMap myMime = MimeTypeMap.getSingleton();
    String mimeType = myMime.getMimeTypeFromExtension(ext.toUpperCase());
    if (mimeType == null) mimeType = "application/pdf";
    File f = new File(path);
    Intent intent = new Intent();
    // The authority must match the FileProvider declared in the manifest, and the file must lie
    // under its configured paths, or getUriForFile throws.
    Uri uri = FileProvider.getUriForFile(context, "com.belsarix.barcodegenerator.provider", f);
    // Lets the viewing app access the content URI.
    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setAction(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, mimeType);
    try {
      // Throws ActivityNotFoundException when no app handles the type, which leads to the toast.
      context.startActivityForResult(intent, VIEW_PDF);
    } catch (Throwable t) {
      t.printStackTrace();
      showToast("No app to open PDF");
    }
  }

  /**
   * Scan in a single file so that it is added to the media provider.
   * @param path the file to scan.
   */
  public void scanFile(final String path) {
    if (path == null) return;
    try {
      final String fileToScan[] = {path};
      MediaScannerConnection.scanFile(getContext(), fileToScan, null, null);
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Store the values entered in the label dialog into the edited label.
   */
  @Override
  public void onLabelSaved(String name, String price, String barcode, int type, int color, String company) {
    try {
      // The result is ignored when a drag or cancel event has reset editIndex while the dialog was
      // open.
      if (editIndex<0) return;
      if (labels.length <= editIndex) return;
      LabelDrawer label = labels[editIndex];
      label.setProductName(name);
      label.setPrice(price);
      label.setBarcode(barcode, type);
      label.setColor(color);
      label.setCompany(company);
      // Remembered so editLabel can prefill the next empty label.
      this.lastName = name;
      this.lastPrice = price;
      this.lastBarcode = barcode;
      this.lastBarcodeType = type;
      this.lastColor = color;
      this.lastCompany = company;
      postInvalidate();
    }
    catch (Throwable t) { }
  }

  // === CONSTANTS === //
   
  /**
   * Menu item ids.
   */
  protected static final int MENU_ITEM_CLEAR = 103;
  /**
   * These ids must stay distinct, since onItemClicked and updateMenuItems select items by them.
   */
  protected static final int MENU_ITEM_ABOUT = 105;
  protected static final int MENU_ITEM_MORE = 106;
  protected static final int MENU_ITEM_UNLOCK = 107;
  /**
   * The request code passed with the PDF viewer intent.
   */
  protected static final int VIEW_PDF = 10;

  protected static final int MENU_ITEM_LAYOUT = 104;
  protected static final int MENU_ITEM_PDF = 102;
  
  /**
   * Timer period for fling updates, in ms.
   */
  protected static final int TIMER_FREQ = 15;
}
