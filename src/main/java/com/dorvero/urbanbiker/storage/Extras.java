package com.dorvero.urbanbiker.storage;

/**
 * Extra items that a track collector attaches to a chunk store while points are read.
 */
public class Extras
{
	public static class Item
	{
	}
}
