/*
 * Plain data holder with two package-visible string fields, text and left.
 */
package com.pribevex.ensilo;

public class CONVERSATION {
	String text;
	String left;
}
