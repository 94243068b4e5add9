/*
 * Runs a browsing session for HTML help pages inside a container whose Frame ancestor gets the
 * title and cursor. A Vector of HistoryEntry objects (URL and scroll offset) with an index backs
 * Back and Forward. navigate resolves a link against the page now shown, records it and calls
 * display. display then either repaints the current page or tokenizes the URL with HtmlTokenizer
 * into the pane's TextFlowLayout, and in both cases notifies the Refreshable listener.
 */
package com.pelvaro.client.help;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class HelpNavigator
{
	private String title;

	/**
	 * Entries after historyIndex are the pages reachable by going forward.
	 */
	private java.util.Vector history; // essentially a stack or a list
	private int historyIndex; // current position on list

	private URL currentUrl;

	private Container container;
	private Frame frame;
	private HelpScrollPane view;
	private HtmlTokenizer parser;

	public FontProvider context;
	private Refreshable listener;


	public HelpNavigator(Container container)
	{
		this.container = container;
		// The container must be a Frame or sit inside one, since its title is read at once.
		frame = findFrame(this.container);

		// Kept so each setTitleSuffix call rebuilds the title instead of appending to the last
		// one, e.g. "Help" and "Index" give "Help - [Index]".
		title = frame.getTitle();

		context = new FontProvider();
		history = new java.util.Vector();
		historyIndex = 0;

		view = new HelpScrollPane(this);
		this.container.add("Center", view);
		setTitleSuffix(null);
	}

	public void setListener(Refreshable l)
	{
		listener = l;
	}

	private String normalizeSeparators(String path)
	{
		char chars[] = new char[path.length()];
		path.getChars(0, path.length(), chars, 0);
		for(int i = 0; i < path.length(); i++)
			if(chars[i] == File.pathSeparatorChar)
				chars[i] = '/';
			else if(chars[i] == File.separatorChar)
				chars[i] = '/';

		return new String(chars);
	}

	private Frame findFrame(Container c)
	{
		Container ancestor;
		for(ancestor = c; !(ancestor instanceof Frame); ancestor = ((Component) (ancestor)).getParent());
		return (Frame) ancestor;
	}

	private Applet findApplet(Container c)
	{
		Container ancestor;
		for(ancestor = c; ancestor != null && !(ancestor instanceof Applet); ancestor = ((Component) (ancestor)).getParent());
		return (Applet) ancestor;
	}

	public boolean canGoBack()
	{
		if(history.size() > 1 && historyIndex > 0)
			return true;
		else
			return false;
	}

	public void goBack()
	{
		// Stores the offset of the page being left so that returning to it restores the reader's
		// place; passing false leaves the history list unchanged.
		saveCurrentPosition();
		if(history.size() > 1 && historyIndex > 0)
		{
			historyIndex--;
			HistoryEntry iteminfo = (HistoryEntry)history.elementAt(historyIndex);
			navigate(iteminfo.getUrl(), iteminfo.getPosition(), false);
		}
	}

	public boolean canGoForward()
	{
		if(history.size() > 1 && historyIndex < history.size() - 1)
			return true;
		else
			return false;
	}

	public void goForward()
	{
		saveCurrentPosition();
		if(history.size() > 1 && historyIndex < history.size() - 1)
		{
			historyIndex++;
			HistoryEntry iteminfo = (HistoryEntry)history.elementAt(historyIndex);
			navigate(iteminfo.getUrl(), iteminfo.getPosition(), false);
		}
	}

	public String getFileName()
	{
		// "/help/en/pn/toc.htm" gives "toc.htm"; a file part without any '/' gives "no name".
		String path = currentUrl.getFile();
		int i = path.lastIndexOf("/");
		if(i < 0)
			return "no name";
		else
			return path.substring(i + 1);
	}

	public String getUrlString()
	{
		return currentUrl.toString();
	}


	void setCursor(Cursor cursor)
	{
		frame.setCursor(cursor);
	}

	void setTitleSuffix(String suffix)
	{
		if(suffix == null)
			suffix = "no title";

		frame.setTitle((new StringBuffer(String.valueOf(title))).append(" - [").append(suffix).append("]").toString());
	}

	void saveCurrentPosition()
	{
		if(!history.isEmpty())
			((HistoryEntry)history.elementAt(historyIndex)).setPosition(view.getScrollY());
	}

	/**
	 * The first call moves the index to 1, finds it past the end of the empty list and pulls it
	 * back to 0 before appending. From [A,B,C] at index 0, adding D sets index 1, overwrites B and
	 * cuts the list to [A,D], dropping the forward entries.
	 */
	void addHistory(URL url, int position)
	{
		historyIndex++;
		HistoryEntry newItem = new HistoryEntry(url, position);
		if(historyIndex >= history.size())
		{
			historyIndex = history.size();
			history.addElement(newItem);
		}
		else
		{
			history.setElementAt(newItem, historyIndex);
			history.setSize(historyIndex + 1);
		}
	}

	/**
	 * While currentUrl is null the spec must be absolute; a malformed spec is printed and null is
	 * returned.
	 */
	URL resolveUrl(String spec)
	{
		URL url = null;
		try
		{
			url = new URL(currentUrl, spec);
		}
		catch(MalformedURLException malformedurlexception)
		{
			System.out.println(malformedurlexception.toString());
		}
		return url;
	}

	URL resolveUrl(String link, String anchor)
	{
		URL url = null;
		try
		{
			if(anchor != null)
				url = new URL(currentUrl, (new StringBuffer(String.valueOf(link))).append("#").append(anchor).toString());
			else
				url = new URL(currentUrl, link);
		}
		catch(MalformedURLException malformedurlexception)
		{
			System.out.println(malformedurlexception.toString());
		}
		return url;
	}

	/**
	 * Null on either side counts as different; URL.equals also compares the fragment.
	 */
	boolean sameUrl(URL url, URL url1)
	{
		if(url == null || url1 == null)
			return false;
		else
			return url.equals(url1);
	}

	public void navigate(String link, String anchor)
	{
		URL url = currentUrl;
		if(link != null)
			url = resolveUrl(link, anchor);
		if(sameUrl(currentUrl, url))
		{
			// A negative position from findAnchor makes the three-argument navigate skip the
			// history record.
			navigate(url, view.parser.findAnchor(url.getRef()), true);
		}
		else
		{
			navigate(url, 0, true);
		}
	}

	public void navigate(URL url)
	{
		if(sameUrl(currentUrl, url))
		{
			navigate(url, view.parser.findAnchor(url.getRef()), true);
		}
		else
		{
			navigate(url, 0, true);
		}
	}

	void reload(boolean flag, boolean flag1)
	{
		display(view, currentUrl, view.getScrollY(), flag, flag1);
	}

	void navigate(URL url, int position, boolean addToHistory)
	{
		if(url == null)
			url = currentUrl;
		// The old page's offset is saved before addHistory moves historyIndex.
		if(addToHistory && position >= 0)
		{
			saveCurrentPosition();
			addHistory(url, position);

		}
		display(view, url, position, false, false);
	}

	private void display(HelpScrollPane view, URL url, int position, boolean flag, boolean flag1)
	{
		// Only repaints, without parsing again, when the URL is unchanged, flag is false, and
		// either flag1 is set or position is non-negative; every other case rebuilds the layout
		// from the URL.
		if(sameUrl(currentUrl, url) && !flag && (flag || flag1 || position >= 0))
		{
			if(flag1 && position < 0)
				view.scrollBy(view.getScrollY());
			view.content.repaint();
		}
		else
		{
			// Computed before currentUrl is replaced, after which the two would always match.
			boolean urlChanged = sameUrl(currentUrl, url) ? false : true;
			if(urlChanged)
				currentUrl = url;
			view.resetParser();
			view.content.clearBackground();
			render(view, currentUrl);
			// Only a newly loaded page jumps to the stored offset; reparsing the same URL keeps
			// the pane's scroll.
			if(urlChanged && position > 0)
				view.scrollBy(position);
			view.content.repaint();
		}
		if(listener != null)
			listener.refresh();
	}

	private void render(HelpScrollPane view, URL url)
	{
		DocumentCanvas canvas = view.content;
		TextFlowLayout parser = view.parser;
		Graphics graphics = canvas.getGraphics();
		canvas.applyClip(graphics);
		this.parser = new HtmlTokenizer(url);
		// An empty result becomes a heading "File <url> not found" with the URL in red, fed to the
		// layout as tag and word tokens.
		if(!this.parser.hasMore())
		{
			graphics.dispose();
			parser.appendPlainText("H1");
			parser.appendText("File");
			parser.appendPlainText("FONT COLOR=\"#FF0000\"");
			parser.appendText(url.toString());
			parser.appendPlainText("/FONT");
			parser.appendText("not");
			parser.appendText("found");
			parser.appendPlainText("/H1");
			return;
		}
		String token = this.parser.next();
		for(int i = 0; this.parser.hasMore();)
		{
			if(this.parser.tagSeen)
			{
				parser.appendPlainText(token);
				// Hands the layout's preformatted flag back to the tokenizer, so text after this
				// tag is split in the mode the tag set.
				this.parser.setPreformatted(parser.lineState.preformatted);

			}
			else
			{
				parser.appendText(token, this.parser.whitespaceSeen);
			}
			if(i > 10)
				i = 0;
			else
				i++;
			// A tag leaves the whitespace flag set for the text that follows it.
			if(!this.parser.tagSeen)
				this.parser.whitespaceSeen = false;
			token = this.parser.next();
		}

		graphics.dispose();
	}

	void findText(String s)
	{
		parser.setEncoding(s);
	}
}
