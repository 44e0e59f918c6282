/*
 * Holds one view of a document: the shown DumpWriter in currentPage, a DumpWriter still loading in
 * pendingPage, a scroll offset, a focused element and a back/forward history of packed byte
 * entries. A navigation goes loadUrl, then tryLoadUrl, which either swaps in a cached document at
 * once or starts a new DumpWriter. That document reports its progress through onLoadEvent, which
 * moves pendingPage into currentPage and records history; finishLoad then restores the saved
 * scroll and focus. Key and pointer handlers move the focus and scroll offset. paint walks the
 * document's encoded element stream line by line through paintLine and rebuilds the hit areas that
 * the pointer handlers test.
 */
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance is bound to the AppCommands canvas passed to its constructor and calls it back for
 * repaints, status updates, menus and page switches. scrollY stays zero or negative: content is
 * drawn shifted up by its absolute value, and the bottom of the content is reached at height minus
 * contentHeight.
 */
public final class BrowserPage
{

public final boolean containsPoint(int x, int y)
{
  // Both edges are inclusive, so with originX 0 and width 100 a point at x = 100 still counts as
  // inside.
  return (x >= this.originX) && (x <= this.originX + this.width) && (y >= this.originY) && (y <= this.originY + this.height);
}

public final void startTimeout()
{
  // When timeouts are disabled nothing is scheduled and timeoutStart keeps its previous value.
  if (!Browser.timeoutEnabled) {
    return;
  }
  ProgressTask localProgressTask = new ProgressTask(11);
  // The page and the task get the same start instant, so both measure elapsed time from one
  // moment.
  this.timeoutStart = (localProgressTask.startTime = System.currentTimeMillis());
  localProgressTask.page = this;
  // The timer is created once and reused; each call adds one more task, first run after
  // Browser.timeoutDelay ms and then every 12000 ms.
  if (this.pageTimer == null) {
    this.pageTimer = new Timer();
  }
  this.pageTimer.schedule(localProgressTask, Browser.timeoutDelay, 12000L);
}

public final void reload()
{
  if (this.currentPage != null)
  {
    // scrollMode 3 with pendingScroll and pendingFocus makes paint put back the current offset
    // once the reloaded document is shown, instead of starting at the top.
    this.scrollChanged = true;
    this.scrollMode = 3;
    this.pendingScroll = this.scrollY;
    this.pendingFocus = this.focusedLinkIndex;
    // Forces a reload past the cache and passes on the same base URL and post data, so a page
    // reached by POST is posted again.
    loadUrl(this.currentPage.getUrl(), true, false, this.currentPage.baseUrl, this.currentPage.getPostData());
  }
}

public final void loadByCode(int code)
{
  // Opens an internal page by its numeric code, as a plain GET with no forced reload and no base
  // URL.
  loadUrl(Browser.pageUrl(code), false, false, null, null);
}

/**
 * Main entry for navigation. forceReload forces a reload past the cache; bypassCache asks the
 * new document to bypass the cache when it is stored; sourceUrl is the base URL and
 * postData the post data, which is null for a GET. Handles pseudo-schemes first, then tries
 * the real load up to four times.
 */
public final void loadUrl(String url, boolean forceReload, boolean bypassCache, String sourceUrl, String postData)
{
  // Normalizing first means every prefix test below sees the same form of the URL.
  url = Browser.normalizeUrl(url);
  // The target's code must equal 26189, so the other tests on url always hold. In effect the load
  // is dropped only in history mode, when the current page's code is 30323 or 29811, the target's
  // code is 26189 and fontMode is not 9.
  if ((this.historyMode) && ((Browser.pageCode(this.currentPage.getUrl()) == 30323) || (Browser.pageCode(this.currentPage.getUrl()) == 29811)) && (Browser.pageCode(url) != 521) && (Browser.pageCode(url) != 30323) && (Browser.pageCode(url) != 29811) && (Browser.pageCode(url) == 26189) && (this.fontMode != 9) && (Browser.pageCode(url) != 53251)) {
    return;
  }
  // Any URL that has a page code, except the home URL, resets scrollMode to 0, so paint neither
  // jumps to an anchor line nor restores a saved offset for it.
  if ((Browser.pageCode(url) != -1) && (!url.equals(Browser.homeUrl))) {
    this.scrollMode = 0;
  }

  if (Browser.plainUrl(url, false).startsWith("native:"))
  {
    // native: URLs are passed outside the browser. No document is loaded and the history is left
    // as it is.
    Browser.openExternal(Browser.plainUrl(url, false));
    return;
  }
  // For the exact URL "se:" a query is built with one "name=url&" pair per search engine, using
  // element 0 of each entry. For two engines A and B the result is "se:?A=url&B=url&". url is
  // reassigned from the growing buffer on every pass, so it ends up holding all the pairs.
  if ("se:".equals(url))
  {
    StringBuffer localStringBuffer = new StringBuffer(url);
    localStringBuffer.append("?");
    for (int i = 0; i < Browser.searchEngines.size(); i++) {
      url = localStringBuffer.append(Browser.encodeUrl((String)((Object[])Browser.searchEngines.elementAt(i))[0], true, true)).append("=url&").toString();
    }
  }
  else
  {
    if (url.startsWith("setsrh:///"))
    {
      // The parsed parameter becomes the selected search engine. The setting is saved and the view
      // steps back, so no page is loaded for this URL.
      Browser.searchEngineIndex = Browser.parseParam(url);
      Browser.saveSettings();
      goBack(false);
      return;
    }
    if (url.startsWith("setfac:///"))
    {
      // Acts only while the face selection is open. The panel is reset and the face applied only
      // when the index really changes, but the panel is refreshed and the selection closed in
      // either case.
      if (Browser.faceSelectionOpen) {
        int chosenFace = Browser.parseParam(url);
        if (Browser.faceIndex != chosenFace)
        {
          Browser.optionsPanel.reset();
          Browser.faceIndex = chosenFace;
          Browser.applyFace();
        }
        Browser.optionsPanel.refresh(false, false);
        Browser.faceSelectionOpen = false;
      }
      return;
    }
    if ((Browser.ftpEnabled) && (url.startsWith("ftp://")))
    {
      Browser.closeDialogs(false, false);
      String[] arrayOfString;
      if ((arrayOfString = Browser.parseFtpUrl(url.substring(6), 14)) != null)
      {
        DumpWriter.ftpEntries = arrayOfString;
        DumpWriter.ftpSelection = -1;
        App.canvas.openPage(61450);
      }
      return;
    }
    if ("sk:select".equals(url))
    {
      // skipHistory keeps this page out of the history. goBack relies on that and does not step
      // back an extra entry when leaving it.
      this.skipHistory = true;
      url = url + "?current=" + Browser.encodeUrl(Browser.currentSkin, true, true);
    }
  }

  // Before leaving, the current history entry is rewritten with the latest scroll offset and
  // focused link, so Back returns to the same spot.
  updateHistoryEntry();
  String str = null;
  // retry a few times, letting the canvas free resources between attempts
  for (int i = 0; ((i <= 3) && ((str = tryLoadUrl(url, forceReload, bypassCache, sourceUrl, postData)) != null) && (this.canvas != null)); i++) {
    // recover receives the attempt number 0 to 3, so each failure asks the canvas for a further
    // recovery step before the next try. After four failures str keeps the last message. With no
    // canvas the loop ends after the first failure.
    this.canvas.recover(i, this);
  }
  if (str != null) {
    // Failure reaches the caller as an Error, not an Exception, with the message prefixed by "
    // e:".
    throw new Error(" e:" + str);
  }
  if ((this.canvas != null) && (this.canvas.activePage != null) && (this == this.canvas.activePage))
  {
    // Only for the active page: in page-flip paged view the shown page number is the document's
    // zero-based pageIndex plus one, and any open menu is closed.
    if ((this.canvas.pageFlipMode) && (this.canvas.isPagedView()) && (this.currentPage != null)) {
      this.canvas.pageNumber = (this.currentPage.pageIndex + 1);
    }
    this.canvas.closeMenu();
  }
}

/**
 * Returns null when the load started or a cached copy was shown, otherwise the message of whatever
 * was thrown, or its name when it has no message. The caller's retry loop depends on this null /
 * non-null contract.
 */
private String tryLoadUrl(String url, boolean forceReload, boolean bypassCache, String sourceUrl, String postData)
{
  try
  {
    // Any earlier load is aborted without a timeout message, so at most one pendingPage is
    // running.
    stopLoading(false);
    if ((Browser.pageCacheEnabled) && (this.currentPage != null) && (this.currentPage.cachedState != null)) {
      // The outgoing document's cached state is handed to the canvas before currentPage is
      // replaced.
      this.canvas.cacheData(this.currentPage.cachedState, this.currentPage);
    }
    DumpWriter localDumpWriter;
    // A cached copy is used only when the cache is enabled, the reload is not forced and the
    // request is a GET; a POST always goes to the network.
    if ((Browser.pageCacheEnabled) && (!forceReload) && (postData == null) && ((localDumpWriter = this.canvas.findCached(this, url, url, true)) != null))
    {
      // beginSwitch and endSwitch bracket the swap only when this page is the one on screen.
      if (this == this.canvas.activePage) {
        this.canvas.beginSwitch();
      }
      String str;
      // The old location is taken before currentPage is replaced; null becomes "" so the equals
      // test below cannot fail on null.
      if ((str = this.currentPage.getLocation(true)) == null) {
        str = "";
      }
      localDumpWriter.setUrl(url);
      this.currentPage = localDumpWriter;
      this.scrollChanged = true;
      // When the location changed and this is not a back/forward step, history is searched for an
      // entry with the new location. Its field 1 (scroll) and field 0 (focused link) are restored.
      // Each non-matching entry resets them to 0 and -1 before the next is checked, so they end at
      // the match's values or at these defaults.
      if ((this.currentPage != null) && (this.history != null) && (!str.equals(url)) && (!this.navigating))
      {
        for (int i = 0; i < this.history.size(); i++) {
          if (getHistoryUrl(i).equals(this.currentPage.getLocation(true)))
          {
            this.pendingScroll = getHistoryField(1, i);
            this.scrollY = this.pendingScroll;
            this.pendingFocus = getHistoryField(0, i);
            break;
          }
          this.pendingScroll = 0;
          this.pendingFocus = -1;
        }
      }
      // true marks the document as coming from the cache, so updateHistory does not store it
      // again.
      updateHistory(true);
      this.repaintAll = true;
      if (this == this.canvas.activePage)
      {
        // No load is started for a cached copy, so no load events arrive and finishLoad must be
        // called here.
        finishLoad();
        this.canvas.endSwitch();
      }
    }
    else
    {
      boolean serviceRequest = (!this.isSubframe) && (!this.linkPending) && ((DumpWriter.forceService) || (this.canvas.currentTime - Browser.lastUpdateCheck > 345600000L)) && (!Browser.isInternalUrl(url)) && (!url.startsWith("file:///")) && (Browser.loginName != null) && (Browser.loginName.length() != 0) && (Browser.loginKey != null) && (Browser.loginKey.length() != 0);
      // For a service request pendingPage fetches the service URL instead, with no base URL or
      // post data and a false last argument; the requested URL is not loaded by this call.
      this.pendingPage = new DumpWriter(this.canvas, this, serviceRequest ? Browser.serviceUrl(Browser.serviceUrlBase, 11, 30, true) : url, serviceRequest ? null : sourceUrl, serviceRequest ? null : postData, !serviceRequest);
      // Outside single-page mode, moving on to another external page closes the current document's
      // resource and clears its name.
      if ((!AppCommands.singlePage) && (!serviceRequest) && (this.currentPage != null) && (this.currentPage.resource != null) && (!Browser.isInternalUrl(url)))
      {
        Browser.closeResource(this.currentPage.resource);
        this.currentPage.resource = null;
        this.currentPage.resourceName = "";
      }
      // The caller's bypassCache counts only for ordinary loads; read-only pages always bypass the
      // cache.
      this.pendingPage.bypassCache = (((!serviceRequest) && (bypassCache)) || (this.isReadOnly));
      this.pendingPage.serviceRequest = serviceRequest;
      // Service and read-only loads start in state 2 instead of the document's initial state.
      if ((serviceRequest) || (this.isReadOnly)) {
        this.pendingPage.state = 2;
      }
      if ((this.currentPage != null) && (this.currentPage.getUrl() != null) && (Browser.isInternalUrl(url)) && (!Browser.isInternalUrl(this.currentPage.getUrl()))) {
        // Moving from an external page to an internal one remembers the external page on the
        // canvas, where commands such as saving take it from.
        this.canvas.lastRemotePage = this.currentPage;
      }
      // Both noSave and readOnly copy isReadOnly, so a read-only page's document can neither be
      // saved nor edited.
      this.pendingPage.noSave = (this.pendingPage.readOnly = this.isReadOnly);
      this.needsRepaint = true;
      this.pendingPage.start(forceReload);
    }
    return null;
  }
  catch (Throwable localThrowable)
  {
    return localThrowable.getMessage() != null ? localThrowable.getMessage() : localThrowable.toString();
  }
}

/**
 * Stores the current document if needed and records it in history. fromCache true means the
 * document came from the cache and must not be stored again. Always clears skipHistory and
 * navigating at the end.
 */
public final void updateHistory(boolean fromCache)
{
  // The document is stored only when its bypassCache flag is set, no reload is pending, it is
  // cacheable and it did not come from the cache.
  if ((this.currentPage != null) && (this.currentPage.bypassCache) && (!this.currentPage.needsReload) && (this.currentPage.isCacheable()) && (!fromCache)) {
    Browser.storePage(this.currentPage);
  }
  if ((this.currentPage != null) && (!this.skipHistory))
  {
    String str = this.currentPage.getLocation(true);
    // Documents with loadKind 2 and read-only pages never enter the history; neither a null
    // location.
    if ((str != null) && ((this.currentPage == null) || (this.currentPage.loadKind != 2)) && (!this.isReadOnly))
    {
      if (this.history == null) {
        this.history = new Vector(Browser.historySize);
      }
      // A back/forward step has set lastHistoryIndex to a different slot, so historyIndex just
      // moves there and no entry is added. With historyIndex 4 and goBack setting lastHistoryIndex
      // to 3, historyIndex becomes 3.
      if ((this.lastHistoryIndex != -1) && ((this.lastHistoryIndex < this.historyIndex) || (this.lastHistoryIndex > this.historyIndex)))
      {
        this.historyIndex = this.lastHistoryIndex;
      }
      else if (this.lastHistoryIndex == this.historyIndex)
      {
        String entryUrl;
        // Same URL as the current entry means a reload: only its scroll and focus are refreshed.
        // Otherwise a new entry is appended unless a history step is in progress. On the first
        // page both indexes are -1, getHistoryUrl(-1) is null, and the page is appended at index
        // 0.
        if (((entryUrl = getHistoryUrl(this.historyIndex)) != null) && (str.equals(entryUrl)))
          updateHistoryEntry();
        else if (!this.navigating) {
          appendHistory(str);
        }
      }
    }
  }
  this.skipHistory = false;
  this.navigating = false;
}

private void appendHistory(String url)
{
  if (this.history == null) {
    this.history = new Vector(Browser.historySize);
  }
  // Once the index reaches Browser.historySize the oldest entry is dropped and the index pulled
  // back, so the list never grows past that size. With historySize 10 and index 9, the index
  // becomes 10, entry 0 is removed and the index returns to 9.
  this.historyIndex += 1;
  if ((this.historyIndex >= Browser.historySize) && (!this.history.isEmpty())) {
    this.history.removeElementAt(0);
    this.historyIndex -= 1;
  }
  // entry layout: focused link (2 bytes), scroll offset (2 bytes), url length (2 bytes), encoded url
  char[] arrayOfChar;
  // The array is sized by the value of the first encodeChars call, made with no target array, plus
  // six bytes for the three shorts; the second call writes the characters from offset 6.
  byte[] arrayOfByte = new byte[Browser.encodeChars(arrayOfChar = url.toCharArray(), 0, url.length(), null, 6, true) + 4 + 2];
  Browser.writeShort((short)(this.focusedLinkIndex), arrayOfByte, 0);
  Browser.writeShort((short)(this.scrollY), arrayOfByte, 2);
  Browser.encodeChars(arrayOfChar, 0, url.length(), arrayOfByte, 6, false);
  // The stored length is the character count of the URL, not its encoded byte count; getHistoryUrl
  // reads the string back from offset 4.
  Browser.writeShort((short)url.length(), arrayOfByte, 4);
  // After going back, the index points inside the list and the entry there is overwritten; at the
  // end it is appended.
  if ((this.historyIndex > -1) && (this.historyIndex < this.history.size())) {
    this.history.setElementAt(arrayOfByte, this.historyIndex);
  }
  else {
    this.history.addElement(arrayOfByte);
  }
  // Every entry after the new one is removed, so visiting a page after going back discards the
  // forward history. With five entries at index 2, the new page lands at 3 and entry 4 is removed.
  for (int i = this.history.size() - 1; i > this.historyIndex; i--) {
    this.history.removeElementAt(i);
  }
  // Keeping both indexes equal makes the next updateHistory take its same-slot branch.
  this.lastHistoryIndex = this.historyIndex;
}

private void updateHistoryEntry()
{
  // Nothing is updated without a document, for loadKind 2 or read-only pages, while skipHistory is
  // set, or when historyIndex does not point at an existing entry.
  if ((this.currentPage == null) || (this.currentPage.loadKind == 2) || (this.skipHistory) || (this.history == null) || (this.historyIndex <= -1) || (this.historyIndex >= this.history.size()) || (this.isReadOnly)) {
    return;
  }
  String str;
  if ((str = this.currentPage.getLocation(true)) == null) {
    return;
  }
  char[] arrayOfChar;
  byte[] arrayOfByte;
  if ((arrayOfByte = new byte[Browser.encodeChars(arrayOfChar = str.toCharArray(), 0, str.length(), null, 6, true) + 4 + 2]).length < 4) {
    return;
  }
  // Same layout as appendHistory: focused link, scroll offset, URL length, then the encoded URL;
  // the entry replaces the one at historyIndex.
  Browser.writeShort((short)(this.focusedLinkIndex), arrayOfByte, 0);
  Browser.writeShort((short)(this.scrollY), arrayOfByte, 2);
  Browser.encodeChars(arrayOfChar, 0, str.length(), arrayOfByte, 6, false);
  Browser.writeShort((short)str.length(), arrayOfByte, 4);
  this.history.setElementAt(arrayOfByte, this.historyIndex);
}

public final boolean canGoBack()
{
  // Index 0 is the oldest entry, so going back needs an index of at least 1.
  return (this.history != null) && (!this.history.isEmpty()) && (this.historyIndex > 0);
}

public final boolean canGoForward()
{
  // Forward is possible only while entries exist after historyIndex, which appendHistory removes
  // whenever a new page is visited.
  return (this.history != null) && (!this.history.isEmpty()) && (this.historyIndex + 1 < this.history.size());
}

public final void goBack(boolean slideBackward)
{
  // The canvas is prepared before the target is picked.
  this.canvas.prepareBack(false, this);
  String str = null;
  // lastHistoryIndex starts at the current slot; the branches below may move it down one, and
  // updateHistory later adopts it as historyIndex once the target has loaded.
  this.lastHistoryIndex = this.historyIndex;
  // A return code set by command 47 takes priority over history and is used only once.
  if (this.returnPageCode != 0)
  {
    str = Browser.pageUrl(this.returnPageCode);
    this.returnPageCode = 0;
  }
  else if ((this.currentPage != null) && (this.currentPage.getUrl() != null))
  {
    int i = Browser.pageCode(this.currentPage.getUrl());
    // A modified bookmark or saved-page list is closed before leaving, whatever page is being
    // left.
    if ((Browser.bookmarks != null) && (Browser.bookmarks.modified)) {
      Browser.closeBookmarks();
    }
    if ((Browser.savedPages != null) && (Browser.savedPages.modified)) {
      Browser.closeSavedPages();
    }
    // Fixed return targets: pages 53266 to 53268 go back to 53265, and pages 100, 101, 102 and 153
    // go to page 97. Page 97 has its own rules; every other page uses the history.
    if ((i != 53266) && (i != 53267) && (i != 53268))
    {
      if ((i != 100) && (i != 101) && (i != 102) && (i != 153))
      {
        if (i == 97)
        {
          // From page 97, page 26189 is opened once when returnToSpecial is set, which also clears
          // the flag.
          if (Browser.returnToSpecial) {
            Browser.returnToSpecial = false;
            str = Browser.pageUrl(26189);
          }
          else
          {
            // extraBackStep steps back one entry; without it the entry at the current index is
            // loaded.
            if (Browser.extraBackStep) {
              this.lastHistoryIndex -= 1;
            }
            str = getHistoryUrl(this.lastHistoryIndex);
          }
        }
        else if ((this.currentPage != null) && (this.currentPage.loadKind == 2))
        {
          // loadKind 2 documents were never recorded, so the current entry is already the page to
          // return to; skipHistory keeps this return from being recorded either.
          this.skipHistory = true;
          str = getHistoryUrl(this.historyIndex);
        }
        else if ((this.history != null) && (!this.history.isEmpty()))
        {
          String str1 = "";
          if (this.currentPage != null) {
            str1 = this.currentPage.getLocation(true);
          }
          // The sk:select page was not recorded either, so for it the current entry is loaded;
          // every other page steps back one entry.
          if (!Browser.plainUrl(str1, false).startsWith("sk:select")) {
            this.lastHistoryIndex -= 1;
          }
          str = getHistoryUrl(this.lastHistoryIndex);
        }
      }
      else
      {
        str = Browser.pageUrl(97);
      }
    }
    else
    {
      str = Browser.pageUrl(53265);
    }
  }
  // Tells the canvas which direction the page transition slides.
  this.canvas.backwardSlide = slideBackward;
  // Going back from entry 0 gives -1 here. str was already read as null for that index, so the
  // home URL is loaded while the index is clamped to 0.
  if (this.lastHistoryIndex == -1) {
    this.lastHistoryIndex = 0;
  }
  if (str != null) {
    loadHistoryItem(str, this.lastHistoryIndex);
    return;
  }
  loadUrl(Browser.homeUrl, false, false, null, null);
}

public final void loadHistoryItem(String url, int index)
{
  // navigating stops updateHistory from appending an entry for this load. scrollChanged with
  // scrollMode 3 makes paint restore pendingScroll after the load.
  this.navigating = true;
  this.scrollChanged = true;
  this.scrollMode = 3;
  // In single-page mode an external URL keeps the current offset and focus instead of the ones
  // saved in the entry.
  if ((AppCommands.singlePage) && (!Browser.isInternalUrl(url)))
  {
    this.pendingScroll = (this.scrollY);
    this.pendingFocus = (this.focusedLinkIndex);
  }
  else
  {
    this.pendingScroll = (getHistoryField(1, index));
    this.pendingFocus = (getHistoryField(0, index));
  }
  // linkPending lets finishLoad refocus link number pendingFocus and keeps tryLoadUrl from turning
  // this load into a service request.
  this.linkPending = true;
  loadUrl(url, false, false, null, null);
}

public final void goForward()
{
  if (!canGoForward()) {
    return;
  }
  if (this.history != null)
  {
    // The forward target is the slot after the current one; updateHistory moves historyIndex there
    // once the page arrives.
    this.lastHistoryIndex = this.historyIndex;
    this.lastHistoryIndex += 1;
    loadHistoryItem(getHistoryUrl(this.lastHistoryIndex), this.lastHistoryIndex);
  }
}

private int getHistoryField(int field, int index)
{
  try
  {
    byte[] arrayOfByte = (byte[])this.history.elementAt(index);
    // Field 0 is the focused link number and field 1 the scroll offset, both written as 16-bit
    // shorts; any other field gives -1.
    if (field == 0) {
      return Browser.readShort(arrayOfByte, 0);
    }
    if (field != 1) {
      return -1;
    }
    return Browser.readShort(arrayOfByte, 2);
  }
  catch (Exception localException)
  {
    // A missing index or an element of the wrong type also gives -1, so callers treat -1 as
    // nothing saved.
    return -1;
  }
}

public final String getHistoryUrl(int index)
{
  // null for no history, a negative index or one past the end; goBack depends on that when it
  // steps before entry 0.
  if ((this.history == null) || (index <= -1) || (index >= this.history.size())) {
    return null;
  }
  try
  {
    byte[] arrayOfByte;
    if ((arrayOfByte = (byte[])this.history.elementAt(index)) == null) {
      return null;
    }
    // The URL begins at offset 4, where its length was written, after the focus and scroll shorts.
    return Browser.readString(arrayOfByte, 4);
  }
  catch (Exception localException) {}
  return null;
}

/**
 * Runs when a document changes state. States 1 and 11 break out of the switch and restart the
 * timeout at the bottom; every other state returns from its case.
 */
public final synchronized void onLoadEvent(DumpWriter doc)
{
  if (doc == null) {
    return;
  }
  switch (doc.state)
  {
  case 1: 
    this.canvas.updateStatus();
    break;
  case 11: 
    break;
  // The pending document becomes the shown one. Focus and scroll start from scratch; paint and
  // finishLoad may later put back the saved values.
  case 5: 
    if ((!doc.isPopup) && (this == this.canvas.activePage)) {
      this.needsLayout = false;
      this.canvas.beginSwitch();
    }
    // -1 marks that no timeout is being counted for this page.
    this.timeoutStart = -1L;
    if ((this.canvas != null) && (this == this.canvas.activePage) && (this.canvas.keyRepeating)) {
      this.canvas.stopKeyRepeat();
    }
    // The document taken is pendingPage, not the doc argument.
    this.currentPage = this.pendingPage;
    updateHistory(false);
    this.focusIndex = -1;
    this.scrollY = 0;
    // Documents with showWhenReady wait for state 8 before the switch ends, so the screen changes
    // only when they are laid out.
    if ((!doc.isPopup) && (!doc.showWhenReady) && (this == this.canvas.activePage)) {
      this.canvas.endSwitch();
    }
    return;
  case 8: 
    this.canvas.updateStatus();
    // Content that does not fill the view gets a full repaint so nothing of the earlier page
    // remains below it.
    if (doc.contentHeight <= this.height) {
      this.repaintAll = true;
    }
    // j is the toolbar height kept free at the bottom, or 0 in layout mode 2 when the toolbar is
    // not always shown.
    int j = (Browser.layoutMode == 2) && (!Browser.toolbarAlwaysShown) ? 0 : this.canvas.toolbarHeight;
    if (Browser.isInternalUrl(doc.getUrl())) {
      applyPendingSelection();
    }
    // Pages with these codes are sized to their content and positioned as boxes over the main
    // view; any other code keeps the geometry it has.
    switch (Browser.pageCode(doc.getUrl()))
    {
    case 256: 
    case 257: 
    case 258: 
    case 259: 
    case 260: 
    case 261: 
    case 262: 
    case 296: 
    case 297: 
    case 298: 
    case 61447: 
      // Bottom-anchored at the left edge. With screen height 320, toolbar 20 and content 500,
      // height is min(500, 296) = 296 and originY = 320 - 296 - 2 - 20 = 2. Width is content plus
      // both margins, plus the scrollbar when the content is taller, capped at screen width minus
      // 2.
      this.height = Browser.min(doc.contentHeight, AppCommands.screenHeight() - 4 - j);
      this.originY = (AppCommands.screenHeight() - this.height - 2 - j);
      this.width = (doc.contentWidth + this.marginLeft + this.marginTop);
      if (doc.contentHeight > this.height) {
        this.width += Browser.scrollbarWidth;
      }
      this.width = Browser.min(this.width, AppCommands.screenWidth() - 2);
      this.originX = 0;
      this.repaintAll = false;
      doc.finishLayout();
      break;
    case 272: 
    case 273: 
    case 274: 
    case 275: 
    case 276: 
    case 277: 
    case 278: 
    case 279: 
    case 280: 
    case 291: 
    case 292: 
    case 299: 
    case 300: 
      this.height = Browser.min(doc.contentHeight, AppCommands.screenHeight() - 4 - j);
      // Placed 14 px above the bottom of the main view but no lower than the bottom-anchored spot.
      // With main view 0 to 300, content 100 and screen 320 with toolbar 20, originY = min(186,
      // 198) = 186.
      this.originY = Browser.min(this.canvas.mainView.originY + this.canvas.mainView.height - 14 - this.height, AppCommands.screenHeight() - this.height - 2 - j);

      this.originY = Browser.max(this.originY, 2);
      this.width = (doc.contentWidth + this.marginLeft + this.marginTop);
      if (doc.contentHeight > this.height) {
        this.width += Browser.scrollbarWidth;
      }
      this.width = Browser.min(this.width, AppCommands.screenWidth() - 4);
      // The previous x is kept but pulled left so 10 px remain to the right, and never under 2.
      this.originX = Browser.min(this.originX, AppCommands.screenWidth() - this.width - 10);
      this.originX = Browser.max(this.originX, 2);
      this.repaintAll = true;
      break;
    case 288: 
    case 289: 
    case 293: 
    case 294: 
    case 295: 
    case 21325: 
      this.height = Browser.min(doc.contentHeight, AppCommands.screenHeight() - 4 - j);
      // Opened by the menu key, the box sits at the bottom of the screen; otherwise it goes 21 px
      // above the bottom of the main view.
      if (!this.canvas.menuFromKey) {
        this.originY = Browser.min(this.canvas.mainView.originY + this.canvas.mainView.height - 21 - this.height, AppCommands.screenHeight() - this.height - 2 - j);

      }
      else {
        this.originY = (AppCommands.screenHeight() - this.height - 2 - j);
      }
      this.originY = Browser.max(this.originY, 2);
      this.width = (doc.contentWidth + this.marginLeft + this.marginTop);
      if (doc.contentHeight > this.height) {
        this.width += Browser.scrollbarWidth;
      }
      // The width cap leaves 4 px, or a scrollbar width when opened from the key.
      this.width = Browser.min(this.width, AppCommands.screenWidth() - (!this.canvas.menuFromKey ? 4 : Browser.scrollbarWidth));

      this.originX = Browser.min(this.originX, AppCommands.screenWidth() - this.width);
      this.originX = Browser.max(this.originX, 2);
      this.repaintAll = true;
      break;
    case 592: 
      // Centered on screen and at least 64 px wide. With screen width 240 and width 100, originX =
      // 140 >> 1 = 70.
      this.width = Browser.max(64, doc.contentWidth + this.marginLeft + this.marginTop);
      this.height = doc.contentHeight;
      this.originX = (AppCommands.screenWidth() - this.width >> 1);
      this.originY = (AppCommands.screenHeight() - this.height >> 1);
      this.repaintAll = true;
      break;
    default: 
      break;
    }
    if ((!doc.isPopup) && (doc.showWhenReady) && (this == this.canvas.activePage)) {
      this.canvas.endSwitch();
    }
    // Popup documents are shown through the canvas only when this page is the active one.
    if ((doc.isPopup) && (this == this.canvas.activePage)) {
      this.canvas.showPopup(this);
    }
    return;
  case 9: 
    if (this.canvas != null) {
      // State 9 shows error string 64 instead of a page.
      this.canvas.showError(Browser.getString(64));
    }
    return;
  case 10: 
    if (this.canvas != null)
    {
      // State 10 repaints the whole page and shows it as a popup.
      this.canvas.updateStatus();
      this.repaintAll = true;
      this.canvas.repaintPage();
      this.canvas.showPopup(this);
    }
    return;
  default: 
    return;
  }
  // Reached only from states 1 and 11: the event time is noted, the canvas is told, and another
  // timeout task is scheduled.
  this.lastEventTime = System.currentTimeMillis();
  this.canvas.onTimeoutTick();
  startTimeout();
}

public final void finishLoad()
{
  if ((Browser.showTitle) && (this.canvas.activePage == this) && (this.currentPage != null)) {
    // The title is shown only for the active page when showTitle is on.
    this.canvas.setTitle(this.currentPage.getTitle(true));
  }
  // In single-page mode a saved offset beyond the content, or content that fits the view, resets
  // the view to the top. Content 400 high with height 300 and scrollY -500 gives 500 >= 400, so
  // scroll goes to 0; focus is dropped only because the content is taller than the view.
  if ((AppCommands.singlePage) && (this.currentPage != null) && ((this.currentPage.contentHeight <= Browser.abs(this.scrollY)) || (this.currentPage.contentHeight <= this.height)))
  {
    if (this.currentPage.contentHeight > this.height) {
      this.pendingFocus = -1;
    }
    this.pendingScroll = 0;
    this.scrollY = 0;
  }
  if (this.canvas != null) {
    if (this == this.canvas.activePage) {
      this.canvas.updateStatus();
    } else if (this.isSubframe) {
      this.canvas.updateStatus();
    }
  }
  // Must run while linkPending is still true, since applyPendingSelection does nothing without it.
  applyPendingSelection();
  this.linkPending = false;
  // -1 means no link was to be restored, so focus is cleared. -2, set while scrolling, keeps the
  // current focus.
  if (this.pendingFocus == -1) {
    setFocusIndex(-1);
  }
  this.pendingFocus = -1;
  // resetScroll sets scrollChanged so paint applies the pending offset again.
  if ((this.currentPage != null) && (this.currentPage.resetScroll)) {
    this.scrollChanged = true;
  }
  this.needsLayout = false;
  if (this.canvas != null)
  {
    if (this == this.canvas.activePage) {
      this.canvas.repaint();
    } else if (this.isSubframe) {
      this.canvas.repaint();
    }
  }
  // With the display workaround, task 19 runs once 4000 ms later on the canvas's refresh timer.
  if ((Browser.displayWorkaround) && (this.canvas != null) && (this.canvas.refreshTimer != null))
  {
    ProgressTask localProgressTask = new ProgressTask(19);
    this.canvas.refreshTimer.schedule(localProgressTask, 4000L);
  }
  if ((this.currentPage != null) && (this.currentPage.needsReload)) {
    // A document flagged for reload is loaded again past the cache with its own cache flag, base
    // URL and post data.
    loadUrl(this.currentPage.getUrl(), true, this.currentPage.bypassCache, this.currentPage.sourceUrl, this.currentPage.getPostData());
  }
}

private void applyPendingSelection()
{
  // pendingFocus is a link number, turned into a byte offset through linkStarts. It must lie
  // inside that array, and scrollMode 1 (anchor scrolling) takes precedence over it.
  if ((this.linkPending) && (this.currentPage.linkStarts != null) && (this.pendingFocus > -1) && (this.pendingFocus < this.currentPage.linkStarts.length) && (this.scrollMode != 1)) {
    setFocusIndex(this.currentPage.linkStarts[this.pendingFocus]);
  }
}

public final boolean isLoading()
{
  // Any other state, including 8, 9 and 10, or an aborted pending document, counts as not loading.
  if ((this.pendingPage != null) && (!this.pendingPage.aborted) && ((this.pendingPage.state == 11) || (this.pendingPage.state == 1) || (this.pendingPage.state == 2) || (this.pendingPage.state == 3) || (this.pendingPage.state == 5) || (this.pendingPage.state == 6))) {
    return true;
  }
  return false;
}

public final void scrollToTop()
{
  this.scrollChanged = false;
  // Does nothing when the content fits the view. Focus then goes to the first link visible from
  // the top.
  if ((this.canvas != null) && (this.currentPage != null) && (this.currentPage.contentHeight > this.height))
  {
    this.scrollY = 0;
    setFocusIndex(findNextLink());
    this.canvas.repaintPage();
  }
}

public final void scrollToBottom()
{
  this.scrollChanged = false;
  if ((this.currentPage != null) && (this.canvas != null) && (this.currentPage.contentHeight > this.height))
  {
    // The lowest offset: height 300 and content 1000 give scrollY -700.
    this.scrollY = (this.height - this.currentPage.contentHeight);
    setFocusIndex(findNextLink());
    this.canvas.repaintPage();
  }
}

/**
 * line is a line number counted from 1. The view is scrolled so that the bottom of the line
 * before it is at the top, and a hidden line is shown first.
 */
public final void scrollToLink(int line)
{
  this.scrollChanged = false;
  // Requires line numbers, a line between 1 and lineCount and content taller than the view;
  // otherwise only scrollChanged is cleared.
  if ((this.currentPage != null) && (this.canvas != null) && (this.currentPage.lineBottoms != null) && (line > 0) && (line <= this.currentPage.lineCount) && (this.currentPage.contentHeight > this.height))
  {
    if (!this.currentPage.isLineVisible(line)) {
      this.currentPage.setLineVisible(line, true);
    }
    this.scrollY = (-this.currentPage.lineBottoms[line - 1]);
    // Focus moves to the first link visible at the new position.
    setFocusIndex(findNextLink());
    this.canvas.repaintPage();
  }
}

/**
 * Moves the view by distance pixels, up for direction 0 and down for 1, clamped to the content.
 * With immediate true the new offset is applied at once; otherwise it may be animated. Returns
 * whether the target offset differs.
 */
public final boolean scroll(int direction, int distance, boolean immediate)
{
  int i = this.scrollY;
  this.scrollChanged = false;
  // -2 is neither -1 nor a link number: finishLoad will not clear focus for it and
  // applyPendingSelection skips it.
  this.pendingFocus = -2;
  int k = this.scrollY;
  if (this.currentPage != null)
  {
    int m;
    // Short content cannot scroll, except on file lists, bookmarks, saved pages and settings,
    // which continue so the focus can still move.
    if (((m = this.currentPage.contentHeight) < this.height) && (!this.currentPage.isFileList) && (!this.currentPage.isBookmarks) && (!this.currentPage.isSavedPages) && (!this.currentPage.isSettings))
    {
      this.canvas.stopKeyRepeat();
      return false;
    }
    if (direction == 0)
    {
      if (k == 0)
      {
        // At the top of a list page, focus resets to link number 0 and the page repaints; the key
        // repeat stops in every case.
        if ((this.currentPage.isFileList) || (this.currentPage.isBookmarks) || (this.currentPage.isSavedPages) || (this.currentPage.isSettings))
        {
          setFocusIndex(-1);
          this.pendingFocus = 0;
          this.focusedLinkIndex = 0;
          this.canvas.repaintPage();
        }
        this.canvas.stopKeyRepeat();
        return false;
      }
      // Clamped to 0. With k = -50 and distance 80, k becomes 0 rather than 30.
      if (k + distance <= 0) {
        k += distance;
      } else {
        k = 0;
      }
    }
    else
    {
      // At the bottom, list pages focus their last visible link and the key repeat stops.
      if (k == this.height - m)
      {
        focusLastLink();
        this.canvas.stopKeyRepeat();
        return false;
      }
      // With height 300, content 1000, k = -600 and distance 200: 600 + 300 + 200 = 1100 is not
      // below 1000, so k is clamped to -700. Shorter list content only moves focus to its last
      // link.
      if (Browser.abs(k) + this.height + distance < m) {
        k -= distance;
      } else if (m >= this.height) {
        k = this.height - m;
      } else {
        focusLastLink();
      }
    }
  }
  // dragStart is set when the scrollbar track was pressed. Once the thumb passes the press point
  // the repeated page scroll stops and the press turns into a thumb drag.
  if (this.dragStart >= 0)
  {
    int n = this.canvas.viewTop + this.thumbOffset;
    if (((this.dragStart > n) && (direction == 0)) || ((this.dragStart < n + this.thumbHeight) && (direction == 1)))
    {
      this.dragStart = -1;
      this.canvas.stopKeyRepeat();
      this.draggingScrollbar = true;
    }
  }
  this.inLink = false;
  // Visibility is checked against scrollY as it stands before this move is applied; an element
  // found outside the view loses focus as -2.
  if (!isLinkVisible(this.focusIndex)) {
    setFocusIndex(-2);
  }
  if (immediate) {
    this.scrollY = k;
    this.canvas.repaintPage();
  }
  else
  {
    int n;
    // n is the signed distance to move: from -100 to -300 it is 100 - 300 = -200, which added to
    // scrollY gives -300.
    if ((n = Browser.abs(i) - Browser.abs(k)) != 0)
    {
      // Smooth steps are skipped while the thumb or content is being dragged, and with the display
      // workaround while loading.
      if ((Browser.smoothScrolling) && (!this.draggingScrollbar) && (!this.canvas.pointerDragging) && ((!Browser.displayWorkaround) || ((Browser.displayWorkaround) && (!isLoading())))) {
        // smooth scroll in decreasing steps
        this.scrollY += n / 3;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        this.scrollY += n / 6;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        this.scrollY += n / 6;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        this.scrollY += n / 6;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        this.scrollY += n / 12;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        this.scrollY += n / 12;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        // With the display workaround the canvas is set current again after the animation.
        if (Browser.displayWorkaround) {
          this.canvas.display.setCurrent(this.canvas);
        }
      } else {
        this.scrollY += n;
      }
    }
  }
  // Returns whether the target offset differs from the start, even when the move is animated.
  return i != k;
}

private void focusLastLink()
{
  // Only list pages move focus at the ends; there focus goes to the last link visible above the
  // bottom of the view.
  if ((this.currentPage.isFileList) || (this.currentPage.isBookmarks) || (this.currentPage.isSavedPages) || (this.currentPage.isSettings))
  {
    setFocusIndex(findPrevLink());
    this.canvas.repaintPage();
  }
}

/**
 * Handles a command or key. repeatCount counts repeats. If a menu or soft key press is pending, the
 * first switch runs menu commands; otherwise, or when a command falls through, the second switch
 * handles scrolling and selection.
 */
public final void onKeyAction(int action, int repeatCount)
{
  boolean repeated = repeatCount > 0;
  // Fast scrolling starts once repeats pass Browser.repeatThreshold, and only on pages not in
  // link-navigation mode.
  boolean fastScroll = (repeatCount > Browser.repeatThreshold) && (this.currentPage != null) && (!this.currentPage.linkNavigation);
  boolean scrollAction = true;
  try
  {
    // Pages with a parent always clear the pending key flags and skip the menu commands, going
    // straight to scrolling and selection.
    if (this.parentPage != null)
    {
      this.canvas.menuKeyPending = false;
      this.canvas.leftKeyPending = false;
      this.canvas.rightKeyPending = false;
    }
    else if ((this.canvas.menuKeyPending) || (this.canvas.leftKeyPending) || (this.canvas.rightKeyPending))
    {
      // Flags are cleared first so one press runs one command.
      this.canvas.menuKeyPending = false;
      this.canvas.leftKeyPending = false;
      this.canvas.rightKeyPending = false;
      scrollAction = false;
      boolean settingsPage = (this.currentPage != null) && (this.currentPage.isSettings);
      // Every command but 10 closes the menu and remembers the focused URL for the list type
      // shown, so that list can return to it.
      if ((action != 10) && (this.currentPage != null))
      {
        this.canvas.closeMenu();
        if (this.currentPage.isBookmarks) {
          Browser.lastBookmarkUrl = Browser.focusedUrl;
        } else if (this.currentPage.isSavedPages) {
          Browser.lastSavedPageUrl = Browser.focusedUrl;
        } else if (this.currentPage.isFileList) {
          Browser.lastFileUrl = Browser.focusedUrl;
        } else if (settingsPage) {
          Browser.lastSettingsUrl = Browser.focusedUrl;
        }
      }
      switch (action)
      {
      case 0: 
        // Settings open page 61444; otherwise page 84 opens only when the active page's document
        // is not local.
        if (settingsPage) {
          this.canvas.openPage(61444);
          break;
        }
        if ((this.currentPage != null) && (!this.canvas.activePage.currentPage.isLocal())) {
          this.canvas.openPage(84);
        }
        break;
      case 1: 
        this.canvas.openUrlInput(null);
        break;
      case 2: 
        this.canvas.openPage(98);
        break;
      case 3: 
      {
        // Cycles through sections. At the very bottom it goes to the top; past the start of the
        // current section it goes to the bottom; inside a section it jumps to that section's line;
        // with no section it goes to the bottom.
        int k = Browser.abs(this.scrollY);
        if ((this.currentPage != null) && (this.currentPage.lineBottoms != null))
        {
          int m = this.currentPage.currentSection;
          if (k == this.currentPage.contentHeight - this.height) {
            scrollToTop();
          } else if ((m > 0) && (k >= this.currentPage.lineBottoms[(m - 1)])) {
            scrollToBottom();
          } else if ((m > 0) && (k >= 0)) {
            scrollToLink(m);
          } else if ((m <= 0) && (k >= 0)) {
            scrollToBottom();
          }
        }
        break;
      }
      case 4: 
        this.canvas.open(Browser.homeUrl);
        break;
      case 5: 
        this.canvas.openPage(87);
        break;
      case 6: 
        if ((this.currentPage != null) && (!this.canvas.activePage.currentPage.isLocal())) {
          this.canvas.openPage(77);
        }
        break;
      case 7: 
        if ((this.currentPage != null) && (!this.canvas.activePage.currentPage.isLocal())) {
          this.canvas.openPage(90);
        }
        break;
      case 8: 
        // The menu opens from the key only when none is shown and the active page is not loading.
        if ((!this.canvas.menuShown) && (!this.canvas.activePage.isLoading()))
        {
          this.canvas.menuFromKey = true;
          this.canvas.openPage(21325);
        }
        break;
      case 9: 
        if ((this.currentPage != null) && (!this.canvas.activePage.currentPage.isLocal())) {
          this.canvas.openPage(28786);
        }
        break;
      case 10: 
        // Command 10 is the one that skipped the menu close above; it resets the view and display
        // settings and forces a relayout.
        this.canvas.resetView();
        Browser.applyDisplaySettings();
        this.canvas.needsRelayout = true;
        this.canvas.repaint();
        return;
      case 11: 
        // Pages 17456 to 17458 ignore this command.
        if ((this.currentPage != null) && (!this.currentPage.getUrl().equals(Browser.pageUrl(17456))) && (!this.currentPage.getUrl().equals(Browser.pageUrl(17457))) && (!this.currentPage.getUrl().equals(Browser.pageUrl(17458))))
        {
          this.canvas.closeMenu();
          if ((Browser.textEntry != null) && (!Browser.keepEntryText)) {
            Browser.textEntry.text = "";
            TextEntry.lastText = "";
          }
          Browser.focusedUrl = (this.currentPage.isFileList ? new StringBuffer().append("file:///").append(Browser.fileBrowser.getPath()).append(Browser.focusedUrl).toString() : Browser.focusedUrl);
          this.canvas.openPage(17457);
        }
        return;
      case 12: 
        this.canvas.openPage(25202);
        return;
      case 13: 
        if (this != this.canvas.activePage) {
          return;
        }
        // Saving is allowed for non-local documents, or local ones whose URL starts with "<imgs>",
        // unless noSave is set; the page is also remembered as the last remote page.
        if (this.canvas.saveAllowed = ((this.currentPage != null) && ((!this.currentPage.isLocal()) || ((this.currentPage.isLocal()) && (this.currentPage.getUrl() != null) && (this.currentPage.getUrl().startsWith("<imgs>")))) && (!this.currentPage.noSave))) {
          this.canvas.lastRemotePage = this.currentPage;
        }
        this.canvas.openPage(513);
        return;
      case 14: 
        this.canvas.openPage(28026);
        return;
      case 15: 
      {
        int m = AppCommands.rotation;
        m += 90;
        // Rotation steps 0, 90, 180, 270 and back to 0; the layout is redone with true and then
        // with false.
        int n = m == 360 ? 0 : m;
        AppCommands.rotationChanged = true;
        AppCommands.rotation = n;
        this.canvas.applyRotation();
        this.canvas.relayout(true);
        this.canvas.relayout(false);
        return;
      }
      case 16: 
        this.canvas.openPage(29809);
        return;
      case 17: 
        this.canvas.openPage(29808);
        return;
      case 18: 
        this.canvas.openPage(28784);
        return;
      case 19: 
        this.canvas.openPage(28769);
        return;
      case 20: 
        this.canvas.openPage(29552);
        return;
      case 21: 
        this.canvas.openPage(27760);
        return;
      case 22: 
        if ((this.currentPage != null) && (this.currentPage.isFileList))
        {
          Browser.fileBrowser.goUp();
          return;
        }
        this.canvas.openPage(26221);
        return;
      case 24: 
        this.canvas.openPage(61488);
        return;
      case 25: 
        this.canvas.openPage(30574);
        return;
      case 26: 
        this.canvas.openPage(30563);
        return;
      case 27: 
        this.canvas.openPage(28535);
        return;
      case 28: 
        this.canvas.openPage(22391);
        return;
      case 29: 
        if ((Browser.altMenuEnabled) && (this == this.canvas.activePage)) {
          this.canvas.openPage(25452);
        }
        return;
      case 30: 
        if (this == this.canvas.activePage) {
          this.canvas.openPage(29556);
        }
        return;
      case 31: 
        // Toggles the active page's cache use and shows string 381 when it becomes on, 382 when
        // off.
        this.canvas.showAlert("info", Browser.getString(132 + ((App.canvas.activePage.useCache = !App.canvas.activePage.useCache) ? 249 : 250)), Browser.getString(14), 600);
        return;
      case 35: 
        this.canvas.closeMenu();
        goForward();
        break;
      case 38: 
        Browser.layoutMode = (Browser.layoutMode == 2 ? 1 : 2);
        this.canvas.refreshLayout();
        break;
      case 39: 
        // Toggles extraMode and reports it with the same pair of strings.
        this.canvas.showAlert("info", Browser.getString(132 + ((Browser.extraMode = !Browser.extraMode) ? 249 : 250)), Browser.getString(364), 600);
        break;
      case 40: 
      case 254: 
        // In page-flip paged view this flips back a page; with several canvas pages it shows the
        // previous one. Otherwise command 254 becomes scroll action 2, page up.
        if ((this == this.canvas.activePage) && (this.canvas.pageFlipMode) && (this.canvas.isPagedView()))
        {
          this.canvas.flipPage(true);
          return;
        }
        if ((this == this.canvas.activePage) && (this.canvas.pages.length > 1))
        {
          this.canvas.showPage(this.canvas.activePageIndex - 1);
          return;
        }
        if (action == 254) {
          action = 2;
          scrollAction = true;
        }
        break;
      case 41: 
      case 255: 
        if ((this == this.canvas.activePage) && (this.canvas.pageFlipMode) && (this.canvas.isPagedView()))
        {
          this.canvas.flipPage(false);
          return;
        }
        if ((this == this.canvas.activePage) && (this.canvas.pages.length > 1))
        {
          this.canvas.showPage(this.canvas.activePageIndex + 1);
          return;
        }
        // Command 255 likewise becomes action 5, page down, when neither flipping nor page
        // switching applies.
        if (action == 255) {
          action = 5;
          scrollAction = true;
        }
        break;
      case 42: 
        // Both the setting and its applied copy flip together, and colorsChanged makes the canvas
        // redraw with them.
        AppCommands.invertColorsApplied = (AppCommands.invertColors = !AppCommands.invertColors);
        AppCommands.colorsChanged = true;
        this.canvas.repaint();
        return;
      case 43: 
        this.canvas.openPage(29810);
        return;
      case 44: 
        Browser.openToolsMenu();
        return;
      case 45: 
        if ((this.currentPage != null) && (this.currentPage.isSettings))
        {
          Browser.optionsPanel.showOptions();
          return;
        }
        this.canvas.openPage(61440);
        return;
      case 46: 
        this.canvas.openPage(83);
        return;
      case 47: 
        if ((this.currentPage != null) && (Browser.pageCode(this.currentPage.getUrl()) != -1)) {
          // Remembers the current page's code so goBack returns to it once.
          this.returnPageCode = Browser.pageCode(this.currentPage.getUrl());
        }
        this.canvas.openPage(27698);
        return;
      default: 
        // Unknown commands fall through to the scrolling and selection switch below.
        scrollAction = true;
        break;
      }
    }
  }
  catch (Throwable localThrowable)
  {
    // Out of memory asks for recovery level 2; any error is shown with string 66 and " d:" plus
    // the error's text.
    if (((localThrowable instanceof OutOfMemoryError)) && (this.canvas != null)) {
      this.canvas.recover(2, this);
    }
    this.canvas.stopKeyRepeat();
    this.canvas.showError(new StringBuffer(Browser.getString(66)).append(" d:").append(localThrowable).toString());
    return;
  }
  // Menu commands that ended with break stop here; only those that set scrollAction go on.
  if (!scrollAction) return;
  try
  {
    switch (action)
    {
    case 1: 
      // Fast scroll is pointless at the top. It moves fastScrollStep, an eighth of the height;
      // otherwise focus moves by up to focusStep, a quarter.
      if (this.scrollY == 0) {
        fastScroll = false;
      }
      if (fastScroll) {
        scroll(0, this.fastScrollStep, true);
        return;
      }
      moveFocus(0, this.focusStep);
      return;
    case 2: 
      // A first press scrolls smoothly; held keys page immediately by pageScrollStep.
      if ((!repeated) && (Browser.smoothScrolling)) {
        scrollSmooth(0, this.pageScrollStep);
        return;
      }
      scroll(0, this.pageScrollStep, true);
      return;
    case 5: 
      if ((!repeated) && (Browser.smoothScrolling)) {
        scrollSmooth(1, this.pageScrollStep);
        return;
      }
      scroll(1, this.pageScrollStep, true);
      return;
    case 6: 
      // At the bottom fast scrolling is turned off so the key moves focus instead.
      if ((this.currentPage != null) && (this.currentPage.contentHeight <= Browser.abs(this.scrollY) + this.height)) {
        fastScroll = false;
      }
      if (fastScroll) {
        scroll(1, this.fastScrollStep, true);
        return;
      }
      moveFocus(1, this.focusStep);
      return;
    case 8: 
    {
      // With text entry open, the select key confirms the entry and returns from the entry page.
      if (this.canvas.isTextEntryOpen())
      {
        if (Browser.textEntry != null)
        {
          Browser.entryConfirmed = true;
          TextEntry.active = false;
          this.lastX = 0;
          this.canvas.activePage.goBack(false);
        }
        return;
      }
      if (this.currentPage == null) {
        return;
      }
      // Element type codes equal the characters paintLine reads, e.g. 76 is 'L' and 90 is 'Z'.
      int type = this.currentPage.elementType(this.focusIndex);
      // With nothing focused only pages 29811 and 30323 react, by opening page 53274.
      if (this.focusIndex < 0)
      {
        if ((Browser.pageCode(this.currentPage.getUrl()) != 29811) && (Browser.pageCode(this.currentPage.getUrl()) != 30323)) {
          return;
        }
        this.canvas.openPage(53274);
        return;
      }
      // Any running load and auto-scroll stop before the element is acted on.
      stopLoading(false);
      if (this.autoScrolling) {
        setAutoScroll(false);
      }
      // Types 76 and 90 skip these branches and go to URL navigation further down.
      if ((type != 76) && (type != 90))
      {
        if (type == 87)
        {
          String str;
          // Types 87 and 80 pass their link text to page 516 through selectedText.
          if ((str = this.currentPage.getLinkUrl(this.focusIndex)) != null) {
            this.currentPage.selectedText = str;
            loadByCode(516);
          }
          return;
        }
        if (type == 94)
        {
          Browser.openExternal(this.currentPage.getLinkUrl(this.focusIndex));
          return;
        }
        if (type == 80)
        {
          String str;
          if ((str = this.currentPage.getLinkUrl(this.focusIndex)) != null) {
            this.currentPage.selectedText = str;
            loadByCode(516);
          }
          return;
        }
        if (type == 109)
        {
          String str;
          if ((str = this.currentPage.getLinkUrl(this.focusIndex)) != null)
          {
            if (Browser.messagingEnabled)
            {
              // fields are separated by '\0'
              this.canvas.mailTo = str.substring(0, str.indexOf(0));
              // For "a\0b\0c" the recipient is "a", the subject "b" and the body "c".
              String str1 = str.substring(this.canvas.mailTo.length() + 1);
              this.canvas.mailSubject = str1.substring(0, str1.indexOf(0));
              this.canvas.mailBody = str1.substring(this.canvas.mailSubject.length() + 1);
              loadByCode(517);
              return;
            }
            // Without messaging, error string 99 is shown instead.
            this.canvas.showError(Browser.getString(99));
          }
          return;
        }
        if ((type != 117) && (type != 105))
        {
          if ((type != 120) && (type != 112))
          {
            if (type == 115)
            {
              Link localLink = getLink(this.focusIndex);
              if (this.currentPage != null) {
                // The document grows by six pixels per row of the control before the control
                // handles the key.
                this.currentPage.growBy(localLink.rows * 6);
              }
              localLink.activate(this.canvas, action);
              return;
            }
            if (type == 37)
            {
              this.canvas.open(Browser.pageUrl(114));
              return;
            }
            Link localLink;
            // Only types 99 and 114 with a control reach this point; anything else ends here.
            if (((type != 99) && (type != 114)) || ((localLink = getLink(this.focusIndex)) == null)) {
              return;
            }
            if (localLink.kind == 'c')
            {
              localLink.checked = !localLink.checked;
              this.needsLayout = false;
              this.canvas.repaintPage();
            }
            else if ((localLink.kind == 'r') && (!localLink.checked))
            {
              // Checking a radio button unchecks every other radio with the same name; an already
              // checked radio stays as it is.
              localLink.checked = true;
              if ((this.currentPage != null) && (this.currentPage.controls != null))
              {
                int length = this.currentPage.controls.length;
                for (int m = 0; m < length; m++) {
                  Link otherLink = this.currentPage.controls[m];
                  if (((otherLink instanceof Link)) && (otherLink != localLink)) {
                    if ((otherLink.kind == 'r') && (otherLink.name.equals(localLink.name))) {
                      otherLink.checked = false;
                    }
                  }
                }
              }
              this.needsLayout = false;
              this.canvas.repaintPage();
            }
            // A control flagged autoSubmit posts its form right away.
            onLinkCommand(localLink);
            return;
          }
          Link localLink = getLink(this.focusIndex);
          if ((localLink != null) && (localLink.readOnly)) return;
          if (Browser.fullScreen) this.canvas.setFullScreenMode(false);
          if ((localLink != null) && ("goto:///".equals(localLink.action)))
          {
            this.canvas.selectKeyUsed = ((Browser.selectKeyInput) && (action == 8));
            this.canvas.gotoLink = localLink;
            this.canvas.openUrlInput(localLink.value.length() == 0 ? "www." : localLink.value);
            return;
          }
          int n = localLink.constraints;
          // Constraint 1, TextField.EMAILADDR, is opened as ANY (0); capitalization then applies
          // to plain and mapped fields, but the quick text commands only to fields that were 0 to
          // begin with.
          if (localLink.constraints == 1) n = 0;
          // TextField.INITIAL_CAPS_SENTENCE
          if ((Browser.capitalizeSentences) && ((localLink.constraints == 0) || (n == 0))) n |= 0x200000;
          boolean plainText = localLink.constraints == 0;
          // TextField.NON_PREDICTIVE
          if (!Browser.predictiveInput) n |= 0x80000;
          String str = localLink.value;
          LinkForm localLinkForm;
          try
          {
            localLinkForm = new LinkForm(localLink.getLabel(), str, Browser.inputMaxSize, Browser.inputMaxRows, n, localLink);
          }
          catch (IllegalArgumentException localIllegalArgumentException) {
            // If the form rejects the arguments, it is rebuilt with empty text and fixed limits of
            // 400 and 400.
            localLinkForm = new LinkForm(localLink.getLabel(), "", 400, 400, n, localLink);
          }
          // Fields named "K" and "a" get an extra command and form modes 1 and 2.
          if ((localLink != null) && ("K".equals(localLink.name)))
          {
            localLinkForm.addCommand(AppCommands.keyCommand);
            localLinkForm.mode = 1;
          }
          if ((localLink != null) && ("a".equals(localLink.name)))
          {
            localLinkForm.addCommand(Browser.appendCommand);
            localLinkForm.mode = 2;
          }
          int code = Browser.pageCode(this.currentPage.getUrl());
          // Pages 53266 to 53268 attach the form with false, all others with true.
          App.canvas.attachForm(localLinkForm, (code != 53266) && (code != 53267) && (code != 53268));
          if ((plainText) && (Browser.quickTextCommands)) {
            localLinkForm.addCommand(AppCommands.quickTextCommand);
            localLinkForm.addCommand(AppCommands.quickDomainCommand);
            localLinkForm.addCommand(AppCommands.quickSuffixCommand);
            localLinkForm.addCommand(AppCommands.quickSymbolCommand);
          }
          localLinkForm.addCommand(Browser.doneCommand);
          Browser.prepareForm(localLinkForm);
          this.canvas.selectKeyUsed = ((Browser.selectKeyInput) && (action == 8));
          localLinkForm.setCommandListener(this.canvas);
          this.canvas.setActiveForm(localLinkForm);
          Browser.show(localLinkForm);
          return;
        }
        Link localLink = getLink(this.focusIndex);
        String str = null;
        if (localLink != null) str = localLink.action;
        // Submits to the control's action, or to the base URL when it has none, bypassing the
        // cache, with the form data of all controls and the submitting one.
        loadUrl(str == null ? this.currentPage.baseUrl : str, false, true, this.currentPage.baseUrl, Browser.formData(this.currentPage.controls, localLink));
        return;
      }
      String str = this.currentPage.getLinkUrl(this.focusIndex);
      // Type 90 link data holds a part before a '\0' and the target after it; only the target is
      // followed.
      if ((type == 90) && (str != null)) str = str.substring(str.indexOf(0) + 1);
      String str1 = null;
      if (str == null) return;
      // File lists and settings handle their own entries unless a load is running.
      if ((this.currentPage.isFileList) && (!isLoading())) {
        Browser.fileBrowser.open(str);
        return;
      }
      if ((this.currentPage.isSettings) && (!isLoading())) {
        Browser.optionsPanel.open(str);
        return;
      }
      if ((this.currentPage.isBookmarks) && (!isLoading())) {
        // While bookmarks are being edited with a selection and are not loaded, page 61488 opens
        // instead; otherwise they are loaded first.
        if ((!Browser.bookmarks.selection.isEmpty()) && (Browser.bookmarks.editing) && (!Browser.bookmarks.loaded)) {
          this.canvas.openPage(61488);
          return;
        }
        if (!Browser.bookmarks.loaded) {
          Browser.bookmarks.load();
        }
      }
      if (this.currentPage.isSavedPages)
      {
        if ((!Browser.savedPages.selection.isEmpty()) && (Browser.savedPages.editing) && (!Browser.savedPages.loaded)) {
          this.canvas.openPage(61488);
          return;
        }
        if (!Browser.savedPages.loaded) {
          Browser.savedPages.load();
        }
        // A numeric entry opens the saved page in the viewer, puts the parent page back as active
        // at this depth and drops the overlay.
        if ((!this.isLocalOnly) && (Browser.savedPages.viewer != null) && (Browser.pageCode(str) == -1))
        {
          int m;
          if (((m = Browser.parseInt(str, -1)) > -1) && (m < Browser.savedPages.entries.size()))
          {
            Browser.show((Displayable)Browser.savedPages.viewer);
            Browser.savedPages.viewer.openEntry((String)((Object[])Browser.savedPages.entries.elementAt(m))[0], Browser.openMode);
            this.canvas.pages[this.canvas.activePage.depth] = (this.canvas.activePage = this.parentPage);
            this.canvas.overlay = null;
            if (Browser.fullScreen) {
              this.canvas.setFullScreenMode(false);
            }
            Browser.show((Displayable)Browser.savedPages.viewer);
            Browser.savedPages.viewer = null;
          }
          return;
        }
        // Local-only saved pages ignore URLs with no page code.
        if ((this.isLocalOnly) && (Browser.pageCode(str) == -1)) {
          return;
        }
      }
      if ((this.currentPage.isOffline) && (str.startsWith("opr")))
      {
        if ((DownloadTask.batchQueue != null) && (!DownloadTask.batchQueue.isEmpty()) && (App.downloading))
        {
          this.canvas.openPage(61488);
          return;
        }
        str = new StringBuffer().append("file:///").append(Assets.keyPrefix).append(str).toString();
      }
      String str2;
      if ((str2 = Browser.plainUrl(str, false)).equals(Browser.fileSelectUrl))
      {
        Browser.showScreen(16);
        // The target control's index is the short right after the code of the link found backward
        // from the focus.
        Browser.fileBrowser.targetControl = this.currentPage.controls[Browser.readShort(this.currentPage.data, this.currentPage.findLinkBackward(this.focusIndex, false) + 1)];
        return;
      }
      if (str2.startsWith("javascript:")) {
        // javascript: links carry the form data of every control.
        str1 = Browser.formData(this.currentPage.controls, null);
      }
      if (this.canvas != null) {
        this.canvas.selectKeyUsed = ((Browser.selectKeyInput) && (action == 8) && (Browser.pageCode(str) == 81));
      }
      if ((str.length() > 0) && (str.charAt(0) == '#'))
      {
        // The position is saved first, then the view jumps to the anchor line and a new entry for
        // the same URL is added so Back returns to where the user was.
        updateHistoryEntry();
        scrollToLink(this.currentPage.findAnchor(str.substring(1)));
        appendHistory(this.currentPage.getUrl());
        return;
      }
      if (str.startsWith(Browser.sectionTogglePrefix))
      {
        this.needsRepaint = true;
        // The section number follows the first 13 characters; its first line is shown or hidden.
        int m = Browser.parseInt(str.substring(13), -1);
        int n = this.currentPage.sectionLines[m];
        this.currentPage.setLineVisible(n, !this.currentPage.isLineVisible(n));
        // On the built-in home page the collapsed state of sections 0 and 1 is kept in settings.
        if ((!Browser.customHome) && (this.currentPage.getUrl().equals(Browser.homeUrl))) {
          if (m == 0)
          {
            Browser.firstSectionCollapsed = !Browser.firstSectionCollapsed;
            Browser.settingsChanged = true;
            return;
          }
          if (m == 1)
          {
            Browser.secondSectionCollapsed = !Browser.secondSectionCollapsed;
            Browser.settingsChanged = true;
          }
        }
        return;
      }
      // Everything else goes to the canvas with the base URL and any javascript form data.
      this.canvas.navigate(str, this.currentPage.baseUrl, str1);
      return;
    }
    case 42: 
      // Reached only when no menu key was pending; with one, action 42 toggles inverted colors
      // above.
      this.canvas.openQuickMenu();
      return;
    default: 
      return;
    }
  }
  catch (Throwable localThrowable)
  {
    if (((localThrowable instanceof OutOfMemoryError)) && (this.canvas != null)) {
      this.canvas.recover(2, this);
    }
    this.canvas.stopKeyRepeat();
    this.canvas.showError(new StringBuffer(Browser.getString(66)).append(" d:").append(localThrowable).toString());
  }
}

public final void onLinkCommand(Link link)
{
  if (link == null) {
    return;
  }
  // Only controls flagged autoSubmit post the form, to the document's base URL.
  if (link.autoSubmit) {
    this.canvas.navigate(this.currentPage.baseUrl, this.currentPage.baseUrl, Browser.formData(this.currentPage.controls, link));
  }
}

private void moveFocus(int direction, int step)
{
  if (this.currentPage == null) {
    return;
  }
  this.scrollChanged = false;
  // A focus scrolled out of view counts as none, so the search restarts from what is visible.
  if (!isLinkVisible(this.focusIndex)) {
    this.focusIndex = -1;
  }
  int j;
  if (this.currentPage == null)
  {
    j = -1;
  }
  else
  {
    this.scrollChanged = false;
    this.pendingFocus = -2;
    int n;
    if (direction != 1) {
      // Moving up with no focus takes the last link visible above the bottom; down takes the first
      // one visible from the top.
      n = this.focusIndex == -1 ? findPrevLink() : this.currentPage.findLinkBackward(this.focusIndex, this.currentPage.linkNavigation);
    } else {
      n = this.focusIndex == -1 ? findNextLink() : this.currentPage.findLinkForward(this.focusIndex, this.currentPage.linkNavigation, false);
    }
    // In link navigation on tall pages, a search that wraps past the start or end while the view
    // is not yet at that end gives -1, so the page scrolls first. Moving down, a next link at a
    // lower offset while not at the bottom gives -1.
    j = (this.currentPage.linkNavigation) && (this.currentPage.contentHeight > this.height) && (this.focusIndex > -1) && (((n > this.focusIndex) && (direction == 0) && (this.scrollY != 0)) || ((n < this.focusIndex) && (direction == 1) && (this.scrollY != this.height - this.currentPage.contentHeight))) ? -1 : n;
  }
  // No link and already at the edge in that direction: only the key repeat stops.
  if ((!this.currentPage.linkNavigation) && (j == -1) && (((direction == 0) && (this.scrollY == 0)) || ((direction == 1) && (this.scrollY == this.height - this.currentPage.contentHeight))))
  {
    this.canvas.stopKeyRepeat();
    return;
  }
  boolean scrolled = false;
  boolean moved = false;
  // In link navigation at the top moving up, or at the bottom moving down, a wrapped result jumps
  // to the other end and focuses it.
  if ((this.currentPage.linkNavigation) && (((this.scrollY == 0) && (direction == 0)) || ((this.scrollY == this.height - this.currentPage.contentHeight) && (direction == 1))) && (((direction == 0) && (j > this.focusIndex) && (this.focusIndex != -1)) || ((direction == 1) && (j < this.focusIndex))))
  {
    // wrap around to the other end of the page
    if (direction == 0) {
      scrollToBottom();
    } else {
      scrollToTop();
    }
    setFocusIndex(j);
    scrolled = true;
  }
  if (!isLinkVisible(j))
  {
    // An off-screen target is not focused; the view scrolls by step instead. Moving down a
    // wrap-around file list focuses it anyway.
    scrolled = (scrolled) || (scroll(direction, step, false));
    if ((this.currentPage.isFileList) && (direction == 1) && (Browser.fileBrowser.wrapAround)) {
      setFocusIndex(j);
    }
  } else {
    setFocusIndex(j);
    if ((this.currentPage != null) && (this.currentPage.lineHeights != null) && (this.currentPage.lineBottoms != null))
    {
      int line;
      if (((line = this.currentPage.lineOf(this.focusIndex)) >= 0) && (line <= this.currentPage.lineHeights.length))
      {
        int span = linkHeight(this.focusIndex);
        if (line != -1)
        {
          // The view is moved just enough to show the whole link. With height 300 and scrollY -100
          // the view covers 100 to 400; a link from 380 to 420 ends past 400, so scrollY becomes
          // -(420 - 300) = -120.
          int linkTop = this.currentPage.lineBottoms[line] - this.currentPage.lineHeights[line];
          int linkBottom = linkTop + span;
          int visibleTop = Browser.abs(this.scrollY);
          int oldScrollY = this.scrollY;
          if (linkTop < visibleTop) this.scrollY = (-linkTop);
          else if (linkBottom > visibleTop + this.height) {
            this.scrollY = (-(linkBottom - this.height));
          }
          if (this.currentPage.contentHeight > this.height)
          {
            // The adjusted offset is clamped to the range 0 down to height minus contentHeight.
            if (this.scrollY > 0) this.scrollY = 0;
            else if (this.scrollY < this.height - this.currentPage.contentHeight) this.scrollY = (this.height - this.currentPage.contentHeight);
          }
          moved = oldScrollY != this.scrollY;
        }
      }
    }
  }
  boolean fullRepaint = (scrolled) || (moved);
  if ((this.currentPage == null) || (this.currentPage.lineHeights == null) || (this.currentPage.lineBottoms == null)) {
    return;
  }
  if (fullRepaint) {
    this.canvas.repaintPage();
    return;
  }
  synchronized (this)
  {
    // repaint only the lines spanned by the old and the new focused link
    int newLink = this.currentPage.linkIndexOf(this.focusIndex);
    int oldLink = this.currentPage.linkIndexOf(this.previousFocus);
    int firstLine = Browser.min(this.currentPage.linkTopLine(newLink), this.currentPage.linkTopLine(oldLink));
    int lastLine = Browser.max(this.currentPage.linkBottomLine(newLink), this.currentPage.linkBottomLine(oldLink));
    if ((firstLine >= 0) && (lastLine >= 0))
    {
      // The repaint strip adds 3 px above and below the lines of both links, none on list pages;
      // it is moved to screen coordinates by scrollY and kept left of the scrollbar. If either
      // link has no lines, the whole page repaints.
      byte padding = (byte)(this.currentPage.isList ? 0 : 3);
      int top = this.currentPage.lineBottoms[firstLine] - this.currentPage.lineHeights[firstLine] - padding;
      int bottom = this.currentPage.lineBottoms[lastLine] + padding;
      int areaWidth = this.width;
      int scrollbarSpace = this.scrollbarShown ? Browser.scrollbarWidth : 0;
      this.canvas.repaintArea(this.originX, this.originY + top + this.scrollY, areaWidth - scrollbarSpace, bottom - top);
    } else {
      this.canvas.repaintPage();
    }
  }
}

private int findNextLink()
{
  if ((this.currentPage != null) && (this.currentPage.lineOffsets != null))
  {
    int i;
    // The line at the current offset; -1 when it is outside the document.
    if (((i = this.currentPage.lineAt(this.scrollY)) >= this.currentPage.lineOffsets.length) || (i < 0)) return -1;
    // A line whose top is above the view is only partly visible, so the search starts on the next
    // line.
    if (this.currentPage.lineBottoms[i] - this.currentPage.lineHeights[i] < -this.scrollY) {
      if (++i >= this.currentPage.lineOffsets.length) {
        return -1;
      }
    }
    // Searching from one byte before the line's start includes a link that begins there.
    return this.currentPage.findLinkForward(this.currentPage.lineOffsets[i] - 1, this.currentPage.linkNavigation, true);
  }
  return -1;
}

private int findPrevLink()
{
  if ((this.currentPage != null) && (this.currentPage.lineOffsets != null))
  {
    int i;
    // The line at the bottom edge of the view, or the last line when the view reaches past the
    // content.
    if ((i = this.currentPage.lineAt(Browser.abs(this.scrollY) + this.height)) < 0)
      i = this.currentPage.lineCount - 1;
    int searchFrom;
    if ((i >= 0) && (i <= this.currentPage.lineCount))
      searchFrom = this.currentPage.lineOffsets[(i + 1)];
    else {
      searchFrom = this.currentPage.lineOffsets[this.currentPage.lineCount];
    }
    int linkOffset = this.currentPage.findLinkBackward(searchFrom, this.currentPage.linkNavigation);
    int linkIndex = this.currentPage.linkIndexOf(linkOffset);
    int viewBottom = this.height + Browser.abs(this.scrollY);
    // Links whose last line ends below the view are skipped backward until one fits entirely.
    while ((linkOffset >= 0) && (linkIndex >= 0) && (this.currentPage.lineBottoms[this.currentPage.linkLastLines[linkIndex]] > viewBottom))
    {
      linkOffset = this.currentPage.findLinkBackward(linkOffset - 1, false);
      linkIndex = this.currentPage.linkIndexOf(linkOffset);
    }
    if (linkIndex >= 0) return linkOffset;
    return -1;
  }
  return -1;
}

/**
 * Returns the height in pixels that the element at offset covers. Text links span from their
 * first line to their last; other elements use their line height.
 */
private int linkHeight(int offset)
{
  if ((offset < 0) || (offset >= this.currentPage.data.length)) {
    return -1;
  }
  // Text-like links (76, 87, 94, 109, 90) may span several lines; other elements take the height
  // of their one line.
  if ((this.currentPage.data[offset] != 76) && (this.currentPage.data[offset] != 87) && (this.currentPage.data[offset] != 94) && (this.currentPage.data[offset] != 109) && (this.currentPage.data[offset] != 90))
  {
    int i;
    if (((i = this.currentPage.lineOf(offset)) >= 0) && (i <= this.currentPage.lineCount)) {
      return this.currentPage.lineHeights[i];
    }
    return -1;
  }
  int j;
  if (((j = this.currentPage.linkIndexOf(offset)) >= 0) && (j < this.currentPage.linkStarts.length)) {
    // From the top of the first line to the bottom of the last. First line bottom 120 and height
    // 20, last line bottom 160: 160 - 120 + 20 = 60.
    return this.currentPage.lineBottoms[this.currentPage.linkLastLines[j]] - this.currentPage.lineBottoms[this.currentPage.linkFirstLines[j]] + this.currentPage.lineHeights[this.currentPage.linkFirstLines[j]];
  }
  return -1;
}

private boolean isLinkVisible(int offset)
{
  // Without layout arrays nothing counts as visible.
  if ((this.currentPage == null) || (this.currentPage.data == null) || (this.currentPage.lineHeights == null) || (this.currentPage.lineBottoms == null) || (this.currentPage.lineOffsets == null)) return false;
  if ((offset < 0) || (offset > this.currentPage.data.length)) return false;
  int i = this.currentPage.lineOf(offset);
  if (!this.currentPage.isLineVisible(i)) return false;
  if ((this.currentPage.data[offset] == 76) || (this.currentPage.data[offset] == 87) || (this.currentPage.data[offset] == 94) || (this.currentPage.data[offset] == 80) || (this.currentPage.data[offset] == 109) || (this.currentPage.data[offset] == 90))
  {
    // A link ending on the last byte before the next line counts as lying on that next line.
    int linkEnd = offset + Browser.readShort(this.currentPage.data, offset + 1) + 2;
    if ((i < this.currentPage.lineCount) && (linkEnd == this.currentPage.lineOffsets[(i + 1)] - 1)) i++;
  }
  if (i == -1) {
    return false;
  }
  int span = linkHeight(offset);
  int k = this.currentPage.lineBottoms[i] - this.currentPage.lineHeights[i];
  int m = Browser.abs(this.scrollY);
  // Visible when the span overlaps the view at all. Top 380 and span 40 against a view of 0 to
  // 300: 380 < 300 fails, so it is not visible.
  return (k + span > m) && (k < m + this.height);
}

public final Link getLink(int offset)
{
  // The control's index is the short right after the element code at offset.
  return this.currentPage.controls[Browser.readShort(this.currentPage.data, offset + 1)];
}

private void scrollSmooth(int direction, int distance)
{
  // With the display workaround during a load the whole distance moves in one step.
  if ((Browser.displayWorkaround) && (isLoading()))
  {
    scroll(direction, distance, true);
    return;
  }
  // Six immediate steps of 1/6, 1/3, 1/6, 1/6, 1/12 and 1/12 of the distance, each repainted
  // before the next; scroll clamps each step at the edges.
  scroll(direction, distance / 6, true);
  this.canvas.serviceRepaints();
  scroll(direction, distance / 3, true);
  this.canvas.serviceRepaints();
  scroll(direction, distance / 6, true);
  this.canvas.serviceRepaints();
  scroll(direction, distance / 6, true);
  this.canvas.serviceRepaints();
  scroll(direction, distance / 12, true);
  this.canvas.serviceRepaints();
  scroll(direction, distance / 12, true);
  this.canvas.serviceRepaints();
  if (Browser.displayWorkaround) this.canvas.display.setCurrent(this.canvas);
}

private void setFocusIndex(int index)
{
  // The old focus is kept so moveFocus can repaint the old link's lines as well.
  this.previousFocus = this.focusIndex;
  this.focusIndex = index;
  // focusedLinkIndex is the link number for the focused byte offset; history and paint use it.
  if (this.currentPage != null) this.focusedLinkIndex = this.currentPage.linkIndexOf(this.focusIndex);
}

private int getSelectionFlag()
{
  // Selected images of type 90 get frame style 19, all others style 0.
  if (this.currentPage.elementType(this.focusIndex) != 90) return 0;
  return 19;
}

public final void onPointerPressed(int x, int y)
{
  this.draggingScrollbar = false;
  this.dragY = y;
  int i = findLinkAt(x, y);
  // The rightmost scrollbarWidth pixels form the scrollbar while it is shown; with no scrollbar
  // this area is empty.
  if ((x > this.originX + this.width - (this.scrollbarShown ? Browser.scrollbarWidth : 0)) && (this.canvas != null))
  {
    int j = this.canvas.viewTop + this.thumbOffset;
    // Pressing the thumb starts a thumb drag; pressing above or below it pages once and repeats
    // actions 2 or 5, the page up and page down keys.
    if ((y > j) && (y < j + this.thumbHeight))
    {
      this.draggingScrollbar = true;
      return;
    }
    if (y < j)
    {
      this.dragStart = y;
      this.canvas.startKeyRepeat(2);
      scroll(0, this.pageScrollStep, true);
      return;
    }
    if (y > j + this.thumbHeight)
    {
      this.dragStart = y;
      this.canvas.startKeyRepeat(5);
      scroll(1, this.pageScrollStep, true);
      return;
    }
    return;
  }
  // The press focuses the element under it; on empty space -2 leaves nothing focused, which lets a
  // drag scroll the content.
  if (i != -1) setFocusIndex(((HitArea)this.hitAreas.elementAt(i)).target); else {
    setFocusIndex(-2);
  }
  if (!Browser.noRepaintOnPress) this.canvas.repaint();
}

public final void onPointerReleased(int x, int y)
{
  if (Browser.notifyOnRelease)
  {
    this.canvas.releaseFeedback();
  }
  int i;
  int j;
  // Activating needs a release on the element focused at press, so a tap selects and a slide onto
  // another element does not.
  if ((!this.draggingScrollbar) && ((i = findLinkAt(x, y)) != -1) && ((j = ((HitArea)this.hitAreas.elementAt(i)).target) == this.focusIndex))
  {
    setFocusIndex(j);
    onKeyAction(8, 0);
  }
  this.dragStart = -1;
  // Ends any repeat and track press, whatever the release hit.
  this.canvas.stopKeyRepeat();
}

public final void onPointerDragged(int x, int y)
{
  if (this.draggingScrollbar)
  {
    int i;
    if ((i = y - this.dragY) == 0) return;
    // translate thumb movement into content movement
    int j = Browser.abs(i * (this.currentPage.contentHeight - this.height) / (this.height - this.thumbHeight));
    if (y > this.dragY) scroll(1, j, false);
    else scroll(0, j, false);
    this.dragY = y;
    // Repaints during a thumb drag come at most every 100 ms.
    if (System.currentTimeMillis() - this.lastDragTime > 100L)
    {
      this.canvas.repaintPage();
      this.lastDragTime = System.currentTimeMillis();
    }
    return;
  }
  this.canvas.trackDrag(x, y);
  // A held track press only tracks the finger for the repeat check in scroll.
  if (this.dragStart >= 0) {
    this.dragStart = y;
    return;
  }
  // With nothing focused, dragging moves the content against the finger: dragging up scrolls down.
  // Repaints come at most every 25 ms.
  if ((this.focusIndex == -2) && (this.currentPage != null) && (!this.currentPage.isPopup))
  {
    int i;
    if ((i = Browser.abs(y - this.dragY)) == 0) return;
    if (y < this.dragY) scroll(1, i, false);
    else scroll(0, i, false);
    this.dragY = y;
    if (System.currentTimeMillis() - this.lastDragTime > 25L)
    {
      this.canvas.repaintPage();
      this.lastDragTime = System.currentTimeMillis();
    }
    return;
  }
  if ((this.currentPage != null) && (this.currentPage.isPopup))
  {
    int j = findLinkAt(x, y);
    int i = -2;
    if (j != -1) i = ((HitArea)this.hitAreas.elementAt(j)).target;
    // In popups focus follows the finger, handled as a new press whenever the element under it
    // changes.
    if (i != this.focusIndex) onPointerPressed(x, y);
  }
}

private int findLinkAt(int x, int y)
{
  int i = this.hitAreas.size();
  for (int j = 0; j < i; j++)
  {
    HitArea localHitArea = (HitArea)this.hitAreas.elementAt(j);
    // Edges count; hit areas whose target is not a link are skipped. Returns an index into
    // hitAreas, which paint rebuilds each time.
    if ((y >= localHitArea.y) && (y <= localHitArea.y + localHitArea.height) && (x >= localHitArea.x) && (x <= localHitArea.x + localHitArea.width) && (this.currentPage.linkIndexOf(localHitArea.target) != -1)) return j;
  }
  return -1;
}

public BrowserPage(AppCommands owner, int pageWidth, int pageHeight, int left, int top, int leftMargin, int topMargin, boolean subframe, int pageDepth)
{
  this.lastEventTime = 0L;
  this.focusIndex = -1;
  this.previousFocus = -1;
  this.historyIndex = -1;
  this.lastHistoryIndex = -1;
  this.skipHistory = false;
  this.focusStack = new int[20];
  this.hitAreas = new Vector(0);
  this.dragStart = -1;
  this.scrollChanged = true;
  this.pendingLink = -1;
  this.scrollMode = 0;
  this.pageData = null;
  this.navigating = false;
  this.canvas = owner;
  this.width = pageWidth;
  // height starts at 0, so any other height computes the step sizes; a height of 0 leaves them 0.
  setHeight(pageHeight);
  this.originX = left;
  this.originY = top;
  this.marginLeft = leftMargin;
  this.marginTop = topMargin;
  // The content width leaves room for a scrollbar.
  this.contentWidth = (this.width - Browser.scrollbarWidth);
  // One static buffer, shared by every page, holds decoded text for paintLine.
  if (charBuf == null) charBuf = new char[512];
  this.isSubframe = subframe;
  // Only top-level pages get the pending-link list, auto-scroll interval and cache setting.
  if (!subframe)
  {
    this.pendingLinks = new Vector(0);
    this.autoScrolling = false;
    this.autoScrollSeconds = Browser.autoScrollInterval;
    this.useCache = Browser.useCacheDefault;
  }
  this.depth = pageDepth;
}

public final void paint(Graphics g)
{
  if (this.canvas.sliding)
  {
    this.repaintAll = true;
    // During a slide originX follows the canvas; a forward slide is shifted a screen width to the
    // left.
    this.originX = this.canvas.slideX;
    if (!this.canvas.backwardSlide) this.originX -= AppCommands.screenWidth();
  }
  int clipX = g.getClipX();
  int clipY = g.getClipY();
  int clipWidth = g.getClipWidth();
  int clipHeight = g.getClipHeight();
  int clipRight = clipX + clipWidth;
  int clipBottom = clipY + clipHeight;
  // Painting is limited to where the clip and the page overlap; no overlap leaves the clip as it
  // was.
  int left = Browser.max(clipX, this.originX);
  int top = Browser.max(this.originY, clipY);
  int right = Browser.min(clipRight, this.width + this.originX);
  int bottom = Browser.min(clipBottom, this.height + this.originY);
  if ((left >= right) || (top >= bottom)) {
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    return;
  }
  try
  {
    g.setClip(left, top, right - left, bottom - top);
    // A full repaint first fills the page area with white, unless the document is transparent.
    if (((this.currentPage != null) && (g != null) && (this.repaintAll) && (!this.currentPage.transparent)) || ((this.currentPage == null) && (g != null) && (this.repaintAll)))
    {
      int savedX = g.getClipX();
      int savedY = g.getClipY();
      int savedWidth = g.getClipWidth();
      int savedHeight = g.getClipHeight();
      g.setClip(this.originX, this.originY, this.width, this.height);
      int savedColor = g.getColor();
      g.setColor(16777215);
      g.fillRect(this.originX, this.originY, this.width, this.height);
      g.setColor(savedColor);
      g.setClip(savedX, savedY, savedWidth, savedHeight);
      this.needsLayout = false;
    }
    this.repaintAll = false;
    // A pending anchor line (scrollMode 1 with anchor scrolling on, or 2) is shown and the view
    // scrolled to it, clamped at the bottom. The jump happens once, and focus is then picked
    // again.
    if ((this.scrollChanged) && (this.pendingLink > 1) && (this.currentPage != null) && (this.currentPage.contentHeight > this.height) && (((this.scrollMode == 1) && (Browser.anchorScrollEnabled)) || (this.scrollMode == 2)))
    {
      if (!this.currentPage.isLineVisible(this.pendingLink)) {
        this.currentPage.setLineVisible(this.pendingLink, true);
      }
      if (this.currentPage.lineBottoms[(this.pendingLink - 1)] > this.currentPage.contentHeight - this.height) {
        this.scrollY = (this.height - this.currentPage.contentHeight);
      } else
        this.scrollY = (-this.currentPage.lineBottoms[(this.pendingLink - 1)]);
      this.scrollChanged = false;
      this.pendingLink = -1;
      this.focusIndex = -1;
      this.pendingFocus = -2;
    }
    else if ((this.scrollChanged) && (!Browser.scrollUnclamped) && (this.scrollMode == 3) && (this.currentPage != null) && (this.currentPage.linkStarts != null))
    {
      // scrollMode 3 restores the saved offset once; it waits until the document has its link
      // table.
      this.scrollY = this.pendingScroll;
      this.scrollChanged = false;
    }
    if (!this.canvas.scrollbarHidden)
    {
      drawScrollbar(g);
    }
    boolean bool;
    // Popups and pages 592 and 17458 always repaint their lines.
    if ((this.currentPage != null) && (((this.currentPage.isPopup) || (Browser.pageCode(this.currentPage.getRequestUrl()) == 592) || (Browser.pageCode(this.currentPage.getRequestUrl()) == 17458)))) {
      bool = false;
    } else {
      // needsLayout here means the lines need no repainting: true only when the last paint ran
      // past the view bottom and scroll and focus have not changed since.
      bool = (!Browser.noPaintCache) && (this.needsLayout) && (this.layoutScroll == this.scrollY) && (this.layoutFocus == this.focusIndex);
    }
    this.needsLayout = bool;
    // needsRepaint or forceRepaint always repaints; paintSuspended always skips.
    if ((this.needsRepaint) || (Browser.forceRepaint))
    {
      this.needsRepaint = false;
      this.needsLayout = false;
    }
    if (Browser.paintSuspended) this.needsLayout = true;
    this.inFocusedLink = false;
    if ((this.currentPage != null) && (this.currentPage.data != null) && (this.currentPage.lineHeights != null) && (this.currentPage.lineBottoms != null) && (g != null) && (this.currentPage.lineCount > 0) && (!this.needsLayout))
    {
      int areaX = g.getClipX();
      int areaY = g.getClipY();
      int areaWidth = g.getClipWidth();
      int areaHeight = g.getClipHeight();
      if (this.currentPage.contentHeight > this.height)
      {
        // A clip that reaches the scrollbar is narrowed to end before it.
        if ((areaX + areaWidth >= this.width - Browser.scrollbarWidth) && (areaY + areaHeight >= 0) && (this.width >= areaX) && (this.height >= areaY)) {
          areaWidth = this.originX + this.width - areaX - Browser.scrollbarWidth;
        }
        // scrollY is kept between 0 and height minus contentHeight; the lower bound is skipped
        // when scrollUnclamped is set.
        if (this.scrollY > 0) this.scrollY = 0;
        else if ((this.scrollY < this.height - this.currentPage.contentHeight) && (!Browser.scrollUnclamped)) this.scrollY = (this.height - this.currentPage.contentHeight);

      }
      int firstLine = this.currentPage.lineAt(this.scrollY - (areaY - this.originY));
      int lastLine = this.currentPage.lineAt(this.scrollY - (areaY - this.originY) - areaHeight);
      if (firstLine != -1)
      {
        // Without a line at the clip's bottom, painting runs to the last line.
        if (lastLine == -1) lastLine = this.currentPage.lineCount;
        int firstTop = this.scrollY;
        if (firstLine > 0) firstTop += this.currentPage.lineBottoms[(firstLine - 1)];
        // Hit areas and the link stack are rebuilt by every content paint.
        this.hitAreas.removeAllElements();
        this.focusDepth = -1;
        // -1 focuses the first visible link; -2 stays unfocused.
        if (this.focusIndex == -1) setFocusIndex(findNextLink());
        this.currentPage.paintStart = this.currentPage.lineOffsets[firstLine];
        g.setClip(areaX, areaY, areaWidth, areaHeight);
        int lineY = firstTop + this.originY;
        // Hidden lines are skipped and take up no space.
        for (int line = firstLine; line <= lastLine; line++)
          if (this.currentPage.isLineVisible(line))
          {
            paintLine(g, line, this.originX, lineY, false, false);

            lineY += this.currentPage.lineHeights[line];
          }
        // Space below the last line in the clip is filled white.
        if (lineY < areaHeight + areaY)
        {
          g.setColor(16777215);
          g.fillRect(0, lineY, this.width, areaHeight + areaY - lineY);
        }
        // Painting past the view bottom records scroll and focus, so an unchanged next paint can
        // skip the lines; not while sliding.
        if (lineY > this.height)
        {
          if (!this.canvas.sliding) this.needsLayout = true;
          this.layoutScroll = this.scrollY;
          this.layoutFocus = this.focusIndex;
        }
        // List pages without the marquee, or pages with no focused link, need only the first pass.
        if (((this.currentPage.isList) && (!this.canvas.marqueeEnabled)) || (this.focusedLinkIndex == -1)) return;
        // second and third pass paint the focused link over the plain lines
        int focusFirst = Browser.max(firstLine, this.currentPage.linkFirstLines[this.focusedLinkIndex]);
        int focusLast = Browser.min(lastLine, this.currentPage.linkLastLines[this.focusedLinkIndex]);

        int focusTop = this.scrollY + this.originY;
        if (focusFirst > 0) focusTop += this.currentPage.lineBottoms[(focusFirst - 1)];
        int frameY = focusTop;
        for (int line = focusFirst; line <= focusLast; line++)
          if (this.currentPage.isLineVisible(line))
          {
            paintLine(g, line, this.originX, frameY, true, true);

            frameY += this.currentPage.lineHeights[line];
          }
        int textY = focusTop;
        for (int line = focusFirst; line <= focusLast; line++)
          if (this.currentPage.isLineVisible(line))
          {
            paintLine(g, line, this.originX, textY, true, false);

            textY += this.currentPage.lineHeights[line];
          }
      }
    }
  }
  catch (OutOfMemoryError localOutOfMemoryError)
  {
    // Out of memory is rethrown; other errors stop painting silently, and the clip is always
    // restored.
    throw new OutOfMemoryError();
  }
  catch (Throwable localThrowable) {}
  finally
  {
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}

private void drawScrollbar(Graphics g)
{
  if ((this.currentPage != null) && (this.currentPage.contentHeight > this.height) && (this.currentPage.contentHeight > 0))
  {
    this.scrollbarShown = true;
    int savedColor = g.getColor();
    int clipX = g.getClipX();
    int k = g.getClipY();
    int m = this.height;
    int barX = Browser.max(clipX, this.width + this.originX - Browser.scrollbarWidth);
    int i1 = Browser.max(k, this.originY);
    int i2 = m - 2;
    // Thumb length uses fixed point (shift by 10): height 300, content 1000 gives 307 * 298 >> 10
    // = 89, plus 3 = 92. largeScrollThumb sets a minimum of an eighth of the height.
    int i3 = Browser.max(((m << 10) / this.currentPage.contentHeight * i2 >> 10) + 3, Browser.largeScrollThumb ? this.height >> 3 : 0);
    // Thumb offset: scrollY -350 gives (350 << 10) / 700 = 512, times the free 208 px, shifted
    // back: 104. At the bottom it is always the full 207.
    int i4 = Browser.abs(this.scrollY) + this.height < this.currentPage.contentHeight ? Browser.min((Browser.abs(this.scrollY) << 10) / (this.currentPage.contentHeight - m) * (m - i3) >> 10, i2 - i3 + 1) : i2 - i3 + 1;
    
    g.setColor(Browser.colors[16]);
    g.drawLine(barX, i1, barX, i1 + m - 1);
    g.drawLine(barX + Browser.scrollbarWidth - 1, i1, barX + Browser.scrollbarWidth - 1, i1 + m - 1);
    // Four columns of colors 21 to 24 shade the track; the rest is filled with the last of them.
    int[] arrayOfInt = new int[4];
    arrayOfInt[0] = Browser.colors[21];
    arrayOfInt[1] = Browser.colors[22];
    arrayOfInt[2] = Browser.colors[23];
    arrayOfInt[3] = Browser.colors[24];
    for (int i5 = 0; i5 < 4; i5++)
    {
      g.setColor(arrayOfInt[i5]);
      g.drawLine(barX + 1 + i5, i1, barX + 1 + i5, i1 + m - 1);
    }
    g.fillRect(barX + 1 + 4, i1, Browser.scrollbarWidth - 6, m);
    
    int thumbLeft = barX + 1;
    int thumbTop = i4 + this.originY;
    int thumbRight = thumbLeft + Browser.scrollbarWidth - 3;
    int thumbBottom = i4 + this.originY + Browser.max(i3, 4);
    g.setColor(Browser.colors[16]);
    g.drawLine(thumbLeft - 1, thumbTop, thumbRight + 1, thumbTop);
    g.drawLine(thumbLeft - 1, thumbBottom, thumbRight + 1, thumbBottom);
    g.setColor(Browser.colors[17]);
    g.drawLine(thumbLeft, thumbTop + 1, thumbLeft, thumbBottom - 1);
    g.drawLine(thumbLeft, thumbTop + 1, thumbRight, thumbTop + 1);
    g.setColor(Browser.colors[18]);
    g.drawLine(thumbLeft + 1, thumbBottom - 1, thumbRight, thumbBottom - 1);
    g.drawLine(thumbRight, thumbBottom - 1, thumbRight, thumbTop + 2);
    g.setColor(Browser.colors[19]);
    g.fillRect(thumbLeft + 1, thumbTop + 2, thumbRight - thumbLeft - 1, thumbBottom - thumbTop - 3);
    g.setColor(Browser.colors[20]);
    g.drawLine(thumbRight - 1, thumbTop + 3, thumbRight - 1, thumbBottom - 2);
    
    g.setColor(savedColor);
    // Kept for pointer handling, which finds the thumb from these values.
    this.thumbHeight = i3;
    this.thumbOffset = i4;
  }
  else
  {
    this.scrollbarShown = false;
  }
}

/**
 * Paints one line by reading its element codes. focusPass marks the focus passes;
 * framePass draws the frame and not the text.
 */
private void paintLine(Graphics g, int line, int x, int y, boolean focusPass, boolean framePass)
{
  if ((this.currentPage == null) || (this.currentPage.data == null) || (this.currentPage.lineOffsets == null)) return;
  // A tooltip task for another element is cancelled and the marquee turned off.
  if ((this.canvas.tooltipTask != null) && (this.canvas.tooltipTask.focusIndex != this.focusIndex))
  {
    this.canvas.tooltipTask.cancel();
    this.canvas.tooltipTask = null;
    this.canvas.tooltipPending = false;
    this.canvas.marqueeEnabled = false;
  }
  int lineX = x;
  TextStyle localTextStyle = null;
  // pos starts at the line's first byte; each pass reads one code character and its operands,
  // until the next line's offset.
  int pos = this.currentPage.lineOffsets[line];
  // Only the first pass paints the background, and not on popups.
  if ((!focusPass) && (!this.currentPage.isPopup)) paintRect(16777215, g, x, y, line);
  // m is the running x position, starting after the margin and the line's indent.
  int m = x + (this.marginLeft + this.currentPage.lineIndents[line]);
  boolean truncate = false;
  boolean truncated = false;
  do {
    char c = (char)this.currentPage.data[pos];
    pos++;
    int i3 = pos;
    // inLink is true while pos lies between the focused link's start and end.
    if ((this.focusedLinkIndex >= 0) && (this.focusedLinkIndex < this.currentPage.linkStarts.length) && (i3 >= this.currentPage.linkStarts[this.focusedLinkIndex]) && (i3 <= this.currentPage.linkEnds[this.focusedLinkIndex]))
    {
      this.inFocusedLink = true;
      this.inLink = true;
    }
    else
    {
      this.inLink = false;
    }
    switch (c)
    {
    case '\f': 
      // Four operand bytes are skipped.
      pos += 4;
      break;
    case '%': 
    case 'c': 
    case 'i': 
    case 'p': 
    case 'r': 
    case 's': 
    case 'u': 
    case 'x': 
    {
      // Controls carry a 2-byte control index; hidden controls are neither painted nor hit.
      short s = Browser.readShort(this.currentPage.data, pos);
      pos += 2;
      Link localLink = this.currentPage.controls[s];
      if (c == '%') m += 2;
      if (!Browser.isHiddenControl(localLink.name))
      {
        if (focusPass)
        {
          if ((this.inLink) && (framePass)) {
            // In the frame pass an image control defers its frame to the image that follows.
            if (c == 'i') {
              this.imageFocusPending = true;
            } else {
              Browser.drawFocusRect(g, m + 2, y + 2 + localLink.offsetY, localLink.getWidth(true) - 4, localLink.getHeight() - 4, 0);
            }
          }
        }
        else {
          localLink.paint(g, m, y, this.currentPage.lineHeights[line]);
        }
        // The link's start goes on the stack so addHitArea can name it as the target; an image
        // control leaves it there for the image to pop.
        this.focusStack[(++this.focusDepth)] = this.currentPage.linkStarts[localLink.linkIndex];
        if (c == 'i')
        {
          // the image that follows carries the hit area of this control
          this.activeLink = localLink;
          break;
        }
        addHitArea(m, y, localLink.getWidth(false), localLink.getHeight(), focusPass);
        this.focusDepth -= 1;
        m += localLink.getWidth(false);
        this.inLink = false;
      }
      break;
    }
    case 'B': 
      // Underline follows whether the link being drawn is the focused one.
      this.underline = this.inLink;
      break;
    case 'D': 
      if ((!focusPass) && (!this.currentPage.isPopup)) {
        // A 2-byte color fills the line from the page's left edge.
        paintRect(Browser.toColor(Browser.readShort(this.currentPage.data, pos)), g, this.originX, y, line);
      }
      pos += 2;
      break;
    case 'E': 
      // At a link's end, a focused 'L' link with a running tooltip task draws its URL as marquee
      // text.
      if ((this.inLink) && (!this.inAnchor) && (this.canvas.marqueeEnabled) && (!this.canvas.menuShown) && (!this.canvas.menuFromKey) && (this.currentPage.elementType(this.focusIndex) == 76) && (this.canvas.tooltipTask != null) && (this.canvas.tooltipTask.focusIndex == this.focusIndex))
      {
        try
        {
          this.canvas.marqueeDrawn = true;
          int availWidth = AppCommands.screenWidth() - 6;
          if (this.scrollbarShown) availWidth -= Browser.scrollbarWidth;
          if (((truncated) && (this.currentPage.isList)) || (!this.currentPage.isList) || (this.currentPage.isBookmarks) || (this.currentPage.isSavedPages)) {
            Browser.drawLinkText(g, 2, y, availWidth, line, this.currentPage.isSavedPages ? Browser.focusedUrl : Browser.plainUrl(Browser.focusedUrl, false), this.selectionTop, this.underline);
          }
          truncated = false;
          this.selectionTop = -1;
        }
        catch (Throwable localThrowable2) {}
      }
      // Closes the link: the stack is popped, never below -1.
      this.inAnchor = false;
      this.inLink = false;
      this.focusDepth -= 1;
      if (this.focusDepth < -1) this.focusDepth = -1;
      break;
    case 'F': 
      // A length-prefixed block is skipped: two length bytes, its contents and one more byte.
      pos += Browser.readShort(this.currentPage.data, pos) + 2 + 1;
      break;
    case 'I': 
    case 'K': 
    {
      pos += 4;
      // Image elements hold four skipped bytes, an image id and a flag byte; 'I' also holds
      // embedded data, skipped with an int or short length depending on compactImages.
      short s = Browser.readShort(this.currentPage.data, pos);
      pos += 2;
      byte flags = this.currentPage.data[pos];
      pos++;
      if (c == 'I')
      {
        short s1 = Browser.readShort(this.currentPage.data, pos);
        pos += 2;
        int i9 = pos + s1;
        if (!this.currentPage.compactImages) {
          int i11 = Browser.readInt(this.currentPage.data, i9);
          i9 += 4;
          pos = i9 + i11;
        }
        else {
          short s2 = Browser.readShort(this.currentPage.data, i9);
          i9 += 2;
          pos = i9 + s2;
        }
      }
      Image localImage;
      if ((localImage = this.currentPage.getImage(s)) != null)
      {
        // Bit 0x1 centers the image in the content width; bit 0x2 pulls it back into the margin.
        if ((flags & 0x1) != 0) m = lineX + (this.contentWidth - localImage.getWidth() >> 1);
        else if ((flags & 0x2) != 0) m -= this.marginLeft;

        // Bit 0x4 draws the image only outside the focused link, else bit 0x8 only inside it; with
        // neither it is always drawn.
        if ((flags & 0x4) == 0 ? ((flags & 0x8) == 0) || (this.inLink) : !this.inLink)
        {
          if ((flags & 0x10) != 0) m = lineX + this.width - localImage.getWidth();
          else if ((flags & 0x20) != 0) m = lineX + this.marginLeft;
          else if ((flags & 0x40) != 0) m = this.originX + this.width - localImage.getWidth();
          else if ((flags & 0x80) != 0) m = this.originX + 2;
          int savedY = y;
          int imageY = y + (this.currentPage.lineHeights[line] - localImage.getHeight() >> 1);
          // The focus pass draws the frame and tooltip; the first pass draws the image, top-left
          // anchored (20).
          if ((focusPass) && (!this.currentPage.isList))
          {
            if (((this.inLink) && (framePass)) || ((framePass) && (this.imageFocusPending)))
            {
              Browser.focusedImageId = s;
              Browser.drawFocusRect(g, m - 1, imageY - 1, localImage.getWidth() + 2, localImage.getHeight() + 2, getSelectionFlag());
              this.imageFocusPending = false;
              if (!this.currentPage.compactImages)
              {
                // Focusing a type 90 image schedules task 13 after 2500 ms; once it is pending a
                // two-line box with label string 130 and the link's URL part is drawn at the
                // image's lower right.
                if ((this.canvas.tooltipTask == null) && (this.currentPage.elementType(this.focusIndex) == 90))
                {
                  this.canvas.tooltipTask = new ProgressTask(13);
                  this.canvas.tooltipTask.focusIndex = this.focusIndex;
                  this.canvas.tooltipPending = true;
                  this.canvas.tooltipTimer.schedule(this.canvas.tooltipTask, 2500L);
                }
                if ((this.canvas.tooltipPending) && (!this.canvas.menuShown) && (this.currentPage.elementType(this.focusIndex) == 90))
                {
                  try
                  {
                    // two-line tooltip in the image's lower right corner
                    String label = Browser.getString(130);
                    String linkData = this.currentPage.getLinkUrl(this.focusIndex);
                    String linkUrl = linkData.substring(0, linkData.indexOf(0));
                    int boxWidth = Browser.stringWidth(AppCommands.smallFont, label, true);
                    int urlWidth;
                    if ((urlWidth = Browser.stringWidth(AppCommands.smallFont, linkUrl, true)) > boxWidth) boxWidth = urlWidth;
                    int boxX = m + localImage.getWidth() - boxWidth;
                    int boxY = imageY + localImage.getHeight() - (Browser.fontHeight(AppCommands.smallFont, true) << 1);
                    int centerX = boxX + m + localImage.getWidth() >> 1;
                    int oldColor = g.getColor();
                    int backColor = Browser.colors[35];
                    int textColor = Browser.colors[36];
                    // Equal tooltip colors fall back to black text on white.
                    if (backColor == textColor)
                    {
                      backColor = 16777215;
                      textColor = 0;
                    }
                    g.setColor(backColor);
                    g.fillRect(boxX, boxY, boxWidth + 1, (Browser.fontHeight(AppCommands.smallFont, true) << 1) + 1);
                    g.setColor(textColor);
                    Browser.drawText(g, AppCommands.smallFont, label, centerX, boxY, 17, 11277844, true);

                    Browser.drawText(g, AppCommands.smallFont, linkUrl, centerX, boxY + Browser.fontHeight(AppCommands.smallFont, true), 17, 11277844, true);

                    g.setColor(oldColor);
                  }
                  catch (Throwable localThrowable3) {}
                }
              }
              this.selectionTop = imageY;
            }
          }
          else if (localImage != null)
          {
            g.drawImage(localImage, m, imageY, 20);
          }
          // An image inside a control takes the control's size as its hit area and pops the
          // control off the stack.
          if (this.activeLink != null)
          {
            this.inLink = false;
            addHitArea(m, imageY, this.activeLink.getWidth(false), this.activeLink.getHeight(), focusPass);

            this.focusDepth -= 1;
            this.activeLink = null;
          }
          else if (!this.currentPage.isList)
          {
            addHitArea(m, imageY, localImage.getWidth(), localImage.getHeight(), focusPass);

          }
          m += localImage.getWidth();
          y = savedY;
        }
      }
      break;
    }
    case 'J': 
    {
      short boxWidth = Browser.readShort(this.currentPage.data, pos);
      pos += 2;
      short boxHeight = Browser.readShort(this.currentPage.data, pos);
      pos += 2;
      // A box larger than 38 px in either dimension is centered in the content width.
      if ((boxWidth > 38) || (boxHeight > 38)) m = lineX + (this.contentWidth - boxWidth >> 1);
      if (((!this.canvas.marqueeDrawn) && (this.inLink)) || (!this.inLink))
      {
        g.setColor(Browser.colors[25]);
        g.drawRect(m, y, boxWidth - 1, boxHeight - 1);
      }
      // In the frame pass the focus frame goes around the box.
      if ((focusPass) && (!this.currentPage.isList) && (((this.inLink) && (framePass)) || ((framePass) && (this.imageFocusPending))))
      {
        Browser.drawFocusRect(g, m - 1, y - 1, boxWidth + 2, boxHeight + 2, getSelectionFlag());
        this.imageFocusPending = false;
        this.selectionTop = y;
      }
      if (this.activeLink != null)
      {
        this.inLink = false;
        addHitArea(m, y, this.activeLink.getWidth(false), this.activeLink.getHeight(), focusPass);

        this.focusDepth -= 1;
        this.activeLink = null;
      }
      else if (!this.currentPage.isList)
      {
        addHitArea(m, y, boxWidth, boxHeight, focusPass);
      }
      m += boxWidth;
      break;
    }
    case 'P': 
      // 'P' also marks an anchor and then runs the link-start code below.
      this.inAnchor = true;
    case 'L': 
    case 'W': 
    case 'Z': 
    case '^': 
    case 'm': 
      this.underline = false;
      // The offset of the code byte itself goes on the stack.
      this.focusStack[(++this.focusDepth)] = (pos - 1);
      if (this.currentPage.isList)
      {
        // List rows are hit and highlighted across the whole width; popups get a bar, other lists
        // the focus color.
        addHitArea(m - this.marginLeft, y, this.width, this.currentPage.lineHeights[line], focusPass);

        if (this.inLink)
        {
          if (this.currentPage.isPopup)
          {
            int barX = m - this.marginLeft;
            int n = this.width;
            if (this.scrollbarShown) n -= Browser.scrollbarWidth;
            Browser.drawBar(g, barX, y, n, this.currentPage.lineHeights[line], Browser.colors[7], Browser.colors[8]);

          }
          else
          {
            paintRect(this.currentPage.focusColor, g, m - this.marginLeft, y, line);
          }
          this.selectionTop = y;
        }
      }
      // The link's length-prefixed payload is skipped.
      pos += (Browser.readShort(this.currentPage.data, pos) + 2);
      break;
    case 'O': 
      pos += 2;
      break;
    case 'R': 
    {
      int color = Browser.toColor(Browser.readShort(this.currentPage.data, pos));
      pos += 2;
      g.setColor(color);
      // The rule spans the page, leaving 2 px on the left, 3 px on the right and the scrollbar.
      g.drawLine(this.originX + 2, y + 1, (this.scrollbarShown ? this.width - Browser.scrollbarWidth : this.width) + this.originX - 3, y + 1);
      break;
    }
    case 'U': 
      // 'U' marks the text for truncation and continues as 'T'.
      truncate = true;
    case 'T': 
    {
      // A width byte, then a byte count and the encoded text; width 255 means it is measured here.
      int n = this.currentPage.data[pos] & 0xFF;
      pos++;
      short byteCount = Browser.readShort(this.currentPage.data, pos);
      pos += 2;
      int charCount = Browser.decodeChars(this.currentPage.data, pos, byteCount, charBuf, 0);
      pos += byteCount;
      if ((localTextStyle != null) && (localTextStyle.font != null))
      {
        g.setFont(localTextStyle.font);
        g.setColor(localTextStyle.color);
        short textHeight = Browser.fontHeight(localTextStyle.font, this.currentPage.systemFont);
        if (n >= 255) n = Browser.charsWidth(localTextStyle.font, charBuf, 0, charCount, this.currentPage.systemFont);
        if (truncate)
        {
          // shorten the text and end it with "..." until it fits
          truncate = false;
          // Replaces characters with "..." until the text fits in the view, before the scrollbar
          // when one is shown. Text of fewer than three characters would index outside the buffer.
          while (Browser.charsWidth(localTextStyle.font, charBuf, 0, charCount, this.currentPage.systemFont) >= this.originX + (this.scrollbarShown ? this.width - Browser.scrollbarWidth : this.width) - m)
          {
            charCount--;
            charBuf[(charCount - 1)] = '.';
            charBuf[(charCount - 2)] = '.';
            charBuf[(charCount - 3)] = '.';
            truncated = true;
          }
        }
        int savedY = y;
        int textY = y + (this.currentPage.lineHeights[line] - textHeight >> 1);
        // Plain text is drawn in the first pass and focused link text in the text pass; list pages
        // draw it in both.
        if (((focusPass == this.inLink) && (!framePass)) || (this.currentPage.isList))
        {
          int savedColor = this.currentBgColor;
          if (this.inLink)
          {
            if (!this.currentPage.isList)
            {
              // Type 80 gets highlight color 11; other focused links get color 10 and record their
              // top.
              if (this.currentPage.elementType(this.focusIndex) == 80)
              {
                this.currentBgColor = Browser.colors[11];
                g.setColor(this.currentBgColor);
                g.fillRect(m - 1, textY, n + 2, textHeight);
                g.setColor(Browser.colors[12]);
              }
              else
              {
                this.currentBgColor = Browser.colors[10];
                g.setColor(this.currentBgColor);
                g.fillRect(m - 1, textY, n + 2, textHeight);
                g.setColor(Browser.colors[12]);
                this.selectionTop = textY;
              }
            }
            else
            {
              g.setColor(this.currentPage.focusTextColor);
            }
          }
          // A custom font draws character by character over the current background; otherwise the
          // text is drawn at once with the baseline offset.
          if ((Browser.customFont) && (!this.currentPage.systemFont))
          {
            GlyphRenderer localGlyphRenderer = Browser.glyphRenderer(localTextStyle.font);
            localGlyphRenderer.setColors(g.getColor(), this.currentBgColor);
            int glyphX = m;
            for (int i = 0; i < charCount; i++)
              glyphX += localGlyphRenderer.drawChar(g, charBuf[i], glyphX, textY);
          }
          else if (Browser.drawStringMode)
          {
            g.drawString(new String(charBuf, 0, charCount), m, textY + Browser.textBaselineOffset, 20);

          }
          else
          {
            g.drawChars(charBuf, 0, charCount, m, textY + Browser.textBaselineOffset, 20);
          }
          if (this.inLink) this.currentBgColor = savedColor;
        }
        // Hit areas for text only off list pages, whose rows are hit as a whole.
        if (!this.currentPage.isList) addHitArea(m, textY, n, textHeight, focusPass);
        m += n;
        y = savedY;
      }
      break;
    }
    case 'Y': 
    {
      int n = this.currentPage.data[pos] & 0xFF;
      // Picks the text style by a one-byte index; 'y' uses a 2-byte index.
      localTextStyle = this.currentPage.styles[n];
      pos++;
      break;
    }
    case 'h': 
      pos += 2;
      break;
    case 'y': 
    {
      short s = Browser.readShort(this.currentPage.data, pos);
      localTextStyle = this.currentPage.styles[s];
      pos += 2;
      break;
    }
    case 'z': 
      // Advances the x position by a 2-byte amount.
      m += Browser.readShort(this.currentPage.data, pos);
      pos += 2;
      break;
    default: 
      break;
    }
  } while ((this.currentPage != null) && (this.currentPage.lineOffsets != null) && (pos < this.currentPage.lineOffsets[(line + 1)]));
}

private void paintRect(int color, Graphics g, int x, int y, int line)
{
  int i = this.width;
  if (this.scrollbarShown) i -= Browser.scrollbarWidth;
  // Filled to the line's height or the clip bottom, whichever is nearer, left of any scrollbar.
  int rectHeight = Browser.min(this.currentPage.lineHeights[line], g.getClipY() + g.getClipHeight() - y);

  // Remembered as the background the glyph renderer draws on.
  this.currentBgColor = color;
  g.setColor(color);
  g.fillRect(x, y, i, rectHeight);
}

private void addHitArea(int x, int y, int areaWidth, int areaHeight, boolean focusPass)
{
  // find the innermost enclosing link, skipping nested elements of type 80 and 90
  int i = this.focusDepth;
  while ((i > 0) && ((this.currentPage.elementType(this.focusStack[i]) == 80) || (this.currentPage.elementType(this.focusStack[i]) == 90))) {
    i--;
  }
  // An empty stack (-1) adds nothing; the bottom stack entry is used even if it is type 80 or 90.
  int j = i < 0 ? -1 : this.focusStack[i];
  // Hit areas come only from the first pass and only on canvases with pointer events.
  if ((j != -1) && (!focusPass) && (this.canvas.hasPointerEvents())) {
    this.hitAreas.addElement(new HitArea(x, y, areaWidth, areaHeight, j));
  }
}

/**
 * Always stops the old timer. When enabled, a new one fires every autoScrollSeconds seconds.
 */
public final void setAutoScroll(boolean enable)
{
  this.autoScrolling = enable;
  if (this.scrollTask != null)
  {
    this.scrollTask.cancel();
    this.scrollTask = null;
  }
  if (this.scrollTimer != null)
  {
    this.scrollTimer.cancel();
    this.scrollTimer = null;
  }
  if (this.autoScrolling)
  {
    this.scrollTask = new ProgressTask(16);
    this.scrollTimer = new Timer();
    // Task 16 runs at once and then every autoScrollSeconds * 1000 ms.
    this.scrollTimer.scheduleAtFixedRate(this.scrollTask, 0L, this.autoScrollSeconds * 1000);
  }
}

public final void setHeight(int newHeight)
{
  if (newHeight != this.height)
  {
    this.height = newHeight;
    // With height 320 and a 16 px font the steps are 40, 80 and 300; an unchanged height changes
    // nothing.
    this.fastScrollStep = (this.height >> 3);
    this.focusStep = (this.height >> 2);
    this.pageScrollStep = (this.height - Browser.fontHeight(AppCommands.defaultFont, false) - 4);
    this.needsRepaint = true;
  }
}

/**
 * Aborts the pending and current loads. With showTimeout, shows a timeout error only if something
 * was stopped.
 */
public final void stopLoading(boolean showTimeout)
{
  boolean stopped = false;
  // A pending document is aborted and dropped unless in state 8; the current one is aborted unless
  // in state 8 or 0.
  if ((this.pendingPage != null) && (this.pendingPage.state != 8))
  {
    this.pendingPage.abort();
    this.pendingPage = null;
    stopped = true;
  }
  if ((this.currentPage != null) && (this.currentPage.state != 8) && (this.currentPage.state != 0))
  {
    this.currentPage.abort();
    stopped = true;
  }
  if (this.canvas != null)
  {
    // Timeout tracking ends here only when a canvas is present.
    this.timeoutStart = -1L;
    if ((showTimeout) && (stopped))
    {
      if (Browser.errorDialogMode) {
        this.canvas.showAlert(null, new StringBuffer().append(Browser.formatString(102, Browser.timeoutInfo)).append(" (Error: t").append(120).append(')').toString(), null, 0);
      }
      else
      {
        this.canvas.showError(new StringBuffer().append(Browser.formatString(109, new StringBuffer().append(Browser.getString(37)).append(" > ").append(Browser.getString(36)).append(" > ").append(Browser.getString(63)).toString())).append(" (Error: t").append(120).append(')').toString());
      }
    }
    this.canvas.updateStatus();
  }
}

/**
 * Mode of a page that shows a transfer: 0 none, 1 details, 2 running.
 */
public int mode;

/**
 * Shows a text page of its own (17462, written by Browser.pageStream): the title and the text, as
 * the downloader's details use it.
 */
public final void setContent(String pageTitle, boolean paramBoolean1, boolean paramBoolean2, String subHeader, String text)
{
  // The title and text are kept on the page, then page 17462 is loaded to show them.
  this.title = pageTitle;
  this.statusText = text;
  loadByCode(17462);
}

/**
 * Closes the page shown for a transfer and returns to the earlier page.
 */
public final void close(boolean paramBoolean)
{
  // mode returns to 0 before stepping back to the earlier page.
  this.mode = 0;
  goBack(false);
}

public int scrollStep = 0;
public int lastX = 0;
public int zoom;
public char[] textBuffer;
public String title;
public String baseUrl = "";
public int frameCount;
public Vector listeners;
public int lineCount;
public int linkCount;
public boolean visible;
public boolean loaded;
public boolean selectable;
public boolean ready;
public boolean dirty;
public String lastUrl = "";
public String statusText = "";
public int maxScroll;
public int minScroll;
public boolean historyMode;
private AppCommands canvas;
public boolean needsRepaint;
public boolean autoScrolling;
public int autoScrollSeconds;
private ProgressTask scrollTask;
private Timer scrollTimer;
/**
 * Start of the running timeout; -1 while none is counted.
 */
public long timeoutStart = -1L;
/**
 * Byte offset of the focused element in currentPage.data; -1 means take the first visible link on
 * the next paint, -2 means nothing focused.
 */
public int focusIndex;
private int pageScrollStep;
private int focusStep;
private int fastScrollStep;
public long lastEventTime;
public DumpWriter currentPage;
public int previousFocus;
public Hashtable attributes;
public String[] headers;
public int lineIndex;
public boolean linkPending = false;
public int selectedIndex = -1;
public int depth;
public boolean isSubframe;
public Vector pendingLinks;
/**
 * Each element is a byte array: focus short, scroll short, URL length short, then the encoded URL.
 */
public Vector history;
public int historyIndex;
/**
 * Target slot chosen by goBack and goForward; updateHistory moves historyIndex to it when it
 * differs.
 */
public int lastHistoryIndex;
public boolean skipHistory;
/**
 * Offset and link number to restore after a load; pendingFocus -2 means keep the current focus.
 */
public int pendingScroll;
public int pendingFocus;
public int scrollY;
private boolean inLink;
public boolean inFocusedLink;
public boolean repaintAll;
/**
 * Offsets of the links open at the current paint position; focusDepth indexes its top, -1 when
 * empty.
 */
private int[] focusStack;
private int focusDepth;
private Vector hitAreas;
private int thumbHeight;
private int thumbOffset;
private long lastDragTime;
/**
 * Press position on the scrollbar track, -1 when none.
 */
public int dragStart;
public boolean scrollbarShown;
public DumpWriter pendingPage;
public boolean scrollChanged;
/**
 * Line number to scroll to once paint runs; used only when above 1.
 */
public int pendingLink;
/**
 * 0 none, 1 and 2 anchor line, 3 restore pendingScroll, as handled in paint.
 */
public int scrollMode;
public int contentWidth;
public int marginLeft;
public int marginTop;
public int width;
public int height;
public int originX;
public int originY;
private int currentBgColor;
private Link activeLink;
public int focusedLinkIndex;
private boolean imageFocusPending;
private boolean draggingScrollbar;
private static char[] charBuf;
private int dragY;
public Object[] pageData;
public boolean needsLayout;
/**
 * Scroll and focus of the last paint that ran past the view bottom.
 */
private int layoutScroll;
private int layoutFocus;
public boolean navigating;
public boolean useCache;
public boolean enabled;
private int selectionTop = -1;
private boolean underline;
private boolean inAnchor;
private Timer pageTimer;
public boolean isReadOnly;
public boolean isLocalOnly;
/**
 * Page code for goBack to return to; 0 means none.
 */
private int returnPageCode;
public int fontCount;
public boolean hidden;
public int fontMode = 2;
public BrowserPage parentPage;
}
