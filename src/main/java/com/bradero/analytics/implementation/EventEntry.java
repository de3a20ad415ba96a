/*
 * Represents one tracked event (a name, three optional sub-fields, a string-keyed map, a session
 * number and a creation time) and serializes it to a compact binary form. write and read use the
 * same field order, and Java serialization goes through them via writeObject and readObject, so
 * the two must change together. Nullable strings and the map are prefixed by a presence boolean.
 * Map values are written as their toString text, so after a round trip every non-null value is a
 * String.
 */
package com.bradero.analytics.implementation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EventEntry implements Serializable
{
	
	private static final long serialVersionUID = 1506669031573377037L;

	public static EventEntry readEvent(DataInput input) throws IOException
	{
		EventEntry e = new EventEntry();
		e.read(input);
		return e;
	}
	
	private static Map<String, Object> readMap(DataInput input) throws IOException
	{
		Map<String, Object> map = null;
		
		if (input.readBoolean())
		{
			// Reads the entry count written by writeMap, then reads that many key and value pairs.
			int count = input.readShort();
			map = new HashMap<String, Object>();
			
			for (int i = 0; i < count; i++)
			{
				String key = input.readUTF();
				// Values come back as a String or null, whatever type they had when written.
				String value = readString(input);
				map.put(key, value);
			}
		}
		
		return map;
	}
	
	private static String readString(DataInput input) throws IOException
	{
		if (input.readBoolean())
			return input.readUTF();
		return null;
	}
	
	private static void writeMap(DataOutput output, Map<String, Object> map) throws IOException
	{
		boolean isPresent = (map != null);
		
		output.writeBoolean(isPresent);
		
		if (isPresent)
		{
			output.writeShort(map.size());
			for (Map.Entry<String, Object> e : map.entrySet())
			{
				Object value = e.getValue();
				// Non-null values are stored as text; for example, an Integer 5 becomes "5".
				String v = (value != null) ? value.toString() : null;
				
				output.writeUTF(e.getKey());
				writeString(output, v);
			}
		}
	}
	
	private static void writeString(DataOutput output, String s) throws IOException
	{
		boolean isPresent = (s != null);
		output.writeBoolean(isPresent);
		if (isPresent)
			output.writeUTF(s);
	}
	
	private Map<String, Object> ext;
	
	private String 	name;
	private String 	se1;
	private String 	se2;
	private String 	se3;
	
	private long sessionNumber;
	
	private long timestamp;
	
	/**
	 * This empty constructor lets readEvent create an entry that read then fills.
	 */
	protected EventEntry()
	{
		// do nothing
	}
	
	protected EventEntry(String name)
	{
		this(name, null, null, null, null);
	}
	
	protected EventEntry(String name, String se1, String se2, String se3, Map<String, Object> ext)
	{
		// Defaults the session number to 1, the smallest value the full constructor accepts.
		this(name, se1, se2, se3, ext, 1);
	}
	
	public EventEntry(String name, String se1, String se2, String se3, Map<String, Object> ext, long sessionNumber)
	{
		this(name, se1, se2, se3, ext, sessionNumber, System.currentTimeMillis());
	}
	
	private EventEntry(String name, String se1, String se2, String se3, Map<String, Object> ext, long sessionNumber, long timestamp)
	{
		if (name == null)
			throw new NullPointerException("'name' is null");
		// Session numbers start at 1, so zero or a negative value is rejected.
		if (sessionNumber < 1)
			throw new IllegalArgumentException("Session number is invalid: " + sessionNumber);
		
		this.name = name;
		this.se1 = se1;
		this.se2 = se2;
		this.se3 = se3;
		
		this.sessionNumber = sessionNumber;
		
		this.ext = ext;
		this.timestamp = timestamp;
	}
	
	/**
	 * Milliseconds since creation; for example, an entry stamped 1000 ms ago returns 1000.
	 */
	public long getAge()
	{
		return System.currentTimeMillis() - timestamp;
	}
	
	public Map<String, Object> getExt()
	{
		return ext;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getSe1()
	{
		return se1;
	}
	
	public String getSe2()
	{
		return se2;
	}
	
	public String getSe3()
	{
		return se3;
	}
	
	public long getSessionNumber()
	{
		return sessionNumber;
	}
	
	public long getTimestamp()
	{
		return timestamp;
	}
	
	/**
	 * The order must match write exactly: name, se1 to se3, session number, the ext map, then the
	 * timestamp.
	 */
	public void read(DataInput input) throws IOException
	{
		name = input.readUTF();
		se1 = readString(input);
		se2 = readString(input);
		se3 = readString(input);
		sessionNumber = input.readLong();
		ext = readMap(input);
		// read does not repeat the constructor checks, so the fields hold whatever the stream
		// contains.
		timestamp = input.readLong();
	}
	
	/**
	 * Replaces default field serialization with the custom binary format.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		read(stream);
	}
	
	public void write(DataOutput output) throws IOException
	{
		output.writeUTF(this.name);
		
		writeString(output, se1);
		writeString(output, se2);
		writeString(output, se3);
		
		output.writeLong(sessionNumber);
		
		writeMap(output, this.ext);
		
		output.writeLong(timestamp);
	}
	
	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		write(stream);
	}
	
}
