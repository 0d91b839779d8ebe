/*
 * Holds just a line name; the constructor ignores desc and drawable.
 */
package com.mideto.cuandovieneposta;

public class LineItem
{
	String name;

    public LineItem(String name, String desc, int drawable) 
    {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
