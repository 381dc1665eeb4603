/*
 * Logging hook whose v method takes a tag and a message but does nothing with them.
 */
package com.pribevex.ensilo;

public class CustomLog {
	static public void v(String tag,String msg){
	}
}
