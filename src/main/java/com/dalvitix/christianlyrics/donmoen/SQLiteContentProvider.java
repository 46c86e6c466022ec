/*
 * Abstract base content provider holding a per-thread Boolean, where each thread sees its own
 * value, initially null.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
