/*
 * Keeps properties in insertion order by sending Properties' map methods to a private
 * LinkedHashMap instead of the inherited table. Most accessors lock on that map, but entrySet and
 * getListOfNames return live views, so iterating them happens outside the lock.
 */
package prirotra.com.crittercam.util;

import prirotra.com.crittercam.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * 
 * A java.util.Properties object acts like a HashMap, so it has unpredictable order. We want the items to come back in the same order
 * they were put in. This class does that.
 *
 */
public class OrderedProperties extends Properties {

	private String TAG = "OrdProp";
	private static final long serialVersionUID = 1L;
	
	private Map<Object, Object> linkMap = new LinkedHashMap<Object, Object> ();

	public int objectCount() {
		synchronized( linkMap )
		{
			return linkMap.size();
		}
	}
	@Override
	public Object put( Object key, Object value ) {
		synchronized( linkMap )
		{
			// A null key stores nothing and returns the backing map rather than a previous value.
			if (key==null) return linkMap;
			return linkMap.put( key, value );
		}
	}

	@Override
	public Object get( Object key ) {
		synchronized( linkMap )
		{
			return linkMap.get( key );
		}
	}

	@Override
	public Object remove( Object key ) {
		synchronized( linkMap )
		{
			return linkMap.remove( key );
		}
	}

	public boolean contains( Object value ) {
		synchronized( linkMap )
		{
			return linkMap.containsValue( value );
		}
	}

	public boolean containsValue( Object value ) {
		synchronized( linkMap )
		{
			return linkMap.containsValue( value );
		}
	}

	public Enumeration<Object> elements() {
		throw new UnsupportedOperationException("Enumerations are so old-school, don't use them, use keySet() or entrySet() instead");
	}

	@Override
	public Set<java.util.Map.Entry<Object, Object>> entrySet() {
		synchronized( linkMap )
		{
			return linkMap.entrySet();
		}
	}
	public void clear() {
		synchronized( linkMap )
		{
			Log.d( "ORDEREDPROPS", "clearing pair list");
			linkMap.clear();
		}
	}

	public boolean containsKey( Object key ) {
		synchronized( linkMap )
		{
			return linkMap.containsKey( key );
		}
	}
	
	/**
	 * Walks keys in insertion order, so after putting a, b and c, index 1 gives "b" and index 3
	 * gives null. A key that is not a String makes the cast throw, and this walk takes no lock.
	 */
	public String getKeyByIndex ( int n ) {
		int i=0;
		for (Object o : linkMap.keySet()) {
			if ( n == i ) return (String)o;
			i++;
		}
		return null;
	}

	public Enumeration<Object> keys() {
		synchronized( linkMap )
		{
			// Copies the keys under the lock, so the enumeration does not see later changes.
			Vector<Object> v= new Vector<Object>( linkMap.keySet() );
			return v.elements();
		}
	}

	public Set<Object> getListOfNames()
	{
		synchronized( linkMap )
		{
			return linkMap.keySet();
		}
	}
	
	public Iterator getReverseListOfName()
	{
		// Copies the keys so the iterator yields the last inserted first, for example c, b, a.
		LinkedList<Object> sl = new LinkedList<Object>( linkMap.keySet()) ;
		return sl.descendingIterator();
	}


	/**
	 * Locks this object rather than linkMap, so it does not exclude the other methods.
	 */
	public synchronized void load( InputStream ins) throws IOException
	{
		super.load(ins);
	}
}
