/*
 * Lays out, paints and handles keys for a modal list screen on a MIDP canvas, keeping all of its
 * state in static fields. A caller fills the public fields, the label and the items, then calls
 * initLayout. initLayout either wraps one text block (mode 0) or sizes a grid of entries (other
 * modes), then centres the frame. processKey maps the pending key to an action and changes the
 * selection, the scroll position or the result in displayText, handing the result on through
 * MainCanvas.applyPendingState. paint redraws the whole frame when dirty; otherwise it copies
 * Game.screenImage into the back buffer and overlays the blinking cursor and scroll arrows.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class ListScreen implements Layout
{

	/**
	 * Vertical offset that centres a soft-key button (sprite 38) in the bottom bar tile (sprite
	 * 9), rounded up; heights 20 and 15 give (20 - 15 + 1) >> 1 = 3.
	 */
	public static final int centerOffset = ( spriteSizes[ 9 ][ 3 ] - spriteSizes[ 38 ][ 3 ] + 1 ) >> 1;
	/**
	 * The layout subtracts titleHeight - 5 from the usable height and the vertical centring for
	 * every screenType except 22.
	 */
	private static final int titleHeight	=	spriteSizes[ 9 ][ 3 ] + 2;
	/**
	 * Holds a column count (title glyphs + 6) while layoutList or layoutGrid runs, and the frame
	 * width in pixels afterwards.
	 */
	private static int width		=	0;

	private static int labelX		=	0;
	private static int labelY	=	0;
	private static int iconX		=	0;
	private static int iconY	=	0;

	public static MainCanvas displayable;

	/**
	 * Text ids of the soft keys.
	 */
	public static short[]	itemValues	=	null;
	/**
	 * Glyphs of the title.
	 */
	public static short[]    labelGlyphs	=	null;

	private static int headerSpacing =	0;
	/**
	 * True when the rows exceed the available height; this turns on the scroll bar, narrower text
	 * and page navigation.
	 */
	private static boolean paged;
	private static int contentHeight	=	0;
	public static int listTop			=	0;
	/**
	 * Glyphs of the mode-0 text block from setItems; their count is the character total used to
	 * size the block.
	 */
	private static short[]    itemData		=	null;
	private static int barWidth = spriteSizes[ 44 ][ 2 ];
	public static int availHeight = 0;
	private static int itemCount	=	0;

	/**
	 * Number of rows each grid entry spans, filled by countRows and used by paintGrid to place
	 * entries and the cursor.
	 */
	private static int[] itemRowSpans = null;
	/**
	 * In mode 0, the first visible row of the text block; in other modes, the index of the
	 * highlighted entry.
	 */
	private static int selectedIndex = 0;
	private static int origX		=	0;
	private static int origY		=	0;

	/**
	 * 0 lays out one wrapped text block and any other value a grid of entries; in mode 2 the grid
	 * also returns the index or the check states.
	 */
	public static byte mode;
	/**
	 * Number of entries drawn on the current grid page; set by paintGrid and used for page steps
	 * and the scroll bar.
	 */
	private static int pageSize	=	0;
	public static int listLeft		=	0;
	public static	int listWidth	=	0;
	private static int listX		=	0;
	private static int columns = 0;
	private static int listHeight	=	0;
	private static int visibleCount	=	0;

	/**
	 * Row offset of the selected entry below listTop, computed during the last full grid paint and
	 * reused by the cursor overlay on the frames that follow.
	 */
	private static int cursorRow	=	0;
	public static byte rowHeight	=	0;
	public static byte[][] itemIcons = null;
	/**
	 * The dirty flag marks if the whole screen
	 * is to be (re)painted by {@link #paint}.
	 */
	private static boolean dirty = true;

	/**
	 * Set when layout or a key changes state while paint is running (MainCanvas.drawing), so that
	 * paint marks the screen dirty again at its end and the next frame is redrawn in full.
	 */
	private static boolean repaintPending = false;

	/**
	 * Text ids of the menu entries.
	 */
	public static short[] itemIds = null;

	/**
	 * An array of arguments to each entry in the menu.
	 */
	public static Object[][] itemArgs = null;

	public static Object displayText = null;

	/**
	 * The on/off state of the checkmark for each item.
	 */
	public static boolean[] checked;

	/**
	 * Flag stating wheather to draw the entries' checkboxes or not.
	 */
	public static boolean checkable = false;
	/**
	 * Action sequence of the level cheat; the last slot
	 * receives the first digit of the level.
	 */
	private static final byte[] cheatCode =
	{
		8, 8, 8, 8, 8, 8, 8, 0
	};

	/**
	 * Whether the layout has been computed.
	 */
	private static boolean ready	=	false;

	/**
	 * Height of the scroll bar track.
	 */
	private static int pageHeight;

	/**
	 * Number of cheat steps matched so far; the value length - 1 means a first digit is awaited,
	 * and length means a second one is.
	 */
	private static byte cheatIndex	=	0;

	/**
	 * Value 22 removes the soft-key bar and its space and draws sprite 16 markers as the cursor.
	 */
	public static byte screenType;

	public static boolean readOnly = false;

	/**
	 * Header icon: sprite id and frame, optionally a frame drawn beneath.
	 */
	public static byte[] iconIds;

	public static boolean hidden;

	/**
	 * Needs labelGlyphs and itemValues set, plus itemData for mode 0 or itemIds for the grid
	 * modes; iconIds may be null. Sets ready, so paint draws nothing before this runs.
	 */
	public static void initLayout()
	{
		ListScreen.dirty = false;
		int maxContentWidth;
		// keep borders in the total size
		maxContentWidth = Game.gameWidth - 2 - 2 - 2;

		// With gameHeight 208 and titleHeight 22, a screenType other than 22 leaves 208 - 6 - 17 =
		// 185 pixels.
		ListScreen.availHeight = Game.gameHeight - 3 - 3 - ( screenType == 22 ? 0 : ( titleHeight - 5 ) );
		// When the previous state is 0, the frame may be 4 pixels wider.
		if ( MainCanvas.prevState == 0 )
		{
			maxContentWidth += 4;
		}

		ListScreen.rowHeight = 10;

		ListScreen.headerSpacing = 4 + ListScreen.rowHeight;
		// Counted in 7-pixel columns at this point: the title plus 6 columns of slack.
		ListScreen.width = ListScreen.labelGlyphs.length + 6;

		if ( ListScreen.mode == 0 )
		{
			layoutList( maxContentWidth );
		}
		else
		{
			layoutGrid( maxContentWidth );
		}

		// for a header, displace the stuff
		if ( ListScreen.iconIds != null )
		{
			// Centres the header icon horizontally and places it just below the title band.
			ListScreen.iconX = origX + ( ( ListScreen.width - spriteSizes[ ListScreen.iconIds[ 0 ] ][ 2 ] ) >> 1 );
			ListScreen.iconY = origY + ListScreen.headerSpacing + 4;
		}
		// Glyphs are 7 pixels wide, so a 120-pixel frame with a 10-glyph title starts the label at
		// origX + 25.
		ListScreen.labelX = origX + ( ( ListScreen.width - ( ListScreen.labelGlyphs.length * 7 ) ) >> 1 );
		ListScreen.labelY = origY + 2 + ( ( ListScreen.headerSpacing - 9 ) >> 1 );

		if ( ListScreen.paged )
		{
			// The scroll track excludes the top and bottom caps of sprite 44, each one
			// sprite-height tall.
			ListScreen.pageHeight = ListScreen.listHeight - spriteSizes[ 44 ][ 3 ] * 2;
			ListScreen.listX = ListScreen.origX + ListScreen.width - ListScreen.barWidth - 2 - 1;
		}
		ListScreen.ready = true;
		ListScreen.dirty = true;
		// A layout done during a paint forces one more full redraw.
		ListScreen.repaintPending = MainCanvas.drawing;
	}

	/**
	 * Sizes the mode-0 text block. The column count and the row count grow together until the
	 * glyph count fits, then the text is wrapped to find the real row count; if that exceeds the
	 * height, the width is narrowed for the scroll bar and the text is wrapped again.
	 */
	private static void layoutList( int maxContentWidth )
	{
		// keep borders in the list width.
		final int maxItemColumns = ( maxContentWidth - 4 - 5 - 5 ) / 7;
		// The row limit uses headerSpacing, so headerSpacing must be set before this call.
		final int maxVisibleItemRows = computeMaxRows();
		ListScreen.columns = ListScreen.width;
		ListScreen.visibleCount = 1;
		// With a title of 4 glyphs (10 columns) and 50 glyphs of text, the loop tries 10x1, 11x2,
		// 12x3 and 13x4 = 52, and stops there.
		if ( ListScreen.itemData.length <= maxItemColumns * maxVisibleItemRows )
		{
			// grow width and height together until the text fits
			while ( true )
			{
				if ( ListScreen.columns > maxItemColumns ) ListScreen.columns = maxItemColumns;
				if ( ListScreen.visibleCount > maxVisibleItemRows ) ListScreen.visibleCount = maxVisibleItemRows;
				if ( ListScreen.itemData.length <= ListScreen.columns * ListScreen.visibleCount )
				{
					break;
				}
				if ( ListScreen.columns == maxItemColumns && ListScreen.visibleCount == maxVisibleItemRows )
				{
					break;
				}
				ListScreen.columns++;
				ListScreen.visibleCount++;
			}
		}
		else
		{
			// text does not fit, start with all available columns
			ListScreen.columns = maxItemColumns;
		}
		// find out how many rows this makes
		ListScreen.itemCount = Renderer.countLines( ListScreen.itemData, ListScreen.columns );
		ListScreen.listWidth = ListScreen.columns * 7;
		// Word wrapping can need more rows than the area estimate, so the decision to page rests
		// on the wrapped count.
		if ( ListScreen.itemCount > maxVisibleItemRows )
		{
			ListScreen.visibleCount = maxVisibleItemRows;
			// the scrollbar is displayed
			ListScreen.listWidth -= barWidth;
			// calculate how many columns with the reduced width we have to fill
			ListScreen.columns = columnsFor( ListScreen.listWidth );
			// calculate how many rows this requires
			ListScreen.itemCount = Renderer.countLines( ListScreen.itemData, ListScreen.columns );
			ListScreen.paged = true;
		}
		else
		{
			ListScreen.visibleCount = ListScreen.itemCount;
			ListScreen.paged = false;
		}
		final int barSize = ListScreen.paged ? barWidth : 0;
		// Converts the width to pixels: the text, the bar, and 4 + 5 + 5 pixels of margins and
		// borders.
		ListScreen.width = ListScreen.listWidth + barSize + 4 + 5 + 5;
		if ( ListScreen.width > maxContentWidth ) ListScreen.width = maxContentWidth;
		ListScreen.listHeight = visibleCount * rowHeight;
		// Frame height: the title band, the text rows, the padding and borders, and the icon
		// header when there is one.
		ListScreen.contentHeight = ListScreen.headerSpacing +
									ListScreen.listHeight + 4 +
								   3 + 2 + getHeaderHeight();
		computeLayout();
	}

	/**
	 * Sizes a grid of entries, each wrapped to the same column count and spanning at least as many
	 * rows as its icon is tall. The frame width comes from the longest entry text plus the check
	 * and icon margins.
	 */
	private static void layoutGrid( int maxContentWidth )
	{
		// Grid rows are 1 pixel taller when read-only and 2 pixels taller otherwise, which leaves
		// room for the cursor box or the separator line.
		rowHeight += readOnly ? 1 : 2;
		itemRowSpans = new int[ itemIds.length ];
		int checkSpace = 0;

		if ( checkable )
		{
			checkSpace = spriteSizes[ 6 ][ 2 ] + 2;
		}
		if ( itemIcons != null )
		{
			// Icon space uses the width of the sprite in the last itemIcons entry, plus 4 pixels.
			checkSpace += spriteSizes[ itemIcons[ itemIcons.length - 1 ][ 0 ] ][ 2 ] + 4;
		}
		final int margins = 5 + 4 + 5;
		// Margins are converted to columns so they can be added to the text length in columns.
		final int marginColumns = columnsFor( checkSpace + margins );

		final int marginWidth = marginColumns * 7;
		width += 2;
		for ( int i = 0; i < itemIds.length; ++i )
		{
			// Still in columns here: the widest entry text plus 1 plus the margin columns, or the
			// title width plus 2 if that is larger.
			ListScreen.width = Math.max( ListScreen.width, ListScreen.getItemText( i ).length + 1 + marginColumns );
		}
		// pixels
		ListScreen.width = Math.min( ListScreen.width * 7, maxContentWidth );
		// count how many rows all the items take
		ListScreen.itemCount = countRows( ListScreen.width - marginWidth );
		// computeMaxRows reads the rowHeight raised above, so the limit counts grid rows.
		int visibleRows = computeMaxRows();
		if ( visibleRows >= ListScreen.itemCount )
		{
			visibleRows = ListScreen.itemCount;
			ListScreen.paged = false;
		}
		else
		{
			ListScreen.paged = true;
			ListScreen.itemCount = countRows( ListScreen.width - marginWidth );
			// Paged grids lose one 7-pixel column to the scroll bar once the final listWidth is
			// added.
			ListScreen.listWidth = -7;
		}
		// From here on, itemCount counts entries, not rows; the scroll bar and the thumb math use
		// it that way.
		ListScreen.itemCount = ListScreen.itemIds.length;
		ListScreen.contentHeight = visibleRows * rowHeight
									+ ListScreen.headerSpacing + 4 +
								   3 + 2 + getHeaderHeight();

		computeLayout();
		// The text moves right past the checkbox and icon column, after computeLayout has set the
		// base left edge.
		ListScreen.listLeft += checkSpace;
		// The page holds as many rows as fit, even when fewer are used.
		ListScreen.visibleCount = computeMaxRows();
		// When not paged, this adds to whatever listWidth holds; reset leaves it at 0.
		ListScreen.listWidth += ListScreen.width - marginWidth;
		ListScreen.columns = columnsFor( ListScreen.listWidth );
		ListScreen.listHeight = ListScreen.visibleCount * rowHeight;
	}

	/**
	 * Handles the pending key press, if there is one.
	 */
	public static void processKey()
	{
		// 999999 marks that no key is pending.
		if ( MainCanvas.pressedKey == 999999 )
		{
			return;
		}
		final int action = displayable.keyToAction( MainCanvas.pressedKey );
		// Each handled key sets the screen dirty, so the next paint redraws everything with the
		// new selection.
		MainCanvas.animStep = 1;
		ListScreen.dirty = true;
		ListScreen.repaintPending = MainCanvas.drawing;
		if ( ListScreen.mode == 0 )
		{
			onKeyList( action );
		}
		else
		{
			onKeyGrid( action );
		}
		// Consumes the key so the next call does nothing until another press.
		MainCanvas.pressedKey = 999999;
	}

	/**
	 * Number of 7 pixel wide columns needed for the given width, rounded up.
	 */
	private static int columnsFor( int pixels )
	{
		return ( pixels / 7 ) + Renderer.ceilAdjust( pixels, 7 );
	}

	/**
	 * Feeds the action to the cheat matcher, then handles the soft-key actions and, when paged,
	 * scrolling of the first visible row.
	 */
	private static void onKeyList( int action )
	{

		// The first seven steps must match the action 8 each; after them, key codes 48 to 50 are
		// taken as digits 0 to 2.
		if ( cheatIndex >= cheatCode.length - 1 )
		{
			if ( cheatIndex == cheatCode.length - 1 &&
				 MainCanvas.pressedKey >= 48 && MainCanvas.pressedKey <= 50 )
			{
				cheatCode[ cheatIndex ] = ( byte ) ( MainCanvas.pressedKey - 48 );
				++cheatIndex;
			}
			else if ( cheatIndex == cheatCode.length )
			{
				cheatIndex = 0;
				// the new level index is the stored digit times 10
				// plus the current digit plus 6
				int code = MainCanvas.pressedKey;

				if ( code == 999999 )
				{
					code = 53;
				}
				// A stored digit of 1 and key code 51 give 1 * 10 + 3 + 6 = 19; only results from
				// 7 to 27 change the level.
				code = cheatCode[ cheatCode.length - 1 ] * 10 + ( code - 48 ) + 6;
				if ( code > 6 && code <= 27 )
				{
					MainCanvas.setLevel( ( byte ) code );
				}
				return;
			}
			else
			{
				// any other key invalidates the code
				cheatIndex = 0;
				// A non-digit key at the digit step resets the matcher and triggers one of these
				// extras, then falls through to the normal handling below.
				if ( action == 3 )
				{
					MainCanvas.funds = 1000000;
				}
				else if ( action == 9 )
				{
					// Replaces the shown text with total and free heap memory joined by '_'; the
					// layout is not recomputed.
					itemData = Renderer.encodeText( Runtime.getRuntime().totalMemory() + "_" + Runtime.getRuntime().freeMemory() );
				}
				else if ( action == 4 )
				{
					MainCanvas.gameMode = 0;
				}
				else if ( action == 5 )
				{
					MainCanvas.gameMode = 1;
				}
			}
		}
		else if ( cheatCode[ cheatIndex ] == action )
		{
			++cheatIndex;
		}
		else
		{
			cheatIndex = 0;
		}
		// The result is the text id of the chosen soft key, as a string; cancelling needs a second
		// soft key.
		if ( ( action == 1 || action == 13 ) && itemValues.length == 2 )
		{
			displayText = String.valueOf( itemValues[ 1 ] );
			MainCanvas.applyPendingState();
		}
		else if ( action == 0 || action == 10 || action == 12 )
		{
			displayText = String.valueOf( itemValues[ 0 ] );
			MainCanvas.applyPendingState();
		}
		else if ( paged )
		{
			int indexModification = 0;

			if ( action == 2 )
			{
				indexModification = -1;
			}
			else if ( action == 3 )
			{
				indexModification = 1;
			}
			else if ( action == 7 )
			{
				indexModification = -visibleCount;
			}
			else if ( action == 9 )
			{
				indexModification = visibleCount;
			}
			if ( indexModification != 0 )
			{
				// Keeps the first row between 0 and itemCount - visibleCount; with 30 rows and 9
				// visible, the page step from 18 clamps to 21.
				selectedIndex += indexModification;
				if ( selectedIndex < 0 )
				{
					selectedIndex = 0;
				}
				if ( selectedIndex > itemCount - visibleCount )
				{
					selectedIndex = itemCount - visibleCount;
				}
			}
		}
	}

	/**
	 * Handles a grid key. Confirming returns the selected index (mode 2, or the check states when
	 * checkable) or the selected text id; cancelling returns null; the other actions move the
	 * selection.
	 */
	private static void onKeyGrid( int action )
	{
		if ( ListScreen.mode == 2 )
		{
			// In checkable lists, only action 10 toggles the mark; action 12 falls through to the
			// confirm branch below.
			if ( action == 10 ||
				 action == 12 && !checkable )
			{
				if ( checkable )
				{
					checked[ selectedIndex ] = !checked[ selectedIndex ];
					return;
				}
				displayText = String.valueOf( selectedIndex );
				MainCanvas.applyPendingState();
				return;
			}
			if ( action == 0 ||
				 action == 12 )
			{
				if ( checkable )
				{
					// Check states become text such as "true;false;true;", with one entry per item
					// in index order.
					final StringBuffer resultbuf = new StringBuffer();

					for ( int resultId = 0; resultId < checked.length; resultId++ )
					{
						resultbuf.append( checked[ resultId ] ).append( ';' );
					}
					displayText = resultbuf.toString();
				}
				else
				{
					displayText = String.valueOf( selectedIndex );
				}
				MainCanvas.applyPendingState();
				return;
			}
			if (
				action == 1 || action == 13 )
			{
				if ( itemValues.length > 1 )
				{
					displayText = null;
					MainCanvas.applyPendingState();
					return;
				}
			}
		}
		// Without a second soft key, cancel does nothing.
		if (
			action == 1 || action == 13 )
		{
			if ( itemValues.length > 1 )
			{
				displayText = null;
				MainCanvas.applyPendingState();
				return;
			}
		}
		if ( action == 0 || action == 10 || action == 12 )
		{
			// Returns the selected text id boxed as a Short, unlike mode 2, which returns a
			// string.
			displayText = new Short( itemIds[ selectedIndex ] );
			MainCanvas.applyPendingState();
		}
		else
		{
			if (
				action == 3 )
			{
				// A read-only paged list jumps from the first page straight to the first entry of
				// the next page.
				if ( selectedIndex < pageSize && readOnly && paged )
				{
					selectedIndex = pageSize;
				}
				else
				{
					++selectedIndex;
				}
				// Moving past the end wraps to the first entry, except in read-only lists, which
				// stay on the last.
				if ( selectedIndex >= itemIds.length )
				{
					if ( readOnly )
					{
						--selectedIndex;
						return;
					}
					selectedIndex = 0;
				}
			}
			else if ( action == 2 )
			{
				--selectedIndex;
				if ( selectedIndex < 0 )
				{
					if ( ListScreen.readOnly )
					{
						selectedIndex = 0;
						return;
					}
					selectedIndex = itemIds.length - 1;
				}
			}
			else if ( action == 7 )
			{
				// Paging moves by the entry count of the current page and wraps to the other end.
				selectedIndex -= pageSize;
				if ( selectedIndex < 0 )
				{
					selectedIndex = itemIds.length - 1;
				}
			}
			else if ( action == 9 )
			{
				selectedIndex += pageSize;
				if ( selectedIndex >= itemIds.length )
				{
					// continue from the 1st item
					selectedIndex = 0;
				}
			}
		}
	}

	/**
	 * Draws the button sprite and centres frame `frame` of sprite 39 on it.
	 */
	public static void drawSoftKeyButton( Graphics graphics, int x, int y, int frame, int softKey )
	{
		Renderer.drawSprite( graphics, ( byte ) 38, 0, x, y );
		Renderer.drawSprite( graphics, ( byte ) 39, frame,
						 x + ( spriteSizes[ 38 ][ 2 ] >> 1 ) - ( spriteSizes[ 39 ][ 2 ] >> 1 ),
						 y + ( spriteSizes[ 38 ][ 3 ] >> 1 ) - ( spriteSizes[ 39 ][ 3 ] >> 1 ) );
	}

	/**
	 * Draws an optional tiled background, a two-line drop shadow, the filled frame, an optional
	 * inner box inset by border, and the title band headerHeight tall with a sprite 45 in each top
	 * corner.
	 */
	public static void drawFrame( Graphics graphics, int frameX, int frameY, int frameWidth, int frameHeight,
								  int border, int headerHeight, boolean withBackground )
	{
		if ( withBackground )
		{
			drawBackground( graphics );
		}
		graphics.setClip( 0, 0, Game.gameWidth, Game.gameHeight );
		graphics.setColor( 0x000000 );
		// shadow
		for ( int i = 1; i < 3; i++ )
		{
			// Shadow lines at offsets 3 and 4, each 2 pixels smaller per step, so they stick out
			// below and to the right of the frame.
			graphics.drawRect( frameX + 2 + i, frameY + 2 + i, frameWidth - ( i << 1 ), frameHeight - ( i << 1 ) );
		}
		graphics.setStrokeStyle( Graphics.SOLID );
		// The outer fill uses a different colour when there is a border, so the inner box shows as
		// a rim.
		Renderer.drawBox( graphics, frameX, frameY, frameWidth, frameHeight, true, border > 0 ? 0x8C8C8C : 0xAEA79F );
		if ( border > 0 )
		{
			Renderer.drawBox( graphics, frameX + border, frameY + border, frameWidth - ( border << 1 ),
						  frameHeight - ( border << 1 ), false, 0xAEA79F );
		}
		Renderer.drawBox( graphics, frameX + border, frameY + border, frameWidth - ( border << 1 ), headerHeight, false, 0x63767B );
		Renderer.drawSprite( graphics, ( byte ) 45, 0, frameX + border + 2, frameY + border + 2 );
		Renderer.drawSprite( graphics, ( byte ) 45, 0,
						 frameX + border + frameWidth - ( border << 1 ) - 2 - spriteSizes[ 45 ][ 2 ], frameY + border + 2 );
	}

	/**
	 * Tiles the track with the middle frame of sprite 44, then the caps, then a thumb sized and
	 * placed by the share of rows shown and skipped.
	 */
	private static void drawScrollBar( Graphics graphics, int visibleRows, int firstRow )
	{
		for ( int barY = listTop + spriteSizes[ 44 ][ 3 ]; barY < listTop + listHeight - spriteSizes[ 44 ][ 3 ];
			  barY += spriteSizes[ 44 ][ 3 ] )
		{
			Renderer.drawSprite( graphics, ( byte ) 44, 2, listX, barY );
		}
		Renderer.drawSprite( graphics, ( byte ) 44, 0, listX, listTop );
		Renderer.drawSprite( graphics, ( byte ) 44, 1, listX, listTop + listHeight - spriteSizes[ 44 ][ 3 ] );
		// With 30 items, 10 visible and a 60-pixel track, the thumb is 33 * 60 / 100 = 19 pixels;
		// the 4-pixel floor keeps it visible for long lists.
		final int thumbSize = Math.max( ( 100 * visibleRows / itemCount ) * pageHeight / 100, 4 );
		final int thumbOffset = ( 100 * firstRow / itemCount ) * pageHeight / 100;
		int thumbY = Math.min( pageHeight - thumbSize, thumbOffset );
		// Rounding could stop the thumb short of the bottom, so the last page pins it there; with
		// firstRow 20 it sits at 60 - 19 = 41.
		if ( itemCount - firstRow <= visibleRows )
		{
			// the last page puts the thumb at the bottom
			thumbY = pageHeight - thumbSize;
		}
		Renderer.drawBox( graphics, listX + 1, listTop + spriteSizes[ 44 ][ 3 ] + thumbY, barWidth - 2, thumbSize, true, 0x63767B );
		Renderer.drawSprite( graphics, ( byte ) 45, 0,
						 listX + 1 + ( ( barWidth - 2 ) >> 1 ) - ( spriteSizes[ 45 ][ 2 ] >> 1 ),
						 listTop + spriteSizes[ 44 ][ 3 ] + thumbY + ( thumbSize >> 1 ) - ( spriteSizes[ 45 ][ 3 ] >> 1 ) );
	}

	/**
	 * Overlays shaded boxes on the scroll caps that can still move; grid modes shade both caps
	 * whenever paged.
	 */
	private static void drawScrollArrows( Graphics graphics, int visibleRows, int firstRow )
	{
		int shade = 0;
		if ( mode == 0 && paged || mode != 0 )
		{
			// Grey level from blinkTick: 0 gives 24 * 255 / 24 = 255 (white), and 12 gives 0
			// (black).
			shade = 0x010101 * ( ( Math.abs( 12 - MainCanvas.blinkTick ) << 1 ) * 255 / 24 );
		}
		if ( firstRow > 0 || mode != 0 && paged )
		{
			Renderer.drawShadedBox( graphics, listX, listTop, spriteSizes[ 44 ][ 2 ], spriteSizes[ 44 ][ 3 ],
								true, -1, shade, shade );
		}
		if ( itemCount - firstRow > visibleRows || mode != 0 && paged )
		{
			Renderer.drawShadedBox( graphics, listX, listTop + listHeight - spriteSizes[ 44 ][ 3 ],
								spriteSizes[ 44 ][ 2 ], spriteSizes[ 44 ][ 3 ], true, -1, shade, shade );
		}
	}

	/**
	 * Covers the screen with sprite 19 on a 24-pixel grid, two tiles beyond the tile counts in
	 * each direction.
	 */
	public static void drawBackground( Graphics graphics )
	{
		for ( int tileX = 0; tileX < Game.tileColumns + 2; tileX++ )
		{
			for ( int tileY = 0; tileY < Game.tileRows + 2; tileY++ )
			{
				Renderer.drawSprite( graphics, ( byte ) 19, 0, tileX * 24, tileY * 24 );
			}
		}
	}

	/**
	 * Draws a custom soft-key bar when LCDUI commands are disabled; otherwise it replaces the
	 * select and back commands with ones labelled from itemValues.
	 */
	public static void paintSoftKeys( Graphics graphics )
	{
		if ( !MainCanvas.commandsEnabled )
		{
			final int barY = Game.gameHeight - spriteSizes[ 9 ][ 3 ];
			for ( int barX = 0; barX < Game.gameWidth; barX += spriteSizes[ 9 ][ 2 ] )
			{
				Renderer.drawSprite( graphics, ( byte ) 9, 0, barX, barY );
			}
			// Button frames are the text ids offset by 126.
			drawSoftKeyButton( graphics, 2, barY + centerOffset, itemValues[ 0 ] - 126, 4 );
			if ( itemValues.length > 1 )
			{
				drawSoftKeyButton( graphics, Game.gameWidth - spriteSizes[ 38 ][ 2 ] - 2, barY + centerOffset,
								   itemValues[ 1 ] - 126, 5 );
			}
			return;
		}
		// The old commands are removed first, so repeated paints do not stack commands on the
		// displayable.
		displayable.removeCommand( MainCanvas.selectCommand );
		displayable.removeCommand( MainCanvas.backCommand );
		MainCanvas.selectCommand = new Command( Renderer.getString( itemValues[ 0 ] ), Command.OK, 1 );
		displayable.addCommand( MainCanvas.selectCommand );
		if ( itemValues.length > 1 )
		{
			MainCanvas.backCommand = new Command( Renderer.getString( itemValues[ 1 ] ), Command.SCREEN, 2 );
			displayable.addCommand( MainCanvas.backCommand );
		}
	}

	/**
	 * A full repaint draws the frame, title, icon and soft keys and clears dirty through the mode
	 * painter. Other frames only refresh the overlays, so state changes must set dirty to show.
	 */
	public static void paint( Graphics graphics, Graphics backBuffer )
	{
		boolean softKeysShown = false;

		// Nothing is drawn between reset and initLayout.
		if ( !ready ) return;

		MainCanvas.drawing = true;

		if ( ListScreen.dirty )
		{
			if ( MainCanvas.prevState == 0 )
			{
				displayable.paintStartup( graphics );
			}
			graphics.setColor( 0x000000 );
			if ( !hidden )
			{
				ListScreen.drawFrame( graphics, origX, origY, width, contentHeight, 2, headerSpacing, true );
				Renderer.drawText( graphics, labelGlyphs, labelX, labelY );
				if ( ListScreen.iconIds != null )
				{
					if ( ListScreen.iconIds.length == 3 )
					{
						Renderer.drawSprite( graphics, ListScreen.iconIds[ 0 ], ListScreen.iconIds[ 2 ], iconX, iconY );
					}
					Renderer.drawSprite( graphics,
								ListScreen.iconIds[ 0 ], ListScreen.iconIds[ 1 ], iconX, iconY );
				}
			}
			// Soft keys are drawn only on full repaints and never for screenType 22.
			softKeysShown = ListScreen.screenType != 22;
			graphics.setColor( 0x000000 );
		}
		if ( ListScreen.mode == 0 )
		{
			paintList( graphics, backBuffer );
		}
		else
		{
			paintGrid( graphics, backBuffer );
		}
		if ( softKeysShown )
		{
			paintSoftKeys( graphics );
		}
		// A key or layout that arrived during this paint gets a full redraw next time.
		if ( ListScreen.repaintPending )
		{
			ListScreen.dirty = true;
			ListScreen.repaintPending = false;
		}
		MainCanvas.drawing = false;
	}

	/**
	 * Full repaint draws the scroll bar and the text block from selectedIndex; other frames copy
	 * Game.screenImage to the back buffer and add the blinking arrows.
	 */
	private static void paintList(
		final Graphics graphics, final Graphics backBuffer )
	{
		if ( ListScreen.dirty )
		{
			graphics.setClip( 0, 0, Game.gameWidth, Game.gameHeight );
			if ( ListScreen.paged )
			{
				// In mode 0, selectedIndex is the first visible row, so it drives the thumb
				// directly.
				drawScrollBar( graphics, visibleCount, ListScreen.selectedIndex );
			}

			System.gc();
			Renderer.drawTextBlock( graphics, itemData, ListScreen.selectedIndex, ListScreen.listLeft, listTop, ListScreen.columns,
									   ListScreen.visibleCount, ListScreen.rowHeight );
			ListScreen.dirty = false;
			return;
		}
		backBuffer.drawImage( Game.screenImage, 0, 0, 0 );
		if ( ListScreen.paged )
		{
			drawScrollArrows( backBuffer, ListScreen.visibleCount, ListScreen.selectedIndex );
		}
	}

	private static void paintGrid(
		final Graphics graphics, final Graphics backBuffer )
	{
		if ( ListScreen.dirty )
		{
			graphics.setClip( 0, 0, Game.gameWidth, Game.gameHeight );
			int startIndex = 0;
			int stopIndex = ListScreen.itemIds.length;
			// Chooses the page: the earliest start such that the entries from it through the
			// selected one fit in visibleCount rows, ending before the first entry that overflows.
			if ( ListScreen.paged )
			{
				int totalRowsBeforeItem = 0;
				int i = 0;
				int l;
				for ( i = 0; i <= ListScreen.selectedIndex; i++ )
					totalRowsBeforeItem += itemRowSpans[ i ];
				int rowsBefore = 0;
				// Spans 1,2,1,3,1 with 4 visible rows and entry 3 selected sum to 7; skipping
				// entries 0 and 1 leaves 4, so the start is 2, and entry 4 would make 5, so the
				// page stops at 4.
				if ( totalRowsBeforeItem > visibleCount )
				{
					for ( l = 0; l <= ListScreen.selectedIndex; l++ )
						if ( totalRowsBeforeItem - rowsBefore <= visibleCount )
						{
							startIndex = l;
							break;
						}
						else
						{
							rowsBefore += itemRowSpans[ l ];
						}
				}
				int rowCount = 0;
				l = startIndex;
				for ( ; l < ListScreen.itemIds.length; l++ )
				{
					rowCount += itemRowSpans[ l ];
					if ( rowCount > visibleCount )
					{
						stopIndex = l;
						break;
					}
				}

				// The page size feeds the page-step keys and the thumb.
				pageSize = stopIndex - startIndex;
				drawScrollBar( graphics, pageSize, startIndex );
				// Entries are clipped to the frame so partial rows cannot draw past it.
				graphics.setClip( ListScreen.origX, ListScreen.origY, ListScreen.width, ListScreen.contentHeight );
			}
			int y = ListScreen.listTop;

			// Recomputed on every full paint by summing the spans of the drawn entries above the
			// selection.
			cursorRow = 0;
			for ( int itemIndex = startIndex; itemIndex < stopIndex; itemIndex++ )
			{
				int xPad = 0;
				short[] label = null;
				if ( ListScreen.itemIcons != null )
				{
					if ( ListScreen.checkable )
					{
						xPad += spriteSizes[ 6 ][ 2 ] + 3;
					}
					if ( ListScreen.itemIcons[ itemIndex ] != null )
						if ( ListScreen.readOnly )
						{
							Renderer.drawSpriteTransformed( graphics, ListScreen.itemIcons[ itemIndex ][ 1 ], ( byte ) 1, ListScreen.origX +
										5 + xPad,
										y, 0 );
						}
						else
						{
							Renderer.drawSprite( graphics, ListScreen.itemIcons[ itemIndex ][ 0 ], ListScreen.itemIcons[ itemIndex ][ 1 ], ListScreen.origX +
										5 + xPad,
										y );
						}
				}
				if ( ListScreen.checkable )
				{
					Renderer.drawSprite( graphics, ( byte ) 6, ListScreen.checked[ itemIndex ] ? 1 : 0,
								ListScreen.origX +
								5, y + 1 );
				}
				if ( itemIndex < ListScreen.selectedIndex ) cursorRow += itemRowSpans[ itemIndex ];

				if ( ListScreen.itemArgs == null )
					label = Renderer.getText( ListScreen.itemIds[ itemIndex ] );
				else
					label = Renderer.getTextFormatted( ListScreen.itemIds[ itemIndex ], ListScreen.itemArgs[ itemIndex ] );

				int labelPos = 0;
				// Outside mode 2, short labels are centred: a 140-pixel list and 10 glyphs give an
				// offset of 35.
				if ( ListScreen.mode != 2 && label.length < ListScreen.columns )
					labelPos = ( ListScreen.listWidth - label.length * 7 ) >> 1;

				// entries without an icon in a list with icons are shifted left by half an icon width
				if ( ListScreen.itemIcons != null && ListScreen.itemIcons[ itemIndex ] == null )
					labelPos = -( ( spriteSizes[ ListScreen.itemIcons[ ListScreen.itemIcons.length - 1 ][ 0 ] ][ 2 ] + 4 ) >> 1 );

				if ( ListScreen.readOnly && itemIndex > 0 )
				{
					// separator line between entries
					graphics.setColor( 0x424242 );
					graphics.setStrokeStyle( Graphics.DOTTED );
					graphics.setClip( ListScreen.listLeft, y - 2, ListScreen.listWidth - 2, 1 );
					graphics.drawLine( ListScreen.listLeft, y - 2, ListScreen.listLeft + ListScreen.listWidth - 2, y - 2 );
					graphics.setStrokeStyle( Graphics.SOLID );
				}

				// single-row entries
				if ( itemRowSpans[ itemIndex ] == 1 )
				{
					Renderer.drawText( graphics, label, ListScreen.listLeft + labelPos, y );
				}
				else
				{
					Renderer.drawTextBlock( graphics, label, 0,
								ListScreen.listLeft + labelPos, y,
								ListScreen.columns, itemRowSpans[ itemIndex ], ListScreen.rowHeight );
				}
				// The next entry starts below all rows this one spans.
				y += rowHeight * itemRowSpans[ itemIndex ];
			}
			ListScreen.dirty = false;
			System.gc();
			return;
		}
		// The cursor overlay uses cursorRow from the last full paint, which processKey forces
		// after each key.
		backBuffer.drawImage( Game.screenImage, 0, 0, 0 );
		final int cursorWidth;
		if ( ListScreen.paged )
		{
			// the cursor leaves room for the scroll bar
			cursorWidth = ListScreen.listWidth;
			drawScrollArrows( backBuffer, pageSize, selectedIndex );
		}
		else
		{
			cursorWidth = ListScreen.listWidth + 3;
		}
		// Two sprite 16 markers swing in and out by the blink distance on either side of the
		// selected row.
		if ( ListScreen.screenType == 22 )
		{
			Renderer.drawSprite( backBuffer, ( byte ) 16, 0, ( ListScreen.listLeft -
														 ( spriteSizes[ 16 ][ 2 ] << 1 ) + Math.abs(
				MainCanvas.blinkTick - 12 ) ),
						 ListScreen.listTop + ListScreen.rowHeight * cursorRow - 2 );
			Renderer.drawSprite( backBuffer, ( byte ) 16, 0, ( ListScreen.listLeft +
														 ( spriteSizes[ 16 ][ 2 ] >> 1 ) + cursorWidth -
														 Math.abs( MainCanvas.blinkTick - 12 ) ),
						 ListScreen.listTop + ListScreen.rowHeight * cursorRow - 2 );
		}
		else
		{
			int shade = 0;
			if ( !ListScreen.readOnly )
			{
				if ( ListScreen.mode == 0 && ListScreen.paged || ListScreen.mode != 0 )
				{
					shade = 0x010101 * ( ( Math.abs( MainCanvas.blinkTick - 12 ) << 1 ) * 255 / 24 );
				}
				// The highlight box covers every row the selected entry spans.
				Renderer.drawShadedBox( backBuffer, ListScreen.listLeft - 2, ListScreen.listTop + ListScreen.rowHeight * cursorRow - 2,
										 cursorWidth, ListScreen.rowHeight * itemRowSpans[ ListScreen.selectedIndex ],
										 true, -1, shade, shade );
			}
		}
	}

	/**
	 * Clears layout and content so stale items cannot be painted; mode, screenType, readOnly and
	 * hidden keep their values.
	 */
	public static void reset()
	{
		ListScreen.availHeight =  0;
		ListScreen.rowHeight =  0;
		ListScreen.origX =  0;
		ListScreen.origY =  0;
		ListScreen.width =  0;
		ListScreen.contentHeight =  0;
		ListScreen.listWidth =  0;
		ListScreen.listLeft =  0;
		ListScreen.listTop =  0;
		ListScreen.itemCount =  0;
		ListScreen.visibleCount =  0;
		ListScreen.pageSize =  0;
		ListScreen.headerSpacing =  0;
		ListScreen.selectedIndex = 0;
		ListScreen.paged =  false;
		ListScreen.displayText =  null;
		ListScreen.iconIds =  null;
		ListScreen.labelGlyphs =  null;
		ListScreen.itemValues =  null;
		ListScreen.itemIds =  null;
		ListScreen.itemArgs =  null;
		ListScreen.itemRowSpans =  null;
		ListScreen.ready =  false;
		ListScreen.cursorRow =  0;
		ListScreen.checked =  null;
		ListScreen.checkable =  false;
		ListScreen.itemIcons =  null;
		ListScreen.itemData =  null;
	}

	public static void setLabelFormatted( short label, Object[] args )
	{
		labelGlyphs = Renderer.getTextFormatted( label, args );
	}

	public static void setLabel( short label )
	{
		labelGlyphs = Renderer.getText( label );
	}

	/**
	 * Centres the frame horizontally and, above the soft-key bar, vertically; the list starts
	 * inside the border and margin, below the title band and icon.
	 */
	private static void computeLayout()
	{
		origX = ( Game.gameWidth - width ) >> 1;

		// With gameHeight 208, the bar share 17 and contentHeight 121, origY is (208 - 17 - 121)
		// >> 1 = 35.
		origY = ( Game.gameHeight -
				( screenType == 22 ? 0 : ( titleHeight - 5 ) )
				- contentHeight ) >> 1;

		listLeft = origX + 2
				   + 5;

		// items start below the header and the icon
		listTop = origY + 2 + headerSpacing +
				  3
				  + getHeaderHeight();
	}

	/**
	 * Icon height plus 4 pixels of padding, or 0 without an icon.
	 */
	private static int getHeaderHeight()
	{
		// if the screen has an icon, take it into the height calculation
		return ListScreen.iconIds != null ? spriteSizes[ ListScreen.iconIds[ 0 ] ][ 3 ] + 4 : 0;
	}

	/**
	 * Fills itemRowSpans and returns the total number of rows at the given pixel width.
	 */
	private static byte countRows( final int maxWidth )
	{
		byte rows = 0;
		final int columns = columnsFor( maxWidth );
		for ( int itemId = 0; itemId < itemIds.length; itemId++ )
		{
			itemRowSpans[ itemId ] = Renderer.countLines( ListScreen.getItemText( itemId ), columns );

			if ( itemIcons != null )
			{
				// an entry spans at least as many rows as its icon is high
				int iconHeight = itemIcons[ itemId ] == null ? 1 : spriteSizes[ itemIcons[ itemId ][ 0 ] ][ 3 ];
				// Counts the rows the icon covers, rounding up: a 25-pixel icon with 11-pixel rows
				// gives 3, and an entry with no icon counts as height 1, which is one row.
				int iconRows = 0;
				while ( iconHeight > rowHeight )
				{
					iconHeight -= rowHeight;
					++iconRows;
				}
				if ( iconHeight > 0 )
				{
					++iconRows;
				}
				if ( itemRowSpans[ itemId ] < iconRows )
				{
					itemRowSpans[ itemId ] = iconRows;
				}
			}
			rows += itemRowSpans[ itemId ];
		}
		return rows;
	}

	/**
	 * Formats the entry with its arguments when itemArgs is present; the grid layout and the
	 * painter must use the same text for the widths to match.
	 */
	private static short[] getItemText( int itemId )
	{
		final short[] item;
		if ( itemArgs != null )
			item = Renderer.getTextFormatted( ListScreen.itemIds[ itemId ], itemArgs[ itemId ] );
		else
			item = Renderer.getText( ListScreen.itemIds[ itemId ] );
		return item;
	}

	/**
	 * Number of list rows that fit into the available height.
	 */
	private static int computeMaxRows()
	{
		// The height left for rows after the padding, the title band, the border and the icon
		// header, each taken from the current fields.
		final int maxContentHeight =
			availHeight
			- 4
			- headerSpacing
			- 3
			// border
			- 2
			- getHeaderHeight();
		return ( maxContentHeight / rowHeight ) + Renderer.ceilAdjust( maxContentHeight, rowHeight );
	}

	/**
	 * The title id and arguments form the mode-0 text block that layoutList wraps.
	 */
	public static void setItems( final short title, final Object[] list )
	{

		itemData = Renderer.getTextFormatted( title, list );
	}
}
