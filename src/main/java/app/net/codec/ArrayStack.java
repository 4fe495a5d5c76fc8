/*
 * Last-in, first-out stack backed by an ArrayList, whose end is the top.
 */
package app.net.codec;

import java.util.ArrayList;

public class ArrayStack<T>
{
    private ArrayList<T> items;

    public ArrayStack(int initialCapacity)
    {
        items = new ArrayList<T>(initialCapacity);
    }

    public void push(T item)
    {
        items.add(item);
    }

    public T pop()
    {
        // On an empty stack the index is -1, so ArrayList throws IndexOutOfBoundsException.
        return items.remove(items.size() - 1);
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }
}
