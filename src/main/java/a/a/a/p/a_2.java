package a.a.a.p;

import java.util.ArrayList;

public class a_2<T>
{
	private ArrayList<T> a;
	
	public a_2(int initialCapacity)
	{
		a = new ArrayList<T>(initialCapacity);
	}
	
	public void a(T o)
	{
		a.add(o);
	}
	
	public T a()
	{
		return a.remove(a.size() - 1);
	}
	
	public boolean b()
	{
		return a.isEmpty();
	}
}
