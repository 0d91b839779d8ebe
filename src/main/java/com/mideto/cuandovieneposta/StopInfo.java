package com.mideto.cuandovieneposta;

/**
 * Plain holder for one stop's fields; position starts at -1, which no valid index takes.
 */
public class StopInfo
{
	public float latitude;
	public float longitude;
	public int   position;
	public String name;
	public String code;
	public String codeGo;
	public String description;
	public String routes;
	public String lines;
	
	public StopInfo()
	{
		position = -1;
	}
}
