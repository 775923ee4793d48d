/*
 * Runs the game's boxed menus and dialogs on top of a shared animated backdrop. Static state
 * loaded by loadMenu (sheets, a drifting tile grid and four particle emitters) is shared by every
 * MenuScreen until release. Each screen is used in one order: open (or openList or openAt) sets
 * items and flags and lays the box out, setFocus picks a start item, run pushes it on Display and
 * returns the action code that update stored through setPending, and close animates it shut. On
 * each update the menu relays out when Display.stamp changes, steps its size, colour and scroll
 * animations, and turns keys into focus moves or results. render paints the backdrop and
 * renderOverlay paints the box, while the static helpers build the concrete screens from these
 * steps and act on the returned codes.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Sprite {

	/**
	 * Only slots 2 to 5 are written here, by initBackground: screen width and height times 256/48,
	 * then their halves, so a width of 240 gives 1280 and 640. run hands this array to
	 * GameState.layoutMetrics when the menu has no overlay and flag 2048 is clear.
	 */
	private static final int[] LAYOUT_PARAMS = new int[6];

	/**
	 * This and the three colour tables below have four entries and are indexed by
	 * GameState.colorSet, so that value must stay in 0..3. palette gives the box fill and the
	 * banner band.
	 */
	public static final int[] palette = new int[] { 1131888, 3821847, 8395541, 6179876 };

	public static final int[] scrollBarColors = new int[] { 6186, 1585408, 4851712, 2693128 };
	public static final int[] cursorColors = new int[] { 879526, 5405481, 11868176, 8086338 };
	public static final int[] highlightColors = new int[] { 1081800, 6460466, 14096403, 9730128 };
	/**
	 * openList turns each id into both the kind and the text of a list item. A negative id leaves
	 * a null slot, so item indices still match positions in the array. openSubMenu dispatches on
	 * the same ids 4, 20, 59, 40 and 22.
	 */
	public static final int[] menuKeys = new int[] { 29, 20, 4, 40, 59, 22, -1, 3 };
	private static final int[] pauseKeys = new int[] { 13, 20, 4, 12 };
	private static final int[] pauseHintKeys = new int[] { 13, 79, 20, 4, 12 };
	private static final int[] difficultyKeys = new int[] { 37, 38, 39 };
	private static final int[] continueKeys = new int[] { 13, 30 };
	public static final int[] yesNoKeys = new int[] { 18, 19 };
	public static final int[] noYesKeys = new int[] { 19, 18 };
	/**
	 * Focus index of the main menu, kept across runMainMenu calls so the list reopens on the last
	 * chosen entry.
	 */
	private static int currentMenu = 0;

	/**
	 * Slot of boxHeights, textColors and fillColors that the box is in or heading to. Slot 0 holds
	 * the animation target, 1 its starting values, 2 the fully open box and 3 the closed box with
	 * zero height and colour 0.
	 */
	public int stateIndex = 2;
	/**
	 * Copy of Display.stamp taken by layout; update and run lay the menu out again when the two
	 * differ.
	 */
	public int lastStamp = 0;
	public int left;
	public int top;
	public int boxWidth;
	public int boxHeight;
	public int textColor;
	public int fillColor;
	/**
	 * Current scroll offset: 0 at the top, down to -maxScroll at the bottom. The item list is
	 * drawn shifted by it.
	 */
	public int scrollPos;
	public int[] boxHeights = new int[4];
	public int[] textColors = new int[4];
	public int[] fillColors = new int[4];
	/**
	 * Slot 0 is the scroll target and slot 1 is where the current scroll animation started.
	 */
	public int[] scrollOffsets = new int[2];
	/**
	 * Both timers start at 288 and lose 32 per update, so the first step gives 256 and they reach
	 * 0 after at most nine steps.
	 */
	private int transitionTimer = 0;
	private int scrollTimer = 0;
	private int itemSpacing = 0;
	private int contentWidth = 0;
	private int contentHeight = 0;
	/**
	 * How far the content overflows the box; 0 when it fits or when flag 262144 turns scrolling
	 * off.
	 */
	private int maxScroll = 0;
	public int focusIndex;
	/**
	 * Distance one page scroll moves, set by layout. moveFocus also uses it to choose between
	 * focusing the next item and paging toward it.
	 */
	private int scrollStep = 0;
	public MenuItem[] items = null;
	private MenuItem headerItem = null;
	/**
	 * Menu-wide soft key actions, where -1 means none. In update a focused item's own action or
	 * cancel id overrides them.
	 */
	private int softLeftAction = -1;
	private int softRightAction = -1;
	/**
	 * Set together by setPending: the focused item (or null) and the action code that run returns.
	 */
	public MenuItem pendingItem = null;
	private int pendingResult = -1;
	/**
	 * When set, this sprite is updated and drawn in place of the menu backdrop, and the box is
	 * painted over it.
	 */
	public Sprite overlayScreen = null;
	/**
	 * Pointer step per update under flag 16384. Each component flips sign when the pointer stops
	 * moving on that axis. Being static, the direction carries over from one menu to the next.
	 */
	private static int shakeX = 500;
	private static int shakeY = 200;
	/**
	 * Sheets from loadMenu: 0 holds the background tiles, 1 to 4 feed the particle layers and 5 is
	 * the title banner. Null until loaded and after release.
	 */
	private static SpriteSheet[] sprites = null;
	/**
	 * Row-major grid of tilesX by tilesY cell values 0..3; each cell is drawn as frame value + 1
	 * of sprites[0].
	 */
	private static int[] tileMap;
	private static int tilesX;
	private static int tilesY;
	/**
	 * Grid scroll offset in sixteenths of a pixel, kept in 0..tileWidth-1 by updateBackground.
	 */
	private static int offsetX;
	private static int offsetY;
	/**
	 * Tile size in sixteenths of a pixel (sprite size << 4), the same unit as offsetX and offsetY.
	 */
	private static int tileWidth;
	private static int tileHeight;
	/**
	 * Drift speed in sixteenths of a pixel per update. It moves one unit per update toward the
	 * targets, which are drawn again every 101 updates as driftTimer counts down from 100.
	 */
	private static int velocityX;
	private static int velocityY;
	private static int targetVelX;
	private static int targetVelY;
	private static int driftTimer;
	/**
	 * Four particle emitters painted in pairs by paintLayer: 0 and 1 under the banner, 2 and 3
	 * above it.
	 */
	private static Emitter[] layers;

	public static final boolean isMenuLoaded() {
		return sprites != null;
	}

	// Free the loaded menu sheets; the next menu loads them again.
	public static final void release() {
		sprites = null;
		layers = null;
	}

	/**
	 * Loads the menu sheets and binds ids 15 and 16 from the loaded engine in Cleanup;
	 * playMenuTune later plays id 15. It ends with initBackground, which needs sprites to be set
	 * first.
	 */
	public static final void loadMenu(int lang) throws IOException {
		Engine engine = Engine.load("/menu", null, false, lang);
		sprites = new SpriteSheet[6];
		engine.loadSprites(5, 0, sprites);
		Cleanup.bind(15, engine, 20);
		Cleanup.bind(16, engine, 20);
		initBackground();
	}

	/**
	 * Rebuilds the backdrop for the current display size and does nothing until loadMenu has run.
	 * It runs again after size changes, from update, run and event 5 in handleEvent.
	 */
	public static final void initBackground() {
		if (sprites == null) {
			return;
		}
		if (sprites[0] != null) {
			tileWidth = sprites[0].sizes[2] << 4;
			tileHeight = sprites[0].sizes[3] << 4;
			// Two spare tiles per axis cover the partial tiles at both edges while the grid
			// shifts. For example, width 240 with 16-pixel tiles gives 2 + 15 = 17 columns.
			tilesX = 2 + Display.width / sprites[0].sizes[2];
			tilesY = 2 + Display.height / sprites[0].sizes[3];
			int count = tilesX * tilesY;
			// The array is reused when its size still matches. Every cell is still reset to the
			// current colour set, and the drift restarts from rest.
			if (tileMap == null || tileMap.length != count) {
				tileMap = new int[count];
			}
			for (int i = 0; i < tileMap.length; i++) {
				tileMap[i] = GameState.colorSet;
			}
			velocityX = 0;
			velocityY = 0;
			driftTimer = 0;
		}
		if (sprites[1] != null) {
			// Emitters are created once and survive size changes; only the scale values below are
			// computed again.
			if (layers == null) {
				layers = new Emitter[4];
				for (int i = 0; i < layers.length; i++) {
					layers[i] = new Emitter();
					layers[i].setType(7);
					layers[i].setCount(16);
					layers[i].setSpriteSet(sprites[1 + i], 0, false);
					layers[i].speedKept = 245;
					layers[i].perSpawn = 2;
					layers[i].frameCount = 3;
					layers[i].setState(27);
					layers[i].emitAt(0, 0, true);
					layers[i].visible = true;
				}
			}
			// These are in the same units as the spawn x in updateBackground, so 240 pixels gives
			// 1280, with half of that being 640.
			LAYOUT_PARAMS[2] = (Display.width << 8) / 48;
			LAYOUT_PARAMS[3] = (Display.height << 8) / 48;
			LAYOUT_PARAMS[4] = LAYOUT_PARAMS[2] >> 1;
			LAYOUT_PARAMS[5] = LAYOUT_PARAMS[3] >> 1;
		}
	}

	/**
	 * Sets up the menu for a new item list. clearFlags runs first, so the flags are replaced
	 * rather than merged. Focus is dropped, so callers call setFocus afterwards. With flag 1024 or
	 * 131072 (the bits of 132096) the box starts fully open; otherwise it starts closed and run
	 * animates it open. It ends with layout, which needs items to be non-null.
	 */
	public final void open(
		MenuItem[] items,
		MenuItem headerItem,
		int softLeft,
		int softRight,
		int flags,
		int itemSpacing) {
		clearFlags();
		setFlag(flags, true);
		this.items = items;
		this.headerItem = headerItem;
		this.softLeftAction = softLeft;
		this.softRightAction = softRight;
		this.itemSpacing = itemSpacing;
		focusIndex = -1;
		stateIndex = anyFlag(132096) ? 2 : 3;
		layout();
	}

	/**
	 * Message box with one centred text item and no header.
	 */
	public final void openAt(
		int headerText,
		int softLeft,
		int softRight,
		int flags) {
		MenuItem header = new MenuItem();
		header.setup(0, headerText, 1024);
		open(new MenuItem[]{ header }, null, softLeft, softRight, flags, 0);
	}

	/**
	 * Builds a header or prompt item of kind 0 with the given text id and flag 1024, which
	 * renderOverlay paints centred.
	 */
	public static final MenuItem createItem(int id) {
		MenuItem item = new MenuItem();
		item.setup(0, id, 1024);
		return item;
	}

	/**
	 * Width offered to every item and to the header.
	 */
	public static final int getItemWidth() {
		return Display.width - 36;
	}

	/**
	 * Header item height plus 6 pixels of padding above and below, plus the 2-pixel divider that
	 * renderOverlay draws under it; 0 without a header.
	 */
	public final int getHeaderHeight() {
		return headerItem != null ? (headerItem.itemHeight + 6 + 6) + 2 : 0;
	}

	public final int getHeaderWidth() {
		return headerItem != null ? (headerItem.itemWidth + 6) + 6 : 0;
	}

	/**
	 * Sizes the box from the item measures and the free screen area, then snaps the animation and
	 * scroll to the current state. It must run again whenever items change size, as it does in
	 * handleEvent, runMoreGames and openOptions.
	 */
	public final void layout() {
		lastStamp = Display.stamp;
		int w = getItemWidth();
		if (headerItem != null) {
			headerItem.setWidth(w);
		}
		Display.resetLayout();
		int headerHeight = getHeaderHeight();
		int headerWidth = getHeaderWidth();
		// Top of the free area. 6 pixels are added here when there is no top bar, and 6 are taken
		// off the bottom when there is no bottom bar.
		int margin = Display.areaTop + Display.topBar;
		// leave room for the title banner
		if (hasFlags(256) && sprites[5].sizes[3] <= Display.height >> 2) {
			margin += sprites[5].sizes[3] + 6 + 4;
		}
		if (Display.topBar == 0) {
			margin += 6;
		}
		int bottomMargin = Display.bottom - Display.bottomBar;
		if (Display.bottomBar == 0) {
			bottomMargin -= 6;
		}
		// Example: a free area of 300 with no header gives maxHeight 296, leaving 2 pixels of
		// frame on each side. Content 400 high then leaves maxScroll 104 and a box 300 high,
		// widened by 8 for the scroll bar.
		int available = bottomMargin - margin;
		int maxHeight = available - 4 - headerHeight;
		int maxWidth = w + 12;
		int minWidth = Display.width >> 1;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				items[i].setWidth(w);
			}
		}
		// Content height is the summed item heights with spacing, and content width is the widest
		// item; each gets 6 pixels of padding on both sides, and the header may widen it further.
		contentHeight = measureHeight(false) + 12;
		contentWidth = measureWidth(false) + 12;
		if (contentWidth < headerWidth) {
			contentWidth = headerWidth;
		}
		// Without flag 512 the box shrinks to its content but never below half the screen width;
		// with it the box keeps the full available size.
		if (!hasFlags(512)) {
			if (contentWidth < maxWidth) {
				maxWidth = contentWidth;
			}
			if (contentHeight < maxHeight) {
				maxHeight = contentHeight;
			}
			if (maxWidth < minWidth) {
				maxWidth = minWidth;
			}
		}
		// White text, 0xFFFFFF.
		textColor = 16777215;
		fillColor = palette[GameState.colorSet];
		boxHeight = maxHeight + 4 + headerHeight;
		boxWidth = maxWidth + 4;
		maxScroll = contentHeight - maxHeight;
		// Flag 262144 drops both the scroll bar and the scrolling, so overflowing content is only
		// clipped.
		if (maxScroll > 0 && !hasFlags(262144)) {
			boxWidth += 8;
		}
		else {
			maxScroll = 0;
		}
		left = Display.centerX - (boxWidth >> 1);
		// top is the vertical centre of the box; renderOverlay draws from top minus half the
		// current height.
		top = margin + (available >> 1);
		scrollPos = 0;
		// Slot 2 (open) and slot 0 (target) get the full size, and slot 3 (closed) gets zero
		// height and colour 0. restoreState then jumps to stateIndex without animating.
		boxHeights[2] = boxHeights[0] = boxHeight;
		boxHeights[3] = 0;
		textColors[2] = textColors[0] = textColor;
		textColors[3] = 0;
		fillColors[2] = fillColors[0] = fillColor;
		fillColors[3] = 0;
		scrollOffsets[0] = scrollPos;
		transitionTimer = 0;
		scrollTimer = 0;
		// A page is the visible height minus the padding and Progress.fontMetrics[0].
		scrollStep = maxHeight - 12 - Progress.fontMetrics[0];
		restoreState(stateIndex);
		// Keeps the focused item in view after a size change; does nothing while focusIndex is -1.
		scrollToItem(focusIndex, false);
		// Marks the layout as current; handleEvent lays out again when this flag, or any item's,
		// is cleared.
		setFlag(MenuItem.LAID_OUT, true);
	}

	/**
	 * Jumps straight to a stored state and cancels any running transition.
	 */
	public final void restoreState(int index) {
		boxHeight = boxHeights[index];
		textColor = textColors[index];
		fillColor = fillColors[index];
		transitionTimer = 0;
		stateIndex = index;
	}

	/**
	 * Starts a transition from the current, possibly mid-animation, values to slot index. update
	 * then blends slot 1 into slot 0 as the timer runs down.
	 */
	public final void animateTo(int index) {
		boxHeights[1] = boxHeight;
		textColors[1] = textColor;
		fillColors[1] = fillColor;
		boxHeights[0] = boxHeights[index];
		textColors[0] = textColors[index];
		fillColors[0] = fillColors[index];
		transitionTimer = 288;
		stateIndex = index;
	}

	/**
	 * Clears the soft key labels; under help flag 524288 it clears only those this menu set.
	 * Unless the menu is already closing or flag 131072 is set, it animates the box to the closed
	 * state and sets flag 2097152. With animate the screen is pushed again so the shrink plays,
	 * and update sets flag 1 when the timer runs out, as setPending does.
	 */
	public final void close(boolean animate) {
		boolean help = hasFlags(524288);
		if (!help || softLeftAction != -1) {
			Display.setSoftLabel(0, -1);
		}
		if (!help || softRightAction != -1) {
			Display.setSoftLabel(1, -1);
		}
		if (!anyFlag(2228224)) {
			animateTo(3);
			setFlag(2097152, true);
			if (animate) {
				Display.push(this, 70, 1, 0);
			}
		}
		// The display is restored only when the menu ended with a result.
		if (animate && pendingResult != -1) {
			Display.restoreDisplay();
		}
	}

	/**
	 * Shows the menu: lays it out again if the display changed, clears the closing flag, animates
	 * to the open state and, with focus, pushes it on Display with modes. Callers treat the
	 * returned pendingResult as the action chosen while the screen was up, or -1 if none was set.
	 */
	public final int run(boolean focus, int modes) {
		pendingResult = -1;
		if (lastStamp != Display.stamp) {
			layout();
			initBackground();
		}
		// Menus that draw their own backdrop publish the scale values and zero padding to
		// GameState.
		if (overlayScreen == null && !hasFlags(2048)) {
			GameState.layoutMetrics = LAYOUT_PARAMS;
			GameState.leftPad = 0;
			GameState.rightPad = 0;
		}
		setFlag(2097152, false);
		animateTo(2);
		if (focus) {
			Display.restoreDisplay();
			Display.push(this, 70, 1, modes);
		}
		return pendingResult;
	}

	/**
	 * Records the outcome and sets flag 1, the same flag update sets when a close animation ends.
	 */
	public final void setPending(MenuItem item, int value) {
		pendingItem = item;
		pendingResult = value;
		setFlag(1, true);
	}

	public final MenuItem getFocusedItem() {
		return focusIndex >= 0 ? items[focusIndex] : null;
	}

	/**
	 * Deselects the old item first. Only items with flag 8192 take focus. An index naming a
	 * non-focusable item deselects the old one but leaves focusIndex unchanged, while a negative
	 * index or a null slot clears it. animate makes the scroll smooth.
	 */
	public final void setFocus(int index, boolean animate) {
		if (focusIndex >= 0) {
			items[focusIndex].setSelected(false);
		}
		if (index >= 0 && items[index] != null) {
			if (items[index].hasFlags(8192)) {
				items[index].setSelected(true);
				focusIndex = index;
				scrollToItem(index, animate);
			}
		}
		else {
			focusIndex = -1;
		}
	}

	/**
	 * Sum of heights, or widths, of the non-null items among the first count, with itemSpacing
	 * between each counted pair. Null slots add neither a size nor a spacing.
	 */
	private int sumSizes(int count, boolean width) {
		int sum = 0;
		for (int i = 0; i < count; i++) {
			if (items[i] == null) {
				continue;
			}
			if (sum != 0) {
				sum += itemSpacing;
			}
			sum += width ? items[i].itemWidth : items[i].itemHeight;
		}
		return sum;
	}

	/**
	 * Returns how far scrollOffsets[0] must change to bring item index into view; 0 when it is
	 * already in view or the slot is null. scrollLimit is the open box's inner height less the
	 * header, the 12 of padding and the 4 of frame, so a running animation does not affect it.
	 */
	private int computeScroll(int index) {
		int delta = 0;
		if (items[index] != null) {
			int headerHeight = getHeaderHeight();
			int scrollLimit = boxHeights[2] - headerHeight - 12 - 4;
			int itemHeight = items[index].itemHeight;
			int heightBefore = sumSizes(index, false);
			int currentScroll = scrollOffsets[0] + heightBefore;
			// Flag 1048576 centres the item in the view instead of scrolling the least amount.
			if (hasFlags(1048576)) {
				int margin = ((scrollLimit - itemHeight) >> 1)
					- (index == 0 ? 0 : itemSpacing);
				delta = margin - currentScroll;
			}
			else if (currentScroll < 0 || itemHeight > scrollLimit) {
				delta = -currentScroll;
			}
			else if (currentScroll > scrollLimit - itemHeight) {
				delta = scrollLimit - itemHeight - currentScroll;
			}
		}
		return delta;
	}

	/**
	 * Clamps the target to -maxScroll..0. With animate the move starts from the current scrollPos
	 * and runs over scrollTimer; otherwise it applies at once.
	 */
	public final void scrollToItem(int index, boolean animate) {
		if (index >= 0) {
			int delta = computeScroll(index);
			int target = scrollOffsets[0] + delta;
			if (target < -maxScroll) {
				target = -maxScroll;
			}
			else if (target > 0) {
				target = 0;
			}
			if (animate) {
				scrollOffsets[1] = scrollPos;
				scrollOffsets[0] = target;
				scrollTimer = 288;
			}
            else {
                scrollPos = target;
                scrollOffsets[0] = target;
            }
		}
	}

	/**
	 * Moves the scroll target one scrollStep down (forward) or up, clamped to the content. It
	 * starts from the target, not scrollPos, so repeated pages add up even during an animation. It
	 * does nothing when nothing overflows.
	 */
	public final void scrollPage(boolean forward) {
		if (maxScroll <= 0) {
			return;
		}
		int target = scrollOffsets[0];
		if (forward) {
			target -= scrollStep;
			if (target < -maxScroll) {
				target = -maxScroll;
			}
		}
		else {
			target += scrollStep;
			if (target > 0) {
				target = 0;
			}
		}
		scrollOffsets[1] = scrollPos;
		scrollOffsets[0] = target;
		scrollTimer = 288;
	}

	/**
	 * Forward and backward mirror each other. The method looks for the next focusable item in that
	 * direction; if there is none, it pages toward that end until the end is reached, and only
	 * with flag 128 does it then wrap to the first or last focusable item.
	 */
	public final void moveFocus(boolean forward) {
		if (forward) {
			int next = focusIndex + 1;
			for (; next < items.length; next++) {
				if (items[next] == null || !items[next].hasFlags(8192)) {
					continue;
				}
				break;
			}
			if (next >= items.length || items[next] == null) {
				if (scrollOffsets[0] > -maxScroll) {
					scrollPage(forward);
				}
				else if (hasFlags(128)) {
					next = 0;
					for (; next < items.length; next++) {
						if (items[next] == null
							|| !items[next].hasFlags(8192)) {
							continue;
						}
						break;
					}
					if (next < items.length && items[next] != null) {
						setFocus(next, true);
					}
				}
			}
            else {
    			// far-away items are reached by paging first
    			int delta = computeScroll(next);
    			// Menu flag 8192, which openList and the dialog helpers set, moves focus directly
    			// however far away the item is.
    			if (hasFlags(8192) || Math.abs(delta) < scrollStep) {
    				setFocus(next, true);
    			}
                else {
    				scrollPage(forward);
    			}
            }

			return;
		}
        int prev = focusIndex - 1;
        for (; prev >= 0; prev--) {
            if (items[prev] == null || !items[prev].hasFlags(8192)) {
                continue;
            }
            break;
        }
        if (prev >= 0 && items[prev] != null) {
            int delta = computeScroll(prev);
            if (hasFlags(8192) || Math.abs(delta) < scrollStep) {
                setFocus(prev, true);
            }
            else {
                scrollPage(forward);
            }
            return;
        }
        // With no earlier focusable item, the method pages up until the top is reached, then wraps
        // only with flag 128.
        if (scrollOffsets[0] < 0) {
            scrollPage(forward);
        }
        else if (hasFlags(128)) {
            prev = items.length - 1;
            for (; prev >= 0; prev--) {
                if (items[prev] == null || !items[prev].hasFlags(8192)) {
                    continue;
                }
                break;
            }
            if (prev >= 0 && items[prev] != null) {
                setFocus(prev, true);
            }
        }
	}

	/**
	 * With sum false it returns the widest non-null item; with true, the total width with spacing
	 * between items. layout uses false.
	 */
	private int measureWidth(boolean sum) {
		int width = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				continue;
			}
			int itemWidth = items[i].itemWidth;
			if (sum) {
				if (width != 0) {
					width += itemSpacing;
				}
				width += itemWidth;
				continue;
			}
			if (itemWidth > width) {
				width = itemWidth;
			}
		}
		return width;
	}

	/**
	 * With max false it returns the total height with spacing between non-null items, so heights
	 * 20 and 30 with spacing 4 give 54. With true it returns the tallest item.
	 */
	private int measureHeight(boolean max) {
		int height = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				continue;
			}
			int itemHeight = items[i].itemHeight;
			if (max) {
				if (itemHeight > height) {
					height = itemHeight;
				}
				continue;
			}
			if (height != 0) {
				height += itemSpacing;
			}
			height += itemHeight;
		}
		return height;
	}

	/**
	 * Step run on each update: lay out again on a display change, move the backdrop, advance the
	 * open/close and scroll animations, and, unless the menu is closing, tick the items and read
	 * keys while this menu is the current screen.
	 */
	public final void update() {
		if (lastStamp != Display.stamp) {
			layout();
			initBackground();
		}
		updateBackground();
		if (transitionTimer > 0) {
			transitionTimer -= 32;
			if (transitionTimer < 0) {
				transitionTimer = 0;
			}
			// The first step after a 288 start gives exactly 256, which shows the start values.
			// After that, approxCos of the remaining time sets the weight of the start values.
			int progress = transitionTimer == 256 ? 256
				: Sprite.approxCos(transitionTimer);
			if (progress == 0) {
				transitionTimer = 0;
			}
			if (!hasFlags(1024)) {
				if (boxHeight != boxHeights[0]) {
					// Weighted blend of the start (slot 1) and the target (slot 0): start 0,
					// target 200 and progress 128 give 100. Flag 1024 skips this, so the values
					// stay where restoreState put them.
					boxHeight = boxHeights[1] * progress + boxHeights[0] * (256 - progress)
						>> 8;
				}
				if (textColor != textColors[0]) {
					textColor = Sprite.blendColors(textColors[1], textColors[0], progress);
				}
				if (fillColor != fillColors[0]) {
					fillColor = Sprite.blendColors(fillColors[1], fillColors[0], progress);
				}
			}
		}
		if (scrollTimer > 0) {
			scrollTimer -= 32;
			if (scrollTimer < 0) {
				scrollTimer = 0;
			}
			if (scrollPos != scrollOffsets[0]) {
				int progress = scrollTimer == 256 ? 256 : Sprite.approxCos(scrollTimer);
				// Same blend for the scroll position, between scrollOffsets[1] and
				// scrollOffsets[0].
				scrollPos = scrollOffsets[1] * progress + scrollOffsets[0] * (256 - progress) >> 8;
			}
		}
		// While closing (flag 2097152), only the animations run; once the transition ends, flag 1
		// is set so the pushed screen can finish.
		if (hasFlags(2097152)) {
			if (transitionTimer == 0) {
				setFlag(1, true);
			}
			return;
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				items[i].tick(this);
			}
		}
		// Only the screen on top reads keys, so a menu beneath a dialog keeps animating but
		// ignores input.
		if (this != Display.current) {
			return;
		}
		int input = Display.pollKeys();
		if (input != 0) {
			// Key groups are tested in this order and the first match wins. update gives -12 and
			// -13 only when menu flags 8388608 and 16777216 allow them.
			if ((input & 0x2000300) != 0) {
				if (softLeftAction != -1) {
					setPending(
						focusIndex < 0 ? null : items[focusIndex],
						softLeftAction);
				}
			}
			else if ((input & 0x400) != 0) {
				if (softRightAction != -1) {
					setPending(
						focusIndex < 0 ? null : items[focusIndex],
						softRightAction);
				}
			}
			else if ((input & 0x10000040) != 0) {
				moveFocus(true);
			}
			else if ((input & 0x400002) != 0) {
				moveFocus(false);
			}
			else if ((input & 0x4000020) != 0 && hasFlags(8388608)) {
				setPending(
					focusIndex < 0 ? null : items[focusIndex],
					-12);
			}
			else if ((input & 0x1000004) != 0 && hasFlags(16777216)) {
				setPending(
					focusIndex < 0 ? null : items[focusIndex],
					-13);
			}
		}
		// Soft labels follow the focused item's own action and cancel ids when it has them, and
		// the menu defaults otherwise. Under flag 524288 a -1 label leaves the current label in
		// place.
		boolean help = hasFlags(524288);
		int softLeft;
		if (focusIndex >= 0 && items[focusIndex].getActionId() != -1) {
			softLeft = items[focusIndex].getActionId();
		}
		else {
			softLeft = softLeftAction;
		}
		if (!help || softLeft != -1) {
			Display.setSoftLabel(0, softLeft);
		}
		boolean hasBack = softLeft == -23;
		int softRight;
		if (focusIndex >= 0 && items[focusIndex].getCancelId() != -1) {
			softRight = items[focusIndex].getCancelId();
		}
		else {
			softRight = softRightAction;
		}
		if (!help || softRight != -1) {
			Display.setSoftLabel(1, softRight);
		}
		hasBack |= softRight == -23;
		// When either soft key shows -23, key bit 0x40000 also produces -23.
		if (hasBack && (input & 0x40000) != 0) {
			setPending(
				focusIndex < 0 ? null : items[focusIndex],
				-23);
		}
	}

	/**
	 * Paints what lies behind the box. With an overlay screen it paints only that screen's render
	 * and overlay. Otherwise it paints the drifting tiles, or Display.drawBackground under flag
	 * 2048, then the particle pairs around the optional banner unless flag 4096 is set.
	 */
	public final void render(Graphics g) {
		if (overlayScreen != null) {
			overlayScreen.render(g);
			overlayScreen.renderOverlay(g);
			return;
		}
		if (!hasFlags(2048)) {
			paintBackground(g);
		}
		else {
			Display.drawBackground(g, getWidth());
		}
		if (!hasFlags(4096)) {
			paintLayer(g, 0);
		}
		// This is the same size test layout uses, so the banner is drawn only when layout made
		// room for it: two white 2-pixel rules around a band in the palette colour, with the
		// sprite centred.
		if (hasFlags(256) && sprites[5].sizes[3] <= Display.height >> 2) {
			short height = sprites[5].sizes[3];
			int top = Display.areaTop
				+ (Display.topBar == 0 ? 6 : Display.topBar);
			g.setColor(16777215);
			g.fillRect(Display.areaLeft, top, Display.width, 2);
			top += 2;
			g.fillRect(Display.areaLeft, top + height, Display.width, 2);
			g.setColor(palette[GameState.colorSet]);
			g.fillRect(Display.areaLeft, top, Display.width, height);
			sprites[5].draw(
				g,
				Display.centerX
					- (sprites[5].sizes[2] >> 1),
				top,
				1,
				0);
		}
		if (!hasFlags(4096)) {
			paintLayer(g, 1);
		}
	}

	/**
	 * Paints the box itself: the frame (skipped under flag 1024), the inner panel, the header with
	 * its divider, the scroll bar, then the visible items clipped to the inner area.
	 */
	public final void renderOverlay(Graphics g) {
		int shadeColor = getShadeColor();
		int x = left;
		int y = top - (boxHeight >> 1);
		int w = boxWidth;
		int h = boxHeight;
		if (!hasFlags(1024)) {
			Display.drawFrame(g, x, y, w, h, 2, fillColor, textColor);
		}
		x += 2;
		y += 2;
		w -= 4;
		h -= 4;
		int centerX = x + (w >> 1);
		int textX = x + 6;
		// Content positions come from the open height boxHeights[2], not the animated boxHeight.
		// While the box grows or shrinks the items stay in place and the clip reveals or hides
		// them.
		int localY = top - (boxHeights[2] >> 1) + 2;
		Display.fillPanel(g, x, y, w, h);
		if (headerItem != null) {
			int headerHeight = getHeaderHeight();
			g.setColor(textColor);
			g.fillRect(x, localY + headerHeight - 2, w, 2);
			headerItem.paint(
				g,
				headerItem.hasFlags(1024) ? centerX : textX,
				localY + 6,
				textColor,
				shadeColor);
			localY += headerHeight;
			h -= headerHeight;
			y += headerHeight;
		}
		if (maxScroll > 0) {
			w -= 8;
			// Thumb length follows the visible share of the content and is at least 1. Its offset
			// runs from 0 at the top to h - thumbHeight - 2 at -maxScroll. Example: h 200 and
			// content 400 give a thumb of 98, and scrollPos -104 with maxScroll 104 gives an
			// offset of 100.
			int thumbHeight = h * h / contentHeight - 2;
			if (thumbHeight <= 0) {
				thumbHeight = 1;
			}
			int thumbOffset = -(scrollPos * (h - thumbHeight - 2))
				/ maxScroll;
			g.setColor(scrollBarColors[GameState.colorSet]);
			int barX = x + w;
			g.fillRect(barX, y, 8, h);
			// Display.colorSet picks which of the two tables colours the thumb.
			g.setColor(
				Display.colorSet == 0 ? cursorColors[GameState.colorSet]
					: highlightColors[GameState.colorSet]);
			g.fillRect(barX + 1, y + thumbOffset + 1, 6, thumbHeight);
		}
		Display.clipTo(g, x, y, w, h);
		int drawOffset = scrollPos + localY + 6;
		g.setColor(textColor);
		// only items inside the clip area are painted
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				continue;
			}
			int itemHeight = items[i].itemHeight;
			// Items ending above the clip are skipped, and the loop stops at the first item
			// starting at or below its bottom. drawOffset still advances by height plus spacing
			// for skipped items.
			if (drawOffset + itemHeight > Display.clipTop) {
				if (drawOffset >= Display.clipBottom) {
					break;
				}
				// Items with flag 1024 are painted centred on centerX; the others start at the
				// left padding.
				items[i].paint(g, items[i].hasFlags(1024) ? centerX : textX, drawOffset, textColor, shadeColor);
			}
			drawOffset += itemHeight + itemSpacing;
		}
		Display.resetClip(g, true);
	}

	/**
	 * Fixed sizes come from the overlay screen; a plain menu reports 0.
	 */
	public final int getFixedWidth() {
		return overlayScreen != null ? overlayScreen.getFixedWidth() : 0;
	}

	public final int getFixedHeight() {
		return overlayScreen != null ? overlayScreen.getFixedHeight() : 0;
	}

	public final int getTextColor() {
		return textColor;
	}

	// Colour behind the focused item.
	public final int getShadeColor() {
		return cursorColors[GameState.colorSet];
	}

	/**
	 * Passes the event to every item and to the overlay with 0 as the last argument. It lays out
	 * again when the menu or any item has lost MenuItem.LAID_OUT, and it always applies param2
	 * through Display.setMode last. Event 5 also rebuilds the backdrop, 3 forces a new layout and
	 * 2 shakes the display.
	 */
	public final void handleEvent(int event, int param1, int param2) {
		boolean relayout = !hasFlags(MenuItem.LAID_OUT);
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				items[i].handleEvent(event, param1, 0);
				relayout |= !items[i].hasFlags(MenuItem.LAID_OUT);
			}
		}
		if (event == 5) {
			relayout = true;
			initBackground();
		}
		else if (event == 3) {
			relayout = true;
		}
		else if (event == 2) {
			Display.shake(500);
		}
		if (overlayScreen != null) {
			overlayScreen.handleEvent(event, param1, 0);
		}
		if (relayout) {
			layout();
		}
		Display.setMode(param2);
	}

	/**
	 * Builds a list from ids: each id is both the kind and the text, with flag 9216 (8192
	 * focusable plus 1024 centred) and action -24, so choosing it makes run return -24. Negative
	 * ids, and id 46 while Display.mode is 0, leave null slots. The menu always gets 0x2000
	 * (direct focus), 0x80 (wrap) and 0x100000 (centre the focused item). Focus starts at index 0,
	 * or stays empty if that slot is null.
	 */
	public final void openList(
		int[] list,
		MenuItem headerItem,
		int cancelAction,
		int flags) {
		MenuItem[] items = new MenuItem[list.length];
		for (int i = 0; i < list.length; i++) {
			if (list[i] >= 0 && (list[i] != 46 || Display.mode != 0)) {
				items[i] = new MenuItem();
				items[i].setup(list[i], list[i], 9216);
				items[i].setAction(-24, -1);
				continue;
			}
			items[i] = null;
		}
		open(
			items,
			headerItem,
			-1,
			cancelAction,
			flags | 0x2000 | 0x80 | 0x100000,
			0);
		setFocus(0, false);
	}

	/**
	 * Main menu loop. It returns the kind of the last chosen item: 29 after a game was continued
	 * or a difficulty picked, 3 once quitting was confirmed, and 46 when the more-games screen
	 * opened a link. A sub-screen left with back returns to the main menu.
	 */
	public final static int runMainMenu() throws IOException {
		if (!isMenuLoaded()) {
			loadMenu(Display.getLang());
			Display.setBusy(true);
		}
		initBackground();
		Display.menuItem = null;
		MenuScreen menu = new MenuScreen();
		playMenuTune();
		boolean reset = true;
		int action;
		int result;
		do {
			// Set on every round, so a soft-right -22 quit returns 3 just as choosing item 3 does.
			action = 3;
			if (reset) {
				menu.openList(menuKeys, null, -22, 256);
				reset = false;
			}
			menu.setFocus(currentMenu, false);
			result = menu.run(true, 0);
			menu.close(true);
			currentMenu = menu.focusIndex;
			if (result == -24) {
				if ((action = menu.getFocusedItem().kind) == 29) {
					int choice = 30;
					GameState.readSavedGame();
					// With a saved game the continue list comes first. Picking 30 there needs
					// confirmation, and an answer of 19 shows the list again.
					if (GameState.savedGame > 0) {
						MenuScreen sub = new MenuScreen();
						sub.openList(continueKeys, null, -23, 256);
						do {
							choice = sub.run(true, 0);
							sub.close(true);
							if (choice == -24 && (choice = sub.getFocusedItem().kind) == 30
								&& askChoice(65568, noYesKeys, sub, 256) == 19) {
								choice = 19;
							}
						}
						while (choice == 19);
					}
					// choice 30, with no save or once confirmed, leads to the difficulty list; a
					// pick is stored through GameState.selectDifficulty.
					if (choice == 30) {
						MenuScreen sub = new MenuScreen();
						sub.openList(difficultyKeys, createItem(30), -23, 256);
						sub.setFocus(GameState.lastDifficulty, false);
						choice = sub.run(true, 0);
						sub.close(true);
						if (choice == -24) {
							GameState.selectDifficulty(sub.focusIndex, true);
						}
					}
					// Any result except back (-23) ends the loop with action 29; back returns to
					// the main menu.
					if (choice != -23) {
						result = -1;
					}
				}
				else if (action == 3) {
					result = -22;
				}
				else if (action == 46) {
					if (runMoreGames()) {
						result = -1;
					}
				}
				else {
					openSubMenu(action, null, 256);
					// After options the list is rebuilt, since settings or the language may have
					// changed its texts.
					if (action == 4) {
						reset = true;
					}
				}
			}
			// Quit asks with the tune stopped; any answer but 18 keeps the menu running and plays
			// the tune again.
			if (result == -22) {
				stopTune();
				if (askChoice(16, noYesKeys, null, 256) != 18) {
					result = -24;
					playMenuTune();
				}
			}
		}
		while (result == -24);
		stopTune();
		return action;
	}

	/**
	 * Carousel over Display.games. Each page shows a picture from /mg.s2 with a caption and up to
	 * two link entries: kind 1 for Display.visitLinks and kind 2 for Display.downloadLinks. It
	 * returns true only when a link was confirmed and Display.openLink succeeded; back returns
	 * false after restoring the colours.
	 */
	public final static boolean runMoreGames() {
		Display.fillScreen(false, palette[GameState.colorSet], 0);
		SpriteSheet sheet = null;
        try {
            sheet = SpriteSheet.load("/mg.s2", null, Display.getLang());
            Display.setBusy(true);
        } catch (IOException e) {
        	e.printStackTrace();
        }
		Display.setColors(0, GameState.textColors[GameState.colorSet]);
		MenuItem[] pair = new MenuItem[3];
		pair[1] = new MenuItem(0, 0, 2, 2);
		int headerFlags = 0;
		if (Display.games.length > 1) {
			pair[0] = new MenuItem().setContent(15, 2, 3, 128);
			pair[2] = new MenuItem().setContent(15, 0, 3, 128);
		}
		else {
			pair[0] = null;
			pair[2] = null;
			if (Display.games.length > 1) {
				headerFlags |= 0x44000;
			}
		}
		MenuItem hbox = new MenuItem().setContent(0, pair, 66560);
		MenuItem caption = new MenuItem();
		MenuItem[] menuItems = new MenuItem[4];
		menuItems[2] = new MenuItem();
		menuItems[3] = new MenuItem();
		for (int i = 0; i < menuItems.length; i++) {
			menuItems[i] = new MenuItem();
		}
		MenuScreen menu = new MenuScreen();
		// 25174016 is 16777216 | 8388608 | 8192: both the previous and next keys produce -13 and
		// -12 results, and focus moves directly.
		menu.open(
			menuItems,
			createItem(46),
			-24,
			-23,
			25174016,
			0);
		int index = 0;
		int hit = 2;
		do {
			pair[1].setContent(
				0,
				sheet,
				Display.games[index] + 1,
				headerFlags | 0x80);
			hbox.setPadding(0, 0, 0, 0);
			menuItems[0] = hbox;
			caption.setup(0, Display.gameText(index, 65587), 1024);
			caption.setPadding(4, 4, 0, 0);
			menuItems[1] = caption;
			// A missing visit link hides entry 2 and starts focus on 3; a missing download link in
			// Display.mode 1 hides entry 3 and starts focus on 2.
			if (Display.visitLinks != null && Display.visitLinks[index] != null) {
				menuItems[2].setup(1, 48, 9216);
			}
			else {
				menuItems[2].hide(0);
				hit = 3;
			}
			if (Display.mode == 1 && (Display.downloadLinks == null || Display.downloadLinks[index] == null)) {
				menuItems[3].hide(0);
				hit = 2;
			}
			else {
				menuItems[3].setup(2, Display.gameText(index, 52), 9216);
			}
			menu.layout();
			menu.setFocus(hit, false);
			int result = menu.run(true, 0);
			hit = menu.focusIndex;
			if (result == -24) { // choice
				menu.close(true);
				int action = menu.getFocusedItem().kind;
				String link;
				if ((action == 1 ? Display.visitLinks : Display.downloadLinks) != null) {
					link = action == 1
						? Display.visitLinks[index]
						: Display.downloadLinks[index];
				}
				else {
					link = null;
				}
				if (link != null) {
					stopTune();
					if (askChoice(65583, noYesKeys, null, 0) == 18 && Display.openLink(link)) {
						return true;
					}
					playMenuTune();
				}
				if (link == null) {
					confirm(65585, 0, 0, null);
				}
			}
			else if (result == -23) { // back
				index = -1;
			}
			else if (result == -13) { // prev
				// Previous and next both wrap around the game list.
				if (--index < 0) {
					index = Display.games.length - 1;
				}
			}
			else if (result == -12) { // next
				index++;
				if (index >= Display.games.length) {
					index = 0;
				}
			}
		}
		while (index >= 0);
		menu.close(true);
		Display.fillScreen(false, GameState.textColors[GameState.colorSet], 0);
		Display.setColors(0, palette[GameState.colorSet]);
		return false;
	}

	/**
	 * Dispatches on the ids used in menuKeys and the pause lists; any other id does nothing.
	 */
	public static final void openSubMenu(
		int menuId,
		Sprite overlayScreen,
		int flags) {
		if (menuId == 0x04) {
			openOptions(overlayScreen, flags);
		}
		else if (menuId == 0x14) {
			openHelp(overlayScreen, flags);
		}
		else if (menuId == 0x3B) {
			openAchievements(overlayScreen, flags, false, GameState.achievementsWon);
		}
		else if (menuId == 0x28) {
			openHighScores(overlayScreen, flags);
		}
		else if (menuId == 0x16) {
			openAbout(overlayScreen, flags);
		}
	}

	/**
	 * Lists achievements as pairs of rows, a name then an icon. With only set it shows just the
	 * bits of mask, with icon variant 2 and a -24 soft key. Otherwise it shows three summary rows,
	 * then those bits, then the rest with icon variant 1, and offers back. Records in
	 * GameState.achievements are 7 ints each: index 2 is summed as points, and a nonzero index 6
	 * keeps an unset one out of both the list and the totals.
	 */
	public static final void openAchievements(
		Sprite overlayScreen,
		int flags,
		boolean only,
		int mask) {
		int count = 0;
		int maskCopy = mask;
		// Counts the set bits of mask, so 0b1011 gives 3. The unsigned shift ends the loop even
		// when the sign bit is set.
		while (maskCopy != 0) {
			if ((maskCopy & 1) != 0) {
				count++;
			}
			maskCopy >>>= 1;
		}
		// The full view sizes the array for every achievement plus the three summary rows, so
		// unused trailing slots stay null.
		count = only ? count : GameState.achievementCount + 3;
		int writeIndex = only ? 0 : 3;
		MenuItem[] items = new MenuItem[count << 1];
		maskCopy = mask;
		// Bit i of mask selects achievement i.
		for (int i = 0; maskCopy != 0; maskCopy >>>= 1, i++) {
			if ((maskCopy & 1) == 0) {
				continue;
			}
			Object name = GameState.achievementName(i);
			items[writeIndex] = new MenuItem(writeIndex == 0 ? 0 : 2, 0, 0, 0)
            .setContent(0, name, -1, 1024);
			writeIndex++;
			items[writeIndex] = new MenuItem().setContent(
				0,
				GameState.achievementIcon(i, Display.achievementIcons, 2),
				1024);
			writeIndex++;
		}
		int titleId;
		int softLeft;
		int softRight;
		if (!only) {
			int lockedPoints = 0;
			int wonPoints = 0;
			maskCopy = mask;
			// maskCopy shifts once on every pass, including skipped ones, so bit 0 keeps matching
			// achievement i.
			for (int i = 0; i < GameState.achievementCount; i++) {
				if (GameState.achievements[i * 7 + 6] != 0) {
					maskCopy >>>= 1;
					continue;
				}
				int value = GameState.achievements[i * 7 + 2];
				if ((maskCopy & 1) == 0) {
					Object name = GameState.achievementName(i);
					items[writeIndex] = new MenuItem(writeIndex == 0 ? 0 : 4, 0, 0, 0)
						.setContent(0, name, -1, 1024);
					writeIndex++;
					items[writeIndex] = new MenuItem().setContent(
						0,
						GameState.achievementIcon(i, Display.achievementIcons, 1),
						1024);
					writeIndex++;
					lockedPoints += value;
				}
				else {
					wonPoints += value;
				}
				maskCopy >>>= 1;
			}
			MenuItem[] stats = new MenuItem[2];
			TextBox numbers = new TextBox(Display.achievementIcons);
			numbers.icon = 2;
			stats[0] = new MenuItem().setContent(0, numbers, 128);
			int delim = Progress.findChar(':', 0);
			// "<won>/<total>"
			Object text = Progress.format(
				lockedPoints + wonPoints,
				1,
				Progress.insertAt(
					Progress.findChar('/', 0),
					Progress.format(
						wonPoints,
						1,
						Progress.insertAt(delim, Progress.alloc(null, 7), 0),
						Progress.position + 1),
					Progress.position),
				Progress.position);
            stats[1] = new MenuItem(0, 0, 0, 2)
                       .setContent(0,
                                   text,
                                   -1,
                                   128);
			// The summary rows fill the three slots left free at the start.
			items[0] = new MenuItem().setup(0, 65596, 0);
			items[1] = new MenuItem(2, 2, 0, 0).setContent(
				0,
				stats,
				66560);
			items[2] = new MenuItem().setup(0, 59, 0);
			titleId = 59;
			softLeft = -1;
			softRight = -23;
		}
        else {
			titleId = 61;
			softLeft = -24;
			softRight = -1;
		}
		MenuScreen menu = new MenuScreen();
		menu.overlayScreen = overlayScreen;
		menu.open(items, createItem(titleId), softLeft, softRight, flags, 0);
		menu.run(true, 0);
		menu.close(true);
	}

	/**
	 * Difficulty list, then a score table. subItems are created once with two rows per entry
	 * (name, then score), and the table is loaded again only when a different difficulty is
	 * picked. Back on the list ends the loop, because continue jumps to the loop test, which fails
	 * for -23.
	 */
	public static final void openHighScores(Sprite overlayScreen, int flags) {
		MenuScreen menu = new MenuScreen();
		menu.overlayScreen = overlayScreen;
		menu.openList(difficultyKeys, createItem(41), -23, flags);
		int result;
		int tab = -1;
		MenuScreen sub = null;
		MenuItem[] subItems = null;
		do {
			result = menu.run(true, 0);
			menu.close(true);
			if (result == -23) {
				continue;
			}
			int category = menu.focusIndex;
			if (sub == null) {
				sub = new MenuScreen();
				sub.overlayScreen = overlayScreen;
				subItems = new MenuItem[GameState.tableScores.length << 1];
				for (int s = 0; s < subItems.length;) {
					subItems[s] = new MenuItem(s == 0 ? 0 : 4, 0, 0, 0);
					s++;
					subItems[s++] = new MenuItem();
				}
			}
			if (category != tab) {
				GameState.loadScoreTable(category, 0);
				int k = 0;
				for (int s = 0; s < GameState.tableScores.length; s++) {
					subItems[k].setContent(
						0,
						GameState.tableNames[s],
						-1,
						1024);
					k++;
					Object label = Progress.format(GameState.tableScores[s], 1, null, 0);
					subItems[k].setContent(
						0,
						label,
						-1,
						1024);
					k++;
				}
				tab = category;
			}
			sub.open(subItems, createItem(40), -1, -23, flags, 0);
			sub.run(true, 0);
			sub.close(true);
		}
		while (result != -23);
	}

	/**
	 * Text entry made of a grid of character keys from Progress list 43 plus a delete entry (kind
	 * 44), the current text, and a done entry (kind 45). Each run yields one step: a key appends
	 * its key value, delete removes the last character, and done ends. It returns the edited text,
	 * which may be a different object because insertAt's result replaces it.
	 */
	public static final Object pickText(
		Sprite overlayScreen,
		int flags,
		Object text) throws IOException {
		if (!isMenuLoaded()) {
			loadMenu(Display.getLang());
			Display.setBusy(true);
		}
		int count = Progress.sizeOf(43);
		MenuItem[] items = new MenuItem[count + 1];
		int scale = -Display.fontSheet.sizes[2] >> 1;
		int tile;
		for (tile = 0; tile < count; tile++) {
			items[tile] = new MenuItem(0, 0, scale, scale);
			items[tile].setKey(
				0,
				Progress.itemAt(43, tile),
				8192);
		}
		items[tile] = new MenuItem();
		items[tile].setup(44, 44, 8192);
		items[tile].flags = 524288;
		MenuItem[] controls = new MenuItem[3];
		controls[0] = new MenuItem();
		controls[0].setContent(0, items, 1647616);
        int textLen = Progress.lengthOf(text);
        controls[1] = new MenuItem();
        controls[1].setContent(
            0,
            text,
            textLen,
            8389632);
		controls[2] = new MenuItem();
		controls[2].setup(45, 45, 9216);
		MenuScreen menu = new MenuScreen();
		menu.open(controls,
		          createItem(42),
		          -24,
		          -1,
		          flags | 0x2000 | 0x80,
		          2);
		menu.overlayScreen = overlayScreen;
		menu.setFocus(0, false);
		int result;
		do {
            int type = -1;
			result = menu.run(true, 0);
			// -24 comes from the soft key: it means done when the done entry has focus, and the
			// grid's selected cell otherwise.
			if (result == -24) { // choice
				if (menu.getFocusedItem().kind == 45) { // done
					result = 45;
				}
				else {
					MenuItem choice = items[controls[0].selected];
					if (choice.kind == 44) { // delete
						result = 44;
					}
					else {
						type = choice.key;
					}
				}
			}
			else if (result == -2) { // pending
				result = menu.pendingItem.kind;
			}
			boolean modified = false;
			if (result == 44) {
				if (textLen > 0) {
                    textLen--;
                    Progress.removeAt(text, textLen, 1);
					modified = true;
				}
			}
			else if (type >= 0 && textLen < 16 && (type != 0 || textLen != 0)) {
				text = Progress.insertAt(type, text, textLen);
				textLen++;
				modified = true;
			}
			if (modified) {
                controls[1].setContent(
                    0,
                    text,
                    textLen,
                    8389632);
				// The text item is resized after each change so the next layout sees its new size.
				controls[1].setWidth(getItemWidth());
			}
		}
		while (result != 45);
		menu.close(true);
		return text;
	}

	/**
	 * Lists the settings whose Engine.settingMenus bits match the context: bit 2 when flags
	 * contain 0x40 (the pause menu passes 64), bit 1 otherwise. Settings whose values array does
	 * not start with -101 become toggles; the others become action items whose kind is the setting
	 * index. The menu repeats until run returns something other than -24, restoring focus each
	 * round.
	 */
	public static final void openOptions(Sprite overlayScreen, int flags) {
		int mode = (flags & 0x40) != 0 ? 2 : 1;
		int count = 0;
		for (int i = 0; i < Engine.settingMenus.length; i++) {
			if ((Engine.settingMenus[i] & mode) == 0) {
				continue;
			}
			count++;
		}
		int index = 0;
		MenuItem[] items = new MenuItem[count];
		for (int i = 0; i < Engine.settingValues.length; i++) {
			if ((Engine.settingMenus[i] & mode) == 0) {
				continue;
			}
			items[index] = new MenuItem();
			if (Engine.settingValues[i] != null && Engine.settingValues[i][0] != -101) {
				items[index].setToggle(i, 9216);
			}
			else {
				items[index].setup(
					i,
					Engine.settingNames[i],
					9216);
				items[index].setAction(-24, -1);
			}
			index++;
		}
		MenuScreen menu = new MenuScreen();
		menu.open(
			items,
			createItem(4),
			-1,
			-23,
			flags | 0x2000 | 0x80 | 0x100000,
			4);
		menu.overlayScreen = overlayScreen;
		int result = -1;
		int tab = 0;
		while (result == -1) {
			menu.setFocus(tab, false);
			result = menu.run(true, 0);
			tab = menu.focusIndex;
			if (result == -24) { // choice
				menu.close(true);
				MenuItem choice = menu.pendingItem;
				// Setting 4 resets all settings after confirmation, and setting 3 opens
				// pickLanguage and loads the new language. Both lay the menu out again, since the
				// texts may change.
				if (choice.kind == 4) {
					if (askChoice(65550, noYesKeys, menu, flags) == 18) {
						Display.fillScreen(false, palette[GameState.colorSet], 0);
						Engine.resetSettings(Display.getLang());
						menu.layout();
						Display.setBusy(true);
						Display.setColors(0, palette[GameState.colorSet]);
					}
				}
				else {
					int language;
					if (choice.kind == 3 && (language = pickLanguage(null, 256)) >= 0) {
						Display.fillScreen(false, palette[GameState.colorSet], 0);
						try {
							Progress.loadLanguage(language, Display.getLang());
						} catch (IOException e) {
							e.printStackTrace();
							// A failed language load is turned into a RuntimeException carrying
							// the same message.
							throw new RuntimeException(e.getMessage());
						}
						Engine.setSetting(3, language, 0, true, true);
						menu.layout();
						Display.setBusy(true);
						Display.setColors(0, palette[GameState.colorSet]);
					}
				}
				result = -1;
			}
		}
		menu.close(true);
	}

	/**
	 * Shows the app name and version from the standard MIDlet-Name and MIDlet-Version properties,
	 * using text 65559 when there is no name, then text 65561. Without a version that row is null
	 * and skipped; slot 3 is always null.
	 */
	public static final void openAbout(Sprite overlayScreen, int flags) {
		MenuItem[] items = new MenuItem[4];
		items[0] = new MenuItem();
		String name = Display.midlet.getAppProperty("MIDlet-Name");
		if (name == null) {
			items[0].setup(0, 65559, 131072);
		}
        else {
			items[0].setContent(
				0,
				Progress.format(name, null, 0, 0),
				-1,
				131072);
		}
		String version = Display.midlet.getAppProperty("MIDlet-Version");
		if (version != null) {
            // Builds text 24 followed by the version, in a buffer sized for both plus one more
            // character.
            Object vers = Progress.format(
            	version,
            	Progress.format(24, Progress.alloc(null, Progress.sizeOf(24) + version.length() + 1), 0),
            	Progress.position + 1,
            	0);
			items[1] = new MenuItem();
			items[1].setContent(
				0,
				vers,
				-1,
				131072);
		}
        else {
			items[1] = null;
		}
		items[2] = new MenuItem();
		items[2].setup(0, 65561, 131072);
		MenuScreen menu = new MenuScreen();
		menu.overlayScreen = overlayScreen;
		menu.open(items, createItem(22), -1, -23, flags, 2);
		menu.run(true, 0);
		menu.close(true);
	}

	/**
	 * Pause loop over the running game, which stays drawn behind as the overlay. Entry 79 appears
	 * only while GameState.showHints is set. 13 resumes, 79 turns hints off and resumes, 12 asks
	 * before GameState.resetGame, 4 opens options and rebuilds the list, and the other entries
	 * open sub-menus. Resuming plays Cleanup id 65549.
	 */
	public static final void showPauseMenu() {
		// Stops the current tune, as stopTune does.
		Cleanup.play(-1, 2);
		MenuScreen menu = new MenuScreen();
		menu.overlayScreen = Sprite.game;
		int startupIndex = 0;
		boolean reset = true;
		int result;
		do {
			if (reset) {
				menu.openList(
					GameState.showHints ? pauseHintKeys : pauseKeys,
					null,
					-23,
					64);
				reset = false;
			}
			menu.setFocus(startupIndex, false);
			result = menu.run(true, 0);
			menu.close(true);
			startupIndex = menu.focusIndex;
			if (result == -24) {
				int action = menu.getFocusedItem().kind;
				if (action == 13) {
					result = -23;
				}
				else if (action == 79) {
					GameState.showHints = false;
					result = -23;
				}
				else if (action == 12) {
					if (askChoice(65551, noYesKeys, Sprite.game, 64) == 18) {
						// After confirmation, result -1 ends the loop, and whichever MenuScreen is
						// still current is marked closing with result -1 before the game resets.
						result = -1;
						if (Display.current instanceof MenuScreen) {
							MenuScreen dlg = (MenuScreen) Display.current;
							dlg.setFlag(2097152, true);
							dlg.setPending(null, -1);
						}
						GameState.resetGame();
					}
				}
				else if (action == 4) {
					Cleanup.play(65549, 2);
					openOptions(Sprite.game, 64);
					reset = true;
				}
				else {
					openSubMenu(action, Sprite.game, 64);
				}
			}
			if (result == -23) {
				menu.close(true);
				Cleanup.play(65549, 2);
			}
		}
		while (result == -24);
	}

	/**
	 * Two centred lines over the game: text 33 with stride + 1, and text 34 with level + 1 -
	 * levelsPerWorld * stride. For example, 10 levels per world, level 23 and stride 2 give 3 and
	 * 4. The box has no soft keys and runs with modes 2000.
	 */
	public static final void showLevelInfo(int level, int stride) {
		MenuItem[] menuItems = new MenuItem[2];
		Object text = Progress.format(
			stride + 1,
			0,
			Progress.format(33, Progress.alloc(null, Progress.sizeOf(33) + 2), 0),
			Progress.position + 1);
        menuItems[0] = new MenuItem().setContent(0, text, -1, 1024);
        // Each buffer is the text's size plus a few characters for the number: 2 for the first
        // line, 3 for the second.
        Object prefix = Progress.format(34, Progress.alloc(null, Progress.sizeOf(34) + 3), 0);
		text = Progress.format(level + 1 - GameState.levelsPerWorld * stride, 0, prefix, Progress.position + 1);
        menuItems[1] = new MenuItem().setContent(0, text, -1, 1024);
		MenuScreen menu = new MenuScreen();
		menu.overlayScreen = Sprite.game;
		menu.open(menuItems, null, -1, -1, 0, 0);
		menu.run(true, 2000);
		menu.close(true);
	}

	public static final void openHelp(Sprite overlayScreen, int flags) {
		MenuItem[] items = new MenuItem[1];
		items[0] = new MenuItem();
		items[0].setup(0, 65557, 131072);
		MenuScreen menu = new MenuScreen();
		menu.overlayScreen = overlayScreen;
		menu.open(items, createItem(20), -1, -23, flags, 2);
		menu.run(true, 0);
		menu.close(true);
	}

	/**
	 * A prompt row, then one focusable entry per id in choices. Focus starts on the first choice
	 * and the only soft key is -24. It returns the kind of the focused entry, so the first id is
	 * the default answer: 19 with noYesKeys.
	 */
	public final static int askChoice(
		int text,
		int[] choices,
		Sprite overlayScreen,
		int flags) {
		MenuItem[] items = new MenuItem[choices.length + 1];
		items[0] = new MenuItem(0, 4, 0, 0);
		items[0].setup(0, text, 1024);
		for (int i = 0; i < choices.length; i++) {
			items[i + 1] = new MenuItem();
			items[i + 1].setup(
				choices[i],
				choices[i],
				9216);
		}
		MenuScreen menu = new MenuScreen();
		menu.overlayScreen = overlayScreen;
		menu.open(
			items,
			null,
			-24,
			-1,
			flags | 0x2000 | 0x80,
			0);
		menu.setFocus(1, false);
		menu.run(true, 0);
		menu.close(true);
		return menu.getFocusedItem().kind;
	}

	/**
	 * Message box that offers the -24 soft key only when modes is 0 or flags contain 0x10. It
	 * returns true when the run ended with -24; modes goes on to run.
	 */
	public static final boolean confirm(
		int id,
		int modes,
		int flags,
		Sprite overlayScreen) {
		MenuScreen menu = new MenuScreen();
		menu.overlayScreen = overlayScreen;
		menu.openAt(
			id,
			(modes == 0 || (flags & 0x10) != 0)
				? -24
				: -1,
			-1,
			flags);
		int result = menu.run(true, modes);
		menu.close(true);
		return result == -24;
	}

	/**
	 * Lists Progress.languageNames with focus on stored setting 3, or 0 when that is unset. Back
	 * is offered only when that setting matches the loaded language. It returns the chosen index
	 * when it differs from the loaded language, and -1 otherwise.
	 */
	public final static int pickLanguage(Sprite overlayScreen, int flags) {
		int current = Progress.currentLanguage();
		int language;
		if ((language = Engine.getSetting(3)) < 0) {
			language = 0;
		}
		MenuItem[] items = new MenuItem[Progress.languageCount];
		for (int i = 0; i < Progress.languageCount; i++) {
			items[i] = new MenuItem();
			items[i].setContent(i, Progress.languageNames[i], -1, 9216);
		}
		MenuScreen menu = new MenuScreen();
		menu.open(
			items,
			null,
			-24,
			language != current ? -1 : -23,
			flags | 0x2000 | 0x80 | 0x100000,
			2);
		menu.overlayScreen = overlayScreen;
		menu.setFocus(language, false);
		if (menu.run(true, 0) == -24) {
			language = menu.focusIndex;
		}
		menu.close(true);
		return language != current ? language : -1;
	}

	/**
	 * Loads /win or /lose, plays sound id 14 and shows its image, then asks over it. A win shows a
	 * message and returns false; a loss uses askChoice with yesNoKeys, defaulting to 18, and
	 * returns true when 18 is kept. If loading fails the dialog runs with no picture. Id 14 is
	 * dropped at the end.
	 */
	public final static boolean showResult(boolean won) {
		TextBox picture = null;
		try {
			Engine engine = Engine.load(won ? "/win" : "/lose", null, false, Display.getLang());
			Display.setBusy(true);
			Cleanup.bind(14, engine, 20);
			Cleanup.play(14, 2);
			picture = new TextBox(engine.getImage(0));
			picture.setFlag(32, true);
			Display.place(picture, 3);
			Display.push(picture, 70, 1, 1500);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
        boolean result;
		if (won) {
			confirm(65572, 0, 6176, picture);
			result = false;
		}
        else {
			result = askChoice(65571, yesNoKeys, picture, 6176) == 18;
		}
		Cleanup.drop(14, false);
		return result;
	}

	/**
	 * With an overlay, only the overlay moves, plus the pointer under flag 16384. Otherwise the
	 * tiles drift unless flag 2048 is set, and particles spawn unless flag 4096 is set.
	 */
	private void updateBackground() {
		if (overlayScreen != null) {
			overlayScreen.update();
			if (hasFlags(16384)) {
				int pointerX = Display.pointerX;
				int pointerY = Display.pointerY;
				Display.movePointer(shakeX, shakeY, true);
				// bounce off the edges the pointer could not pass
				if (pointerX == Display.pointerX) {
					shakeX *= -1;
				}
				if (pointerY == Display.pointerY) {
					shakeY *= -1;
				}
			}
			return;
		}
		if (!hasFlags(2048)) {
			// drift the tiled background, shifting in random tiles as the offset wraps
			if (--driftTimer < 0) {
				driftTimer = 100;
				// Random target in -48..47: (0..511) - 256, times 48, shifted right by 8.
				targetVelX = ((Sprite.random.nextInt() & 0x1FF) - 256) * 48 >> 8;
				targetVelY = ((Sprite.random.nextInt() & 0x1FF) - 256) * 48 >> 8;
			}
			if (velocityX > targetVelX) {
				velocityX--;
			}
			if (velocityX < targetVelX) {
				velocityX++;
			}
			if (velocityY > targetVelY) {
				velocityY--;
			}
			if (velocityY < targetVelY) {
				velocityY++;
			}
			offsetX += velocityX;
			offsetY += velocityY;
			// When the offset wraps past a tile, the cells shift one place in the drift direction
			// and the freed edge is refilled. Each new cell has a 4-in-32 chance of a random
			// colour index 0..3 and otherwise takes the current colour set.
			if (offsetX >= tileWidth) {
				offsetX -= tileWidth;
				for (int i = 0, j = 0; j < tilesY; j++, i += tilesX) {
					for (int k = tilesX - 2; k >= 0; k--) {
						tileMap[i + k + 1] = tileMap[i + k];
					}
					int value = Sprite.random.nextInt() & 0x1f;
					if (value < 4) {
						value &= 0x03;
					}
					else {
						value = GameState.colorSet;
					}
					tileMap[i] = value;
				}
			}
			if (offsetX < 0) {
				offsetX += tileWidth;
				for (int i = 0, j = 0; j < tilesY; j++, i += tilesX) {
					for (int k = 0; k < tilesX - 1; k++) {
						tileMap[i + k] = tileMap[i + k + 1];
					}
					int value = Sprite.random.nextInt() & 0x1f;
					if (value < 4) {
						value &= 0x03;
					}
					else {
						value = GameState.colorSet;
					}
					tileMap[i + tilesX - 1] = value;
				}
			}
			if (offsetY >= tileHeight) {
				offsetY -= tileHeight;
				// Downward wrap copies rows from the bottom up, so each row reads its upper
				// neighbour before that row is overwritten; row 0 gets new tiles.
				for (int i = (tilesY - 1) * tilesX, j = tilesY - 1; j >= 0; j--, i -= tilesX) {
					for (int k = 0; k < tilesX; k++) {
						if (j == 0) {
							int value = Sprite.random.nextInt() & 0x1f;
							if (value < 4) {
								value &= 0x03;
							}
							else {
								value = GameState.colorSet;
							}
							tileMap[i + k] = value;
						}
						else {
							tileMap[i + k] = tileMap[i + k - tilesX];
						}
					}
				}
			}
			if (offsetY < 0) {
				offsetY += tileHeight;
				// Upward wrap copies from the top down, reading the row below; the last row gets
				// new tiles.
				for (int i = 0, j = 0; j < tilesY; j++, i += tilesX) {
					for (int k = 0; k < tilesX; k++) {
						if (j == tilesY - 1) {
							int value = Sprite.random.nextInt() & 0x1f;
							if (value < 4) {
								value &= 0x03;
							}
							else {
								value = GameState.colorSet;
							}
							tileMap[i + k] = value;
						}
						else {
							tileMap[i + k] = tileMap[i + k + tilesX];
						}
					}
				}
			}
		}
		if (!hasFlags(4096)) {
			if (layers != null) {
				for (int i = 0; i < layers.length; i++) {
					layers[i].update();
					layers[i].advance();
					layers[i].prune();
				}
			}
			// Every fourth frame, one random layer spawns a particle above the top edge at an x in
			// 0..255*width/48, just under LAYOUT_PARAMS[2]. The mask keeps the random value
			// non-negative before the %.
			if (layers != null && (Display.frame & 3) == 0) {
				int index = (Sprite.random.nextInt() & 0x7FFFFFF) % layers.length;
				int x = (Sprite.random.nextInt() & 0xff) * Display.width / 48;
				int velocity = ((Sprite.random.nextInt() & 0x1FF) - 256) * 48 >> 8;
				layers[index].spawn(x, -64, velocity, 0, 110, 0);
			}
		}
	}

	/**
	 * Draws the grid starting one tile left of and above the area, shifted by the offset in whole
	 * pixels (offset >> 4); each cell's frame is its tileMap value + 1.
	 */
	private void paintBackground(Graphics g) {
		int index = 0;
		int y = Display.areaTop - sprites[0].sizes[3];
		int offX = offsetX >> 4;
		int offY = offsetY >> 4;
		for (int i = 0; i < tilesY; i++) {
			int x = Display.areaLeft - sprites[0].sizes[2];
			for (int j = 0; j < tilesX; j++) {
				sprites[0].draw(
					g,
					x + offX,
					y + offY,
					tileMap[index++] + 1,
					0);
				x += sprites[0].sizes[2];
			}
			y += sprites[0].sizes[3];
		}
	}

	/**
	 * order 0 paints layers 0 and 1, and order 1 paints layers 2 and 3.
	 */
	private void paintLayer(Graphics g, int order) {
		if (layers == null) {
			return;
		}
		for (int i = 2 * order; i < 2 * (order + 1); i++) {
			layers[i].paint(g, true);
		}
	}

	public static final void playMenuTune() {
		Cleanup.play(15, 2);
	}

	public static final void stopTune() {
		Cleanup.play(-1, 2);
	}
}
