/*
 * Shows a progress screen for a transfer or a pending task. Callers feed counts through
 * updateProgress, which turns bytes into KB, a rate and a time estimate and passes the text to
 * setDetails; paintProgress later draws the stored strings and a bar from bytesTotal and bytesDone
 * on the screen's page. startTimer and stopTimer own a Timer that runs a ProgressTask every 250
 * ms. startAndWait hands this object to the task runner and, when a worker thread exists, blocks
 * until run has shown the status and notified on that thread.
 */
import java.util.Timer;

import javax.microedition.lcdui.Graphics;

public final class TransferProgress implements Runnable
{
    
    /**
     * Set from the starting flag of setDetails; while true, paintProgress leaves out the footer
     * line.
     */
    private boolean hideFooter;
    
    /**
     * A non-zero startTime makes paintProgress draw an elapsed-time line; bytesTotal and bytesDone
     * are the bar's range and position.
     */
    public long startTime,bytesDone,bytesTotal;
    
    private ProgressTask timerTask;

    private Timer timer;
    /**
     * Picks the alternate settings title, drops the footer and selects page 61456 instead of 17456
     * in sendAction.
     */
    public boolean compact;
    public BrowserPage screen;
    private StringBuffer textBuffer;
    private Thread worker;
    private String percentText;
    private String statusMessage;
    private String statusHeading;
    private String line1;
    private String line2;
    private String header;
    private String footer;
    String detailText;
    private String hint;
    
    public static String defaultLabel; 

    public TransferProgress(BrowserPage screen)
    {
    	
        textBuffer = new StringBuffer(60);
        this.screen = screen;
    }

    public final void startTimer()
    {
    	
        // Counts are cleared before the task is scheduled, so the first tick (delay 0) sees an
        // empty bar.
        bytesDone = bytesTotal = 0;
        timerTask = new ProgressTask(17);
        timerTask.startTime = System.currentTimeMillis();
        timer = new Timer();
        timer.scheduleAtFixedRate(timerTask, 0L, 250L);
    }

    public final void stopTimer()
    {
    	
	    if(timerTask != null)
	    {
	    	
	        bytesDone = bytesTotal = 0;
	        
	        // The task's start time is set to -1 before it is cancelled.
	        timerTask.startTime = -1L;
	        timerTask.cancel();
	        timerTask = null;
	    }
	    if(timer != null)
	    {
	        timer.cancel();
	        timer = null;
	    }
    }

    /**
     * If sizeOnly is false, counts are in bytes and get shown in KB with a rate and an estimate. If
     * sizeOnly is true, only the size is shown. doneAtStart is the byte count at startTime_, so the rate covers
     * only bytes moved since then.
     */
    public final void updateProgress(boolean sizeOnly, long startTime_, long total, long done, long doneAtStart, boolean doRepaint, String detailContent)
    {
        long transferRate = 0L;
        if(!sizeOnly)
        {
        	
            // Shifting by 10 turns bytes into KB, e.g. 2,097,152 bytes becomes 2048.
            total >>= 10;
            long doneKb = done >> 10;
            
            long elapsedTime;
            
            // Without a non-zero elapsed time the rate stays 0, which avoids dividing by zero.
            if((elapsedTime = System.currentTimeMillis() - startTime_) != 0L) {
                // Bytes per second since startTime_; e.g. 200,000 new bytes over 4000 ms gives
                // 50,000.
                transferRate = (int) ((1000L * (done - doneAtStart)) / elapsedTime);
            }
            if(total > 0L)
            { 
            	long timeEstimate;
                if(transferRate != 0L) {
                	// Remaining KB are shifted back to bytes and divided by bytes per second,
                	// giving seconds; e.g. (2048 - 292) << 10 = 1,798,144 / 50,000 = 35.
                	timeEstimate = ((total - doneKb) << 10) / transferRate;
                } else {
	                timeEstimate = (total - doneKb) << 10;
                }
                // Seconds are scaled to milliseconds before rounding.
                timeEstimate = AppConfig.roundDuration(1000L * timeEstimate);

                // total is above zero here, so the percent cannot divide by zero; e.g. 292 * 100 /
                // 2048 shows 14%.
                setDetails(false, (new StringBuffer()).append(doneKb * 100L / total).append("%").toString(), buildText((int) doneKb, Browser.getString(293), -1, "/", (int) total, Browser.getString(293)), buildText(-1, Browser.getString(296), -1, AppConfig.formatDuration(AppConfig.roundDuration(timeEstimate)), -1, null), buildText(-1, Browser.getString(297), (int) transferRate, Browser.getString(298), -1, null), (int)total, (int)doneKb, doRepaint, detailContent);
                return;
            } else
            {
                // With no known total the bar gets doneKb as its range and half of it as its
                // position, so it stays half full.
                setDetails(false, "", buildText((int) doneKb, Browser.getString(293), -1, null, -1, null), buildText(-1, Browser.getString(297), (int) transferRate, Browser.getString(298), -1, null), "", (int)doneKb, (int)doneKb >> 1, doRepaint, detailContent);
                return;
            }
        }
        // With sizeOnly only the size is shown, as KB or "?" when the total is not positive.
        if(total > 0L)
        {
        	
            total >>= 10;
            setDetails(false, "", buildText(-1, Browser.getString(291), (int)total, Browser.getString(293), -1, null), "", "", (int)total, 0, doRepaint, detailContent);
            return;
        } else
        {
            setDetails(false, "", buildText(-1, Browser.getString(291), -1, "?", -1, null), "", "", 0, 0, doRepaint, detailContent);
            return;
        }
    }

    public final void setDetails(boolean starting, String percent, String title_, String line1_, String line2_, int total, int position, boolean doRepaint, String detailContent)
    {
    	
        // When starting and this screen is active, page 0 is reloaded through sendAction before
        // the fields are set.
        if(starting && App.canvas.activePage == screen) {
        	sendAction(0);
        }
        // The title is cut to the content width less 6 pixels.
        header = AppConfig.fitText(AppCommands.titleFont, BookmarkHost.formatName(compact? AppConfig.altSettings.title: AppConfig.settings.title), AppCommands.getContentWidth() - 6, true, true);
        if(!compact) {
        	this.footer = AppConfig.settings.footerOn? Browser.getString(11): Browser.getString(12);
        }
        this.hideFooter = starting;
        this.detailText = title_;
        percentText = percent;
        line1 = line1_;
        line2 = line2_;
        // A non-positive total makes the range equal to the position, so the bar draws full.
        bytesTotal = total > 0? (long) total: position;
        bytesDone = position;
        hint = detailContent;
        // Repaints only while this screen is the active page.
        if(doRepaint && App.canvas.activePage == screen) {
        	App.canvas.repaint();
        }
    }

    public final void setStatusText(String statusText, boolean doRepaint)
    {
        detailText = statusText;
        if(doRepaint)
        {
        	// serviceRepaints makes the paint finish before the method returns.
        	App.canvas.repaint();
        	App.canvas.serviceRepaints();
        }
    }

    public final void sendAction(int value)
    {
        // A null screen is bound to the active page and kept for later calls.
        if(screen == null) {
        	screen = App.canvas.activePage;
        }
        screen.zoom = value;
        screen.lastX = 2;
        screen.loadUrl(Browser.pageUrl(compact? 61456: 17456), false, false, null, null);
    }

    public final void paintProgress(Graphics g, int height)
    {
    	
        // Nothing is drawn without an active page or when this object is bound to another page;
        // with a null screen it draws on any page.
        if(App.canvas.activePage == null || screen != null && App.canvas.activePage != screen){
            return;
        }
       
        int ih = AppCommands.textFont.getHeight() + 2;
        int th = AppCommands.titleFont.getHeight();
        // Layout mode 0 adds a 2-pixel gap between rows.
        int y = AppConfig.layoutMode == 0? 2: 0;
        
        int ox = App.canvas.activePage.originX;
        int oy = App.canvas.activePage.originY;
        // x, the centre for headings, is half of this width from the origin.
        int w  = App.canvas.activePage.width - ox;
       
        g.setColor(0xffffff);
        // The whole area is cleared to white before the text is drawn.
        g.fillRect(ox,oy,AppCommands.getContentWidth(),height);
        oy = oy + (y + 2);
        g.setColor(0);
        
        int x = ox + (w >> 1);
        g.setFont(AppCommands.titleFont);
        if(header != null) { g.drawString(header, x, oy, Graphics.TOP | Graphics.HCENTER); }
        oy = oy + th + 1;
        if(detailText != null) { g.drawString(detailText, ox + 3, oy, Graphics.TOP | Graphics.LEFT); }
        oy = oy + th + 1;
        AppConfig.drawProgressBar(g, ox + 2, oy, AppCommands.getContentWidth() - 6, ih, (int)bytesTotal, (int)bytesDone, false);
        oy = oy + (y + 1);
        g.setFont(AppCommands.textFont);
        if(percentText != null) { g.drawString(percentText, x, oy, Graphics.TOP | Graphics.HCENTER); }
        oy = oy + y;
        g.setFont(AppCommands.titleFont);
        if(startTime != 0L)
        {
            oy = oy + ih + 2;
            g.drawString((new StringBuffer()).append(Browser.getString(299)).append(AppConfig.formatDuration(System.currentTimeMillis() - startTime)).toString(), ox + 3, oy, Graphics.TOP | Graphics.LEFT);
        }
        // An empty line1 takes no row, but line2's row is always reserved.
        if(line1 != null && line1.length() != 0) { oy = oy + th + 2; g.drawString(line1, ox + 3, oy, Graphics.TOP | Graphics.LEFT); }
        oy = oy + th + 2;
        if(line2 != null) { g.drawString(line2, ox + 3, oy, Graphics.TOP | Graphics.LEFT); }
        if(footer != null && ! hideFooter && ! compact) { oy = oy + th + 2; g.drawString(buildText(-1, Browser.getString(286), -1, ": ", -1, footer), ox + 3, oy, Graphics.TOP | Graphics.LEFT); }
        // A non-empty hint is drawn below a grey separator line.
        if(hint != null && hint.length() > 0)
        {
            g.setColor(0x999999);
            oy = oy + th + 2;
            oy = oy + 2;
            g.drawLine(0, oy, w, oy);
            oy = oy + y + 2;
            g.setColor(0);
            g.drawString(buildText(-1, Browser.getString(520), -1, hint, -1, null), ox + 3, oy, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /* Concatenates the given values, skipping ints equal to -1 and null strings. */
    public final String buildText(int i0, String s0, int i1, String s1, int i2, String s2)
    {
        // The single shared buffer is reused on every call, so only the returned String stays
        // valid; -1 can never be printed as a number.
        textBuffer.setLength(0);
        if(i0 != -1) { 
        	textBuffer.append(i0); 
        }
        if(s0 != null){
        	textBuffer.append(s0); 
        }
        if(i1 != -1) { 
        	textBuffer.append(i1);
        }
        if(s1 != null){
        	textBuffer.append(s1);
        }
        if(i2 != -1){ 
        	textBuffer.append(i2);
        }
        if(s2 != null){
        	textBuffer.append(s2);
        }
        return textBuffer.toString();
    }

    
    public final void startAndWait(String message, String heading)
    {
        statusMessage = message;
        statusHeading = heading;
        try
        {
        	// Layout mode 3, or a runner without a thread, runs the task without waiting.
        	worker = AppConfig.layoutMode != 3 ? AppConfig.taskRunner.thread : null;
            if(worker != null)
            {
                synchronized(worker)
                {
                    // The task starts while the lock is held, so run can only notify once this
                    // thread waits. Blocks until run notifies on the same thread object, after the
                    // status has been shown.
                    AppConfig.runTask(this);
                    worker.wait();
                }
            } else {
                AppConfig.runTask(this);
            }
            // Cleared so a later run does not notify a thread that no longer waits.
            worker = null;
            return;
        }
        catch(Exception exception) { return;	}
    }

    public final void run()
    {
        // Shows the status first, so a waiting caller resumes only after it is visible.
        App.canvas.showStatus(statusHeading, statusMessage);
        if(worker != null)
        {
            synchronized(worker)
            {
                worker.notify();
            }
            return;
        } else
        {
            return;
        }
    } 
}
