/*
 * Mirrors one remote window as a local peer. It turns style, extended-style and flag bits into
 * peer properties and answers hit tests against a computed caption, border and corner layout. Each
 * window sits in a doubly linked sibling list held by its parent, which is its owner or else the
 * host manager, and it can itself head the list of windows it owns. Peer geometry is clamped to
 * the host's desktop bounds and applied later through EventQueueInvoker, while closing hands the
 * peer to a queued PeerCloseTask. Commands such as activate, terminate and showContextMenu go back
 * to the host by handle.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.text.MessageFormat;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.io.hid.HidController;
import com.pelvaro.client.session.SeamlessEvent;
import com.pelvaro.client.session.SessionWindow;
import com.pelvaro.client.util.EventQueueInvoker;

public class TwiWindow implements WindowContainer, SessionWindow {
	private static final int FLAG_NONE = 0;

	private static final int WS_POPUP = 0x80000000;

	private static final int WS_CHILD = 0x40000000;

	private static final int WS_MINIMIZE = 0x20000000;

	private static final int WS_VISIBLE = 0x10000000;

	private static final int WS_DISABLED = 0x8000000;

	private static final int WS_CLIPSIBLINGS = 0x4000000;

	private static final int WS_CLIPCHILDREN = 0x2000000;

	private static final int FLAG_01000000 = 0x1000000;

	private static final int FLAG_00800000 = 0x800000;

	private static final int FLAG_00400000 = 0x400000;

	private static final int FLAG_00C00000 = 0xc00000;

	private static final int FLAG_00200000 = 0x200000;

	private static final int FLAG_00100000 = 0x100000;

	private static final int FLAG_00080000 = 0x80000;

	private static final int FLAG_00040000 = 0x40000;

	private static final int FLAG_00020000 = 0x20000;

	private static final int FLAG_00010000 = 0x10000;

	private static final int FLAG_00020000_B = 0x20000;

	private static final int FLAG_00010000_B = 0x10000;

	private static final int FLAG_NONE_B = 0;

	private static final int FLAG_20000000_B = 0x20000000;

	private static final int FLAG_00040000_B = 0x40000;

	private static final int FLAG_01 = 0x01;

	private static final int FLAG_04 = 0x04;

	private static final int FLAG_08 = 0x08;

	private static final int FLAG_10 = 0x10;

	private static final int FLAG_20 = 0x20;

	private static final int FLAG_40 = 0x40;

	private static final int FLAG_80 = 0x80;

	private static final int FLAG_100 = 0x100;

	private static final int FLAG_200 = 0x200;

	private static final int FLAG_400 = 0x400;

	private static final int FLAG_1000 = 0x1000;

	private static final int FLAG_1000_OFF = 0;

	private static final int FLAG_2000 = 0x2000;

	private static final int FLAG_2000_OFF = 0;

	private static final int FLAG_4000 = 0x4000;

	private static final int FLAG_4000_OFF = 0;

	private static final int FLAG_10000 = 0x10000;

	private static final int FLAG_20000 = 0x20000;

	private static final int FLAG_40000 = 0x40000;

	private static final int EF_01 = 0x01;

	private static final int EF_02 = 0x02;

	private static final int EF_04 = 4;

	private static final int EF_08 = 8;

	private static final int EF_10 = 0x10;

	private Rectangle outerBounds;

	/**
	 * Remote rectangle as received. clampToParent trims a separate rectangle for the peer, and hit
	 * tests and offsetPoint read this one.
	 */
	private Rectangle bounds;

	private final int handle;

	private String title;

	/**
	 * Effect bits read by hasModalFlag, isBorderless and updateLayout.
	 */
	private int flags;

	private int style;

	private int exStyle;

	private final SeamlessWindowManager host;

	private WindowContainer parent;

	private TwiWindow owner;

	/**
	 * Set to null by destroy, after which show, hide, setTitle, setStyle, clampToParent and
	 * getGraphics do nothing or return null.
	 */
	private SeamlessBridge peer;

	/**
	 * Only assigned, as true, in the constructor; PeerBoundsTask reads it to decide focusability.
	 */
	private boolean ready;

	/**
	 * Set whenever bounds, style or exStyle change; updateLayout skips recomputation while it is
	 * false.
	 */
	private boolean dirty;

	/**
	 * resizable, hasCaption and captionRect are derived by updateLayout from style, exStyle, flags
	 * and bounds.
	 */
	private boolean resizable;

	private boolean hasCaption;

	private boolean hasExtraRect;

	private final boolean topmost;

	/**
	 * Becomes true as the last constructor step, so updateActiveState raises no event while the
	 * window is still being built.
	 */
	private boolean constructed;

	private IconImageProducer smallIcon;

	private IconImageProducer largeIcon;

	private Dimension borderSize;

	private Dimension cornerSize;

	private Rectangle captionRect;

	private Rectangle extraRect;

	/**
	 * Links within the parent's list; the head has a null prevSibling and the tail a null
	 * nextSibling.
	 */
	private TwiWindow prevSibling;

	private TwiWindow nextSibling;

	/**
	 * Last isDisplayed value pushed to the peer, so repeated updates act only on a change.
	 */
	private boolean activeState;

	/**
	 * Head and tail of the list of windows whose parent is this window, reached through
	 * WindowContainer.
	 */
	TwiWindow head;

	TwiWindow tail;

	public TwiWindow(SeamlessWindowManager host, int handle, String title,
			TwiWindow owner, int flags, int style, int exstyle,
			Rectangle bounds, Rectangle outerBounds, boolean topmost) {
		this.outerBounds = new Rectangle();
		this.bounds = new Rectangle();
		this.ready = true;
		this.dirty = true;
		this.hasExtraRect = false;
		this.captionRect = new Rectangle();
		this.extraRect = new Rectangle();
		this.activeState = false;
		// The parent is the owner when one is given, else the host; it decides whose list the
		// window joins and which lock guards that list.
		this.parent = ((owner != null) ? owner : host);
		this.owner = owner;
		this.host = host;
		this.peer = SeamlessBridge.create(false, this, host);
		this.handle = handle;
		this.flags = flags;
		this.topmost = topmost;
		this.bounds.setBounds(bounds);
		this.outerBounds.setBounds(outerBounds);
		// style and exStyle start at 0, so a zero argument leaves the peer untouched by these
		// calls.
		setStyle(style);
		setExStyle(exstyle);
		// Runs updateActiveState while constructed is still false, so no event reaches the host.
		setTitle(title);
		insertIntoList();
		this.peer.setCloseable(isEnabledState());
		// The caller's bounds rectangle is clamped in place, not this.bounds, which already holds
		// the unclamped copy.
		this.clampToParent(bounds);
		if ((style & WS_MINIMIZE) != 0) {
			this.peer.setIconified(true);
		}
		this.constructed = true;
	}

	// Adds this window at the head of the parent's sibling list.
	private void insertIntoList() {
		// Locking the parent serialises list edits with removeFromList and reinsert. Example: with
		// list B<->C, inserting A sets B.prev to A, A.next to B and head to A, and leaves tail at
		// C.
		synchronized (this.parent) {
			if (this.parent.getHead() != null) {
				this.parent.getHead().prevSibling = this;
			} else {
				this.parent.setTail(this);
			}
			this.prevSibling = null;
			this.nextSibling = this.parent.getHead();
			this.parent.setHead(this);
		}
	}

	/**
	 * Unlinks this window, moving the parent's head or tail when it was at an end, then clears
	 * both links. Example: removing B from A<->B<->C joins A and C directly.
	 */
	private void removeFromList() {
		synchronized (this.parent) {
			if (this.prevSibling != null) {
				this.prevSibling.nextSibling = this.nextSibling;
			} else {
				this.parent.setHead(this.nextSibling);
			}

			if (this.nextSibling != null) {
				this.nextSibling.prevSibling = this.prevSibling;
			} else {
				this.parent.setTail(this.prevSibling);
			}
			this.prevSibling = null;
			this.nextSibling = null;
		}
	}

	HidController getIoDevice() {
		return this.host.getInputDevice();
	}

	int getHandle() {
		return this.handle;
	}

	Rectangle getBounds() {
		return this.bounds;
	}

	/**
	 * resizable and borderSize are assigned only by updateLayout, which getHitCode runs first, so
	 * before any hit test this returns 1.
	 */
	int getBorderThickness() {
		return this.resizable ? Math.max(this.borderSize.width,
				this.borderSize.height) : 1;
	}

	boolean containsPoint(Point point) {
		return this.bounds.contains(point);
	}

	TwiWindow getNextSibling() {
		return this.nextSibling;
	}

	TwiWindow getPrevSibling() {
		return this.prevSibling;
	}

	/**
	 * Converts a window-relative point to remote-desktop coordinates in place by adding the bounds
	 * origin.
	 */
	void offsetPoint(Point point) {
		point.x += this.bounds.x;
		point.y += this.bounds.y;
	}

	/**
	 * Moves the window to the head of its list; the current head is skipped because its
	 * prevSibling is null. The nested locks on the same parent are reentrant.
	 */
	void reinsert() {
		synchronized (this.parent) {
			if (this.prevSibling != null) {
				this.removeFromList();
				this.insertIntoList();
			}
		}
	}

	void show() {
		if (this.peer == null) {
			return;
		}
		this.peer.show();
	}

	void hide() {
		if (this.peer == null) {
			return;
		}
		// Minimized windows are left as they are rather than hidden.
		if ((this.style & WS_MINIMIZE) == 0) {
			this.peer.hide();
		}
	}

	/**
	 * Stores the full rectangle, then clamps the caller's b in place before queuing it for the
	 * peer.
	 */
	void setBounds(Rectangle b) {
		this.bounds.setBounds(b);
		this.clampToParent(b);
		this.dirty = true;
	}

	void setOuterBounds(Rectangle b) {
		this.outerBounds.setBounds(b);
	}

	/**
	 * Unlinks first, then nulls peer before queuing the close, so later calls see no peer.
	 */
	synchronized void destroy() {
		this.removeFromList();
		if (this.peer == null) {
			return;
		}
		SeamlessBridge target = this.peer;
		this.peer = null;
		EventQueueInvoker.invokeLater(new PeerCloseTask(this, target));
	}

	/**
	 * Moves the window to the head of the new parent's list; a null owner puts it under the host.
	 * The display state is rechecked because isDisplayed depends on owner.
	 */
	synchronized void setOwner(TwiWindow o) {
		this.removeFromList();
		this.parent = ((o != null) ? o : this.host);
		this.owner = o;
		this.insertIntoList();
		this.updateActiveState();
	}

	TwiWindow getOwner() {
		return this.owner;
	}

	void setTitle(String t) {
		if (this.peer == null) {
			return;
		}
		// The peer gets the formatted title, while the field keeps the raw one for isDisplayed
		// and updateLayout.
		String title = buildTitle(t);
		this.title = t;
		this.peer.setTitle(title);
		this.updateActiveState();
	}

	/**
	 * Picks the resource pattern by whether the host session is active and fills it with the raw
	 * title and the host display width.
	 */
	private String buildTitle(String t) {
		boolean ssl = this.host.isSessionActive();
		int scrwidth = this.host.getDisplayWidth();
		String title = LocaleManager.engineStrings
				.getString(ssl ? "TWI_REMOTE_SSL" : "TWI_REMOTE");
		return MessageFormat.format(title, new Object[] { t,
				new Integer(scrwidth) });
	}

	void setStyle(int s) {
		if (this.peer == null) {
			return;
		}
		if (this.style != s) {
			this.dirty = true;
			// Iconified and maximized are sent only when their bit flips; the last three
			// properties are re-sent on every style change.
			if ((s & WS_MINIMIZE) != (this.style & WS_MINIMIZE)) {
				this.peer.setIconified((s & WS_MINIMIZE) != 0);
			}
			if ((s & FLAG_01000000) != (this.style & FLAG_01000000)) {
				this.peer.setMaximized((s & FLAG_01000000) != 0);
			}
			this.style = s;
			this.peer.setAlwaysOnTop((this.style & FLAG_20000) != 0);
			this.peer.setMovable((this.style & FLAG_10000) != 0);
			// Resizable follows isDisplayed here, the same value updateActiveState pushes.
			this.peer.setResizable(this.isDisplayed());
		}
	}

	/**
	 * Pushes isDisplayed to the peer's shown and resizable state only when it flips, and sends a
	 * SeamlessEvent with code 5 to the host once construction has finished.
	 */
	private void updateActiveState() {
		boolean v = this.isDisplayed();
		if (this.activeState != v) {
			this.activeState = v;
			this.peer.setShown(this.activeState);
			this.peer.setResizable(this.activeState);
			if (this.constructed) {
				this.host.sendEvent(new SeamlessEvent(this, 5, this));
			}
		}
	}

	/**
	 * Captures isEnabledState before the change, so setCloseable is called only when that result
	 * flips, e.g. when FLAG_08 toggles on a window that is not topmost.
	 */
	void setExStyle(int s) {
		if (this.exStyle != s) {
			boolean oldenabled = this.isEnabledState();
			this.dirty = true;
			this.exStyle = s;
			this.updateActiveState();
			if (this.isEnabledState() != oldenabled) {
				this.peer.setCloseable(this.isEnabledState());
			}
		}
	}

	/**
	 * A zero width or height turns the extra rectangle off but keeps its old contents; any other
	 * size, negative included, turns it on.
	 */
	void setExtraRect(Rectangle rect) {
		if (rect.width == 0 || rect.height == 0) {
			this.hasExtraRect = false;
		} else {
			this.extraRect.setBounds(rect);
			this.hasExtraRect = true;
		}
	}

	Point getPeerOffset() {
		return this.peer.getPointerLocation();
	}

	synchronized Graphics getGraphics() {
		return (this.peer == null) ? null : this.peer.getGraphics();
	}

	/**
	 * True only when neither the FLAG_01000000 bit, which setStyle maps to setMaximized, nor
	 * WS_DISABLED is set.
	 */
	boolean isTopLevelStyle() {
		return (this.style & FLAG_01000000) == 0
				&& (this.style & WS_DISABLED) == 0;
	}

	/**
	 * Index 0 sets the peer's icon image and 1 its taskbar icon; other values are ignored.
	 */
	void setIcon(int icon, IconImageProducer imgProducer) {
		switch (icon) {
		case 0:
			this.smallIcon = imgProducer;
			this.peer.setIconImage(imgProducer);
			break;
		case 1:
			this.largeIcon = imgProducer;
			this.peer.setTaskbarIcon(imgProducer);
			break;
		}
	}

	void setCursor(Cursor c) {
		this.peer.setCursor(c);
	}

	// Returns the hit-test code for a point, or -1 if it lies outside the window.
	int getHitCode(Point pt) {
		// Layout is refreshed first so caption and border tests use the current style and bounds.
		this.updateLayout();
		this.bounds.getSize();
		int hitCode;
		if (!this.bounds.contains(pt)) {
			hitCode = -1;
		} else {
			// Caption and border tests work in window-relative coordinates.
			Point relativePt = new Point(pt.x - this.bounds.x, pt.y
					- this.bounds.y);
			// The caption is checked before the border, so a point in both gets 15.
			if (this.hasCaption && this.captionRect.contains(relativePt)) {
				hitCode = 15;
			} else if (this.hasExtraRect && this.extraRect.contains(pt)) {
				hitCode = 12;
			} else if (this.resizable
					&& (relativePt.x <= this.borderSize.width + 1
							|| relativePt.x >= this.bounds.width
									- this.borderSize.width - 1
							|| relativePt.y <= this.borderSize.height + 1 || relativePt.y >= this.bounds.height
							- this.borderSize.height - 1)) {
				// Reached only for a resizable window, within borderSize plus one pixel of an
				// edge, and classified by cornerSize. Example: width 200, height 100, border 4x4,
				// corner 16x16; (2,50) has x under 16 and y at most 84, giving 1, while (100,3)
				// lies in the middle columns with y at most 4, giving 2.
				if (relativePt.x < this.cornerSize.width) {
					if (relativePt.y <= this.cornerSize.height) {
						hitCode = 3;
					} else if (relativePt.y <= this.bounds.height
							- this.cornerSize.height) {
						hitCode = 1;
					} else {
						hitCode = 9;
					}
				} else if (relativePt.x > this.bounds.width
						- this.cornerSize.width) {
					if (relativePt.y <= this.cornerSize.height) {
						hitCode = 6;
					} else if (relativePt.y <= this.bounds.height
							- this.cornerSize.height) {
						hitCode = 4;
					} else {
						hitCode = 12;
					}
				} else if (relativePt.y <= this.borderSize.height) {
					hitCode = 2;
				} else {
					// Middle-column border points with y above borderSize.height get 8.
					hitCode = 8;
				}
			} else {
				// Inside the window but not on the caption, extra rectangle or border.
				hitCode = 0;
			}
		}
		return hitCode;
	}

	/**
	 * Recomputes border, corner, resizability and caption geometry from the host's WindowSizeHints
	 * and the style bits.
	 */
	private void updateLayout() {
		if (!this.dirty) {
			return;
		}
		WindowSizeHints h = this.host.getWindowConfig();
		// One style combination selects minimumSize and startSize as border and corner sizes;
		// every other combination selects maximumSize and decorationSize.
		if ((this.style & FLAG_00400000) != 0 && (this.style & FLAG_00800000) == 0) {
			this.borderSize = h.minimumSize;
			this.cornerSize = h.startSize;
		} else {
			this.borderSize = h.maximumSize;
			this.cornerSize = h.decorationSize;
		}
		// Resizing needs the FLAG_00040000 mask to equal 262144 with no minimize bit, no
		// FLAG_01000000 bit and no exStyle FLAG_80 bit.
		this.resizable = (this.style & FLAG_00040000) == 262144
				&& (this.style & WS_MINIMIZE) == 0
				&& (this.style & FLAG_01000000) == 0
				&& (this.exStyle & FLAG_80) == 0;
		// A caption exists when a FLAG_00C00000 bit is set with a non-empty title, or when FLAG_04
		// is set without the FLAG_01000000 style bit or exStyle FLAG_80.
		if (((this.style & FLAG_00C00000) == 0 || StringUtils
				.isEmpty(this.title))
				&& ((this.flags & FLAG_04) == 0
						|| (this.style & FLAG_01000000) != 0 || (this.exStyle & FLAG_80) != 0)) {
			this.hasCaption = false;
		} else {
			this.hasCaption = true;
			// The caption starts inside the border, is h.borderWidth tall, and loses one
			// iconSize.width per button slot. Example: width 400, border 4, icon 18, style
			// FLAG_00080000 and FLAG_00020000 on two screens gives 392 minus 18, 36 and 18, so
			// width 320 at x 22.
			int captionHeight = h.borderWidth;
			int captionWidth = this.bounds.width - this.borderSize.width * 2;
			int captionX = this.borderSize.width;
			int captionY = this.borderSize.height;
			if ((this.style & FLAG_00080000) != 0) {
				captionWidth -= h.iconSize.width;
				captionX += h.iconSize.width;
			}
			if ((this.flags & FLAG_04) != 0
					&& (this.style & FLAG_00080000) == 0
					&& (this.exStyle & FLAG_400) == 0) {
				captionWidth -= h.iconSize.width;
			}
			if ((this.exStyle & FLAG_400) != 0) {
				captionWidth -= h.iconSize.width;
			}
			// With two or more screens, one slot is always removed and either FLAG_00020000 or
			// FLAG_00010000 removes two more; with one screen, each of those bits removes one.
			if (this.host.getScreenCount() >= 2) {
				if ((this.style & FLAG_00020000) != 0
						|| (this.style & FLAG_00010000) != 0) {
					captionWidth -= h.iconSize.width * 2;
				}
				captionWidth -= h.iconSize.width;
			} else {
				if ((this.style & FLAG_00020000) != 0) {
					captionWidth -= h.iconSize.width;
				}
				if ((this.style & FLAG_00010000) != 0) {
					captionWidth -= h.iconSize.width;
				}
			}
			this.captionRect.setBounds(captionX, captionY, captionWidth,
					captionHeight);
		}
	}

	boolean isTopmost() {
		return this.topmost;
	}

	boolean isBorderless() {
		return (this.flags & FLAG_10) == FLAG_10;
	}

	/**
	 * Needs WS_POPUP and a masked FLAG_00C00000 value other than 12582912.
	 */
	boolean isCaptionless() {
		return (this.style & WS_POPUP) == WS_POPUP
				&& (this.style & FLAG_00C00000) != 12582912;
	}

	/**
	 * Clears only the EF_02 bit, leaving the other effect bits.
	 */
	public void clearModalFlag() {
		this.flags &= (~EF_02);
	}

	boolean hasModalFlag() {
		return (this.flags & EF_02) == EF_02;
	}

	/**
	 * A window is plain only when it is not topmost, lacks EF_02, and is neither borderless nor
	 * captionless.
	 */
	boolean isPlainWindow() {
		return !this.isTopmost() && !this.hasModalFlag()
				&& !this.isBorderless() && !this.isCaptionless();
	}

	/**
	 * Trims r in place to the desktop size, shifts it by the desktop origin and queues it for the
	 * peer. Example: desktop (100,50,800,600) and r (-20,10,300,700) become (100,60,280,590). A
	 * rectangle lying fully off one side ends with a zero or negative size, which PeerBoundsTask
	 * does not apply.
	 */
	private void clampToParent(Rectangle r) {
		if (this.peer == null) {
			return;
		}
		Rectangle cBounds = this.host.getDesktopBounds();
		if (r.x < 0) {
			r.width += r.x;
			r.x = 0;
		}
		if (r.y < 0) {
			r.height += r.y;
			r.y = 0;
		}
		if (r.x + r.width > cBounds.width) {
			r.width = cBounds.width - r.x;
		}
		if (r.y + r.height > cBounds.height) {
			r.height = cBounds.height - r.y;
		}
		r.x += cBounds.x;
		r.y += cBounds.y;
		EventQueueInvoker.invokeLater(new PeerBoundsTask(this, r));
	}

	void activateHandle() {
		this.host.notifyWindowShow(this.handle);
	}

	void bringToFront() {
		this.host.notifyWindowHide(this.handle);
	}

	void hideRemote() {
		this.host.notifyWindowUpdate(this.handle);
	}

	void registerWindow() {
		this.host.onWindowEnter(this);
	}

	void unregisterWindow() {
		this.host.onWindowLeave(this);
	}

	public TwiWindow getHead() {
		return this.head;
	}

	public TwiWindow getTail() {
		return this.tail;
	}

	public void setHead(TwiWindow head) {
		this.head = head;
	}

	public void setTail(TwiWindow tail) {
		this.tail = tail;
	}

	public String toString() {
		return new StringBuffer().append("TWIWindow(").append(this.title)
				.append(":").append(this.handle).append(")").toString();
	}

	public String getLocalizedTitle() {
		return this.buildTitle(this.title);
	}

	public String getTitle() {
		return this.title;
	}

	public Image getIcon() {
		return (this.smallIcon != null) ? this.smallIcon
				.getImage(Toolkit.getDefaultToolkit()) : null;
	}

	public Image getLargeIcon() {
		return (this.largeIcon != null) ? this.largeIcon
				.getImage(Toolkit.getDefaultToolkit()) : null;
	}

	/**
	 * A peer is shown only with a non-empty title and, for owned windows, only when exStyle has
	 * FLAG_00040000_B; borderless and captionless windows are never shown.
	 */
	public boolean isDisplayed() {
		if (StringUtils.isEmpty(this.title))
			return false;
		if ((this.exStyle & FLAG_00040000_B) == FLAG_NONE_B
				&& this.owner != null)
			return false;
		if (this.isBorderless())
			return false;
		if (this.isCaptionless())
			return false;
		return true;
	}

	/**
	 * Enabled when exStyle has FLAG_08 or the window was created topmost; this drives the peer's
	 * closeable state.
	 */
	public boolean isEnabledState() {
		return ((this.exStyle & FLAG_08) != 0 | this.topmost);
	}

	boolean isDialogFrame() {
		return (this.exStyle & FLAG_01) != 0;
	}

	/**
	 * When the FLAG_20000000_B style bit is set, hideRemote notifies the host before the peer is
	 * shown.
	 */
	public void activate() {
		if ((this.style & FLAG_20000000_B) != FLAG_NONE) {
			this.hideRemote();
		}
		this.show();
	}

	public void showContextMenu(int x, int y) {
		this.host.moveWindowTo(this.handle, x, y);
	}

	public void terminate() {
		this.host.notifyWindowClose(this.handle);
	}

	int getZOrder() {
		return this.host.getDisplayHeight();
	}

	Rectangle getParentBounds() {
		return this.host.getDesktopBounds();
	}

	private String describeFlags(int flags, String prefix,
			String[] excludeFlags) {
		return "";
	}

	private String describeStyle() {
		return this.describeFlags(this.style, "TWI_WS_", new String[] { "TWI_WS_EX_" });
	}

	private String describeExStyle() {
		return this.describeFlags(this.exStyle, "TWI_WS_EX_", new String[0]);
	}

	private String describeEffects() {
		return this.describeFlags(this.flags, "TWI_EF_", new String[0]);
	}

	/**
	 * These static accessors let PeerBoundsTask read the private state of the window it was built
	 * for.
	 */
	static SeamlessBridge getPeer(TwiWindow window) {
		return window.peer;
	}

	static boolean isReady(TwiWindow window) {
		return window.ready;
	}

	static int getStyle(TwiWindow window) {
		return window.style;
	}
}
