/*
 * A small widget toolkit for a MIDP canvas game: one class serves as screen containers loaded from
 * a binary layout resource, buttons, text labels that can wrap and scroll, images, and a keyed
 * string table. Widgets form a tree whose top-level roots sit in a static list, and paintRoots
 * draws each root and then its children in list order. Input enters through dispatchEvent to the
 * globally focused widget. Containers offer keys to a default scrolling child, then move focus
 * among children by position, then forward the rest to the focused child, while an activated
 * button reports ITEMSELECTED to its parent. Static state holds the focus owner, a stack of
 * earlier owners and per-colour font caches, so setFontResources must run before text widgets are
 * built; show takes focus and close gives it back and destroys the tree.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget
{

	// flag bits
	protected static final int TEXTPOS_RIGHT     = 0x0001;
	protected static final int TEXTPOS_LEFT      = 0x0002;
	// on a container the same bits choose the focus navigation
	protected static final int NAV_VERTICAL      = 0x0001;
	protected static final int NAV_HORIZONTAL    = 0x0002;
	protected static final int MULTILINE         = 0x0004;
	/**
	 * TARGET marks an activatable button and CONTAINER a layout screen; the constructors OR in
	 * TARGET for buttons, UNSELECTABLE for text and images, and CONTAINER for layouts.
	 */
	protected static final int TARGET            = 0x0100;
	protected static final int CONTAINER         = 0x0200;
	protected static final int LARGEFONT         = 0x0800;
	/**
	 * HIDDEN, INACTIVE and UNSELECTABLE each keep a child out of focus in show and moveFocus;
	 * HIDDEN also stops paint for the whole subtree.
	 */
	protected static final int HIDDEN            = 0x1000;
	protected static final int SELECTED          = 0x2000;
	protected static final int INACTIVE          = 0x4000;
	protected static final int UNSELECTABLE      = 0x8000;

	// background color that is not drawn
	protected static final int TRANSPARENCY      = 0xff00ff;

	// events
	protected static final int DISABLE           = 256;
	/**
	 * For DISABLE and ENABLE a nonzero key skips the repaint; for SETVISIBLE a nonzero key shows
	 * and zero hides; for MOVED and RESIZED key and button carry the new left/top or width/height.
	 */
	protected static final int ENABLE            = 257;
	protected static final int GAINEDFOCUS       = 258;
	protected static final int LOSTFOCUS         = 259;
	protected static final int SETVISIBLE        = 260;
	protected static final int MOVED             = 261;
	protected static final int RESIZED           = 262;
	protected static final int GAINEDABILITY     = 263;
	protected static final int LOSTABILITY       = 264;
	protected static final int ITEMSELECTED      = 265;
	/**
	 * Key events carry the Canvas game action in key and the raw key code in button, so both an
	 * arrow and its number key match.
	 */
	protected static final int KEYDOWN           = 513;
	protected static final int KEYUP             = 514;
	protected static final int KEYREPEAT         = 515;
	protected static final int UPDATE            = 516;
	protected static final int RIGHTSOFTKEY      = 517;
	protected static final int LEFTSOFTKEY       = 518;

	/**
	 * Shared by the leaf constructors: sets bounds and flags, starts unscrolled with contentHeight
	 * equal to the height, and registers the widget as a root or as a child of parent, so it is
	 * reachable for painting once init returns.
	 */
	private void init(Widget parent, int id, int left, int top,
											int width, int height, int flags)
	{
		this.parent = parent;
		index       = id;
		this.left   = left;
		this.top    = top;
		this.width  = width;
		this.height = height;
		this.flags  = flags;

		scrollOffset = 0;
		contentHeight = this.height;
		scrollStep = 0;

		if(null == this.parent)
		{
			Widget.roots.addElement(this);
		}
		else
		{
			this.parent.addChild(this);
		}
	}

	/**
	 * Leaves every field at its initializer: invisible, transparent, no parent and not registered
	 * anywhere.
	 */
	Widget()
	{
	}

	/**
	 * An image smaller than the given box is centred in it and the box shrunk to the image, e.g. a
	 * 20-pixel-wide image in a 40-pixel box gives left += 10 and width 20. vOffset is kept in
	 * lineCount, and drawSelf draws the image that many pixels higher.
	 */
	private Widget(Widget parent, int id, int left, int top,
						   int width, int height, int flags, Image image, int vOffset)
	{
		this.image = image;
		lineCount = vOffset;

		if(null != this.image)
		{
			if(this.image.getWidth() < width)
			{
				left += (width - this.image.getWidth()) / 2;
				width = this.image.getWidth();
			}

			if(this.image.getHeight() < height)
			{
				top += (height - this.image.getHeight()) / 2;
				height = this.image.getHeight();
			}
		}
		// UNSELECTABLE keeps images out of focus navigation.
		init(parent,id,left,top,width,height,(flags|Widget.UNSELECTABLE));
		visible = true;
	}

	/**
	 * Text label. getFont returns null until setFontResources has supplied a path, and getHeight
	 * is called on the result here, so fonts must be configured first. lineBounds holds a
	 * start/end pair per line plus one trailing pair for the widest width.
	 */
	Widget(Widget parent, int id, int left, int top,
						   int width, int height, int flags, int fontColor, int color,
						   String text)
	{
		this.fontColor = fontColor;
		this.color = color;
		this.font = getFont(fontColor,
													LARGEFONT == (LARGEFONT & flags));

		if(0 == (MULTILINE & this.flags))
		{
			// maxLines is how many font rows fit, at least 1; e.g. height 30 with a 12-pixel font
			// gives 2 lines and a 6-entry lineBounds.
			maxLines = height / this.font.getHeight();

			if(0 >= maxLines)
			{
				maxLines = 1;
			}
			lineBounds = new int[2 + 2 * maxLines];
		}
		else
		{
			lineBounds = null;
		}
		this.width = width;
		this.flags = flags;
		init(parent,id,left,top,width,height,(flags|Widget.UNSELECTABLE));
		// setText runs after init because it uses width, height and flags for the layout.
		setText(text);
		visible = true;
	}

	private Widget(Widget parent, int id, int left, int top,
						   int width, int height, int flags, int fontColor, int color,
						   int selectedColor, String text)
	{
		// No text layout is done for a button and lineCount stays 0, so drawSelf draws its text
		// left-aligned at the vertical centre.
		this.text = text;
		this.fontColor = fontColor;
		this.color = color;
		this.selectedColor = selectedColor;
		pressed = false;
		// init runs before the fonts are fetched so that this.flags, including LARGEFONT, is already
		// set.
		init(parent,id,left,top,width,height,(flags|Widget.TARGET));

		this.font = getFont(fontColor,
												LARGEFONT == (LARGEFONT & this.flags));

		selectedFont = getFont(fontColor,
															 LARGEFONT == (LARGEFONT & this.flags));
		visible = true;
	}

	/**
	 * Tears down this widget and its subtree: drops it from the focus stack, destroys the
	 * children, unlinks it from its parent or from roots, and cancels any GameScreen callback for
	 * it. Afterwards children is null, which paint and show treat as a dead widget.
	 */
	public final void destroy()
	{
		Widget child = null;
		image = null;
		text = null;
		lineBounds = null;

		focusStack.removeElement(this);

		// Each child.destroy removes that child from this vector through parent.removeChild, which
		// is what shrinks the list and ends this loop.
		while(null != children && ! children.isEmpty())
		{
			child = (Widget)children.firstElement();
			child.destroy();
		}
		children = null;

		if(null == parent)
		{
			Widget.roots.removeElement(this);
		}
		else
		{
			parent.removeChild(this);
		}
		parent = null;

		selectedFont = null;
		font = null;

		GameScreen.cancelCallback(this);
	}

	/**
	 * Insertion order is paint order, so later children draw over earlier ones; it is also the
	 * order show and moveFocus scan.
	 */
	public final void addChild(Widget child)
	{
		children.addElement(child);
	}

	public final boolean removeChild(Widget child)
	{
		return children.removeElement(child);
	}

	/**
	 * Buttons and null text get lineCount 0. Multiline widgets first count lines in an unlimited
	 * pass with no output array, then size lineBounds to that count and lay out again; single-line
	 * widgets reuse the constructor's array and maxLines, so extra lines are cut off.
	 */
	public final void setText(String text)
	{
		this.text = text;

		if(null == this.text || TARGET == (TARGET & flags))
		{
			lineCount = 0;
		}
		else
		{
			if(MULTILINE == (MULTILINE & flags))
			{
				maxLines = layoutText(font,
										  this.text,
										  null,
										  width,
										  0x7fff,    // 32767
										  false);

				if(0 >= maxLines)
				{
					maxLines = 1;
				}
				lineBounds = new int[2 + 2 * maxLines];
				lineCount = layoutText(font,
									   this.text,
									   lineBounds,
									   width,
									   maxLines,
									   false);
				// The 2 is a margin; e.g. 5 lines of a 10-pixel font give 52, which exceeds a
				// 40-pixel widget and turns on automatic scrolling.
				contentHeight = 2 + (font.getHeight() * lineCount);

				if(contentHeight < height)
				{
					contentHeight = height;
				}
				else
				{
					// text is taller than the widget: scroll it automatically
					scrollStep = 1;
				}

				// Any pending callback for this widget is cancelled before a new one is scheduled
				// with 125.
				GameScreen.cancelCallback(this);
				GameScreen.scheduleCallback(this,
																		  125);
				// Starting at minus half the height puts the first line half-way down, since
				// drawSelf draws at top - scrollOffset; with height 40 the text starts 20 pixels
				// below top and rises one pixel per UPDATE.
				scrollOffset = height / -2;
			}
			else
			{
				lineCount = layoutText(font,
									   this.text,
									   lineBounds,
									   width,
									   maxLines,
									   false);
			}
		}
	}

	/**
	 * Roots are drawn in list order, so later roots overlay earlier ones. A RuntimeException from
	 * any root ends this pass silently, and the remaining roots are not drawn this frame.
	 */
	public final static void paintRoots(Graphics g)
	{
		int i = 0;
		int max = 0;

		try
		{
			for(max = Widget.roots.size();i < max;i++)
			{
				Widget child = (Widget)Widget.roots.elementAt(i);
				child.paint(g);
			}
			return;
		}
		catch(RuntimeException ignore)
		{
		}
	}

	/**
	 * Draws this widget and then its children, each clipped to its own bounds rather than to the
	 * parent's. Hidden, invisible or destroyed widgets are skipped with their whole subtree, and a
	 * RuntimeException in a child skips only the later siblings.
	 */
	public final void paint(Graphics g)
	{
		if(    0 == (HIDDEN & flags)
			 && null != children
			 && visible)
		{
			g.setClip(left,top,width,height);
			drawSelf(g);

			try
			{
				for(int i = 0,max = children.size();i < max;i++)
				{
					Widget child = (Widget)children.elementAt(i);
					child.paint(g);
				}
			} catch (RuntimeException ignore) {}
		}
	}

	/**
	 * Buttons get Basketball.paintButton first, and image widgets then draw only the image. Other
	 * widgets fill the background unless it is TRANSPARENCY and then draw text, a selected button
	 * using selectedColor and selectedFont; containers stop after the background.
	 */
	public void drawSelf(Graphics graphics)
	{
		if( ! visible)
			return;

		if (TARGET == (flags & TARGET))
			Basketball.paintButton(graphics, this);

		if(null != image)
		{
			graphics.drawImage(image,left,top - lineCount,Graphics.TOP|Graphics.LEFT);
			return;
		}
		else
		{
			int bkColor;
			BitmapFont drawFont;
			if((TARGET|SELECTED) == (flags & (TARGET|SELECTED)))
			{
				bkColor = selectedColor;
				drawFont = selectedFont;
			}
			else
			{
				bkColor = color;
				drawFont = font;
			}

			if(TRANSPARENCY != bkColor)
			{
				if(0 != (flags & INACTIVE))
				{
					// Masking the lowest bit of each channel before the shift halves every channel
					// without a bit spilling into the next one, e.g. 0xff8040 becomes 0x7f4020.
					bkColor = (bkColor & 0xfefefe) >> 1;
				}
				graphics.setColor(bkColor);
				graphics.fillRect(left,top,width,height);

				if(CONTAINER == (flags & CONTAINER))
				{
					return;
				}
				else if((TARGET|SELECTED) == (flags & (TARGET|SELECTED)))
				{
					// A selected button gets a one-pixel line of one colour along the top and of
					// another along the bottom.
					graphics.setColor(0x000099);
					graphics.fillRect(left,top,width,1);
					graphics.setColor(0xffffff);
					graphics.fillRect(left,top + height - 1,width,1);
				}
			}

			if(null != text && null != drawFont)
			{
				// lineCount 0 means no layout was done, as for buttons; the clip is widened to the
				// whole screen, so this text can run past the widget's bounds.
				if(0 == lineCount)
				{
					graphics.setClip(0,
									 0,
									 GameScreen.instance.getWidth(),
									 GameScreen.instance.getHeight());
					// left aligned, vertically centered
					drawFont.drawString(graphics,
						  					left + 5,
							  				top + (height / 2),
								  					text,
									  				0xffffffff,
										  			8);
				}
				else
				{
					int hPos, vPos;
					int align;

					// font anchors: 4 right, 0 left, 2 centered
					if(0 != (flags & TEXTPOS_RIGHT))
					{
						hPos = left + width;
						align = 4;
					}
					else if(0 != (flags & TEXTPOS_LEFT))
					{
						hPos = left + 2;
						align = 0;
					}
					else
					{
						hPos = left + (width / 2);
						align = 2;
					}

					// Text that fits is centred as a block, e.g. 2 lines of a 10-pixel font in a
					// 40-pixel widget start at top + 10; taller text is placed by scrollOffset.
					if(contentHeight <= height)
						vPos = top + ((height - lineCount * drawFont.getHeight()) / 2);
					else
						vPos = top - scrollOffset;

					for(int i = 0;i < lineCount;i++)
					{
						int start = lineBounds[i * 2 + 0];
						int end = lineBounds[i * 2 + 1];

						// A pair with end 0 is not drawn, but its row is still advanced.
						if(0 < end)
						{
							drawFont.drawString(graphics,
												hPos,
												vPos,
												text.substring(start,end),
												0xffffffff,
												align);
						}
						vPos += drawFont.getHeight();
					}
				}
			}
		}
	}

	/**
	 * Repaints only this widget's rectangle on the canvas.
	 */
	public final void requestRepaint()
	{
		Basketball.canvas.repaint(left,
															top,
															width,
															height);
	}

	/**
	 * Returns 1 when the event is consumed and 0 otherwise. On a container, key events go first to
	 * the default child, then to focus navigation, then to the focused child; only when there is
	 * no focused child do they reach the switch below, which handles state changes, scrolling and
	 * button activation.
	 */
	public int handleEvent(int type, int key, int button)
	{
		// containers hand key events on to their children
		if(    CONTAINER == (CONTAINER & flags)
			 && (   (KEYDOWN == type)
						|| (KEYUP == type)
						|| (KEYREPEAT == type)
						|| (RIGHTSOFTKEY == type)
						|| (LEFTSOFTKEY    == type)))
		{
			// An invisible container swallows keys, so nothing behind it reacts.
			if( ! visible)
			{
				return 1;
			}

			// The default multiline child sees KEYDOWN and KEYUP first, so up and down scroll its
			// text, when it is taller than its box, before they can move focus.
			if( null != defaultChild
				&& (   KEYDOWN  == type
					 || KEYUP == type)
				&& 0 != defaultChild.handleEvent(type,key,button))
			{
				return 1;
			}

			if(KEYDOWN == type)
			{
				if(0 != (NAV_VERTICAL & flags))
				{
					if(    Canvas.UP                     == key
						|| Canvas.KEY_NUM2               == button)
					{
						// On the language screen each up or down also steps Basketball.language
						// through 0 to 4 with wrap-around, e.g. 0 going up becomes 4.
						if(LangConfirm)
							Basketball.language = ((Basketball.language - 1 < 0) ? 4 : Basketball.language - 1);
						moveFocus(0, - 1);
						return 1;
					}
					else if(    Canvas.DOWN               == key
							 || Canvas.KEY_NUM8           == button)
					{
						if(LangConfirm)
							Basketball.language = ((Basketball.language + 1 > 4) ? 0: Basketball.language + 1);
						moveFocus(0,1);
						return 1;
					}
				}

				if(0 != (NAV_HORIZONTAL & flags))
				{
					if(    Canvas.LEFT                   == key
						|| Canvas.KEY_NUM4               == button)
					{
						moveFocus(- 1,0);
						return 1;
					}
					else if(    Canvas.RIGHT              == key
								|| Canvas.KEY_NUM6        == button)
					{
						moveFocus(1,0);
						return 1;
					}
				}
			}
			else if(RIGHTSOFTKEY == type)
			{
				// With an item chosen, the right soft key re-enters handleEvent as ITEMSELECTED
				// with that index; the switch below has no case for it and returns 0.
				if(- 1 != selectedIndex)
				{
					return handleEvent(ITEMSELECTED,selectedIndex,0);
				}
			}

			// Every other key event, unhandled arrows included, goes to the focused child and its
			// result is returned.
			if(null != focusChild)
			{
				return focusChild.handleEvent(type,key,button);
			}
		}

		switch(type)
		{
			case DISABLE:
				flags |= (UNSELECTABLE|INACTIVE);

				// A nonzero key skips the repaint.
				if(0 == key)
				{
					requestRepaint();
				}
				return 1;

			case ENABLE:
				flags &= ~(UNSELECTABLE|INACTIVE);

				if(0 == key)
				{
					requestRepaint();
				}
				return 1;

			// The SELECTED test means a repeated GAINEDFOCUS neither repaints nor notifies again;
			// a container passes the change to its focused child so that child's highlight
			// follows.
			case GAINEDFOCUS:
				if (0 == (flags & SELECTED))
				{
					flags |= SELECTED;
					if(null != focusChild)
						focusChild.handleEvent(type,key,button);
					requestRepaint();
				}
				return 1;

			case LOSTFOCUS:
				// pressed is cleared even when not selected, so a press begun before focus was
				// lost cannot later activate the button.
				pressed = false;

				if (0 != (flags & SELECTED))
				{
					flags &= (~SELECTED);
					if(null != focusChild)
						focusChild.handleEvent(type,key,button);
					requestRepaint();
				}
				return 1;

			case SETVISIBLE:
				// A repaint happens only when HIDDEN actually changes.
				if(0 != key)
				{
					if(0 != (flags & HIDDEN))
					{
						flags &= (~HIDDEN);
						requestRepaint();
					}
				}
				else if(0 == (flags & HIDDEN))
				{
					flags |= HIDDEN;
					requestRepaint();
				}
				return 1;

			case RESIZED:
			case MOVED:
				// Repainting before and after the change redraws both the old and the new
				// rectangle.
				requestRepaint();

				if(MOVED == type)
				{
					left = key;
					top = button;
				}
				else
				{
					width = key;
					height = button;
				}
				requestRepaint();
				return 1;

			case GAINEDABILITY:
				// show sends GAINEDABILITY, so a shown screen starts with no button half-pressed.
				pressed = false;
				return 1;

			case KEYDOWN:
				// Only content taller than the widget scrolls. The step is one font height and one
				// UPDATE applies it at once; the step stays set until KEYUP, so later UPDATEs keep
				// scrolling.
				if(contentHeight > height)
				{
					if(    Canvas.UP                     == key
						|| Canvas.KEY_NUM2               == button)
					{
						scrollStep = - font.getHeight();
						handleEvent(UPDATE,0,0);
						return 1;
					}
					else if(   Canvas.DOWN               == key
							|| Canvas.KEY_NUM8           == button)
					{
						scrollStep = font.getHeight();
						handleEvent(UPDATE,0,0);
						return 1;
					}
				}

				// FIRE or 5 on a visible button only arms it; activation happens on KEYUP.
				if(    visible
					&& 0 != (flags & TARGET)
					&& (   Canvas.FIRE                   == key
						|| Canvas.KEY_NUM5               == button))
				{
					pressed = true;
					return 1;
				}
				return 0;

			case KEYUP:
				// A step of 1 is the automatic scroll set by setText, so releasing a key does not
				// stop it.
				if(1 != scrollStep)
				{
					scrollStep = 0;
				}

				// break leads to the activation code after the switch.
				if(visible && pressed)
				{
					break;
				}
				return 0;

			case UPDATE:
				// Scrolling up stops at offset 0, and any scroll stops when the content's bottom
				// meets the widget's bottom, which also ends the automatic scroll. The 0 clamp
				// checks the step sign, so the negative start from setText survives scrolling
				// down; e.g. height 40 and contentHeight 52 stop at 12.
				if(0 != scrollStep)
				{
					scrollOffset += scrollStep;

					if(    (0 > scrollOffset)
						&& (0 > scrollStep))
					{
						scrollOffset = 0;
						scrollStep = 0;
					}

					if(scrollOffset + height > contentHeight)
					{
						scrollOffset = contentHeight - height;
						scrollStep = 0;
					}

					requestRepaint();
				}
				return 0;

			case LEFTSOFTKEY:
				// The left soft key activates a visible button directly, without a press.
				break;

			default:
				return 0;
		}

		// the widget was activated: report it to the parent
		if(visible && 0 != (flags & TARGET))
		{
			pressed = false;

			// The parent receives ITEMSELECTED with this widget's index as key, which is how a
			// screen learns which button was chosen.
			if(null != parent)
			{
				parent.handleEvent(ITEMSELECTED,
								   index,
								   pressed ? 1 : 0);
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Makes focusWidget the global focus and returns the previous owner. The old owner is removed
	 * from focusStack before being pushed, so it appears once, on top, where popFocus finds it.
	 * focusWidget must not be null, since it is sent GAINEDFOCUS.
	 */
	public final static Widget setFocus(Widget focusWidget)
	{
		Widget oldFocus;

		if(focusWidget == Widget.focused)
		{
			return Widget.focused;
		}

		if(null != Widget.focused)
		{
			Widget.focusStack.removeElement(Widget.focused);
			Widget.focusStack.push(Widget.focused);
			Widget.focused.handleEvent(LOSTFOCUS,0,0);
		}
		oldFocus = Widget.focused;
		Widget.focused = focusWidget;
		Widget.focused.handleEvent(GAINEDFOCUS,0,0);
		return oldFocus;
	}

	public final static Widget getFocused()
	{
		return Widget.focused;
	}

	/**
	 * Moves a root widget to the end of the roots, so that paintRoots draws it last, over any
	 * root added after it (such as a new match), and repaints it.
	 */
	public final static void refresh(Widget widget)
	{
		// removeElement returns false for a widget that is not a root, so a child widget is only
		// repainted, never added to roots.
		if(Widget.roots.removeElement(widget))
		{
			Widget.roots.addElement(widget);
		}
		widget.requestRepaint();
	}

	/**
	 * Only the current focus owner can give up focus; calls for other widgets are ignored. Focus
	 * returns to the most recently displaced widget, or to none when the stack is empty.
	 */
	public final static void popFocus(Widget widget)
	{
		if(widget != Widget.focused)
		{
			return;
		}
		Widget.focused.handleEvent(LOSTFOCUS,0,0);

		if(Widget.focusStack.empty())
		{
			Widget.focused = null;
		}
		else
		{
			Widget.focused = (Widget)Widget.focusStack.pop();
			Widget.focused.handleEvent(GAINEDFOCUS,0,0);
		}
	}

	/**
	 * A null target means the focused widget. A RuntimeException in the handler is swallowed and
	 * reported as 0, unhandled.
	 */
	public final static int dispatchEvent(Widget target,
										  int type,
										  int key,
										  int button)
	{
		try
		{
			if(null == target && null != Widget.focused)
			{
				target = Widget.focused;
			}

			if(null == target)
			{
				return 0;
			}
			return target.handleEvent(type,key,button);
		}
		catch(RuntimeException ignore)
		{
		}
		return 0;
	}

	/**
	 * Stores the normal and the large (alt) font descriptions used by getFont, which returns null
	 * while the matching path is null. Fonts already cached are not rebuilt.
	 */
	public final static void setFontResources(String _fontPath,
									   			 int _fontCellWidth,
									   			 int _fontCellHeight,
												 int _fontSpacing,
									   			 byte[] _fontCharWidths,
									   			 String _altFontPath,
									   			 int _altFontCellWidth,
									   			 int _altFontCellHeight,
												 int _altFontSpacing,
									   			 byte[] _altFontCharWidths)
	{
		Widget.fontPath = _fontPath;
		altFontPath = _altFontPath;
		Widget.fontCellWidth = _fontCellWidth;
		altFontCellWidth = _altFontCellWidth;
		Widget.fontCellHeight = _fontCellHeight;
		altFontCellHeight = _altFontCellHeight;
		Widget.fontSpacing = _fontSpacing;
		Widget.altFontSpacing = _altFontSpacing;
		Widget.fontCharWidths = _fontCharWidths;
		altFontCharWidths = _altFontCharWidths;
	}

	/**
	 * Returns the cached font of this colour from the list for the requested size, building and
	 * caching one on first use; returns null when that size has no path.
	 */
	public final static BitmapFont getFont(int fontColor,
									boolean large)
	{
		Vector list;
		BitmapFont newFont = null;

		if( (large && null == altFontPath)
			||(!large && null == Widget.fontPath))
		{
			return null;
		}

		if(large)
		{
			list = altFonts;
		}
		else
		{
			list = fonts;
		}

		for(Enumeration e = list.elements();
			e.hasMoreElements();)
		{
			BitmapFont current;

			current = (BitmapFont)e.nextElement();

			// Fonts are cached per colour in each list, so each colour is built only once per
			// variant.
			if(current.matchesColor(fontColor))
			{
				return current;
			}
		}

		if(large)
		{
			newFont = new BitmapFont(altFontPath,
									 altFontCellWidth,
									 altFontCellHeight,
									 altFontSpacing,
									 altFontCharWidths,
									 fontColor);
		}
		else
		{
			newFont = new BitmapFont(Widget.fontPath,
									 Widget.fontCellWidth,
									 Widget.fontCellHeight,
									 Widget.fontSpacing,
									 Widget.fontCharWidths,
									 fontColor);
		}
		list.addElement(newFont);
		return newFont;
	}

	/**
	 * Returns the stream positioned at itemName's data, and the caller then reads and closes it.
	 * The index after the header is a list of UTF name and int offset entries ending with an empty
	 * name. Returns null on a wrong marker, an absent name or a read error.
	 */
	public final DataInputStream openResource(String resourceName,
									   String itemName)
	{
		InputStream inStream;
		DataInputStream dis;

		// getClass() of a String is String.class, so the name is resolved as a class-path
		// resource, and a name starting with '/' is taken from the root.
		inStream = resourceName.getClass().getResourceAsStream(resourceName);
		dis = new DataInputStream(inStream);

		try
		{
			// The header is 32 skipped bytes and a 0x10000000 marker. bytesRead counts the 36
			// bytes read so far.
			dis.skipBytes(32);

			if(0x10000000 != dis.readInt())
			{
				dis.close();
				return null;
			}

			for(int bytesRead = 36;;)
			{
				String name = dis.readUTF();
				int offset = dis.readInt();
				// Each entry adds 6 bytes (a 2-byte UTF length and a 4-byte int) plus the name
				// length. This matches the bytes read only for single-byte characters. offset counts
				// from the file start, so skipping offset - bytesRead lands on the item's data.
				bytesRead +=(6 + name.length());

				if(0 == itemName.compareTo(name))
				{
					// Example: a first entry "menu" with offset 100 leaves bytesRead at 36 + 6 + 4
					// = 46, so 54 bytes are skipped.
					dis.skipBytes(offset - bytesRead);
					return dis;
				}

				// The empty name ends the index; it is checked only after the compare.
				if(0 == name.length())
				{
					dis.close();
					return null;
				}
			}
		}
		catch(IOException ex)
		{
			return null;
		}
	}

	/**
	 * String-table widget: it does not go through init, so it is neither a root nor a child, and
	 * serves only getString.
	 */
	Widget(String resourceName,
								          String itemName)
	{
		loadStrings(resourceName,itemName);
		parent = null;
	}

	/**
	 * Reads an int count, then that many pairs of int key and UTF value, ticking canvas progress
	 * per pair. A count of 1000 or more gives an empty table, and keys must come sorted ascending
	 * for getString. A read error also leaves an empty table.
	 */
	private void loadStrings(String resourceName,
										          String itemName)
	{
		DataInputStream stringsDataStream;
		int i;

		if(null == (stringsDataStream = openResource(resourceName,
											 itemName)))
		{
			keyCount = 0;
			keys = null;
			values = null;
		}
		else
		{
			try
			{
				keyCount = stringsDataStream.readInt();
				
				Basketball.canvas.progressMax = keyCount;

				if(1000 > keyCount)
				{
					values = new String[keyCount];
					keys = new int[keyCount];

					for(i = 0;i < keyCount;i++)
					{
						keys[i] = stringsDataStream.readInt();
						values[i] = stringsDataStream.readUTF();
						
						Basketball.canvas.advanceProgress();

						if(null == values[i])
						{
							keyCount = i;
							break;
						}
					}
				}
				else
				{
					keyCount = 0;
				}
				stringsDataStream.close();
			}
			catch(IOException ex)
			{
				keyCount = 0;
				keys = null;
				values = null;
				return;
			}
		}
		
		Basketball.canvas.progress = 0;
	}

	/**
	 * This is a binary search over keys, so keys must be stored in ascending order. first and count
	 * are the start and size of the window still searched.
	 */
	public final String getString(int key)
	{
		int first = 0;
		int count = keyCount;

		while(count > 0)
		{
			int thisIndex;
			int thisKey;
			int span;

			// Example: keys {10, 20, 30} and key 30: span 1 checks 20, then first 2 and count 1,
			// span 0 checks 30 and returns its value.
			span = count >> 1;
			thisIndex = first + span;
			thisKey = keys[thisIndex];

			if(key == thisKey)
			{
				return values[thisIndex];
			}
			else if(key < thisKey)
			{
				count = span;
			}
			else
			{
				first = thisIndex + 1;
				count -= span + 1;
			}
		}
		return null;
	}

	/**
	 * The old child gets LOSTFOCUS before the new one gets GAINEDFOCUS, so only one child is
	 * highlighted; a null argument just clears the focus.
	 */
	private void setFocusChild(Widget newFocusChild)
	{
		if(null != focusChild)
		{
			focusChild.handleEvent(LOSTFOCUS,0,0);
		}
		focusChild = newFocusChild;

		if(null != focusChild)
				focusChild.handleEvent(GAINEDFOCUS,0,0);
	}

	/**
	 * Moves the focused child in direction (dx, dy), each -1, 0 or 1. With no focused child it
	 * takes the first selectable child. Otherwise it runs up to three rounds, each scanning every
	 * child once starting after the current one, and keeps the best candidate.
	 */
	public final void moveFocus(int dx, int dy)
	{
		int anchorLeft;
		int anchorTop;
		int bestDistance;
		int limit;
		int round;
		Widget bestMatch = null;

		if(null == focusChild)
		{
			for(Enumeration e = children.elements();
				e.hasMoreElements();)
			{
				Widget scan;
				scan=(Widget)e.nextElement();

				if(0 == (scan.flags &(UNSELECTABLE|INACTIVE|HIDDEN)))
				{
					setFocusChild(scan);
					return;
				}
			}

			return;
		}
		// The anchor is one whole widget beyond the focused child along the move; e.g. left 10,
		// width 40 and dx 1 give anchorLeft 50.
		anchorLeft = focusChild.left + dx * focusChild.width;
		anchorTop = focusChild.top + dy * focusChild.height;
		// A candidate wins if it is nearer than bestDistance, which starts at the focused child's
		// size along the move, or if it lies on the move's side of the anchor and is nearer than
		// limit. Each accepted candidate lowers limit to its distance, so later ones must be
		// strictly closer.
		bestDistance = 0;
		limit = 10000;
		if(0 != dx)
		{
			bestDistance = focusChild.width;
		}
		else if(0 != dy)
		{
			bestDistance = focusChild.height;
		}
		round = 0;

		do
		{
			Enumeration e;
			Widget scan;

			// Advances the enumeration to the focused child; focusChild must be in children, or
			// nextElement runs out and throws.
			for(e = children.elements();
				(Widget)e.nextElement() != focusChild;)
			{
			}

			// walk round the children once, starting after the focused one
			do
			{
				int distance;

				if(!e.hasMoreElements())
				{
					e = children.elements();
				}
				scan = (Widget)e.nextElement();

				if(scan == focusChild)
				{
					break;
				}
				else if(null != scan
					 && 0 == (scan.flags &(UNSELECTABLE|INACTIVE|HIDDEN)))
				{
					boolean fits = false;
					distance = 0;

					if(0 != dx)
					{
						int off = scan.left - anchorLeft;

						if((0 > off) && (0 > dx)
							|| (0 < off) &&(0 < dx))
						{
							fits = true;
						}
						distance = Math.abs(off);
						// In rounds 0 and 1 the offset across the move also counts, favouring
						// candidates in line with the anchor. Example: anchorLeft 50 and a
						// candidate at left 60 with the same top give off 10, fits, distance 10,
						// below the starting bestDistance of 40, so it is taken.
						if(round < 2)
						{
							distance += Math.abs(scan.top - anchorTop);
						}
					}

					if(0 != dy)
					{
						int off = scan.top - anchorTop;

						if((0 > off) && (0 > dy)
							|| (0 < off) && (0 < dy))
						{
							fits = true;
						}
						distance += Math.abs(off);

						if(round < 2)
						{
							distance += Math.abs(scan.left - anchorLeft);
						}
					}

					if(     distance < bestDistance
						|| (fits && distance < limit))
					{
						bestMatch = scan;

						if(bestDistance > distance)
						{
							bestDistance = distance;
						}
						limit = distance;
					}
				}
			} while(null != scan);

			// If round 0 finds nothing, the search restarts from the screen edge the move comes
			// from, e.g. the left edge for dx 1, with the centre line for the other axis; if round
			// 1 fails bestDistance widens to 10000; after round 2 focus stays.
			if(null == bestMatch)
			{
				if(0 == round)
				{
					// nothing found: search again from the screen edge
					if(0 < dx)
					{
						anchorLeft = 0;
					}
					else if(0 == dx)
					{
						anchorLeft =Basketball.canvas.getWidth() / 2;
					}
					else
					{
						anchorLeft =Basketball.canvas.getWidth();
					}

					if(0 < dy)
					{
						anchorTop = 0;
					}
					else if(0 == dy)
					{
						anchorTop =Basketball.canvas.getHeight() / 2;
					}
					else
					{
						anchorTop =Basketball.canvas.getHeight();
					}
					++round;
				}
				else if(1 == round)
				{
					bestDistance = 10000;
					++round;
				}
				else
				{
					break;
				}
			}
		} while(null == bestMatch);

		if(null != bestMatch)
		{
			setFocusChild(bestMatch);
		}
	}

	/**
	 * Every child gets GAINEDABILITY, the first selectable child takes focus, and the last
	 * MULTILINE child becomes the default child for scrolling keys; with nothing selectable the
	 * default child is focused. The screen then becomes the global focus, pushing the previous
	 * owner onto focusStack. A destroyed widget is ignored.
	 */
	public final void show()
	{
		if(null == children)
		{
			return;
		}
		defaultChild = null;
		focusChild = null;

		for(Enumeration e = children.elements();
			e.hasMoreElements();)
		{
			Widget child;
			child=(Widget)e.nextElement();
			child.handleEvent(GAINEDABILITY,0,0);

			if(    null == focusChild
				&& 0 == (child.flags &(UNSELECTABLE|INACTIVE|HIDDEN)))
			{
				focusChild = child;
			}

			if(MULTILINE ==(MULTILINE & child.flags))
			{
				defaultChild = child;
			}
		}

		if(null == focusChild)
		{
			focusChild = defaultChild;
		}
		handleEvent(GAINEDABILITY,0,0);
		setFocus(this);
		visible = true;
		requestRepaint();
	}

	/**
	 * popFocus runs while this widget still owns the focus, so the previous screen gets focus back
	 * before destroy clears the links. requestRepaint still works afterwards because destroy
	 * leaves the bounds intact.
	 */
	public final void close()
	{
		visible = false;

  		if(null != focusChild)
		{
			focusChild.handleEvent(LOSTFOCUS,0,0);
			focusChild = null;
		}
		handleEvent(LOSTABILITY,0,0);
		popFocus(this);
		// close destroys the widget, so a closed screen cannot be shown again and must be rebuilt.
		destroy();
		System.gc();
		requestRepaint();
	}

	/**
	 * Returns 0 when no child is focused, a value that can also be a real index.
	 */
	public final int getFocusedIndex()
	{
		if(null != focusChild)
		{
			return focusChild.index;
		}
		return 0;
	}

	/**
	 * Linear search that returns the first child with that index, so with duplicate indexes the
	 * later ones are never found.
	 */
	public final Widget findChild(int target)
	{
		for(Enumeration e = children.elements();
			e.hasMoreElements();)
		{
			Widget child;
	
			child = (Widget)e.nextElement();

			if(child.index == target)
			{
				return child;
			}
		}

		return null;
	}

	/**
	 * An unknown index leaves focus unchanged.
	 */
	public final void setFocus(int target)
	{
		Widget match = findChild(target);

		if(null != match)
		{
			setFocusChild(match);
		}
	}

	/**
	 * Builds a screen from a layout in the current language's resource: an int of flags (CONTAINER
	 * is always added), an int child count and four unsigned bounds bytes, then per child four
	 * ints (index, flags, font colour, colour), a type byte, four bounds bytes and, by type, a UTF
	 * string. It does not call init, so it is neither a root nor a child of parent afterwards.
	 */
	Widget(Widget parent,
					   String fileName,
					   String layoutName,
					   boolean doProgress)
	{		
		// The layout named LangConfirm turns on language cycling in handleEvent.
		if (layoutName.compareTo("LangConfirm") == 0)
			LangConfirm = true;
		
		String langResource = Basketball.langResource(Basketball.language);
		this.parent = parent;
		index = 1;
		focusChild = null;
		color = 0x00000000;

		DataInputStream in;

		if(null == (in = openResource(langResource,
									  layoutName)))
		{
			// A layout that cannot be found gives an empty container of zero size.
			flags = 0;
			left = 0;
			top = 0;
			width = 0;
			height = 0;
		}
		else
		{
			try
			{
				int childCount;
				int index;
				int childFlags;
				int leftEdge;
				int topEdge;
				byte type;
				int width;
				int height;
				int fontColor;
				int childColor;

				this.flags = CONTAINER | in.readInt();
				childCount = in.readInt();
				// Masking with 0xFF reads the byte as unsigned, so coordinates range from 0 to
				// 255.
				this.left =(0x000000FF & in.readByte());
				this.top =(0x000000FF & in.readByte());
				this.width =(0x000000FF & in.readByte());
				this.height =(0x000000FF & in.readByte());

				// keep the widget inside the screen
				if (this.width > Basketball.canvas.getWidth())
					this.width = Basketball.canvas.getWidth();
				if (this.height > Basketball.canvas.getHeight())
					this.height = Basketball.canvas.getHeight();

				if(doProgress)
				{
					// Progress counts one tick for the header and one per child.
					Basketball.canvas.progressMax = childCount + 1;
					Basketball.canvas.advanceProgress();
				}

				for(int i = 0;i < childCount;i++)
				{
					index = in.readInt();
					childFlags = in.readInt();
					fontColor = in.readInt();
					childColor = in.readInt();
					type = in.readByte();
					leftEdge =(0x000000FF & in.readByte());
					topEdge =(0x000000FF & in.readByte());
					width =(0x000000FF & in.readByte());
					height =(0x000000FF & in.readByte());

					switch(type)
					{
					// Types are 0 for a button, 1 for text and 2 for an image. For images
					// childFlags is passed as flags and childColor as the vertical offset.
					// Unknown types read no text, so the stream stays aligned only if such entries
					// carry none.
					case 0: // button
					{
						String text = in.readUTF();
						// Buttons pass childFlags as flags and childColor as the background
						// colour; white is the selected colour.
						new Widget(
							this,
							index,
							leftEdge,
							topEdge,
							width,
							height,
							childFlags,
							fontColor,
							childColor,
							Widget.whiteColor,
							text);
						break;
					}

					case 1: // text
						new Widget(
							this,
							index,
							leftEdge,
							topEdge,
							width,
							height,
							childFlags,
							fontColor,
							childColor,
							in.readUTF());
						break;

					case 2: // image
						new Widget(
							this,
							index,
							leftEdge,
							topEdge,
							width,
							height,
							childFlags,
							Basketball.loadImage(in.readUTF()),
							childColor);
						break;

					default:
						break;
					}

					if(doProgress)
					{
						Basketball.canvas.advanceProgress();
					}
				}

				in.close();
			}
			catch(IOException ex)
			{
				// A read error zeroes the container's flags and bounds; children built before it
				// stay attached.
				flags = 0;
				left = 0;
				top = 0;
				this.width = 0;
				this.height = 0;
				return;
			}
		}

		if(doProgress)
		{
			Basketball.canvas.progress = 0;
		}
	}

	/**
	 * Set only by the layout constructor, for the LangConfirm layout.
	 */
	protected boolean LangConfirm = false;
	/**
	 * Identifier from the layout, sent as key in ITEMSELECTED and matched by findChild.
	 */
	public int index;
	public int left;
	public int top;
	public int width;
	public int height;
	public int flags;
	/**
	 * -1 means no item; any other value makes the right soft key raise ITEMSELECTED with it.
	 */
	public int selectedIndex = -1;
	/**
	 * Number of laid-out lines for text; image widgets reuse it as the vertical drawing offset.
	 */
	public int lineCount = 0;
	public int maxLines;
	public String text = null;
	public static int whiteColor = 0x00ffffff;

	private static String fontPath = null;
	private static String altFontPath = null;

	private static int fontCellWidth;
	private static int altFontCellWidth;
	private static int fontCellHeight;
	private static int altFontCellHeight;
	private static int fontSpacing;
	private static int altFontSpacing;
	private static byte[] fontCharWidths;
	private static byte[] altFontCharWidths;
	
	/**
	 * The single focus owner that dispatchEvent targets; focusStack holds the widgets displaced by
	 * setFocus, the most recent on top.
	 */
	private static Widget focused;
	private static Stack focusStack = new Stack();
	/**
	 * Per-colour font caches: fonts for the normal size, altFonts for LARGEFONT.
	 */
	private static Vector fonts = new Vector();
	private static Vector altFonts = new Vector();

	/**
	 * Top-level widgets in paint order.
	 */
	protected static Vector roots = new Vector();

	protected Vector children = new Vector();
	protected Widget parent;
	protected int color = TRANSPARENCY;
	protected int selectedColor;
	protected boolean visible = false;

	private int fontColor;
	private int[] lineBounds;
	private Image image = null;
	private BitmapFont font = null;
	private BitmapFont selectedFont = null;
	/**
	 * focusChild receives forwarded keys; defaultChild, a MULTILINE child, sees KEYDOWN and KEYUP
	 * first.
	 */
	private Widget focusChild = null;
	private Widget defaultChild = null;
	/**
	 * Set when FIRE arms a button and consumed by KEYUP to activate it.
	 */
	private boolean pressed;

	/**
	 * contentHeight is the total text height, at least height for multiline text; scrollOffset is
	 * how far the text has moved up; scrollStep is added per UPDATE, with 1 meaning automatic
	 * scroll.
	 */
	private int contentHeight;
	private int scrollOffset;
	private int scrollStep;

	/**
	 * String table from loadStrings: keys sorted ascending, values in the same order.
	 */
	private int keyCount;
	private int[] keys;
	private String[] values;

	// splits text into lines that fit the width; lineBounds gets start/end pairs
	// and, after the last line, the widest line's width
	private int layoutText(BitmapFont font,
									  String text,
									  int[] lineBounds,
									  int width,
									  int maxLines,
									  boolean keepSpaces)
	{
		// Greedy line breaking: characters are added while they fit, a line ends on '\r', '\n' or
		// overflow, and an overflowing line is cut after its last space when it has one. It stops
		// early at maxLines, before the trailing width pair is written. Example: width 30, 5
		// pixels per character, "ab cd efg": 'e' would reach 35, so the first line ends after the
		// space at 6; the result is 2 with lineBounds {0, 6, 6, 9, 30, 0}.
		int lineStart = 0;
		int pos = 0;
		int breakPos = -1;
		int lines = 0;
		int lineWidth = 0;
		int breakWidth = 0;
		int maxWidth = 0;

		while(pos < text.length())
		{
			char c = text.charAt(pos);
			int newWidth = lineWidth + font.charAdvance(c);

			if('\r' != c && '\n' != c && newWidth <= width)
			{
				// '~' takes no room on the line
				if('~' != c)
				{
					lineWidth = newWidth;

					if(' ' == c)
					{
						breakPos = pos + 1;
						breakWidth = lineWidth;
					}
				}
				++pos;
				continue;
			}

			// the line ran over: break it after the last space
			if('\r' != c && '\n' != c && (' ' != c || keepSpaces) && 0 <= breakPos)
			{
				// A line with no space is cut at the overflowing character, which then starts the
				// next line.
				pos = breakPos;
				lineWidth = breakWidth;
			}

			if(null != lineBounds)
			{
				lineBounds[2 * lines] = lineStart;
				lineBounds[2 * lines + 1] = pos;
			}

			if(lineWidth > maxWidth)
			{
				maxWidth = lineWidth;
			}

			// skip one line break and the spaces after a broken line
			int breaks = 0;
			// At most one '\r' and one '\n' are skipped, so "\r\n" is one break while "\n\n"
			// leaves an empty line; spaces are skipped only when the overflowing character was
			// itself a space.
			do
			{
				char next = text.charAt(pos);

				if('\r' == next)
				{
					if(0 != (1 & breaks))
					{
						break;
					}
					breaks |= 1;
				}
				else if('\n' == next)
				{
					if(0 != (2 & breaks))
					{
						break;
					}
					breaks |= 2;
				}
				else if(' ' != next || keepSpaces || c != next)
				{
					break;
				}
				++pos;
			} while(pos < text.length());

			if(maxLines == ++lines)
			{
				return lines;
			}
			lineStart = pos;
			breakPos = -1;
			lineWidth = 0;
			breakWidth = 0;
		}

		// Text after the last break becomes the final line; text that ends exactly on a break adds
		// no empty line.
		if(pos != lineStart)
		{
			if(null != lineBounds)
			{
				lineBounds[2 * lines] = lineStart;
				lineBounds[2 * lines + 1] = pos;
			}

			if(lineWidth > maxWidth)
			{
				maxWidth = lineWidth;
			}
			++lines;
		}

		// The pair after the last line holds the widest line's width and 0; it lies beyond
		// lineCount, so drawSelf does not draw it.
		if(null != lineBounds)
		{
			lineBounds[2 * lines] = maxWidth;
			lineBounds[2 * lines + 1] = 0;
		}
		return lines;
	}

	public final static void drawPanel(Graphics g,
                                       int x,
                                       int y,
                                       int w,
                                       int h,
                                       int fillColor,
                                       int borderColor)
    {
	    // Fills the panel and draws a one-pixel border whose edge lines stop two pixels short of
	    // each corner, with single pixels on the diagonal giving rounded corners. The clip is left
	    // set to the panel.
	    g.setClip(x,y,w,h);
	    g.setColor(fillColor);
	    g.fillRect(x + 1,y + 1,w - 2,h - 2);
	    g.setColor(borderColor);
        g.fillRect(x,y + 2,1,h - 4);
	    g.fillRect(x + w - 1,y + 2,1,h - 4);
        g.fillRect(x + 2,y,w - 4,1);
	    g.fillRect(x + 2,y + h - 1,w - 4,1);
        g.fillRect(x + 1,y + 1,1,1);
	    g.fillRect(x + w - 2,y + 1,1,1);
        g.fillRect(x + 1,y + h - 2,1,1);
	    g.fillRect(x + w - 2,y + h - 2,1,1);
	}

	public final static String formatString(String fmt,
									 int strCount,
									 String[] strArgs,
									 int numCount,
									 int[] numArgs)
	{
		// Each of the strCount strings replaces the first remaining "%s", then each of the
		// numCount numbers replaces the first remaining "%d". fmt must hold at least that many of
		// each, since a missing one gives indexOf -1 and substring throws. Example: "Team %s: %d"
		// with {"A"} and {3} gives "Team A: 3".
		if(fmt == null)
		{
			return "";
		}

		int pos;
		int len = fmt.length();
		String result = fmt;

		for(int i = 0;i < strCount;i++)
		{
			pos = result.indexOf("%s");
			result = result.substring(0,pos) + strArgs[i] +
					 result.substring(pos + 2,len);
			// len follows the current result, so the tail substring stays in range.
			len = result.length();
		}

		for(int i = 0;i < numCount;i++)
		{
			pos = result.indexOf("%d");
			result = result.substring(0,pos) + numArgs[i] +
					 result.substring(pos + 2,len);
			len = result.length();
		}
		return result;
	}
}
