/*
 * Holds the settings for one local notification: delay, title, text, ticker, icon, sound and a
 * foreground flag, filled through setters and read back through getters. Sound starts as an empty
 * file name with the default sound off.
 */
package tw.com.melvinor.android.mhxr.mycard;

import java.util.Random;

public class MTFPNotificationData {

	private long delay;
	private String title;
	private String text;
	private String ticker;
	private String soundFile;
	private boolean soundDefault;
	private int icon;
	private boolean foregroundEnable;

	public MTFPNotificationData() {
		soundFile = "";
		soundDefault = false;
	}

	public long getDelay() { return this.delay; }
	public boolean getForegroundEnable() { return this.foregroundEnable; }
	public int getIcon() { return this.icon; }
	/**
	 * Each call returns a new random int, so two calls on one object may differ; read it once and
	 * keep it if the same id is needed again.
	 */
	public int getNotificationId() { return new Random().nextInt(); }
	public boolean getSoundDefault() { return this.soundDefault; }
	public String getSoundFile() { return this.soundFile; }
	public String getText() { return this.text; }
	public String getTicker() { return this.ticker; }
	public String getTitle() { return this.title; }

	public void setDelay(long delay) { this.delay = delay; }
	public void setForegroundEnable(boolean flag) { this.foregroundEnable = flag; }
	public void setIcon(int icon) { this.icon = icon; }
	/**
	 * Takes no argument, so it can switch the default sound on but never back off.
	 */
	public void setSoundDefault() { this.soundDefault = true; }
	public void setSoundFile(String soundFile) { this.soundFile = soundFile; }
	public void setText(String text) { this.text = text; }
	public void setTicker(String ticker) { this.ticker = ticker; }
	public void setTitle(String title) { this.title = title; }

}
