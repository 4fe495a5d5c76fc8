package app.net.codec;

import java.util.ArrayList;

public class ArrayStack<T>
{
    private ArrayList<T> items;

    public ArrayStack(int size)
    {
        items = new ArrayList<T>(size);
    }

    public void push(T dwelling)
    {
        items.add(dwelling);
    }

    public T pop()
    {
        ArrayList<T> list = items;
        return list.remove(list.size() - 1);
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }
}
