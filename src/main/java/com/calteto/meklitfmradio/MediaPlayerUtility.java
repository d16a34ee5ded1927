/*
 * Formats a millisecond count as minutes and zero-padded seconds, adding hours in front only once
 * a full hour has passed.
 */
package com.calteto.meklitfmradio;

public class MediaPlayerUtility {
	public MediaPlayerUtility(){
		
	}
	/**
	 * Function to convert milliseconds time to Timer Format
	 * Hours:Minutes:Seconds
	 * */
	public String milliSecondsToTimer(long ms) {
		// Example: 65,000 ms gives 0 hours, 1 minute and 5 seconds, so "1:05".
		int hours = (int) (ms / (1000 * 60 * 60));
		long rest = ms % (1000 * 60 * 60);
		int minutes = (int) rest / (1000 * 60);
		int seconds = (int) (rest % (1000 * 60) / 1000);
		String secs = (seconds < 10) ? ("0" + seconds) : ("" + seconds);
		String min = ("" + minutes);
		if (hours > 0) {
			min = ("" + hours + ":" + minutes);
		}
		return min + ":" + secs;
	}

}
