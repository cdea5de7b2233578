package com.pelsara.nada.dering.lucu;

/** Fresh request codes, so that no PendingIntent takes over an earlier one's extras. */
public final class IdGenerator
{
    private static int lastId;

    private IdGenerator()
    {
    }

    public static synchronized int next()
    {
        return ++lastId;
    }
}
