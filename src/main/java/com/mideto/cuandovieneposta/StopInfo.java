package com.mideto.cuandovieneposta;

/**
 * Plain holder for one stop's fields; id starts at -1, which no stop id takes.
 */
public class StopInfo
{
	public float latitude;
	public float longitude;
	public int   id;
	public String name;
	public String code;
	public String codeGo;
	public String lines;
	public String direction;
	public String routeId;
	
	public StopInfo()
	{
		id = -1;
	}
}
