/*
 * Keeps an index of saved pages, each entry a row of file path, URL, original URL and last-access
 * time, which is written as a count followed by those four fields per row. Beside it, a bounded
 * list of recent pages holds each page's arguments, controls and four session positions under the
 * same file path. run must open the store and create both lists before any other method is used.
 * Page files are written and read through the shared store, whose path is set before each access.
 * cachePage then evicts the entries with the oldest access times while the store directory is over
 * maxSizeKb.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
* Page cache. Manages a database of saved cache entries.
*/
public final class Assets implements Runnable {

	/** Prefix prepended to every store path. */
	public static String keyPrefix="";

	/** Action to run once initialization has finished (1, 2 or 3), or 0.
	 * @see #run() */
	public static int pendingAction;
	
	/** Initialization state
	 * @see #run() */
	private int state=1;
	
	/** Restored entries in the database, or <b>null</b>. */
	Vector entries;
	
	/** Loaded recent pages. */
	private Vector recentPages;
	
	/** True if unsaved entry changes are pending. */
	private boolean dirty;
	
	
	/**
	 * Limit in kilobytes, compared against the store directory size shifted right by ten bits.
	 */
	public static int maxSizeKb=100;
	
	/**
	 * Shared by every method; each one sets path before touching a file, so a call made between
	 * setting path and using it would redirect the access.
	 */
	private FileStore store;
	

	public int loadCount;

	
	/**
	 * Kept equal to whether bookmarks is non-empty by toggleBookmark and clearBookmarks.
	 */
	public boolean hasBookmarks;
	
	public Vector bookmarks=new Vector();

	/** State of the saved-pages list page. */
	public Vector selection=new Vector();
	/**
	 * loaded is set by load even when reading fails.
	 */
	public boolean modified, editing, loaded;
	public AppCommands viewer;
	
	/** Create a cache and register it with the application. */
	public Assets() {
		App.track(this);
	}
	
	/** Restore from permanent storage. */
	synchronized void load() {
		// Rows are appended to entries, so run or clear must have created the list first; any read
		// error keeps the rows read so far and stops.
		loaded=true;
		try {

			store.path=keyPrefix+"dcache4.url";
			byte[] bytes=store.readBytes();
			ByteArrayInputStream in=new ByteArrayInputStream(bytes);
			DataInputStream din=new DataInputStream(in);
			int count=din.readInt();
			for(int i=0;i<count;i++) {
				Object[] row=new Object[4];
				row[0]=din.readUTF();
				row[1]=din.readUTF();
				row[2]=din.readUTF();
				// Row layout is path, URL, original URL and access time, the order save writes and
				// findEntryByKeys reads.
				row[3]=new Long(din.readLong());
				entries.addElement(row);
			}
			din.close();
			in.close();
			
		} catch (Throwable t) {
		}
	}
	
	

	
	/** Save entry table. Returns true on success. */
	public final synchronized boolean save() {
		try {
			
				// Writes the whole table to one record, so this cost grows with the entry count;
				// dirty stays set if anything throws.
				store.path=keyPrefix+"dcache4.url";
				ByteArrayOutputStream out=new ByteArrayOutputStream();
				DataOutputStream dout=new DataOutputStream(out);
				
				int count=entries.size();
				dout.writeInt(count);

				String key,url,originalUrl;
				Long time;
				Object[] row;
				for(int i=0;i<count;i++) {
					row=(Object[]) entries.elementAt(i);
					
					key=(String)row[0];
					url=(String)row[1];
					originalUrl=(String)row[2];
					time=(Long)row[3];
					
					dout.writeUTF(App.safe(key));
					dout.writeUTF(App.safe(url));
					dout.writeUTF(App.safe(originalUrl));
					dout.writeLong(time.longValue());					
				}

				store.writeBytes(out.toByteArray());

				dout.close();
				out.close();
				
				dirty=false;
				
				return true;
		
		} catch (Throwable t) {
		}
		return false;
	}
	
	
	/** True if entry changes are pending  */
	public final boolean isDirty() {
		return dirty;
	}

	
	/** Access the entries. */
	public final Vector getEntries() {
		return entries;
	}

	

	
	/** Remember a page's state in the recent-page list. */
	public final boolean storePage(DumpWriter buf) {
		try { 
			// The key is the cache file path of a matching index entry, or null when the page has
			// no saved file.
			String key=findKey(buf.getFullUrl(false),buf.getOriginalUrl());
			Object[] data=new Object[] {
				key, buf.args, buf.controls,
				new int[] { 
					buf.session.posA,buf.session.posB, 
					buf.session.posC, buf.session.posD, 
				} 
			};
			int index=-1;
			for(int i=0;i<recentPages.size();i++) {
				if(((Object[])recentPages.elementAt(i))[0].equals(key)) {
					// index is set inside the call, which is what stops the eviction and append
					// below.
					recentPages.setElementAt(data,index=i);
					break;
				}
			}
			while(index==-1&&key!=null&&recentPages.size()>=App.maxEntries) recentPages.removeElement(recentPages.firstElement());
			// A page without a cache file has no key to keep its state under.
			if(index==-1&&key!=null) recentPages.addElement(data);
			return true;
		} catch (Exception t) {
		}
		return false;
	}

	/** Put a page in the long-term cache, evicting old pages while the
	 * store is over its size limit. */
	public final boolean cachePage(DumpWriter buf) {
		try {
			String url=buf.getFullUrl(false);
			String key=buf.getOriginalUrl();
			// An existing entry reuses its file; only a new page gets a new name and an index row.
			String oldKey=findKey(url,key);
			boolean ok;
			if(oldKey!=null) {
				ok=writePage(buf,oldKey);
			} else {
				StringBuffer sb=new StringBuffer();
				int rowId=0;
				StringBuffer label=new StringBuffer();
				// pick the first unused name of the form oprXXXX.omc
				do {
					label.setLength(0);
					// Zero-padding then cutting to the last four characters gives fixed-width
					// names: rowId 10 gives "000a" and "opr000a.omc", and 0x1234 gives "0001234"
					// cut to "1234".
					label.append("000").append(Integer.toHexString((rowId)).toLowerCase());
					label=label.delete(0,label.length()-4);
					sb.setLength(0);
					sb.append("opr").append(label).append(".omc");
				} while(findEntry(sb.toString())!=null&&++rowId<0xffff);
				String path=sb.toString();
				writePage(buf,path);
				oldKey=key;
				// The row stores the page URL as its first key and the original URL as its second.
				key=url;

				Object[] row=new Object[4];
				row[0]=path;
				row[1]=key;
				row[2]=oldKey;
				row[3]=new Long(System.currentTimeMillis());			
				entries.addElement(row);
				
				ok=save();
			}
			do {
				store.path=keyPrefix;
			} while((store.getDirectorySize()>>10)>maxSizeKb&&evictOldest());
			return ok;
			
		} catch (Exception t) {
		}
		return false;
	}
	
	/** Return a saved page if available. */
	public final CachedPage getPage(String key,String key2) {
		try {
			return readPage(findEntryByKeys(key,key2));
		} catch (Exception t) {
			return null;
		}
	}

	/** Return a saved page if available. */
	public final CachedPage getPageByIndex(int i) {
		if(i>=0&&entries!=null&&i<entries.size()) {
			Object[] row=(Object[])entries.elementAt(i);
			// Looks up by the row's two URLs, which refreshes that row's access time.
			return getPage((String)row[1],(String)row[2]);
		} else {
			return null;
		}
		
	}

	/** Remove a page. */
	public final boolean removePage(String key,String key2,boolean andRecord) {
		boolean changed=false;
		Object[] row;
		if((row=findEntryByKeys(key,key2))!=null) {
			if(entries.removeElement(row)) {
				// The table is saved only when the stored file was deleted; otherwise changed
				// stays false unless a recent-page row is removed below.
				if(deleteStored((String)row[0])) changed=save();
			}
			for(int i=0;i<recentPages.size();i++) {
				if(((String)((Object[])recentPages.elementAt(i))[0]).equals(row[0])) {
					recentPages.removeElementAt(i);
					changed=true;
				}
			}
		}
		return changed;						
	}
	



	/** Create a file. */
	private synchronized boolean writePage(DumpWriter buf,String fileName) throws IOException {
		
			store.path=keyPrefix+fileName;
			// An unfinished page never overwrites a file that already exists, but its recent-page
			// state is still refreshed below.
			if(buf.isFinished()||!store.exists()) {
				ByteArrayOutputStream out=new ByteArrayOutputStream();
				DataOutputStream dout=new DataOutputStream(out);
				
				// Falls back to the second argument as the label, so args must hold at least two
				// slots here.
				if(buf.label==null||buf.label.length()==0) buf.label=(String)buf.args[1];
				byte[] bytes;
				char[] chars=buf.label.toCharArray();
				// The first call, with a null target, supplies the byte count used to size the
				// array that the second call fills.
				bytes=new byte[Browser.encodeChars(chars,0,chars.length,null,0,true)];
				Browser.encodeChars(chars,0,chars.length,bytes,0,false);
				dout.writeShort(bytes.length);
				dout.write(bytes);
		
				// The literal "null" marks an absent name; readPage turns it back into null, so a
				// real name spelled "null" would be lost.
				dout.writeUTF((buf.anchorName==null?"null":buf.anchorName));
				dout.writeUTF((buf.lastName==null?"null":buf.lastName));
				
				dout.writeInt(buf.buffer.size());
				dout.write(buf.buffer.toByteArray(),0,buf.buffer.size());
				
				store.writeBytes(out.toByteArray());
				dout.close();
				out.close();
			}			

			Object[] row=new Object[] {
				fileName, buf.args, buf.controls,
				new int[] { 
					buf.session.posA,
					buf.session.posB, 
					buf.session.posC, 
					buf.session.posD, 
				} 
			};
			// Any earlier state for this file is removed so the new row goes to the end as the
			// newest.
			for(int j=0;j<recentPages.size();j++) {
				if(((Object[])recentPages.elementAt(j))[0].equals(fileName)) {
					recentPages.removeElementAt(j);
					break;
				}
			}
			while(recentPages.size()>=App.maxEntries) {
				recentPages.removeElement(recentPages.firstElement());
			}
			recentPages.addElement(row);				
		
			return true;
	}

	
	/** Load a file. */
	private synchronized CachedPage readPage(Object[] row) throws IOException {
		if(row==null) return null;
		String fileName=(String)row[0];
		store.path=keyPrefix+fileName;
		DataInputStream dis;
		dis=new DataInputStream(store.openInputStream());
		CachedPage page=new CachedPage();
		page.key=fileName;
		byte[] bytes;
		char[] chars;
		int len;
		// The label length is stored as a short; the char array is sized by the byte count and
		// decodeChars returns how many chars to keep.
		bytes=new byte[(len=dis.readShort())];
		dis.readFully(bytes);
		chars=new char[len];
		page.label=new String(chars,0,Browser.decodeChars(bytes,0,bytes.length,chars,0));

		page.anchorName=dis.readUTF();
		if("null".equals(page.anchorName)) page.anchorName=null;
		
		page.lastName=dis.readUTF();
		if("null".equals(page.lastName)) page.lastName=null;
		
		bytes=new byte[dis.readInt()];
		dis.readFully(bytes);
		page.buffer.write(bytes);
		dis.close();
		store.disconnect();
		
		int recent=-1;
		int max=recentPages.size();
		// Saved state from the recent list overrides the defaults built below.
		for(int i=0;i<max;i++) {
			Object[] cache=(Object[])recentPages.elementAt(i);
			if(!cache[0].equals(fileName)) continue;
			recent=i;
			page.args=(Object[])cache[1];
			page.links=(Link[])cache[2];
			int[] coords=(int[]) cache[3];
			page.offsetX=coords[0];
			page.offsetY=coords[2];
			page.offsetZ=coords[3];
			break;
		}
		if(recent==-1) {
			// Without saved state, a nine-slot argument array is rebuilt from the index row and
			// label.
			page.args=new Object[9];
			page.args[0]=row[1];
			page.args[1]=page.label;
			page.args[4]=row[2];
		}
		return page;
	}
	
	
	/** Find url entry, given an entry path (name). */
	public final Object[] findEntry(String path) {
		if(entries==null||entries.isEmpty()) return null;
		int max=entries.size();
		Object[] row;
		String s;
		for(int i=0;i<max;i++) {
			row=(Object[])entries.elementAt(i);
			if((s=(String)row[0])!=null&&s.equals(path)) return row;
		}
		return null;
	}
	


	/** Find record by its two keys, refreshing its access time. */
	private Object[] findEntryByKeys(String key,String surl) {
		if(key==null) key="";
		if(surl==null) surl="";
		// Folding applies to both the lookup keys and each row's URLs, so matches ignore whatever
		// App.fold normalizes.
		if(App.foldKeys) {
			key=App.fold(key,true);
			surl=App.fold(surl,true);
		}
		Object[] fallback=null;
		int max=entries.size();
		for(int i=0;i<max;i++) {
			Object[] row=(Object[])entries.elementAt(i);
			String url=(String)row[1];
			String originalUrl=(String)row[2];

			if(App.foldKeys) {
				url=App.fold(url,true);
				originalUrl=App.fold(originalUrl,true);
			}
			
			// An exact URL match wins at once; a row with an empty URL and a matching original URL
			// is kept only as the first fallback and the scan goes on.
			if(url.equals(key)) {
				// Each hit refreshes the access time that evictOldest ranks by and marks the table
				// unsaved.
				row[3]=new Long(System.currentTimeMillis());
				entries.setElementAt(row,i);
				dirty=true;
				return row;
			} else if(originalUrl.equals(surl)&&fallback==null&&url.length()==0) {
				row[3]=new Long(System.currentTimeMillis());
				entries.setElementAt(row,i);
				dirty=true;
				fallback=row; 
			}
		}
		return fallback;
	}
	
	
	/** Find record, return file path. */
	private String findKey(String key,String surl) {
		Object[] row=findEntryByKeys(key,surl);
		if(row!=null) return (String)row[0];
		else return null;
	}
	
	
	 
	
	/** Delete least-recently used page from storage. */
	private synchronized boolean evictOldest() {
		int max=entries.size();
		// Starting at the current time means only rows accessed strictly earlier can be chosen.
		long min=System.currentTimeMillis();
		Object[] best=null;
		for(int i=0;i<max;i++) {
			Object[] row=(Object[])entries.elementAt(i);
			if(row==null) continue;
			long time=((Long)row[3]).longValue();
			if(min>time) {min=time; best=row;}
		}
		// Removal goes by the row's two URLs, so another row with the same URL could be removed
		// instead.
		if(best!=null&&removePage((String)best[1],(String)best[2],true)) {
			return true;
		}
		return false;
	
	}
	

	/** Delete entry from storage. */
	public final synchronized boolean deleteStored(String path) {
		return store.deletePath(keyPrefix+path);
	}

	
	
	
	/** Delete all entries permanently if asked, and reload the database. */
	public final synchronized void clear(boolean destroy) throws IOException {
		if(destroy) {
			int max=entries.size();
			// Deletes the page files from last to first, then the index file itself.
			while(--max>=0) {
				Object[] row=(Object[]) entries.elementAt(max);
				String path=(String)row[0];
				deleteStored(path);
			}

			store.deletePath(keyPrefix+"dcache4.url");
		}
		
		entries.removeAllElements();
		recentPages.removeAllElements();
		// The index record is recreated when missing, so load reads an empty table after a
		// destroy.
		store.path=new StringBuffer(keyPrefix).append("dcache4.url").toString();
		if(!store.exists()) store.create();
		load();
	}

	

	/** Query the store about the given cache file. */
	public final long getStoredSize(String path) throws IOException {
		store.path=keyPrefix+path;
		return store.getFileSize();
	}
	
	
	
	/** Initialization thread function; afterwards runs the pending action. */
	public final void run() {
		try {
			switch(state) {
				case 1:
					// State 1 is the only initialization step; a null store shuts the application
					// down and throws.
					store=App.openStore(store);
					if(store==null) {
						Startup.ready=false;
						App.shutdown();
						throw new Error();
					}
					store.path=new StringBuffer(keyPrefix).append("dcache4.url").toString();
					if(!store.exists()) store.create();
					entries=new Vector(0);
					recentPages=new Vector(0);
					load();
					break;
			}
			
		} catch (Throwable t) {
		}
		// Any failure above is swallowed, so the pending action still runs and state becomes 0.
		state=0;
		switch(pendingAction) {
			case 1: { 
					App.app.display.callSerially(App.app);
					break;
			}
			case 2: {
					App.app.handle(App.pendingCommand); 
					break;
			}
			case 3:
				Browser.fileBrowser.refresh(false);
				break;
		}
		pendingAction=0;
	}

	
	
	
	public final void toggleBookmark(String path) {
		if(bookmarks.contains(path)) {
			bookmarks.removeElement(path);
		} else {
			bookmarks.addElement(path);			
		}
		hasBookmarks=!bookmarks.isEmpty();
	}
	
	public final void clearBookmarks() {
		bookmarks.removeAllElements();
		hasBookmarks=false;
	}
	
	
	/** Toggle a numbered bookmark ("n.path") for every entry. */
	public final void numberBookmarks() {
		int max=entries.size();
		StringBuffer sb=new StringBuffer(0);
		for(int i=0;i<max;i++) {
			sb.setLength(0);
			// Labels are numbered from 1, such as "1.opr0000.omc"; since toggleBookmark is used, a
			// second call removes the same labels again while the entry order is unchanged.
			sb.append(i+1).append('.').append((String)((Object[])entries.elementAt(i))[0]);
			toggleBookmark(sb.toString());
		}	
	}
	
}
