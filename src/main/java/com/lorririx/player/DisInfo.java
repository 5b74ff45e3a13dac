/*
 * Static, process-wide display state shared by callers; instances hold no data.
 */
package com.lorririx.player;

public class DisInfo {
	public static String[] disinfo=null;
	public static String firstinfo="";
	public static int lastselect=-1;
	public static int isfirstin=0;
	public static int isGyro = 0; //0表示没开陀螺仪，1表示开了陀螺仪
	
	public DisInfo() {
	}
	
}
